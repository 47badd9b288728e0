/*
 * Shows the account fields that login saved in the "AppPrefs" preferences and, when they can be
 * read, the device's MAC address and Android ID, below a back control. The device values are read
 * once, when the screen enters composition. The preference values are read again on every
 * recomposition.
 */
package com.example.new_sonic

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

/**
 * The account the app stores (from login) and the device ids the login screen shows, with a way back.
 */
@Composable
fun UserInfo(navController: NavController) {
    val context = LocalContext.current
    // Each remember block runs only on the first composition, so these values stay fixed for as
    // long as the screen stays on screen.
    val isTV = remember { context.isTvDevice() }
    val prefs = remember { context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE) }
    val androidId = remember { context.getAndroidId() }
    val macAddress = remember { getTvBoxMacAddress() }

    Column(
        modifier = Modifier.fillMaxSize().background(Color(0xFF071934)).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        NavigateBackCardContent(navController, isTV)
        Text("User info", color = Color.White, fontSize = 24.sp)
        // A key that was never saved shows an empty value, and a missing user id shows "0",
        // because those are the defaults passed here.
        listOf(
            "Activation code" to prefs.getString("activation_code", ""),
            "Username" to prefs.getString("username", ""),
            "Expiry date" to prefs.getString("exp_date", ""),
            "User ID" to prefs.getInt("user_id", 0).toString()
        ).forEach { (label, value) ->
            Text("$label: $value", color = Color.White, fontSize = 16.sp)
        }
        // A null or blank value hides its row completely instead of showing an empty one.
        if (!macAddress.isNullOrBlank()) InfoRow(R.drawable.mac_adress, "MAC Address", macAddress)
        if (!androidId.isNullOrBlank()) InfoRow(R.drawable.android_id, "Android ID", androidId)
    }
}
