/*
 * Runs a one-time diagnostic that collects MAC and IP lookups into labelled lines and shows them
 * in a scrolling column. All lookups go through a MacAddressHelper built from the current context,
 * plus a few Utils calls. They run inside a LaunchedEffect keyed on Unit, so the scan starts once
 * when the screen enters composition and does not repeat on recomposition. The only shared state
 * is one remembered list: while it is empty the screen shows a placeholder, and a single
 * assignment at the end publishes every line and logs it.
 */
package unnamed

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.new_sonic.Utils

/**
 * Used by the first loop and the final log dump, while the per-interface loop logs under its own
 * tag.
 */
private const val TAG = "MacAddressScanner"

@Composable
fun MacAddressScanner() {
    val context = LocalContext.current
    // Kept across recompositions; it starts empty, and the UI treats an empty list as a scan still
    // running.
    val results = remember { mutableStateOf<List<String>>(emptyList()) }

    // Because the key is Unit, the block restarts only if this composable leaves and re-enters
    // composition, and it then builds a new helper.
    LaunchedEffect(Unit) {
        // Filled locally and published in one assignment, so the UI never shows a partly built
        // list.
        val outputList = mutableListOf<String>()
        val helper = MacAddressHelper(context)
        val interfaces = listOf("wlan0", "eth0", "p2p0")
        // Only writes non-empty addresses to the log; nothing from this loop reaches the screen.
        for (iface in interfaces) {
            val mac = helper.getMacAddress(iface)
            if (!mac.isNullOrEmpty()) {
                Log.d(TAG, mac)
            }
        }

        // The first entry is an empty name; each name is tried on its own, so an exception adds an
        // error line and the loop moves on to the next name.
        val interfacesToCheck = listOf("", "wlan0", "eth0", "p2p0", "usb0", "tun0")
        for (iface in interfacesToCheck) {
            try {
                val result = helper.getInterfaceMacAddress(iface)
                // A null result prints as "Not found", for example "Interface usb0: Not found".
                val msg = "Interface $iface: ${result ?: "Not found"}"
                outputList.add(msg)
                Log.d("MAC_TEST", msg)
            } catch (e: Exception) {
                val errorMsg = "Failed checking $iface: ${e.message}"
                outputList.add(errorMsg)
                Log.e("MAC_TEST", errorMsg)
            }
        }

        // Each result goes into a string template, so a null result appears as the text "null"
        // after the label.
        outputList.add("1. Utils.checkTvBoxSpecialFiles() (standard): ${helper.checkTvBoxSpecialFiles()}")
        outputList.add("1. Utils.getTvBoxMacAddress() (standard): ${helper.getTvBoxMacAddress()}")
        outputList.add("1. Utils.tryHalAccess():() (standard): ${helper.tryHalAccess()}")
        outputList.add("1. Utils.getMacViaSocketIoctl():() (standard): ${helper.getMacViaSocketIoctl()}")
        outputList.add("1. Utils.getMacViaAdbCommand() (standard): ${helper.getMacViaAdbCommand()}")

        outputList.add("1. Utils.getMACAddress(\"wlan0\") (standard): ${Utils.getMACAddress("wlan0")}")
        outputList.add("1. Utils.getMACAddress(\"eth0\"); (standard): ${Utils.getMACAddress("eth0")}")
        outputList.add("1. Utils.getIPAddress(true) (standard): ${Utils.getIPAddress(true)}")
        outputList.add("1. Utils.getIPAddress(false) (standard): ${Utils.getIPAddress(false)}")
        outputList.add("1. getMacViaIpCommand (standard): ${helper.getMacViaIpCommand()}")
        outputList.add("1. getMacFromArp (standard): ${helper.getMacFromArp()}")
        outputList.add("1. getMacFromNvram (standard): ${helper.getMacFromNvram()}")
        outputList.add("1. getPrivilegedMac (standard): ${helper.getPrivilegedMac()}")
        outputList.add("1. getSamsungMac (standard): ${helper.getSamsungMac()}")
        outputList.add("1. getQualcommMac (standard): ${helper.getQualcommMac()}")
        outputList.add("1. readMacFromPersist (standard): ${helper.readMacFromPersist()}")
        outputList.add("1. WifiManager (standard): ${helper.getViaWifiManager()}")
        outputList.add("2. NetworkInterface (wlan0): ${helper.getViaNetworkInterface("wlan0")}")
        outputList.add("3. NetworkInterface (eth0): ${helper.getViaNetworkInterface("eth0")}")
        outputList.add("13. getMacViaRoot NV: ${helper.getMacViaRoot()}")
        outputList.add("4. /sys/class/net/wlan0/address: ${helper.readMacFromSystemFile("wlan0")}")
        outputList.add("5. /sys/class/net/eth0/address: ${helper.readMacFromSystemFile("eth0")}")
        outputList.add("6. /efs/wifi/.mac.info: ${helper.readMacFromFile("/efs/wifi/.mac.info")}")
        outputList.add("7. /persist/wlan_mac.bin: ${helper.readBinaryMacFile("/persist/wlan_mac.bin")}")
        outputList.add("8. /data/misc/wifi/mac_address: ${helper.readMacFromFile("/data/misc/wifi/mac_address")}")
        outputList.add("9. ip link show: ${helper.getMacFromCommand("ip link show wlan0")}")
        outputList.add("10. ifconfig: ${helper.getMacFromCommand("ifconfig wlan0")}")
        outputList.add("11. /vendor/etc/macaddr: ${helper.readMacFromFile("/vendor/etc/macaddr")}")
        outputList.add("12. /factory/mac.address: ${helper.readMacFromFile("/factory/mac.address")}")
        outputList.add("12. /factory/mac.address: ${helper.readMacFromFile("/proc/rt2870_wlan_mac_address")}")
        outputList.add("12. /factory/mac.address: ${helper.readMacFromFile("/data/vendor/wifi/macaddr")}")
        outputList.add("12. /factory/mac.address: ${helper.readMacFromFile("/mnt/vendor/efs/wifi/.mac.info")}")
        outputList.add("12. /factory/mac.address: ${helper.readMacFromFile("/data/vendor/wifi/macaddr")}")
        outputList.add("12. /factory/mac.address: ${helper.readMacFromFile("/vendor/firmware/wlan/qcom/wlan_mac.bin")}")
        outputList.add("13. Bluetooth NV: ${helper.readBluetoothMac()}")
        outputList.add("14. ro.boot.wifimacaddr: ${helper.getSystemProperty("ro.boot.wifimacaddr")}")
        outputList.add("15. ro.wifi.macaddr: ${helper.getSystemProperty("ro.wifi.macaddr")}")


        // Setting the state value triggers recomposition, and the lines appear in the order the
        // calls were added.
        results.value = outputList
        // Logs after publishing, so the log holds the same lines in the same order as the screen.
        outputList.forEach { Log.d(TAG, it) }
    }

    Surface(
        modifier = Modifier.fillMaxSize()
    ) {
        // Vertical scrolling lets the full set of result lines extend past the screen height.
        Column(
            modifier = Modifier
                .padding(16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Text(text = "MAC Address Scan Results", style = MaterialTheme.typography.headlineSmall)
            Spacer(modifier = Modifier.height(16.dp))

            // An empty list means the effect has not yet assigned results, or ended early through
            // an exception.
            if (results.value.isEmpty()) {
                Text("Scanning...")
            } else {
                // Each line gets its own Text followed by an 8 dp gap.
                results.value.forEach {
                    Text(it, style = MaterialTheme.typography.bodyMedium)
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }
        }
    }
}
