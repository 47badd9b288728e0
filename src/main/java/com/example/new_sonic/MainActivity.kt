/*
 * This code starts a VPN service when a stored preference flag asks for it, and hosts the app's
 * Compose navigation graph. onCreate registers a preference listener, checks the flag once, and
 * sets AppNavigation as content. It passes in the last navigation bundle and gets new bundles back
 * through a callback. AppNavigation saves the controller's state on each destination change and
 * hands it up; MainActivity puts it into the instance state so a recreated activity can bring the
 * back stack back. The NavHost maps string routes, some with typed path and optional query
 * arguments, to screen composables.
 */
package com.example.new_sonic

import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

// A FragmentActivity, which the movie player's Cast button (MediaRouteButton) needs for its route chooser.
class MainActivity : FragmentActivity() {
    // The last bundle AppNavigation handed over, given back to it when the activity is recreated.
    private var navigationState: Bundle? = null

    // Login stores "vpn_enabled" for an account with a VPN: the VPN then starts, once the user
    // consents to it (VpnService.prepare gives the consent screen, or null once consented).
    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A refusal leaves the service stopped and the stored flag untouched, so the next onCreate
        // asks for consent again.
        if (it.resultCode == RESULT_OK) startService(Intent(this, MyVpnService::class.java))
    }
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. It reacts
     * only when "vpn_enabled" becomes true; writing false does not stop the service here.
     */
    private val vpnEnabled = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key == "vpn_enabled" && prefs.getBoolean(key, false)) startVpn()
    }

    /**
     * A non-null Intent from prepare means consent is still missing, so the service starts later
     * in vpnConsent's callback. A null result means consent was already given, so it starts at
     * once.
     */
    private fun startVpn() {
        VpnService.prepare(this)?.let { vpnConsent.launch(it) } ?: startService(Intent(this, MyVpnService::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // "AppPrefs" must match the name used in onDestroy, or the listener would never be
        // unregistered.
        val prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        prefs.registerOnSharedPreferenceChangeListener(vpnEnabled)
        // The listener only catches later writes, so a flag that was already set when the activity
        // is created is handled here.
        if (prefs.getBoolean("vpn_enabled", false)) startVpn()
        // On a fresh start this is null, and AppNavigation begins at splash_screen.
        navigationState = savedInstanceState?.getBundle("navigation_state")
        setContent {
            // The callback only keeps the latest bundle in memory; it reaches the saved instance
            // state only in onSaveInstanceState.
            AppNavigation(navigationState) { navigationState = it }
        }
    }

    override fun onDestroy() {
        // This must be the same listener instance registered in onCreate for the removal to take
        // effect.
        getSharedPreferences("AppPrefs", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(vpnEnabled)
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Skipped while navigationState is null; the recreated activity then gets no bundle and
        // shows the start destination.
        navigationState?.let { outState.putBundle("navigation_state", it) }
    }
}

@Composable
fun AppNavigation(savedState: Bundle? = null, onSaveState: (Bundle) -> Unit = {}) {
    // The controller is remembered across recompositions but not across activity recreation, which
    // is why its state travels through the bundle.
    val navController = rememberNavController()

    if (savedState != null) {
        // Keyed on savedState, so the restore runs again only when a different bundle is passed,
        // not on every recomposition. It runs during composition, before NavHost sets the graph,
        // which is when the controller takes a saved back stack, and reads it from "nav_state".
        remember(savedState) {
            navController.restoreState(savedState.getBundle("nav_state"))
        }
    }

    DisposableEffect(navController) {
        // Pass the controller's saved state under "nav_state" to the caller on every destination change
        val listener = NavController.OnDestinationChangedListener { controller, _, _ ->
            val bundle = Bundle().apply {
                // saveState can return null; the bundle then has no "nav_state", and a later
                // restore is given null.
                controller.saveState()?.let { putBundle("nav_state", it) }
            }
            onSaveState(bundle)
        }
        navController.addOnDestinationChangedListener(listener)
        // Runs when navController changes or AppNavigation leaves composition, so a discarded
        // controller's listener does not keep reporting.
        onDispose {
            navController.removeOnDestinationChangedListener(listener)
        }
    }

    NavHost(
        navController = navController,
        startDestination = "splash_screen",
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
    ) {
        composable("mac_screen") { unnamed.MacAddressScanner() }
        // The start destination; SplashScreen gets the controller so it can move on from here.
        composable("splash_screen") { SplashScreen(navController) }
        composable("diwan") { Diwan(navController) }
        composable(route = "match_detail/{matchId}",
            arguments= listOf(navArgument("matchId"){type= NavType.StringType})
        ){ backStackEntry ->
            with(MatchScreen(navController)) { invoke(backStackEntry) }
        }
        // LoginDestination(navController) yields a function that is called with this destination's
        // scope and back stack entry; the routes below that use the same (this, it) form work the
        // same way.
        composable(route = "login") { LoginDestination(navController)(this, it) }
        composable(route = "home") { HomeDestination(navController)(this, it) }
        composable(route="chatbot"){ ChatbotDestination(navController)(this, it) }
        composable(route="survey"){ SurveyDestination(navController)(this, it) }
        // type is a required path segment. specialService and watchProvider are optional query
        // values that become null when omitted. specialService holds JSON that Gson decodes into a
        // Map; for example {"id":3} gives a map whose id is the Double 3.0, since Gson reads
        // untyped numbers as Double.
        composable(
            route = "categories_screen/{type}?specialService={specialService}&watchProvider={watchProvider}",
            arguments = listOf(
                navArgument("type") { type = NavType.StringType },
                navArgument("specialService") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
                navArgument("watchProvider") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                }
            )

        ) { backStackEntry ->
            CategoriesScreen(
                navController = navController,
                type = backStackEntry.arguments?.getString("type") ?: "",
                specialService = backStackEntry.arguments?.getString("specialService")
                    ?.let { Gson().fromJson<Map<String, Any>>(it, object : TypeToken<Map<String, Any>>() {}.type) },
                watchProvider = backStackEntry.arguments?.getString("watchProvider")
            )
        }

        // Both path segments are declared as strings, but the lambda passes ActorDetails only the
        // controller.
        composable(
            route = "actor_details/{actorJson}/{type}",
            arguments = listOf(
                navArgument("actorJson") { type = NavType.StringType },
                navArgument("type") { type = NavType.StringType }
            )
        ) { ActorDetails(navController = navController ) }

        // itemId must parse as an Int. For "item_details/42/movie" the entry gets fromTmdb=false,
        // lastWatchedSeason=null, lastWatchedEpisode=-1 and spacetoon=false.
        composable(
            route = "item_details/{itemId}/{itemType}?fromTmdb={fromTmdb}&lastWatchedSeason={lastWatchedSeason}&lastWatchedEpisode={lastWatchedEpisode}&spacetoon={spacetoon}",
            arguments = listOf(
                navArgument("itemId") { type = NavType.IntType },
                navArgument("itemType") { type = NavType.StringType },
                navArgument("fromTmdb" ) { type = NavType.BoolType; defaultValue = false },
                navArgument("lastWatchedSeason") { type = NavType.StringType; nullable = true; defaultValue = null },
                navArgument("lastWatchedEpisode") { type = NavType.IntType; defaultValue = -1 },
                navArgument("spacetoon") { type = NavType.BoolType; defaultValue = false }
            )
        ) { backStackEntry ->
            ItemDetails(navController = navController)
        }
        composable(
            route = "fullscreen_gif/{gifPath}/{providerName}",
            arguments = listOf(
                navArgument("gifPath") { type = NavType.StringType },
                navArgument("providerName") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            FullscreenGif(navController = navController)
        }


        composable(
            route = "search/{type}?provider={provider}",
            arguments = listOf(
                navArgument("type") { type = NavType.StringType },
                navArgument("provider") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                })
        ) {
            Search(navController)
        }
        composable(route = "user_info") { UserInfo(navController) }
        composable(
            route = "settings"
        ) { Settings(navController) }
        // Every argument is a query value. item, items, category and allItems are nullable
        // strings, while categoryId falls back to -1 and isFavoriteOrSearch to false when omitted.
        composable(
            route = "playChannel?item={item}&items={items}&category={category}&categoryId={categoryId}&allItems={allItems}&isFavoriteOrSearch={isFavoriteOrSearch}",
            arguments = listOf(
                navArgument("item") { type = NavType.StringType; nullable = true },
                navArgument("items") { type = NavType.StringType; nullable = true },
                navArgument("category") { type = NavType.StringType; nullable = true },
                navArgument("categoryId") { type = NavType.IntType; defaultValue = -1 },
                navArgument("allItems") { type = NavType.StringType; nullable = true },
                navArgument("isFavoriteOrSearch") { type = NavType.BoolType; defaultValue = false }
            )
        ) { backStackEntry ->
            with(ChannelPlayerScreen(navController)) { invoke(backStackEntry) }
        }
        // Unlike in playChannel, item here is neither nullable nor given a default value.
        composable(
            route = "playMovie?item={item}",
            arguments = listOf(navArgument("item") { type = NavType.StringType })
        ) { backStackEntry ->
            with(MoviePlayerScreen(navController)) { invoke(backStackEntry) }
        }
        // serieId and serieName have no defaults. For "playSerie?serieId=7&serieName=X", season
        // and episodeIndex become 0 and spacetoon becomes false.
        composable(
            route = "playSerie?serieId={serieId}&serieName={serieName}&season={season}&episodeIndex={episodeIndex}&spacetoon={spacetoon}",
            arguments = listOf(
                navArgument("serieId") {
                    type = NavType.IntType
                },
                navArgument("serieName") {
                    type = NavType.StringType
                },
                navArgument("season") {
                    type = NavType.IntType
                    defaultValue = 0
                },
                navArgument("episodeIndex") {
                    type = NavType.IntType
                    defaultValue = 0
                },
                navArgument("spacetoon") {
                    type = NavType.BoolType
                    defaultValue = false
                }
            )
        ) { with(EpisodesScreen(navController)) { invoke(it) } }

        composable( route="favorite") { FavoritesDestination(navController)(this, it) }
        // categoryId is a path segment typed as Int, so a value that is not a number does not
        // match this route.
        composable(
            route = "demo_channels/{categoryId}",
            arguments = listOf(
                navArgument("categoryId") { type = NavType.IntType }
            )
        )
        { DemoChannelsDestination(navController)(this, it) }
    }
}
