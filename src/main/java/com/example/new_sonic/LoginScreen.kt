/*
 * Renders a Compose login screen and runs the two account flows behind it: activating with a typed
 * code, and recovering the code from the device's identifiers. Login sends the code with the
 * Android ID and two MAC addresses to ApiService. On success it writes the account and bouquet
 * data to the "AppPrefs" preferences, reconciles the stored id-to-flag map, optionally refreshes
 * the VPN config, and navigates to "home". Restore fetches the code bound to the device, puts it
 * in the field, then runs the same login path. Both flows drive the screen's loading flags through
 * setLoading callbacks and report failures as long toasts.
 */
package com.example.new_sonic

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Owns all screen state in remembered slots so it survives recomposition; the form and buttons
 * only see it through values and setter lambdas.
 */
@Composable
fun LoginScreen(navController: NavController) {
    val context = LocalContext.current
    val isTV = remember { context.isTvDevice() }
    val scope = rememberCoroutineScope()
    // This requester is passed to loginFormContent and reused by the form card's click, so focus
    // can always be pulled back to code entry.
    val focusRequester = remember { FocusRequester() }
    val loginFocusRequester = remember { FocusRequester() }

    var activationCode by remember { mutableStateOf("") }
    var isLoginLoading by remember { mutableStateOf(false) }
    var isRecoverLoading by remember { mutableStateOf(false) }
    // The placeholder is non-blank, so the info rows show "Fetching..." until the startup effect
    // replaces it.
    var macAddress by remember { mutableStateOf("Fetching...") }
    var macAddress2 by remember { mutableStateOf("Fetching...") }
    var androidId by remember { mutableStateOf("Fetching...") }
    val apiService = remember { ApiService(context) }

    // Load device info and request focus on startup
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
        // toString() turns a null identifier into the literal text "null", which is why the rows
        // below also check for that string.
        androidId = context.getAndroidId().toString()
        macAddress = getMacAddress().toString()
        macAddress2 = getTvBoxMacAddress().toString()
    }

    // Stable callbacks
    val onFocus = remember {
        {
            focusRequester.requestFocus()
        }
    }
    // The lambda is rebuilt only when these keys change, yet it still sends the latest typed code,
    // because activationCode is a state delegate read when the click runs.
    val onLoginClick = remember(scope, context, navController, apiService) {
        {
            Log.d("login","clicked")
            scope.launch {
                login(context, navController, apiService, activationCode, { isLoginLoading = it })
            }
        }
    }
    val onRecoverClick = remember(scope, context, navController, apiService) {
        {
            scope.launch {
                restore(context, navController, apiService, { activationCode = it }, { isRecoverLoading = it })
            }
        }
    }

    // Background image
    Box(Modifier.fillMaxSize().imePadding()) {
        Image(
            painter = painterResource(R.drawable.login_background),
            contentDescription = "Login Background",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // Declared after the background image so it draws on top of it in the top-left corner.
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(16.dp)
        ) {
            // A row appears only when its value is neither blank nor the string "null"; the MAC
            // address stored in macAddress is never shown.
            if (!macAddress2.isNullOrBlank() && macAddress2 != "null") {
                InfoRow(R.drawable.mac_adress, "MAC Address", macAddress2)
                Spacer(modifier = Modifier.height(16.dp))
            }
            if (!androidId.isNullOrBlank() && androidId != "null") {
                InfoRow(R.drawable.android_id, "Android ID", androidId)
            }
        }
        // Vertical scrolling plus IME padding keeps the card reachable while the on-screen
        // keyboard is open.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp)
                .imePadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Card(
                modifier = Modifier
                    .widthIn(max = 400.dp)
                    .padding(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.Transparent)
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painter = painterResource(R.drawable.logo),
                        contentDescription = "Logo",
                        modifier = Modifier.size(120.dp)
                    )

                    AdaptiveFocusableCard (
                        onClick = onFocus,
                        isTV = isTV
                    ) {
                        loginFormContent(focusRequester, scope, context, navController, apiService, activationCode, { activationCode = it }, { isLoginLoading = it })
                    }

                    AdaptiveFocusableCard (
                        onClick = onLoginClick,
                        isTV = isTV,
                        focusRequester = loginFocusRequester

                    ) {
                        loginButtonContent(isLoginLoading)
                    }

                    AdaptiveFocusableCard (
                        onClick = onRecoverClick,
                        isTV = isTV,
                        modifier = Modifier
                            .padding(8.dp)
                            .width(100.dp)
                            .height(40.dp)
                    ) {
                        recoverButtonContent(isRecoverLoading)
                    }
                }
            }
        }
    }
}

/**
 * Must run in a coroutine; it sets loading to true first and clears it on every exit, through the
 * early return or the finally block.
 */
suspend fun login(
    context: Context,
    navController: NavController,
    apiService: ApiService,
    code: String,
    setLoading: (Boolean) -> Unit
) {
    setLoading(true)
    if (!context.isNetworkAvailable()) {
        context.showSnackbar("No internet connection")
        setLoading(false)
        return
    }

    try {
        val androidId = context.getAndroidId()
        // Both a null result and that exact address string become null here, which leaves the
        // matching key out of the request.
        val macAddress = getMacAddress().takeIf { it != "02:00:00:00:00:00" }
        val macAddress2 = getTvBoxMacAddress().takeIf { it != "02:00:00:00:00:00" }
        // Example: code "ABC", Android ID "x" and no usable MACs give {username=ABC, app=sonic,
        // device_id=x}.
        val requestParams = mutableMapOf<String, Any?>("username" to code)
        requestParams["app"] = "sonic"
        if (androidId != null) requestParams["device_id"] = androidId
        if (macAddress != null) requestParams["mac_adress"] = macAddress
        if (macAddress2 != null) requestParams["mac_adress2"] = macAddress2

        val apiResponse = apiService.loginWithCode(requestParams)
        // The logged copy drops the password key; the full map is still used below.
        Log.d("API_RESPONSE", apiResponse.filterKeys { it != "password" }.toString())

        // Only a Boolean true counts as success; a missing key or the string "true" falls through
        // to the error toast.
        if (apiResponse["success"] == true) {
            val sharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            val bouquet = apiResponse["bouquet"] as? Map<*, *> ?: emptyMap<String, Any>()
            // Non-numeric values are dropped silently; for example, bouquet values 5, "7" and "x"
            // give ids [5, 7].
            val bouquetIds = bouquet.values.mapNotNull { when (it) { is Int -> it; is Number -> it.toInt(); is String -> it.toIntOrNull(); else -> null } }

            // apply() updates the in-memory preferences at once, so the reads of id_bool_map and
            // vpn_enabled below already see these values.
            sharedPreferences.edit().apply {
                putBoolean("vpn_enabled", apiResponse["vpn_status"] as? Boolean ?: false)
                // A missing or non-numeric user_id is stored as 0.
                putInt("user_id", (apiResponse["user_id"] as? Number)?.toInt() ?: 0)
                putString("exp_date", apiResponse["exp_date"] as? String ?: "")
                putString("username", apiResponse["username"] as? String ?: "")
                putString("password", apiResponse["password"] as? String ?: "")
                putString("activation_code", code)
                putString("bouquet_names", JSONObject(bouquet).toString())
                // Storing the ids as a string set collapses duplicates and loses their order.
                putStringSet("bouquet_ids", bouquetIds.map { it.toString() }.toSet())
                putBoolean("demo", apiResponse["demo"] as? Boolean ?: false)
                apply()
            }

            // A missing or empty map means no flags exist yet, so every id starts as true;
            // otherwise the user's existing flags are kept.
            val idBoolMapString = sharedPreferences.getString("id_bool_map", null)
            if (idBoolMapString.isNullOrEmpty()) {
                initializeMapWithDefaults(context, sharedPreferences, bouquetIds)
            } else {
                updateIdBoolMap(context, sharedPreferences, bouquetIds)
            }

            if (sharedPreferences.getBoolean("vpn_enabled", false)) {
                // Example: with stored version 3, a response version of 5 saves 5 and its config,
                // while 3, 2 or a missing version leaves both untouched.
                val currentVersion = sharedPreferences.getInt("vpn_version", 0)
                val vpnResponse = apiService.getVpnConfig(currentVersion)
                val newVersion = (vpnResponse["version"] as? Number)?.toInt()
                if (newVersion != null && newVersion > currentVersion) {
                    sharedPreferences.edit().apply {
                        putInt("vpn_version", newVersion)
                        putString("vpn_config", vpnResponse["config_text"] as? String ?: "")
                        apply()
                    }
                }
            }

            navController.navigate("home") {
                // Removing "login" from the back stack means Back from home does not return to
                // this screen.
                popUpTo("login") { inclusive = true }
            }
        } else {
            context.showSnackbar(apiResponse["message"]?.toString() ?: "Login failed. Please check your activation code.")
        }
    } catch (e: Exception) {
        context.showSnackbar("Error during login: ${e.message}")
        Log.e("LOGIN_ERROR", "Login failed", e)
    } finally {
        setLoading(false)
    }
}

/**
 * Example: ids [5, 7] produce {"5":true,"7":true}, which replaces any stored map.
 */
private fun initializeMapWithDefaults(context: Context, sharedPreferences: SharedPreferences, bouquetIds: List<Int>) {
    val idBoolMap = bouquetIds.associate { it.toString() to true } // Initialize all as active
    val idBoolMapJson = JSONObject(idBoolMap as Map<*, *>).toString()
    sharedPreferences.edit().putString("id_bool_map", idBoolMapJson).apply()
}

/**
 * Example: stored {"5":false,"9":true} with ids [5, 7] becomes {"5":false,"7":true}: stale ids are
 * removed, existing flags kept, new ids default to true.
 */
private fun updateIdBoolMap(context: Context, sharedPreferences: SharedPreferences, bouquetIds: List<Int>) {
    val idBoolMapString = sharedPreferences.getString("id_bool_map", "{}") ?: "{}"
    val idBoolMap = JSONObject(idBoolMapString).toMap() as MutableMap<String, Boolean>

    val bouquetIdsAsStrings = bouquetIds.map { it.toString() }

    // Remove keys not in bouquetIds
    val keysToRemove = idBoolMap.keys.filter { it !in bouquetIdsAsStrings }
    // The keys are collected into a list first, so the map is not changed while its own key set is
    // being iterated.
    keysToRemove.forEach { idBoolMap.remove(it) }

    // Add new bouquetIds with default true
    bouquetIdsAsStrings.forEach { id ->
        if (!idBoolMap.containsKey(id)) {
            idBoolMap[id] = true
        }
    }

    // Save updated map back to SharedPreferences
    val updatedMapJson = JSONObject(idBoolMap as Map<*, *>).toString()
    sharedPreferences.edit().putString("id_bool_map", updatedMapJson).apply()
}

// Extension function to convert JSONObject to Map<String, Any>
fun JSONObject.toMap(): Map<String, Any> {
    val map = mutableMapOf<String, Any>()
    // Nested objects become nested maps; arrays and JSONObject.NULL values are stored unchanged.
    keys().forEach { key ->
        val value = get(key)
        map[key] = when (value) {
            is JSONObject -> value.toMap() // Recursively convert nested JSONObjects
            else -> value
        }
    }
    return map
}

/**
 * Shares login's loading contract: on the success path login itself resets loading, and every
 * other exit here resets it directly.
 */
suspend fun restore(context: Context, navController: NavController, apiService: ApiService, setCode: (String) -> Unit, setLoading: (Boolean) -> Unit) {
    setLoading(true)
    if (!context.isNetworkAvailable()) {
        context.showSnackbar("No internet connection")
        setLoading(false)
        return
    }

    try {
        val androidId = context.getAndroidId()
        val macAddress = getMacAddress().takeIf { it != "02:00:00:00:00:00" }
        val macAddress2 = getTvBoxMacAddress().takeIf { it != "02:00:00:00:00:00" }
        // Recovery needs the Android ID or the first MAC; the second MAC alone is not enough to
        // make the call.
        if (androidId == null && macAddress == null) {
            context.showSnackbar("Device identifiers not available")
            setLoading(false)
            return
        }

        println("Android ID: $androidId")
        println("MAC Address: $macAddress")

        Log.d("restore", "Calling restoreWithDeviceId with Android ID: $androidId and MAC Address: $macAddress")
        val response = apiService.restoreWithDeviceId(androidId, macAddress, macAddress2)

        Log.d("restore", response.toString())
        // A username that is not a String makes the cast throw, which the catch below turns into
        // the generic restore toast.
        if (response["success"] == true && response["username"] != null) {
            val restoredCode = response["username"] as String
            setCode(restoredCode)
            login(context, navController, apiService, restoredCode, setLoading)
        } else {
            context.showSnackbar(response["message"] as? String ?: "Failed to restore activation code")
            setLoading(false)
        }
    } catch (e: Exception) {
        println("Restore error: $e")
        context.showSnackbar("An error occurred during restore")
        setLoading(false)
    }
}

private fun Context.isNetworkAvailable(): Boolean = true
/**
 * Shows a long Toast rather than a snackbar, so it needs only a Context and no Compose host.
 */
private fun Context.showSnackbar(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
