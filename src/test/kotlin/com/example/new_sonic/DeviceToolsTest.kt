/*
 * Exercises device-level features: the network and MAC screen, the fullscreen GIF route, starting
 * the VPN service after consent, and the self-update download and install. The expected network
 * texts are computed from the host JVM's own NetworkInterface list, which is what the app reads
 * under Robolectric. For the VPN test, VpnService.Builder is replaced by HostVpnBuilder, which
 * records each call and hands back a pipe. The update tests go through offerUpdate, which rewrites
 * the backend's "version" entry and relaunches the app so that it asks again.
 */
package com.example.new_sonic

import androidx.compose.ui.test.ExperimentalTestApi
import android.app.Activity
import android.app.Application
import android.net.Uri
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.google.gson.JsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.net.NetworkInterface

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DeviceToolsTest {
    // Effects run on the main thread, as on a device.
    @get:Rule val compose = createEmptyComposeRule(MainThreadEffects)
    private val run = AppRun { remove("ads") }

    @After fun tearDown() = run.close()

    @Test fun theMacScannerListsTheInterfacesAndAddressesOfTheDevice() {
        compose.openHome(run)
        // Goes straight to the route by its name, without passing through the home entries.
        run.navigate("mac_screen")
        // The second argument raises this wait to 60 000 ms.
        compose.waitForText("Interface wlan0:", 60_000)
        // The host's own addresses, as the device reports them.
        val ipv4 = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .firstOrNull { !it.isLoopbackAddress && it is java.net.Inet4Address }?.hostAddress.orEmpty()
        compose.waitForText("Utils.getIPAddress(true) (standard): $ipv4")
        // The ARP probe gives the device's own address, that of the interface holding its IPv4 address.
        val own = NetworkInterface.getNetworkInterfaces().toList().firstOrNull { it.inetAddresses.toList().any { a -> a.hostAddress == ipv4 } }
            ?.hardwareAddress?.joinToString(":") { "%02X".format(it) }
        compose.waitForText("getMacFromArp (standard): ${own ?: "No IP"}")
    }

    @Test fun theFullscreenGifRouteShowsTheImageWithTheProvidersName() {
        compose.openHome(run)
        // serverAddress points the image URL at the test backend, and Uri.encode keeps its slashes
        // inside a single route segment; "Cinema" is the provider name.
        run.navigate("fullscreen_gif/${Uri.encode(serverAddress("http://x/img/provider.gif"))}/Cinema")
        compose.waitForText("Cinema")
        // The image is actually fetched from the backend, and the provider name serves as its
        // content description.
        compose.waitForRequest(run, "GET /img/provider.gif")
        compose.onNodeWithContentDescription("Cinema").assertExists()
        // Back from the route leads to home, which the expiry line confirms.
        run.back()
        compose.waitForText("Expires")
    }

    // The host's VPN side: the JVM lacks the numeric address parsing that the framework's Builder
    // uses, so the addresses are kept as given, and the interface is a pipe.
    @Implements(VpnService.Builder::class)
    class HostVpnBuilder {
        /**
         * The Builder being shadowed; every method returns it, so the app's chained builder calls
         * keep working.
         */
        @RealObject lateinit var builder: VpnService.Builder
        /**
         * Records the calls in order as plain strings, which the test compares as one whole list.
         */
        val addresses = mutableListOf<String>()

        @Implementation fun setSession(session: String) = builder.also { addresses += "session $session" }
        @Implementation fun addAddress(address: String, prefixLength: Int) = builder.also { addresses += "$address/$prefixLength" }
        @Implementation fun addDnsServer(address: String) = builder.also { addresses += "dns $address" }
        @Implementation fun addRoute(address: String, prefixLength: Int) = builder.also { addresses += "route $address/$prefixLength" }
        /**
         * Returns the read end of a fresh pipe as the interface descriptor and publishes the list
         * recorded so far.
         */
        @Implementation fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0].also { established = addresses }

        /**
         * Kept in the companion because Robolectric creates the shadow instance itself, so the
         * test has no handle on it.
         */
        companion object { var established: List<String>? = null }
    }

    /**
     * The shadow applies to this test only.
     */
    @Config(shadows = [HostVpnBuilder::class])
    @Test fun loggingInWithAVpnAccountStartsTheVpnServiceWhichEstablishesItsInterface() {
        compose.openHome(run)
        // The user consents to the VPN.
        run.scenario!!.onActivity { activity ->
            shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, null) }
        }
        // Consent leads the app to start a service; nextStartedService returns the recorded start
        // intent.
        val started = shadowOf(run.context as Application).nextStartedService
        assertEquals(MyVpnService::class.java.name, started.component?.className)
        // Robolectric only records a service start, so the test builds the service with that
        // intent and calls onStartCommand with flags 0 and startId 1.
        Robolectric.buildService(MyVpnService::class.java, started).create().startCommand(0, 1)
        assertTrue(MyVpnService.isRunning)
        // The order matters: session, address, DNS server and default route, exactly as the
        // service called the builder.
        assertEquals(listOf("session MyApp VPN", "10.0.0.2/24", "dns 8.8.8.8", "route 0.0.0.0/0"), HostVpnBuilder.established)
    }

    // A server version other than the app's offers the update; the APK comes in pieces, and when
    // held its last piece waits until the test releases it.
    private fun offerUpdate(entries: List<String>, held: Boolean = false) {
        // Sets the version name, the delay of 300 ms between APK pieces, whether the last piece is
        // held, and the entry names the served APK contains.
        run.data.getAsJsonObject("version").apply {
            addProperty("name", "2.0.0")
            addProperty("apk_piece_ms", 300)
            addProperty("apk_hold", held)
            add("apk_entries", JsonArray().apply { entries.forEach(::add) })
        }
        // Lets the app pass the check that it may request package installs.
        shadowOf(run.context.packageManager).setCanRequestPackageInstalls(true)
        // A new launch makes the app fetch the version again with this data; skipIntro passes the
        // intro screen.
        run.launch()
        compose.skipIntro()
        compose.waitForText("Update Available")
    }

    @Test fun anUpdateDownloadsWithProgressIsVerifiedAndItsInstallStarts() {
        offerUpdate(listOf("AndroidManifest.xml", "classes.dex"), held = true)
        compose.clickText("Update")
        compose.waitForText("Downloading Update...")
        // The download waits for its last piece, so that its progress can be seen.
        compose.waitWithLooper { run.backend.apkHeld }
        // While the download is stuck short of its end, the progress shows the total of 128 KB.
        compose.waitForText("/ 128 KB")
        run.backend.releaseApk()
        // Once the last piece is released, the download completes, and the app opens a
        // PackageInstaller session for its own package name.
        compose.waitWithLooper { run.context.packageManager.packageInstaller.allSessions.isNotEmpty() }
        assertEquals(run.context.packageName, run.context.packageManager.packageInstaller.allSessions.single().appPackageName)
    }

    @Test fun aDownloadThatIsNoApkShowsTheError() {
        // Without AndroidManifest.xml the download is not accepted as an APK, so a toast shows the
        // error and no install session opens.
        offerUpdate(listOf("classes.dex"))
        compose.clickText("Update")
        assertEquals("Download failed. Please check your connection.", compose.waitForToast(1))
        assertTrue(run.context.packageManager.packageInstaller.allSessions.isEmpty())
    }
}
