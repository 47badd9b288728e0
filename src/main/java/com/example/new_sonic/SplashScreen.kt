/*
 * Runs the app's startup sequence. An intro video plays full screen, then the installed version is
 * compared with the server's, and either an update dialog takes over or a stored activation code
 * logs the user in and routes to home or login. When the video finishes it sets a flag that keys a
 * LaunchedEffect, which calls initializeApp, then checkForUpdate, then navigate and loginWithCode
 * in that order. When an update is needed, CustomUpdateDialog moves through permission, download
 * and install states. DownloadApkEffect fetches the package into one fixed cache file by HTTP,
 * with DownloadManager as a fallback, and installApk picks an install route by device type. Login
 * results are saved in the AppPrefs shared preferences.
 */
package com.example.new_sonic

import android.app.DownloadManager
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import androidx.navigation.NavController
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipFile

/**
 * Holds the splash state in remembered Compose variables and passes setters as lambdas, so the
 * non-composable helpers below can change what is drawn. The intro player is composed only until
 * isVideoFinished turns true. Removing it from composition runs its dispose step, which releases
 * the player.
 */
@Composable
fun SplashScreen(navController: NavController) {
    val context = LocalContext.current
    // remember keeps one ApiService for the life of this composition instead of building a new one
    // on every recomposition.
    val apiService = remember { ApiService(context) }
    var isUpdateDialogShown by remember { mutableStateOf(false) }
    var isDownloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableStateOf(0f) }
    var apkUrl by remember { mutableStateOf("") }
    var isAppInitialized by remember { mutableStateOf(false) }
    var isVideoFinished by remember { mutableStateOf(false) }

    // Initialize app logic after video finishes
    LaunchedEffect(isVideoFinished) {
        // The effect restarts only when its key changes. The first run sees false and does
        // nothing. Later onComplete calls that set true again leave the key unchanged and do not
        // restart it, so initialization runs once.
        if (isVideoFinished) {
            initializeApp(context, apiService, navController, { isUpdateDialogShown = it }, { apkUrl = it }, { isDownloading = it }, isUpdateDialogShown, { downloadProgress = it })
            // Set only after initializeApp returns, that is, after the update check and any login
            // attempt have finished.
            isAppInitialized = true
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // Video player
        if (!isVideoFinished) {
            // Leaves the composition as soon as isVideoFinished flips, whether playback ended,
            // failed, or was skipped by the user.
            SplashVideoPlayer(
                url = serverAddress("https://intro.example/static/app/app_intro.mp4"),
                onComplete = { isVideoFinished = true }
            )
        }

        // Custom update dialog
        if (isUpdateDialogShown) {
            // navigate is not run when an update is required, so in that case this dialog is what
            // remains on top of the black splash background.
            CustomUpdateDialog(
                apkUrl = apkUrl,
                onDismiss = { isUpdateDialogShown = false },
                onDownloadComplete = { /* Dialog handles installation */ },
                onError = { errorMessage -> Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show() }
            )
        }
    }
}

/**
 * Plays url once in a PlayerView with no controller and calls onComplete when playback ends,
 * fails, or the user skips by tap or the center D-pad key. onComplete can fire more than once, for
 * example a skip followed by the end event, so callers must tolerate repeated calls.
 */
@Composable
fun SplashVideoPlayer(url: String, onComplete: () -> Unit) {
    val context = LocalContext.current

    // Built once per composition and prepared at once with playWhenReady set, so playback starts
    // as soon as enough media is buffered. This same instance is released in onDispose below.
    val exoPlayer = remember {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            playWhenReady = true
        }
    }

    // Keyed on Unit, so the listener is attached once. When the composable leaves the composition,
    // the listener is detached and the player released together, so the decoder and network
    // resources do not outlive the screen.
    DisposableEffect(Unit) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_ENDED) {
                    onComplete()
                }
            }

            // An intro that cannot be played ends the splash as a finished one does.
            override fun onPlayerError(error: PlaybackException) {
                onComplete()
            }
        }
        exoPlayer.addListener(listener)
        onDispose {
            exoPlayer.removeListener(listener)
            exoPlayer.release()
        }
    }

    // clickable needs an interaction source when it is given its own indication argument, and the
    // null indication removes the ripple.
    val interactionSource = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            // Allow manual skip by clicking or D-Pad OK
            .clickable(
                interactionSource = interactionSource,
                indication = null, // Prevent default click effect
                onClick = { onComplete() }
            )
            .focusable()
            .onKeyEvent { event ->
                if (event.key == Key.DirectionCenter && event.type == KeyEventType.KeyUp) {
                    // Consumes only the key-up of the center key. Key-down returns false and
                    // propagates, so one press triggers one call.
                    onComplete(); true
                } else {
                    false
                }
            }
    ) {
        // AndroidView hosts the classic PlayerView. factory runs once to build the view, while
        // update runs on every recomposition and re-applies the fill mode.
        AndroidView(
            factory = {
                PlayerView(it).apply {
                    player = exoPlayer
                    useController = false
                    // RESIZE_MODE_FILL stretches the video to the box whatever its aspect ratio,
                    // so no black bars appear but the picture can be distorted.
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = {
                // Ensure the view properties are kept in sync
                it.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            }
        )
    }
}
/**
 * Runs the update check first and calls navigate only when no update is needed, so the login path
 * is reached only when the reported version matches the local one.
 */
private suspend fun initializeApp(
    context: Context,
    apiService: ApiService,
    navController: NavController,
    setUpdateDialogShown: (Boolean) -> Unit,
    setUpdateApkUrl: (String) -> Unit,
    setIsDownloading: (Boolean) -> Unit,
    isUpdateDialogShown: Boolean,
    setDownloadProgress: (Float) -> Unit
) {
    val updateRequired = checkForUpdate(
        context, setUpdateDialogShown, setUpdateApkUrl, setIsDownloading, apiService, setDownloadProgress
    )
    if (!updateRequired) {
        navigate(context, apiService, navController)
    }
}

private suspend fun checkForUpdate(
    context: Context,
    setUpdateDialogShown: (Boolean) -> Unit,
    setUpdateApkUrl: (String) -> Unit,
    setIsDownloading: (Boolean) -> Unit,
    apiService: ApiService,
    setDownloadProgress: (Float) -> Unit
): Boolean {
    // getCurrentVersion normalizes to three dot-separated parts, so a server string already in
    // that form can match exactly.
    val currentVersion = getCurrentVersion(context)
    Log.d("UpdateCheck", "Current app version: $currentVersion")

    val updateData = apiService.getVersion()

    Log.d("UpdateCheck", "API response data: $updateData")

    val latestVersion = updateData["version"]?.toString()
    val apkUrl = updateData["url"]?.toString()

    Log.d("UpdateCheck", "Latest version from server: $latestVersion")
    Log.d("UpdateCheck", "APK download URL: $apkUrl")

    // The comparison is string inequality, not numeric. A local "2.1.0" against a server "2.1"
    // counts as different and opens the dialog. A blank or missing server version always returns
    // false. If url is absent, the dialog still opens with apkUrl left at its initial empty value.
    return if (!latestVersion.isNullOrBlank() && latestVersion != currentVersion) {
        Log.d("UpdateCheck", "New version available! Showing update dialog.")
        apkUrl?.let { setUpdateApkUrl(it) }
        setUpdateDialogShown(true)
        true
    } else {
        Log.d("UpdateCheck", "App is up to date or version is invalid.")
        false
    }
}

private fun getCurrentVersion(context: Context): String {
    return try {
        val packageName = context.packageName
        val packageInfo = context.packageManager.getPackageInfo(packageName, 0)
        val rawVersion = packageInfo.versionName!!

        // Parse the raw version to standard dotted format
        val versionParts = rawVersion.split(".")
        when (versionParts.size) {
            1 -> "${versionParts[0]}.0.0" // e.g., "11" -> "11.0.0"
            2 -> "${versionParts[0]}.${versionParts[1]}.0" // e.g., "11.1" -> "11.1.0"
            else -> versionParts.take(3).joinToString(".") // e.g., "11.2.3" -> "11.2.3"
        }
    } catch (e: PackageManager.NameNotFoundException) {
        "0.0.0" // fallback version
    }
}

/**
 * Chooses the route from the stored activation code. A non-empty code triggers an automatic login,
 * while a missing or empty one goes straight to the login screen.
 */
private suspend fun navigate(context: Context, apiService: ApiService, navController: NavController) {

    val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    val activationCode = prefs.getString("activation_code", null)

    if (!activationCode.isNullOrEmpty()) {
        loginWithCode(context, navController, apiService, activationCode)
    } else {
        navController.navigate("login") {
            // An inclusive popUpTo removes the splash destination itself from the back stack, so
            // pressing back on the next screen does not return to the intro.
            popUpTo("splash_screen") { inclusive = true }
        }
    }

}

/**
 * Sends the activation code as username along with device identifiers. On success it stores the
 * account fields in AppPrefs, refreshes the VPN config when the server enables it, and navigates
 * to home. A failure reply or any exception lands on the login screen with a toast. A missing
 * user_id makes the Number cast throw before apply runs, so nothing from that editor is saved.
 */
private suspend fun loginWithCode(
    context: Context,
    navController: NavController,
    apiService: ApiService,
    activationCode: String
) {
    if (!isNetworkAvailable(context)) {
        showToast(context, "No internet connection")
        navController.navigate("login") {
            popUpTo("splash_screen") { inclusive = true }
        }
        return
    }

    try {

        val deviceId = getAndroidId(context)
        // Values equal to the fixed placeholder string are treated as absent, so the matching key
        // is left out of the request rather than sent.
        val macAddress = getMacAddress().let { if (it == "02:00:00:00:00:00") null else it }
        val macAddress2 = getTvBoxMacAddress().let { if (it == "02:00:00:00:00:00") null else it }

        // Keys are added only for non-null values, so the request carries between two and five
        // entries depending on what the device reports.
        val credentials = mutableMapOf(
            "username" to activationCode,
            "app" to "sonic",
        )
        if (deviceId != null) {
            credentials["device_id"] = deviceId
        }
        if (macAddress != null) {
            credentials["mac_adress"] = macAddress
        }
        if (macAddress2 != null) {
            credentials["mac_adress2"] = macAddress2
        }

        val response = apiService.loginWithCode(credentials)

        // Compared with == true, so a missing key or a non-Boolean value counts as failure.
        if (response["success"] == true) {
            val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            // All writes in this block go into one editor and are committed together by the apply
            // at its end.
            with(prefs.edit()) {
                val vpnStatus = response["vpn_status"] == true
                putBoolean("vpn_enabled", vpnStatus)
                putInt("user_id", (response["user_id"] as Number).toInt())
                Log.d("depug exp date", response["exp_date"].toString())
                putString("exp_date", response["exp_date"] as String?)
                putString("username", response["username"] as String?)
                putString("password", response["password"] as String?)

                // The bouquet is stored twice: as JSON under bouquet_names, and as a string set of
                // its numeric values under bouquet_ids. Non-numeric values stay in the JSON but
                // are dropped from the set. Example: {"News": 4, "Sport": 7} stores that JSON and
                // the set {"4","7"}.
                val bouquetMap = response["bouquet"] as? Map<String, Any> ?: emptyMap()
                val bouquetJson = JSONObject(bouquetMap).toString()
                putString("bouquet_names", bouquetJson)

                val bouquetIds = bouquetMap.values.mapNotNull { (it as? Number)?.toInt() }
                val bouquetIdStrings = bouquetIds.map { it.toString() }
                val bouquetIdStringsSet = bouquetIdStrings.toSet()
                putStringSet("bouquet_ids", bouquetIdStringsSet)

                // Merges the stored per-id flags with the current bouquet. Ids no longer present
                // are removed, new ids start as true, and existing flags keep their value.
                // Example: stored {"1":false,"2":false} with bouquet ids [2,3] becomes
                // {"2":false,"3":true}.
                val existingMapJson = prefs.getString("id_bool_map", null)
                if (existingMapJson.isNullOrEmpty()) {
                    // First login or map is gone: initialize with all as true
                    initializeMapWithDefaults(prefs, bouquetIds)
                } else {
                    // Not first login: preserve existing settings and add any new ones
                    val existingMap = JSONObject(existingMapJson).toMap().mapValues { it.value as Boolean }.toMutableMap()

                    // Add any new IDs from the bouquet that are not already in our map
                    val stringBouquetIds = bouquetIds.map { it.toString() }
                    existingMap.keys.removeAll { it !in stringBouquetIds } // Remove old ids not in new bouquet
                    stringBouquetIds.forEach {
                        if (!existingMap.containsKey(it)) {
                            existingMap[it] = true
                        }
                    }
                    val finalJson = JSONObject(existingMap).toString()
                    putString("id_bool_map", finalJson)

                    // demo falls back to false when the key is missing or not a Boolean.
                    val isDemo: Boolean = response["demo"] as? Boolean ?: false
                    putBoolean("demo", isDemo)

                }

                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the reads from prefs below already see these values.
                apply()
            }

            // Sends the stored config version, 0 when none is stored, and saves the reply only
            // when its version is higher. Example: stored 3 and reply 5 replace both the version
            // and the config text. A reply without a version key leaves both untouched.
            if (response["vpn_status"] == true) {
                val currentVpnVersion = prefs.getInt("vpn_version", 0)

                val vpnData = apiService.getVpnConfig(currentVpnVersion)
                if (vpnData.containsKey("version")) {
                    val newVersion = (vpnData["version"] as Number).toInt()
                    if (newVersion > currentVpnVersion) {
                        with(prefs.edit()) {
                            putInt("vpn_version", newVersion)
                            putString("vpn_config", vpnData["config_text"] as String?)
                            apply()
                        }
                    }
                }
            }

            navController.navigate("home") {
                popUpTo("splash_screen") { inclusive = true }
            }
        } else {
            // Shows the server's message when one is present, otherwise a generic text.
            showToast(context, response["message"]?.toString() ?: "Login failed")
            navController.navigate("login") {
                popUpTo("splash_screen") { inclusive = true }
            }
        }
    } catch (e: Exception) {
        // Network errors from the api calls and cast failures on the response all end here and
        // route to login, so the user does not stay on the splash after an error.
        e.printStackTrace()
        showToast(context, "An error occurred while logging in")
        navController.navigate("login") {
            popUpTo("splash_screen") { inclusive = true }
        }
    }
}

/**
 * Enables every bouquet id, so ids [4,7] give {"4":true,"7":true}. An empty list stores "{}",
 * which is non-empty and so takes the merge path on the next login.
 */
private fun initializeMapWithDefaults(prefs: android.content.SharedPreferences, bouquetIds: List<Int>) {
    val initialMap = bouquetIds.associate { it.toString() to true }
    val initialJson = JSONObject(initialMap).toString()
    prefs.edit().putString("id_bool_map", initialJson).apply()
}

/**
 * Runs a three-state flow inside a dialog: permission prompt, download progress, or the first
 * confirmation. needsPermission and isDownloading choose among them in that order of priority.
 * Starting a download composes DownloadApkEffect. Its callbacks feed progress into
 * downloadProgress and, on success, pass the cached file to installApk.
 */
@Composable
fun CustomUpdateDialog(
    apkUrl: String,
    onDismiss: () -> Unit,
    onDownloadComplete: () -> Unit,
    onError: (String) -> Unit
) {
    val context = LocalContext.current
    // Remembered so the device check runs once per dialog instead of on every recomposition.
    val isTV = remember { isTvDevice(context) }
    var isDownloading by remember { mutableStateOf(false) }
    var downloadProgress by remember { mutableStateOf(DownloadProgress()) }
    var needsPermission by remember { mutableStateOf(false) }

    // Back presses and outside taps are disabled, so the dialog stays up until the caller stops
    // composing it.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        when {
            needsPermission -> {
                Column(
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(24.dp)
                        .width(300.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(text = "Permission Required", style = MaterialTheme.typography.titleLarge)
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(text = "Please enable 'Install unknown apps' for this app in Settings, then return here.")
                    Spacer(modifier = Modifier.height(24.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                        // Each action appears twice, on the card and on the inner button, so a TV
                        // remote can reach it through card focus and touch users through the
                        // button. Both run the same code.
                        AdaptiveFocusableCard(
                            onClick = {
                                // Open system settings for unknown app sources
                                requestInstallPermission(context)
                            },
                            isTV = isTV
                        ) {
                            // Opens settings only while the permission is still missing. Nothing
                            // watches for the change, so the user must come back and press
                            // Continue.
                            Button(onClick = {
                                if (!canInstallPackages(context)) {
                                    requestInstallPermission(context)
                                }
                            }) {
                                Text(text = "Open Settings")
                            }
                        }
                        AdaptiveFocusableCard(
                            onClick = {
                                if (canInstallPackages(context)) {
                                    // Continue does nothing until the permission is granted. Once
                                    // it is, a fresh DownloadProgress resets the bar before the
                                    // download effect starts.
                                    needsPermission = false
                                    isDownloading = true
                                    downloadProgress = DownloadProgress()
                                }
                            },
                            isTV = isTV
                        ) {
                            Button(onClick = {
                                if (canInstallPackages(context)) {
                                    needsPermission = false
                                    isDownloading = true
                                    downloadProgress = DownloadProgress()
                                }
                            }) {
                                Text(text = "Continue")
                            }
                        }
                    }
                }
            }
            isDownloading -> {
                DownloadingContent(downloadProgress = downloadProgress)
            }
            else -> {
                ConfirmDownloadContent(
                    onStartDownload = {
                        // Check permission first before starting download
                        if (canInstallPackages(context)) {
                            // Granted permission moves straight to downloading. Otherwise the
                            // permission prompt takes priority on the next recomposition.
                            isDownloading = true
                            downloadProgress = DownloadProgress()
                        } else {
                            needsPermission = true
                        }
                    },
                    onDismiss = onDismiss,
                    isTV = isTV
                )
            }
        }
    }

    // DownloadApkEffect exists only while isDownloading is true. Setting it false in either
    // callback removes the effect from composition, which cancels its coroutine if it is still
    // running.
    if (isDownloading) {
        DownloadApkEffect(
            apkUrl = apkUrl,
            onProgressUpdate = { downloadProgress = it },
            onComplete = {
                isDownloading = false
                onDownloadComplete()
                installApk(context)
            },
            onError = { errorMessage ->
                isDownloading = false
                onError(errorMessage)
            }
        )
    }
}

/**
 * Below API 26 there is no per-app install permission, so installing is treated as allowed. From
 * 26 on, the package manager reports the user's "Install unknown apps" switch for this package.
 */
private fun canInstallPackages(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.packageManager.canRequestPackageInstalls()
    } else {
        true
    }
}

/**
 * Opens the unknown-sources screen for this package. If no activity handles that, it opens the
 * general security settings instead, and if both fail the error is only logged. Below API 26 it
 * does nothing, which matches canInstallPackages returning true there.
 */
private fun requestInstallPermission(context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${context.packageName}")
                // NEW_TASK lets startActivity work from a context that is not an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            try {
                val intent = Intent(Settings.ACTION_SECURITY_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.e("UpdateDialog", "Cannot open settings", e)
            }
        }
    }
}

/**
 * Offers a single Update action. Tapping it calls onStartDownload, which the dialog routes either
 * to the download or to the permission prompt.
 */
@Composable
private fun ConfirmDownloadContent(
    onStartDownload: () -> Unit,
    onDismiss: () -> Unit,
    isTV: Boolean
) {
    Column(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surface)
            .padding(24.dp)
            .width(300.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(text = "Update Available", style = MaterialTheme.typography.titleLarge)
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = "A new version is available. Do you want to download the update?")
        Spacer(modifier = Modifier.height(24.dp))
        Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
            AdaptiveFocusableCard(onClick = onStartDownload, isTV = isTV) {
                Button(
                    onClick = onStartDownload
                ) {
                    Text(text = "Update")
                }
            }
        }
    }
}
/**
 * Renders one DownloadProgress snapshot. progress is a fraction from 0 to 1, drawn as a bar and as
 * a truncated percentage, so 0.257 reads 25%.
 */
@Composable
private fun DownloadingContent(downloadProgress: DownloadProgress) {
    Column(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surface)
            .padding(24.dp)
            .width(300.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(text = "Downloading Update...", style = MaterialTheme.typography.titleLarge)
        Spacer(modifier = Modifier.height(16.dp))
        LinearProgressIndicator(progress = downloadProgress.progress)
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = "${(downloadProgress.progress * 100).toInt()}%")
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Downloaded: ${formatFileSize(downloadProgress.downloadedBytes)} / ${formatFileSize(downloadProgress.totalBytes)}"
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = "Estimated time left: ${downloadProgress.estimatedRemainingTime}")
    }
}
/**
 * Keyed on apkUrl, so the download restarts only if the URL changes while composed. An HTTP
 * failure reports an error at once. After an HTTP success the cached file is checked again, and
 * only if that check fails is DownloadManager tried. Its result is verified the same way before
 * onComplete.
 */
@Composable
private fun DownloadApkEffect(
    apkUrl: String,
    onProgressUpdate: (DownloadProgress) -> Unit,
    onComplete: () -> Unit,
    onError: (String) -> Unit
) {
    val context = LocalContext.current
    LaunchedEffect(apkUrl) {
        // Try HttpURLConnection first
        val httpSuccess = downloadWithHttpUrlConnection(context, apkUrl, onProgressUpdate)
        if (!httpSuccess) {
            onError("Download failed. Please check your connection.")
        } else {
            // HttpURLConnection succeeded, verify the file
            val apkFile = getApkFile(context)
            if (apkFile.exists() && verifyApk(context, apkFile)) {
                onComplete()
            } else {
                // Try DownloadManager as backup
                val dmSuccess = downloadWithDownloadManager(context, apkUrl, onProgressUpdate)
                if (dmSuccess) {
                    val retryFile = getApkFile(context)
                    if (retryFile.exists() && verifyApk(context, retryFile)) {
                        onComplete()
                    } else {
                        onError("Downloaded file is corrupted. Please try again.")
                    }
                } else {
                    onError("Download failed. Please check your connection.")
                }
            }
        }
    }
}

/**
 * Both download paths and the installer use this single path. externalCacheDir is null when
 * external storage is unavailable, and the internal cache is used then.
 */
private fun getApkFile(context: Context): File {
    val cacheDir = context.externalCacheDir ?: context.cacheDir
    return File(cacheDir, "app_update.apk")
}

/**
 * Streams the response body into the cache file on the IO dispatcher. Returns true only for a 200
 * response whose file size matches Content-Length, when one is sent, and whose contents pass
 * verifyApk. Any exception, including timeouts, is logged and yields false.
 */
private suspend fun downloadWithHttpUrlConnection(
    context: Context,
    apkUrl: String,
    onProgressUpdate: (DownloadProgress) -> Unit
): Boolean {
    return withContext(Dispatchers.IO) {
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        var connection: HttpURLConnection? = null

        try {
            val url = URL(apkUrl)
            connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                doInput = true
                // Connecting may take up to 30 s, and each read may wait up to 60 s for data.
                // Going past either throws and ends in the catch.
                connectTimeout = 30000
                readTimeout = 60000
                setRequestProperty("User-Agent", "Mozilla/5.0 (Android) AppleWebKit/537.36")
            }

            connection.connect()
            val responseCode = connection.responseCode

            // Only 200 counts. Any other status, such as 206 or 404, returns false before the
            // cache file is touched.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e("DownloadApk", "HTTP response code: $responseCode")
                return@withContext false
            }

            // This is -1 when the server sends no Content-Length, and the progress and size checks
            // below then take their fallback branches.
            val totalBytes = connection.contentLengthLong
            val startTime = System.currentTimeMillis()

            val apkFile = getApkFile(context)

            // Delete old file if exists
            if (apkFile.exists()) {
                // The old file is removed and missing parent directories created, so
                // FileOutputStream can open a fresh file at the shared path.
                apkFile.delete()
            }
            apkFile.parentFile?.mkdirs()

            inputStream = connection.inputStream
            outputStream = FileOutputStream(apkFile)

            val buffer = ByteArray(8192)
            var downloadedBytes = 0L
            var bytesRead: Int
            var lastProgressTime = System.currentTimeMillis()

            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
                downloadedBytes += bytesRead

                // Update progress every 500ms
                val now = System.currentTimeMillis()
                // Progress goes out at most every 500 ms to limit main-thread work. Example: a
                // total of 10,000,000 bytes with 2,500,000 read after 5 s gives progress 0.25 and
                // a speed of 500,000 B/s. The remaining 7,500,000 bytes then take 15 s, shown as
                // "15s". With no Content-Length, remainingBytes is negative, so the estimate is
                // not positive and becomes null.
                if (now - lastProgressTime >= 500) {
                    lastProgressTime = now

                    val progress = if (totalBytes > 0) downloadedBytes.toFloat() / totalBytes else 0f
                    val elapsedTime = (now - startTime) / 1000f
                    val downloadSpeed = if (elapsedTime > 0) downloadedBytes / elapsedTime else 0f
                    val remainingBytes = totalBytes - downloadedBytes
                    val estimatedRemainingTime = if (downloadSpeed > 0) (remainingBytes / downloadSpeed).toInt() else 0

                    // The callback writes Compose state, so it runs on the main dispatcher and the
                    // IO loop waits for it.
                    withContext(Dispatchers.Main) {
                        onProgressUpdate(DownloadProgress(
                            progress = progress,
                            downloadedBytes = downloadedBytes,
                            totalBytes = totalBytes,
                            estimatedRemainingTime = if (estimatedRemainingTime > 0)
                                "${estimatedRemainingTime}s" else null
                        ))
                    }
                }
            }

            // Closed here so that apkFile.length() below reports the final size.
            outputStream.flush()
            outputStream.close()
            inputStream.close()

            // Verify the downloaded file
            val downloadedSize = apkFile.length()
            Log.d("DownloadApk", "Downloaded file size: $downloadedSize bytes")

            // A body shorter or longer than the declared length fails here. With no declared
            // length this check is skipped, and verifyApk alone checks the file.
            if (totalBytes > 0 && downloadedSize != totalBytes) {
                Log.e("DownloadApk", "File size mismatch! Expected: $totalBytes, Got: $downloadedSize")
                return@withContext false
            }

            if (!verifyApk(context, apkFile)) {
                Log.e("DownloadApk", "APK verification failed")
                return@withContext false
            }

            true
        } catch (e: Exception) {
            Log.e("DownloadApk", "Download failed", e)
            false
        } finally {
            // Repeats the closes on every exit path, including early returns and exceptions.
            // Closing an already closed stream has no effect.
            try {
                outputStream?.close()
                inputStream?.close()
                connection?.disconnect()
            } catch (e: Exception) {
                // Ignore
            }
        }
    }
}

/**
 * Passes the URL to the system DownloadManager and polls its row every 500 ms to report progress.
 * On success it copies the result over the shared cache file. Returns false on a failed status,
 * when the attempt limit runs out, or on any exception.
 */
private suspend fun downloadWithDownloadManager(
    context: Context,
    apkUrl: String,
    onProgressUpdate: (DownloadProgress) -> Unit
): Boolean {
    return withContext(Dispatchers.IO) {
        try {
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(Uri.parse(apkUrl)).apply {
                setTitle("App Update")
                setDescription("Downloading update...")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                // The file lands in the app-specific external Downloads directory under its own
                // name, so it stays apart from the HTTP path's file until it is copied.
                setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "app_update_dm.apk")
            }

            val tempFile = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app_update_dm.apk")
            // Deleted before enqueueing, so a file left from an earlier run cannot be copied as
            // this download's result.
            if (tempFile.exists()) tempFile.delete()

            val downloadId = downloadManager.enqueue(request)
            val startTime = System.currentTimeMillis()
            var attempts = 0
            val maxAttempts = 600 // 5 minutes max

            while (attempts < maxAttempts) {
                attempts++
                delay(500)

                val query = DownloadManager.Query().setFilterById(downloadId)
                val cursor = downloadManager.query(query)

                // An empty cursor skips this round, and polling continues.
                if (cursor.moveToFirst()) {
                    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    val totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    val downloadedBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))

                    val progress = if (totalBytes > 0) downloadedBytes.toFloat() / totalBytes else 0f
                    val elapsedTime = (System.currentTimeMillis() - startTime) / 1000f
                    val downloadSpeed = if (elapsedTime > 0) downloadedBytes / elapsedTime else 0f
                    val remainingBytes = totalBytes - downloadedBytes
                    // Unlike the HTTP path, the estimate is computed only while bytes remain. An
                    // unknown total of -1 is never greater than the bytes downloaded, so such a
                    // download shows no time.
                    val estimatedRemainingTime = if (downloadSpeed > 0 && totalBytes > downloadedBytes) {
                        (remainingBytes / downloadSpeed).toInt()
                    } else 0

                    withContext(Dispatchers.Main) {
                        onProgressUpdate(DownloadProgress(
                            progress = progress,
                            downloadedBytes = downloadedBytes,
                            totalBytes = totalBytes,
                            estimatedRemainingTime = if (estimatedRemainingTime > 0) "${estimatedRemainingTime}s" else null
                        ))
                    }

                    // Pending, running and paused statuses match neither branch, so polling
                    // continues until success, failure or the attempt limit.
                    when (status) {
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            cursor.close()
                            // Copy to final location
                            val finalFile = getApkFile(context)
                            // Overwrites the shared cache file and then removes the temporary
                            // copy, so installApk finds the result where the HTTP path would have
                            // put it.
                            tempFile.copyTo(finalFile, overwrite = true)
                            tempFile.delete()
                            return@withContext true
                        }
                        DownloadManager.STATUS_FAILED -> {
                            cursor.close()
                            return@withContext false
                        }
                    }
                }
                // Closes the cursor for every round that did not return above.
                cursor.close()
            }

            Log.e("DownloadApk", "DownloadManager download timed out")
            false
        } catch (e: Exception) {
            Log.e("DownloadApk", "DownloadManager download failed", e)
            false
        }
    }
}

/**
 * Treats the file as a package when it is at least 1000 bytes, opens as a ZIP archive, and holds
 * both AndroidManifest.xml and classes.dex at its root. A file that is not a ZIP makes the ZipFile
 * constructor throw, which returns false. Returning from inside use still closes the archive.
 */
private fun verifyApk(context: Context, apkFile: File): Boolean {
    if (!apkFile.exists() || apkFile.length() < 1000) {
        Log.e("VerifyApk", "APK file missing or too small: ${apkFile.length()} bytes")
        return false
    }

    try {
        ZipFile(apkFile).use { zip ->
            val hasManifest = zip.getEntry("AndroidManifest.xml") != null
            val hasClasses = zip.getEntry("classes.dex") != null

            Log.d("VerifyApk", "APK valid: hasManifest=$hasManifest, hasClasses=$hasClasses")
            return hasManifest && hasClasses
        }
    } catch (e: Exception) {
        Log.e("VerifyApk", "APK verification failed", e)
        return false
    }
}

/**
 * Uses binary units with integer division, so values are truncated rather than rounded: 1536 gives
 * "1 KB" and 5,500,000 gives "5 MB". Negative input, such as an unknown total of -1, falls into
 * the bytes case.
 */
fun formatFileSize(bytes: Long): String {
    return when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> "${bytes / (1024 * 1024)} MB"
    }
}

/**
 * Checks the shared cache file again before installing, then chooses a device-specific chain.
 * isFireTVDevice is tested first, so a device that also passes the television check takes that
 * chain. Each chain tries install methods in turn and falls back only when one throws.
 */
fun installApk(context: Context) {
    val apkFile = getApkFile(context)

    // Check if file exists
    if (!apkFile.exists()) {
        Log.e("InstallApk", "APK file does not exist at ${apkFile.absolutePath}")
        Toast.makeText(context, "Update file not found", Toast.LENGTH_LONG).show()
        return
    }

    Log.d("InstallApk", "APK file path: ${apkFile.absolutePath}")
    Log.d("InstallApk", "APK file size: ${apkFile.length()} bytes")
    Log.d("InstallApk", "APK file readable: ${apkFile.canRead()}")

    // Verify APK is valid
    if (!verifyApk(context, apkFile)) {
        Log.e("InstallApk", "APK verification failed")
        Toast.makeText(context, "Update file is corrupted. Please try again.", Toast.LENGTH_LONG).show()
        return
    }

    // Check if this is a TV device
    val isTV = isTelevisionDevice(context)
    val isFireTV = isFireTVDevice()
    Log.d("InstallApk", "Is TV device: $isTV, Is Fire TV: $isFireTV")

    if (isFireTV) {
        installForFireTV(context, apkFile)
    } else if (isTV) {
        installForTV(context, apkFile)
    } else {
        installForMobile(context, apkFile)
    }
}

/**
 * Matches the lowercased manufacturer and model by substring, so any model name containing "fire"
 * or "aft" anywhere also matches.
 */
private fun isFireTVDevice(): Boolean {
    val manufacturer = Build.MANUFACTURER.lowercase()
    val model = Build.MODEL.lowercase()
    return manufacturer.contains("amazon") || model.contains("fire") || model.contains("aft")
}

/**
 * Tries the FileProvider intent, then a PackageInstaller session, then a copy in public Downloads,
 * and stops at the first that returns without throwing. A method that starts an activity counts as
 * success, even if the user then cancels.
 */
private fun installForFireTV(context: Context, apkFile: File) {
    Log.d("InstallApk", "Fire TV: Starting installation")

    // Try Intent with FileProvider first
    try {
        Log.d("InstallApk", "Fire TV: Trying Intent with FileProvider...")
        installWithIntent(context, apkFile)
        return
    } catch (e: Exception) {
        Log.e("InstallApk", "Fire TV: Intent with FileProvider failed", e)
    }

    // Try PackageInstaller as backup
    try {
        Log.d("InstallApk", "Fire TV: Trying PackageInstaller...")
        installWithPackageInstaller(context, apkFile)
        return
    } catch (e: Exception) {
        Log.e("InstallApk", "Fire TV: PackageInstaller failed", e)
    }

    // Try copying to public Downloads folder as last resort
    try {
        Log.d("InstallApk", "Fire TV: Trying from public Downloads...")
        installFromPublicDownloads(context, apkFile)
        return
    } catch (e: Exception) {
        Log.e("InstallApk", "Fire TV: Public downloads method failed", e)
    }

    // All methods failed
    Toast.makeText(
        context,
        "Failed to install. Please install manually from file manager.",
        Toast.LENGTH_LONG
    ).show()
}

/**
 * Copies the package to the shared Downloads directory and opens the installer on that copy
 * through the FileProvider. getUriForFile throws when the destination lies outside the provider's
 * configured paths, and the copy throws when the directory cannot be written. Either moves
 * installForFireTV on to its final toast.
 */
private fun installFromPublicDownloads(context: Context, apkFile: File) {
    val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    val destFile = File(downloadsDir, "app_update.apk")

    // Delete old file
    if (destFile.exists()) {
        destFile.delete()
    }

    // Copy to public Downloads
    apkFile.copyTo(destFile, overwrite = true)

    // Now use FileProvider to install
    val apkUri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.provider",
        destFile
    )

    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(apkUri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    context.startActivity(intent)
    Log.d("InstallApk", "Started install from public Downloads")
}

/**
 * Any one signal is enough: the current UI mode is television, or the device declares either
 * leanback feature.
 */
private fun isTelevisionDevice(context: Context): Boolean {
    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    return (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
           context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
           context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY)
}

private fun installForTV(context: Context, apkFile: File) {
    // For TV devices, try different installation approaches

    // Approach 1: Try PackageInstaller API
    try {
        Log.d("InstallApk", "TV: Trying PackageInstaller...")
        installWithPackageInstaller(context, apkFile)
        return
    } catch (e: Exception) {
        Log.e("InstallApk", "TV: PackageInstaller failed", e)
    }

    // Approach 2: Try Intent with FileProvider
    try {
        Log.d("InstallApk", "TV: Trying Intent with FileProvider...")
        installWithIntent(context, apkFile)
        return
    } catch (e: Exception) {
        Log.e("InstallApk", "TV: Intent with FileProvider failed", e)
    }

    // Approach 3: Try Intent with file:// URI
    try {
        Log.d("InstallApk", "TV: Trying Intent with file:// URI...")
        installWithFileUri(context, apkFile)
        return
    } catch (e: Exception) {
        Log.e("InstallApk", "TV: Intent with file:// URI failed", e)
    }

    // All approaches failed
    Toast.makeText(
        context,
        "Failed to install update. Please install manually from Downloads.",
        Toast.LENGTH_LONG
    ).show()
}

private fun installForMobile(context: Context, apkFile: File) {
    // For mobile devices

    // Approach 1: Try Intent with FileProvider
    try {
        Log.d("InstallApk", "Mobile: Trying Intent with FileProvider...")
        installWithIntent(context, apkFile)
        return
    } catch (e: Exception) {
        Log.e("InstallApk", "Mobile: Intent with FileProvider failed", e)
    }

    // Approach 2: Try PackageInstaller API
    try {
        Log.d("InstallApk", "Mobile: Trying PackageInstaller...")
        installWithPackageInstaller(context, apkFile)
        return
    } catch (e: Exception) {
        Log.e("InstallApk", "Mobile: PackageInstaller failed", e)
    }

    // Approach 3: Try Intent with file:// URI (for older devices)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        try {
            Log.d("InstallApk", "Mobile: Trying Intent with file:// URI...")
            installWithFileUri(context, apkFile)
            return
        } catch (e: Exception) {
            Log.e("InstallApk", "Mobile: Intent with file:// URI failed", e)
        }
    }

    // All approaches failed
    Toast.makeText(
        context,
        "Failed to install update. Please install manually from Downloads.",
        Toast.LENGTH_LONG
    ).show()
}

/**
 * Streams the package into a full-install session for this package and commits it. The install
 * result goes to the PendingIntent instead of being returned, so a normal return only means the
 * commit was submitted.
 */
private fun installWithPackageInstaller(context: Context, apkFile: File) {
    val packageInstaller = context.packageManager.packageInstaller
    val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
    params.setAppPackageName(context.packageName)
    // setSize lets the installer reserve space, and the same length bounds the write stream opened
    // below.
    params.setSize(apkFile.length())

    val sessionId = packageInstaller.createSession(params)
    val session = packageInstaller.openSession(sessionId)

    // Write APK to session; a failure abandons the session, and both streams are closed
    val inputStream = apkFile.inputStream()
    var outputStream: OutputStream? = null

    try {
        // The write stream is opened at offset 0 with the file's full length. fsync flushes it to
        // the session before the finally closes both streams.
        outputStream = session.openWrite("app_update.apk", 0, apkFile.length())
        val buffer = ByteArray(65536)
        var bytesRead: Int
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            outputStream.write(buffer, 0, bytesRead)
        }
        session.fsync(outputStream)
    } catch (e: Exception) {
        session.abandon()
        throw e
    } finally {
        outputStream?.close()
        inputStream.close()
    }

    // Commit the session
    val intent = Intent(context, context.javaClass).apply {
        action = "com.example.new_sonic.INSTALL_COMPLETE"
    }
    // The session id doubles as the request code, so each session gets its own PendingIntent. From
    // API 31 one of mutable or immutable must be set, and FLAG_MUTABLE lets the installer add its
    // status extras.
    val pendingIntent = PendingIntent.getActivity(
        context,
        sessionId,
        intent,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
    )

    // commit hands the session to the system. Closing afterwards releases this process's handle
    // without cancelling the install.
    session.commit(pendingIntent.intentSender)
    session.close()

    Log.d("InstallApk", "PackageInstaller session committed successfully")
}

/**
 * Launches the system installer on a content URI from the provider registered under the package
 * name plus ".provider". Read access is granted through the intent flag and also explicitly to
 * every package that resolves. If nothing resolves, it throws so the calling chain moves on.
 */
private fun installWithIntent(context: Context, apkFile: File) {
    val apkUri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.provider",
        apkFile
    )

    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(apkUri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }

    // Grant permissions to all receiving apps
    val resInfoList = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
    for (resolveInfo in resInfoList) {
        val packageName = resolveInfo.activityInfo.packageName
        context.grantUriPermission(packageName, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    if (resInfoList.isEmpty()) {
        throw Exception("No activity found to handle APK installation")
    }

    context.startActivity(intent)
    Log.d("InstallApk", "Started install activity with FileProvider URI")
}

/**
 * Throws when no activity resolves the intent, so the caller falls through to its next step or its
 * failure toast.
 */
private fun installWithFileUri(context: Context, apkFile: File) {
    // This method uses file:// URI which may not work on Android 7.0+
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    if (intent.resolveActivity(context.packageManager) == null) {
        throw Exception("No activity found to handle APK installation with file:// URI")
    }

    context.startActivity(intent)
    Log.d("InstallApk", "Started install activity with file:// URI")
}

/**
 * Called from the splash effect's coroutine, which runs on the main thread where toasts are shown.
 */
private fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * Returns true for every context without querying connectivity, so loginWithCode always goes on to
 * the login request.
 */
private fun isNetworkAvailable(context: Context): Boolean {
    return true
}
