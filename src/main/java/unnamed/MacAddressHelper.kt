/*
 * Looks up the device's hardware (MAC) address and local IPv4 address from many independent
 * sources. The sources are java.net NetworkInterface, Android system properties read by reflection
 * on android.os.SystemProperties, shell commands run through Runtime.exec (some through su), fixed
 * files under system and vendor paths, reflective WifiManager and vendor calls, and a raw binder
 * transaction. Each public method is standalone and the caller picks one; only getMacAddress
 * chains two sources, and getMacFromArp depends on getLocalIpAddress. Failures are swallowed and
 * become null, an empty string, a status text or the fixed string "02:00:00:00:00:00", depending
 * on the method, so callers must check for all of these. The only shared state is the Context used
 * for WifiManager lookups.
 */
package unnamed

import android.content.Context
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.Parcel
import android.util.Log
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import java.util.Locale

/**
 * Holds only the Context, which the WifiManager-based methods use; nothing is cached, so every
 * call repeats its lookups.
 */
class MacAddressHelper(private val context: Context) {


    /**
     * Interface names match case-insensitively and the first match is used. The ro.boot.mac
     * fallback runs only when no interface matched or the match has no hardware address.
     */
    fun getInterfaceMacAddress(interfaceName: String): String? {
        return try {

            val networkInterfaces = NetworkInterface.getNetworkInterfaces()
            val targetInterfaces = mutableListOf<NetworkInterface>()

            // جمع الواجهات التي يطابق اسمها الاسم المطلوب
            Collections.list(networkInterfaces).forEach { networkInterface ->
                if (networkInterface.name.equals(interfaceName, ignoreCase = true)) {
                    targetInterfaces.add(networkInterface)
                }
            }

            // الحصول على أول واجهة
            val firstInterface = targetInterfaces.firstOrNull()

            // الحصول على MAC address
            val hardwareAddress = firstInterface?.hardwareAddress
            // Each byte becomes two uppercase hex digits joined by colons. A negative byte is
            // printed unsigned, so -1 gives "FF" and bytes 0x0A, -1 give "0A:FF".
            val macAddress = hardwareAddress?.joinToString(":") {
                String.format("%02X", it)
            }

            // إذا كان null، جرب ro.boot.mac
            if (macAddress == null) {
                val bootMac = getSystemProperty("ro.boot.mac")
                // getSystemProperty returns "" on any failure, so an empty value and the text
                // "NaN" are both treated as absent.
                if (bootMac.isNotEmpty() && !bootMac.equals("NaN", ignoreCase = true)) {
                    return bootMac
                }
            }

            macAddress

        } catch (e: Exception) {
            null
        }
    }



    /**
     * الحصول على MAC مع ترتيب الأولوية: واجهة الشبكة → ro.boot.mac
     */
    fun getMacAddress(interfaceName: String? = null): String {
        // 1. المحاولة الأولى: عبر NetworkInterface
        val macFromInterface = getMacFromNetworkInterface(interfaceName)
        // An empty string from the interface path counts as a miss too, so it falls through to the
        // property.
        if (!macFromInterface.isNullOrEmpty()) {
            return macFromInterface
        }

        // 2. المحاولة الثانية: عبر ro.boot.mac
        return getMacFromSystemProperty()
    }

    /**
     * محاولة الحصول على MAC من واجهة الشبكة الحالية
     */
    private fun getMacFromNetworkInterface(interfaceName: String?): String? {
        return try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())

            // إذا تم تحديد اسم الواجهة، ابحث عنها
            val targetInterface = if (interfaceName != null) {
                // When a name is given, the first case-insensitive match is used even if it has no
                // hardware address, and the result is then null. When no name is given, the first
                // interface with a non-null address wins.
                interfaces.find { it.name.equals(interfaceName, ignoreCase = true) }
            } else {
                // إذا لم يتم تحديد، خذ أول واجهة فيها MAC
                interfaces.find { it.hardwareAddress != null }
            }

            // تحويل MAC إلى تنسيق string
            targetInterface?.let { networkInterface ->
                val macBytes = networkInterface.hardwareAddress
                macBytes?.let { bytes ->
                    val sb = StringBuilder()
                    for (b in bytes) {
                        // Every byte gets a trailing colon, e.g. three bytes give "AA:BB:CC:", and
                        // the last colon is removed below.
                        sb.append(String.format("%02X:", b))
                    }

                    // إزالة الفاصلة الأخيرة
                    if (sb.isNotEmpty()) {
                        // A zero-length address array skips this and returns "", which
                        // getMacAddress treats as missing.
                        sb.deleteCharAt(sb.length - 1)
                    }

                    sb.toString()
                }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * محاولة الحصول على MAC من ro.boot.mac
     */
    private fun getMacFromSystemProperty(): String {
        // The whole try expression is turned into a String, so a missing, blank, "NaN" or failing
        // property comes back as the text "null", never a null reference.
        return try {

            val bootMac = getSystemProperty1("ro.boot.mac")

            if (bootMac != null &&
                !bootMac.equals("NaN", ignoreCase = true) &&
                bootMac.isNotBlank()) {
                return bootMac
            }

            null
        } catch (e: Exception) {
            null
        }.toString()
    }

    /**
     * دالة مساعدة للحصول على خصائص النظام
     */
    private fun getSystemProperty1(key: String): String? {
        return try {

            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val getMethod = systemPropertiesClass.getMethod("get", String::class.java)
            // SystemProperties.get is static, so the receiver argument is ignored. The safe cast
            // turns any non-String result into null.
            getMethod.invoke(systemPropertiesClass, key) as? String

        } catch (e: Exception) {
            null
        }
    }

    /**
     * دالة إضافية للحصول على MAC من مصادر أخرى
     */
    fun getTvBoxMacAddress(): String? {
        // خصائص النظام المحتملة للـ TV Box
        val possibleMacSources = listOf(
            "ro.eth.mac",           // Ethernet LAN
            "ro.ethernet.mac",
            "ro.wifi.mac",          // WiFi
            "ro.boot.mac",          // Bootloader
            "ro.boot.wifimacaddr",
            "ro.boot.ethmacaddr",
            "ro.serialno",
            "ril.wifi_mac",
            "sys.wifi.mac",
            "net.eth0.mac"
        )

        // Properties are tried in list order and the first non-empty value other than the fixed
        // string is returned. Values are not checked for MAC format, so ro.serialno's value can be
        // returned as it stands.
        for (source in possibleMacSources) {
            try {
                val mac = getSystemProperty1(source)
                if (!mac.isNullOrEmpty() &&
                    mac != "02:00:00:00:00:00") {
                    return mac
                }
            } catch (e: Exception) {
                continue
            }
        }

        return null
    }

    /**
     * طريقة 1: قراءة wifi.mac.address عبر أمر getprop
     */
    fun getMacViaAdbCommand(): String? {
        return try {
            // Only the first output line is used.
            val process = Runtime.getRuntime().exec("getprop wifi.mac.address")
            val bufferedReader: BufferedReader = BufferedReader(
                InputStreamReader(process.inputStream)
            )
            // Only the first output line is read, and an empty line counts as no value. The reader
            // is closed and the process destroyed, which closes its other streams.
            try {
                bufferedReader.use { it.readLine()?.takeIf { line -> line.isNotEmpty() } }
            } finally {
                process.destroy()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * طريقة 2: البحث في ملفات خاصة بالـ TV Box
     */
    fun checkTvBoxSpecialFiles(): String? {
        val specialFilePaths = listOf(
            "/config/wifi/mac_address",
            "/factory/wifi.nvram",           // ملف factory
            "/mnt/vendor/efs/wifi/.mac.info",
            "/vendor/firmware/wifi_mac.bin", // ملف firmware
            "/data/vendor/wifi/wifi_mac",    // نظام vendor
            "/system/etc/wifi/mac_address",  // ملف نظام
            "/proc/mac_addr",                // معلومات kernel
            "/sys/class/efuse/mac",          // eFuse MAC
            "/sys/devices/platform/soc/mac"  // SoC MAC
        )

        // Each file is read whole as UTF-8 text and trimmed. The first non-empty content that
        // differs from the fixed string is returned, so binary files come back as decoded text,
        // not hex.
        for (path in specialFilePaths) {
            try {
                val file = File(path)
                val content: String = file.readText().trim()
                if (content.isNotEmpty() && content != "02:00:00:00:00:00") {
                    return content
                }
            } catch (e: Exception) {
                continue
            }
        }
        return null
    }

    /**
     * طريقة 3: محاولة مباشرة مع HAL
     */
    fun tryHalAccess(): String? {
        return try {
            // محاولة الوصول لـ vendor.wifi.hal
            val serviceManagerClass = Class.forName("android.os.ServiceManager")
            val getServiceMethod = serviceManagerClass.getMethod("getService", String::class.java)
            // getService is static, hence the null receiver. A null result fails the cast to
            // IBinder, and the exception is caught and turned into null.
            val wifiHalService: IBinder = getServiceMethod.invoke(null, "vendor.wifi.hal") as IBinder

            // تحقق إذا كان IWifi service
            val interfaceDescriptor: String? = wifiHalService.interfaceDescriptor
            // A transaction is sent only when the descriptor contains "IWifi". The data parcel is
            // sent empty, with no interface token written.
            if (interfaceDescriptor != null && interfaceDescriptor.contains("IWifi")) {
                val data: Parcel = Parcel.obtain()
                val reply: Parcel = Parcel.obtain()
                // The parcels come from a pool and are recycled in finally, even when transact
                // throws.
                try {
                    wifiHalService.transact(0x1, data, reply, 0)
                    return reply.readString()
                } finally {
                    data.recycle()
                    reply.recycle()
                }
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * طريقة 4: قراءة MAC الواجهة wlan0 عبر NetworkInterface
     */
    fun getMacViaSocketIoctl(): String? {
        return try {
            val socket = Socket()
            // When no wlan0 exists, getByName yields null and the property access throws. The
            // catch turns this into null.
            val networkInterface = NetworkInterface.getByName("wlan0")
            val macAddress = networkInterface.hardwareAddress
            macAddress?.joinToString(":") { String.format("%02X", it) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * طريقة 5: البحث في persist partition
     */
    fun readMacFromPersist(): String? {
        val persistPaths = listOf(
            "/persist/wlan_mac.bin",
            "/efs/wifi/.mac.info",
            "/data/vendor/wifi/macaddr"
        )

        // Unlike checkTvBoxSpecialFiles, this does not filter out the fixed string; any non-empty
        // trimmed content wins.
        for (path in persistPaths) {
            try {
                val file: File = File(path)
                val content: String = file.readText().trim()
                if (content.isNotEmpty()) {
                    return content
                }
            } catch (e: Exception) {
                continue
            }
        }
        return null
    }

    /**
     * Returns the first non-loopback IPv4 address in enumeration order, which need not be the
     * active network. IPv6 addresses are skipped.
     */
    fun getLocalIpAddress(): String? {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress && addr is Inet4Address) {
                        return addr.hostAddress
                    }
                }
            }
        } catch (e: Exception) {
            // Errors are logged and the method falls through to return null.
            Log.e("MacAddressScanner", "Error getting local IP", e)
        }
        return null
    }

    // ==================== الطريقة 1: ARP Cache ====================
    // البحث عن MAC الخاص بعنوان IP المحلي في جدول ARP، ثم عبر أمر ip neigh عند الفشل
    fun getMacFromArp(): String {
        val ipAddr = getLocalIpAddress()
        if (ipAddr == null) return "No IP"
        // The ARP table lists only neighbours, never the device itself, so the device's own
        // address comes from the interface that holds ipAddr; the table is read when it has none.
        NetworkInterface.getByInetAddress(InetAddress.getByName(ipAddr))?.hardwareAddress
            ?.let { bytes -> return bytes.joinToString(":") { String.format("%02X", it) } }

        try {
            val arpTable = File("/proc/net/arp")
            arpTable.bufferedReader().useLines { lines ->
                lines.drop(1) // نتجاوز السطر الأول
                    .map { it.trim().split("\\s+".toRegex()) }
                    .firstOrNull() { columns ->
                        columns[0].toString() == ipAddr
                    }
                    ?.let { return it[3] }
            }
            // A readable table with no matching row ends here. Only an exception from reading
            // falls through to ip neigh.
            return "Not in ARP"
        } catch (e: Exception) {
            // المحاولة عبر أمر ip neigh إذا فشلت القراءة المباشرة
            try {
                val process = Runtime.getRuntime().exec("ip neigh show")
                return process.inputStream.bufferedReader().use { reader ->
                    // The line must start with ipAddr itself, not with a longer address holding it.
                    val resultLine = reader.lineSequence()
                        .firstOrNull { it.startsWith("$ipAddr ") }

                    resultLine?.split("\\s+".toRegex())?.get(4) ?: "No ARP entry"
                }
            } catch (e2: Exception) {
                return "ARP read failed"
            }
        }
    }



    fun getQualcommMac():String{

        // Qualcomm MAC file
        return try {
            // Only the first six bytes are formatted and the rest are ignored. A shorter file or a
            // read error yields the fixed string.
            File("/persist/wlan_mac.bin").readBytes().let { bytes ->
                if (bytes.size >= 6) {
                    String.format("%02X:%02X:%02X:%02X:%02X:%02X",bytes[0], bytes[1], bytes[2],bytes[3], bytes[4], bytes[5])
                } else {
                    "02:00:00:00:00:00"
                }
            } }catch (e:Exception){

                "02:00:00:00:00:00"

        }
    }

    // ==================== الطريقة 3: Samsung API ====================
    fun getSamsungMac():String {

        return  try {
            val wifiManagerExClass = Class.forName("com.samsung.android.net.wifi.WifiManagerEx")
            // The vendor class is absent on most devices, so forName throws and the catch returns
            // the fixed string.
            val method = wifiManagerExClass.getMethod("getFactoryMacAddress")
            method.invoke(null) as? String ?: "02:00:00:00:00:00"
        } catch (e:Exception) {"02:00:00:00:00:00"}

    }

    // ==================== الطريقة 4: Privileged API ====================
    fun getPrivilegedMac():String{

       return try {
            val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The method is looked up on the runtime class of WifiManager. When it is missing, or
            // the call is refused, the reflective call throws and the fixed string is returned.
            val method = wifiManager.javaClass.getMethod("getFactoryMacAddress")
            method.invoke(wifiManager) as? String ?: "02:00:00:00:00:00"
        }catch (e:Exception) { "02:00:00:00:00:00"}



    }

    fun getMacFromNvram(): String? {
        return try {
            // Returns the first output line as it stands, or null when the command prints nothing.
            val process = Runtime.getRuntime().exec("su -c nvram_get WifiMacAddr")
            process.inputStream.bufferedReader().use { it.readLine() }
        } catch (e: Exception) {
            null
        }
    }

    fun getMacViaIpCommand(): String? {
        return try {
            val process = Runtime.getRuntime().exec("su -c ip link show wlan0")
            val reader = BufferedReader(InputStreamReader(process.inputStream))

            reader.use {
                it.lineSequence()
                    .firstOrNull { line -> line.contains("link/ether") }
                    ?.split("\\s+".toRegex())
                    ?.get(1)
            }
        } catch (e: Exception) {
            null
        }
    }

    fun getViaWifiManager(): String {
        return try {
            val wifiManager = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager

            val wifiInfo = wifiManager.connectionInfo
            // Locale.US keeps the uppercase conversion independent of the device locale. A null
            // address becomes the fixed string.
            wifiInfo.macAddress?.uppercase(Locale.US) ?: "02:00:00:00:00:00"
        } catch (e: Exception) {
            Log.e("MacAddressScanner", "WifiManager error", e)
            "02:00:00:00:00:00"
        }
    }

    fun getViaNetworkInterface(interfaceName: String): String {
        return try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            // Works like getInterfaceMacAddress but has no property fallback. A missing interface
            // or a missing address gives the fixed string.
            interfaces.firstOrNull { it.name.equals(interfaceName, ignoreCase = true) }
                ?.hardwareAddress?.joinToString(":") { String.format("%02X", it) }
                ?: "02:00:00:00:00:00"
        } catch (e: Exception) {
            Log.e("MacAddressScanner", "NetworkInterface error for $interfaceName", e)
            "02:00:00:00:00:00"
        }
    }

    fun readMacFromSystemFile(interfaceName: String): String {
        // The name is inserted verbatim, e.g. "wlan0" gives /sys/class/net/wlan0/address.
        val filePath = "/sys/class/net/$interfaceName/address"
        return readMacFromFile(filePath)
    }

    /**
     * Returns the trimmed content without validating it. A missing or unreadable file gives "".
     */
    fun readMacFromFile(filePath: String): String {
        return try {
            val file = File(filePath)
            if (file.exists()) {
                file.readText().trim()
            } else ""
        } catch (e: Exception) {
            Log.e("MacAddressScanner", "Error reading $filePath", e)
            ""
        }
    }

    fun readBinaryMacFile(filePath: String): String {
        return try {
            val bytes = File(filePath).readBytes()
            // Formats the first six bytes; a file shorter than six bytes gives "".
            if (bytes.size >= 6) {
                String.format(
                    "%02X:%02X:%02X:%02X:%02X:%02X",
                    bytes[0], bytes[1], bytes[2],
                    bytes[3], bytes[4], bytes[5]
                )
            } else ""
        } catch (e: Exception) {
            Log.e("MacAddressScanner", "Error reading binary $filePath", e)
            ""
        }
    }

    fun getMacViaRoot(): String {
        return try {
            val process = Runtime.getRuntime().exec(
                "su -c ip link show wlan0 | grep ether | awk '{print \$2}'"
            )
            // Only the first output line is returned, and no output gives "".
            process.inputStream.bufferedReader().use { it.readLine() } ?: ""
        } catch (e: Exception) {
            Log.e("MacAddressScanner", "Root command failed", e)
            ""
        }
    }

    fun getMacFromCommand(command: String): String {
        return try {
            val process = Runtime.getRuntime().exec(command)
            val reader = BufferedReader(InputStreamReader(process.inputStream))

            // The reader is closed and the process destroyed on every return, which closes its
            // other streams too.
            try {
                // Two output formats are recognised. "ether" is tested first and also matches
                // "link/ether" lines, while "HWaddr" covers ifconfig-style lines. The first
                // matching line wins, and no match gives "".
                reader.use {
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        if (line!!.contains("ether")) {
                            // "    link/ether 00:11:22:33:44:55 brd ff:ff:ff:ff:ff:ff" gives
                            // "00:11:22:33:44:55": the text after "ether" is trimmed and cut at
                            // the next space.
                            return line.substringAfter("ether").trim()
                                .substringBefore(" ").trim()
                        } else if (line!!.contains("HWaddr")) {
                            // Everything after "HWaddr" is kept, so "eth0 Link encap:Ethernet
                            // HWaddr 00:11:22:33:44:55" gives "00:11:22:33:44:55".
                            return line.substringAfter("HWaddr").trim()
                        }
                    }
                    ""
                }
            } finally {
                process.destroy()
            }
        } catch (e: Exception) {
            Log.e("MacAddressScanner", "Command $command failed", e)
            ""
        }
    }
    // ==================== الطريقة الثامنة عشر: Bluetooth MAC ====================
    fun readBluetoothMac(): String {
        val btPaths = listOf(
            "/persist/bluetooth/.bt_nv.bin",    // MAC for Bluetooth
            "/efs/bluetooth/bt_addr",           // Bluetooth MAC
            "/data/misc/bluetooth/bdaddr"      // Bluetooth address
        )

        // forEach is inline, so the returns inside exit readBluetoothMac itself. Paths are tried
        // in order, and a failing or missing file moves on to the next one.
        btPaths.forEach { path ->
            try {
                val file = File(path)
                if (file.exists()) {
                    // Paths ending in ".bin" are read as raw bytes and only the first six bytes
                    // are formatted. A shorter .bin file is skipped, while other paths return
                    // their trimmed text even if it is empty.
                    if (path.endsWith(".bin")) {
                        val bytes = File(path).readBytes()
                        if (bytes.size >= 6) {
                            return String.format(
                                "%02X:%02X:%02X:%02X:%02X:%02X",
                                bytes[0], bytes[1], bytes[2],
                                bytes[3], bytes[4], bytes[5]
                            )
                        }
                    } else {
                        return File(path).readText().trim()
                    }
                }
            } catch (e: Exception) {
                Log.e("MacAddressScanner", "Error reading Bluetooth MAC from $path", e)
            }
        }
        return ""
    }

    fun getSystemProperty(propName: String): String {
        return try {
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val getMethod = systemPropertiesClass.getMethod("get", String::class.java)
            // Unlike getSystemProperty1, this uses a non-safe cast and logs failures. It returns
            // "" rather than null, which the empty checks in getInterfaceMacAddress rely on.
            getMethod.invoke(systemPropertiesClass, propName) as String
        } catch (e: Exception) {
            Log.e("MacAddressScanner", "Error getting system property $propName", e)
            ""
        }
    }

}
