/*
 * Renders a 100dp-wide vertical navigation drawer with a close button, a user-info button and,
 * unless a stored "demo" flag is set, a settings button. CustomDrawer reads that flag from shared
 * preferences, creates one FocusRequester per button slot and moves focus to the close button
 * shortly after first composition. It swallows left and right D-pad presses at the column level.
 * DrawerItem wraps each navigation icon in the same focusable card used for the close button.
 */
package com.example.new_sonic

import android.content.Context
import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.tv.material3.Icon
import androidx.tv.material3.IconButton
import kotlinx.coroutines.delay

@Composable
fun CustomDrawer(
    onClose: () -> Unit,
    navController: NavController,
    isTV : Boolean,
    onSettingsUpdated: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // Read on every recomposition; when "demo" was never stored, the default false keeps the
    // settings button visible.
    val sharedPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    val isDemo = sharedPrefs.getBoolean("demo", false)

    // Index 0 is close, 1 is user info and 2 is settings, so slot 2 is only attached to a node
    // when the settings button is composed.
    val focusRequesters = remember { List(3) { FocusRequester() } }      // total buttons mentioned left side

    // Keyed on Unit, so this runs once when the drawer enters composition; the short delay lets
    // the buttons lay out so requester 0 is attached before focus is requested.
    LaunchedEffect(Unit) {
        delay(100)
        focusRequesters[0].requestFocus()
    }

    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(100.dp)
            .background(Color(0xFF071934))
            .padding(vertical = 30.dp, horizontal = 0.dp)
            .onKeyEvent { event ->
                val keyCode = event.nativeKeyEvent.keyCode
                // Consume horizontal D-pad presses so focus stays inside the drawer
                if (event.nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN) {
                    // Returning true consumes the press; key-up events and every other key return
                    // false, so up and down still move focus between the buttons.
                    when (keyCode) {
                        AndroidKeyEvent.KEYCODE_DPAD_LEFT,
                        AndroidKeyEvent.KEYCODE_DPAD_RIGHT-> true
                        else -> false
                    }
                } else false
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Both the card and the inner IconButton call onClose, so activating either one closes the
        // drawer.
        AdaptiveFocusableCard(
            modifier = Modifier
                .focusRequester(focusRequesters[0]),
            onClick = onClose,
            isTV = isTV
        ) {
            IconButton(
                onClick = onClose,
                modifier = Modifier.size(40.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Close Drawer",
                    tint = Color.White,
                    modifier = Modifier.size(25.dp)
                )
            }
        }

        Spacer(modifier = Modifier.height(35.dp))


        // The routes "user_info" and "settings" must exist in navController's graph, since
        // navigating to an unknown route throws.
        DrawerItem(
            icon = painterResource(R.drawable.user_icon),
            onClick = { navController.navigate("user_info") },
            focusRequester = focusRequesters[1],
            isTV = isTV
        )


        Spacer(modifier = Modifier.height(30.dp))

        // Example: with demo stored as true, only the close and user buttons are shown.
        if (!isDemo) {
            DrawerItem(
                icon = painterResource(R.drawable.settings_icon),
                onClick = {
                    navController.navigate("settings")
                },
                focusRequester = focusRequesters[2],
                isTV = isTV

            )
        }

    }
}

/**
 * Places a 30dp white icon centred in a 50dp box inside the focusable card; the caller's requester
 * goes on the card so focus can be moved to it directly.
 */
@Composable
fun DrawerItem(
    icon: Painter,
    isTV: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester
) {
    AdaptiveFocusableCard(
        modifier = Modifier.focusRequester(focusRequester),
        onClick = onClick,
        isTV = isTV
    ) {
        Box(
            modifier = Modifier.size(50.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = icon,
                modifier = Modifier.size(30.dp),
                tint = Color.White,
                contentDescription = null,
            )
        }
    }
}
