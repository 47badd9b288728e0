package com.example.new_sonic

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor

class MyVpnService : VpnService() {

    private var vpnInterface: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then receives a null intent. The account login stored is read here either way; a start
        // while the interface is up keeps it.
        if (vpnInterface == null) {
            val prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
            establish(prefs.getString("username", "").orEmpty(), prefs.getString("password", "").orEmpty())
        }
        return START_STICKY
    }

    fun establish(username: String, password: String) {
        val builder = Builder()
            .setSession("MyApp VPN")
            .addAddress("10.0.0.2", 24)
            .addDnsServer("8.8.8.8")
            .addRoute("0.0.0.0", 0)

        // The interface established before, if any, is closed once the new one is up.
        val previous = vpnInterface
        vpnInterface = builder.establish()
        previous?.close()
        isRunning = true
    }

    override fun onDestroy() {
        vpnInterface?.close()
        isRunning = false
        super.onDestroy()
    }

    companion object {
        var isRunning = false
        const val VPN_ADDRESS = "vpn.example.com"
        const val VPN_PORT = 1194
    }
}
