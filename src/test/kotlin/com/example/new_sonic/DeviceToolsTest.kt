package com.example.new_sonic

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.NetworkInterface

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DeviceToolsTest {
    // Effects run on the main thread, as on a device.
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)
    private val run = AppRun { remove("ads") }

    @After fun tearDown() = run.close()

    @Test fun theMacScannerListsTheInterfacesAndAddressesOfTheDevice() {
        compose.openHome(run)
        run.navigate("mac_screen")
        compose.waitForText("Interface wlan0:", 60_000)
        // The host's own addresses, as the device reports them.
        val ipv4 = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .firstOrNull { !it.isLoopbackAddress && it is java.net.Inet4Address }?.hostAddress.orEmpty()
        compose.waitForText("Utils.getIPAddress(true) (standard): $ipv4")
    }
}
