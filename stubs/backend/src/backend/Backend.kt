// Stand-in for the app's servers (which can't be had here): a small HTTP server on 127.0.0.1
// that computes every answer from a JSON data file and the request. Used by tests and the start command.
//
// Data file keys read (see stubs/backend/sample-data.json):
//   version.name            string  -> GET /version "version", with "url" the update at GET /app.apk
//   version.apk_entries     [string], default AndroidManifest.xml and classes.dex: the entries of the update's
//                           zip, each version.apk_entry_kb (default 64) KB, sent in 8 KB pieces
//                           version.apk_piece_ms (default 0) apart; with version.apk_hold, the last
//                           piece waits until releaseApk() (apkHeld says it waits)
//   bouquets[]              {id: int, name: string}; names for the ids an account holds
//   accounts[]              one per activation code:
//     code                  activation code (what the app sends as "username" to /login)
//     username, password    stream credentials returned by /login
//     user_id               int
//     exp_date              "yyyy-MM-dd" (or epoch seconds, turned into yyyy-MM-dd UTC); past -> "Subscription expired"
//     demo, vpn             bool (vpn -> "vpn_status"); missing = false
//     bouquets              [int] bouquet ids
//     active                bool, missing = true; false -> "Subscription expired" (an account stopped before its date)
//     device_id, mac        optional device binding: bound by either, a login must send one that matches;
//                           an unbound account is bound in memory on login
//   vpn.version             int     -> POST /vpn_config "version"
//   vpn.config_text         string  -> POST /vpn_config "config_text"
//   categories[]            {id, name, type: movies|series|channels, image_url, bouquets: [int], parent?: string (a
//                           parent category id, or "kids"; none: a top category)}
//   items[]                 {id, type, category_id, provider?, genre?, ...}: the content, answered as given; lists
//                           leave out what only details hold: seasons {"1": [episodes]}, tmdb_credits [cast];
//                           the series of provider "Spacetoon" are its featured row (cover, title)
//   special_services[]      {id, name, image_url, bouquets: [int], watch_provider?, type?,
//                            items: [{id: -100|-101|-102, name, type, remote_ids: [parent]}]}
//   ads[]                   {id, image_url, display_times, duration} -> GET /getAdsForApp
//   items[].epg             [{title, description, minutes}] for a channel -> POST /get_epg, from the hour before
//   hls_variants[]          {name, bandwidth, resolution}: the variants of a stream that ends in .m3u8
//   search_page_size        int, default 10: items a page of /search gives
//   urls[]                  {id, name, stream_prefix?}: the app's URL list; items by category asked with "url": id
//                           give their streams under that server's prefix
//   sports                  {page_size, matches[], highlights[], actualities[], standings[]} in the shapes of the
//                           app's sports classes -> GET /sports/...; seasons and leagues are those of the matches
//   media_seconds           int, default 60: the length of every stream (sourceUrl, source_url), served as A-law WAV
//   intro                   {path, seconds}: the splash's intro video, served as such a stream of its own length
//   reply_ms                {path: ms}: how long the answers of an endpoint take, as a slow server's do
//   A path such as "/img/a.png" in an image_url is answered as an address on this server, which serves it as a
//                           picture of one colour in the format of its extension.
//
// To add an endpoint, add an entry to `routes`: path -> handler taking a Call and returning a Reply.
package backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** One request: method, path, query parameters, JSON (or form) body, and the base URL it was reached at. */
class Call(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: JsonObject,
    val baseUrl: String,
)

/** One answer: HTTP status and a JSON body. */
class Reply(val status: Int, val body: JsonElement)

class BadRequest(message: String) : Exception(message)

class Backend(private val data: JsonObject) {
    companion object {
        fun fromFile(path: String): Backend =
            Backend(File(path).reader(Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject })
    }

    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val lock = Any() // guards `data` (logins bind devices in memory)
    private val log = mutableListOf<String>()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    private val requestsForContent = mutableListOf<JsonObject>()

    /** The content requests received (POST /content_request), in order. */
    val contentRequests: List<JsonObject> get() = synchronized(requestsForContent) { requestsForContent.toList() }

    /** "METHOD /path" of every request received, in order. */
    val requests: List<String> get() = synchronized(log) { log.toList() }

    /** With version.apk_hold, the update's last piece waits for [releaseApk]; [apkHeld] once it waits. */
    private val apkRelease = CountDownLatch(1)
    @Volatile var apkHeld = false
        private set

    fun releaseApk() = apkRelease.countDown()

    private val routes: Map<String, (Call) -> Reply> = mapOf(
        "/version" to ::version,
        "/login" to ::login,
        "/restore" to ::restore,
        "/vpn_config" to ::vpnConfig,
        "/initialize_app" to ::initializeApp,
        "/special_services" to ::specialServices,
        "/getAdsForApp" to ::ads,
        "/channels_categories" to { call -> categories(call, "channels") },
        "/movie_categories" to { call -> categories(call, "movies") },
        "/series_categories" to { call -> categories(call, "series") },
        "/channels_by_category" to { call -> itemsByCategory(call, "channels") },
        "/movies_by_category" to { call -> itemsByCategory(call, "movies") },
        "/series_by_category" to { call -> itemsByCategory(call, "series") },
        "/get_genres_by_provider" to ::genresByProvider,
        "/get_items_by_genre_and_provider" to ::itemsByGenre,
        "/spacetoon_featured" to ::spacetoonFeatured,
        "/movie_info" to { call -> details(call, "movies", "movie_id") },
        "/get_epg" to ::epg,
        "/search" to ::search,
        "/chat" to ::chat,
        "/content_request" to ::contentRequest,
        "/sports/matches" to ::sportsMatches,
        "/sports/highlights" to { call -> Reply(200, JsonObject().apply { add("highlights", sports("highlights").answered(call)) }) },
        "/sports/actualities" to ::sportsNews,
        "/sports/standings" to { call -> Reply(200, JsonObject().apply { add("standings", sports("standings").answered(call)) }) },
        "/sports/seasons" to { _ -> ok("seasons" to sportsMatchesData().mapNotNull { it.obj("seasonInfo").str("name") }.distinct()) },
        "/sports/leagues" to { _ -> ok("leagues" to sportsMatchesData().mapNotNull { it.obj("leagueInfo").str("name") }.distinct()) },
        "/urls" to { _ -> Reply(200, gson.toJsonTree(objects("urls").map { it.deepCopy().apply { remove("stream_prefix") } })) },
        "/channel_info" to ::channelInfo,
        "/series_info" to { call -> details(call, "series", "serie_id") },
    )

    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val ex = Executors.newCachedThreadPool()
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = ex
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    // ---- plumbing ----

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.let { if (it.length > 1) it.trimEnd('/') else it }
        synchronized(log) { log.add("${ex.requestMethod} $path") }
        if (path == "/app.apk") return sendApk(ex)
        if (path.startsWith("/img/")) return sendImage(ex, path)
        if (path.endsWith(".m3u8")) playlist(path)?.let { return sendPlaylist(ex, it) }
        if (path == data.obj("intro").str("path")) return sendMedia(ex, data.obj("intro").get("seconds")?.asInt ?: 5)
        if (path in streams() || objects("urls").mapNotNull { it.str("stream_prefix") }.any { path.startsWith(it) && path.removePrefix(it) in streams() }) {
            return sendMedia(ex, data.get("media_seconds")?.asInt ?: 60)
        }
        data.obj("reply_ms").get(path)?.let { Thread.sleep(it.asLong) }
        val reply = try {
            val route = routes[path]
            if (route == null) {
                error(404, "not found")
            } else {
                val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}"
                val call = Call(
                    ex.requestMethod, path, parseForm(ex.requestURI.rawQuery ?: ""),
                    parseBody(ex), "http://$host",
                )
                route(call)
            }
        } catch (e: BadRequest) {
            error(400, e.message ?: "bad request")
        } catch (e: Exception) {
            error(500, e.toString())
        }
        val bytes = gson.toJson(reply.body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** The stream paths the data names (an item's, an episode's or a match's sourceUrl / source_url). */
    private fun streams(): Set<String> = synchronized(lock) {
        fun collect(e: JsonElement, into: MutableSet<String>) {
            when {
                e.isJsonObject -> e.asJsonObject.entrySet().forEach { (k, v) ->
                    if ((k == "sourceUrl" || k == "source_url") && v.isJsonPrimitive) into += v.asString else collect(v, into)
                }
                e.isJsonArray -> e.asJsonArray.forEach { collect(it, into) }
            }
        }
        mutableSetOf<String>().also { collect(data.arr("items"), it); collect(data.obj("sports"), it) }
    }

    /**
     * A stream [seconds] long, as A-law audio in a WAV container, so that a player can open, time
     * and seek it; players without an A-law decoder keep time by their own clock.
     */
    private fun sendMedia(ex: HttpExchange, seconds: Int) {
        val rate = 8000
        val dataBytes = rate * seconds
        val header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + dataBytes); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(6); putShort(1); putInt(rate); putInt(rate); putShort(1); putShort(8)
            put("data".toByteArray()); putInt(dataBytes)
        }.array()
        ex.responseHeaders.set("Content-Type", "audio/wav")
        ex.sendResponseHeaders(200, (header.size + dataBytes).toLong())
        ex.responseBody.use { out ->
            out.write(header)
            // A-law's silence is 0xD5.
            val second = ByteArray(rate) { 0xD5.toByte() }
            repeat(seconds) { out.write(second) }
        }
    }

    /** An image path of the data: a picture of one colour, from the name, in the format its extension names. */
    private fun sendImage(ex: HttpExchange, path: String) {
        val format = path.substringAfterLast('.', "png").lowercase().let { if (it == "jpg") "jpeg" else it }
        val image = java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = java.awt.Color(path.hashCode() and 0xFFFFFF); fillRect(0, 0, 64, 64); dispose() }
        val bytes = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, format, it) }.toByteArray()
        ex.responseHeaders.set("Content-Type", "image/$format")
        ex.sendResponseHeaders(if (bytes.isEmpty()) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** The update: a zip of the data's entries, paced so that a download takes some time. */
    private fun sendApk(ex: HttpExchange) {
        val version = data.obj("version")
        val entries = version.get("apk_entries")?.asJsonArray?.map { it.asString } ?: listOf("AndroidManifest.xml", "classes.dex")
        // Random bytes, so that the zip is as big as its entries.
        val content = ByteArray((version.get("apk_entry_kb")?.asInt ?: 64) * 1024).also { java.util.Random(1).nextBytes(it) }
        val zip = java.io.ByteArrayOutputStream().also { bytes ->
            java.util.zip.ZipOutputStream(bytes).use { out ->
                entries.forEach { out.putNextEntry(java.util.zip.ZipEntry(it)); out.write(content); out.closeEntry() }
            }
        }.toByteArray()
        ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        ex.sendResponseHeaders(200, zip.size.toLong())
        ex.responseBody.use { out ->
            val pieces = zip.asList().chunked(8192)
            pieces.forEachIndexed { index, piece ->
                if (index == pieces.lastIndex && version.get("apk_hold")?.asBoolean == true) {
                    apkHeld = true
                    apkRelease.await(30, TimeUnit.SECONDS)
                }
                out.write(piece.toByteArray())
                out.flush()
                Thread.sleep(version.get("apk_piece_ms")?.asLong ?: 0)
            }
        }
    }

    /**
     * HLS: a stream the data names that ends in .m3u8 is a master playlist of the data's
     * "hls_variants" ({name, bandwidth, resolution}); "<name>.m3u8" beside it is that variant, a
     * media playlist of 10-second segments "media_seconds" long.
     */
    private fun playlist(path: String): String? {
        val variants = objects("hls_variants")
        if (path in streams()) return (listOf("#EXTM3U") + variants.flatMap {
            listOf("#EXT-X-STREAM-INF:BANDWIDTH=${it.get("bandwidth").asInt},RESOLUTION=${it.str("resolution")}", "${it.str("name")}.m3u8")
        }).joinToString("\n")
        val dir = path.substringBeforeLast('/')
        val variant = variants.firstOrNull { it.str("name") == path.substringAfterLast('/').removeSuffix(".m3u8") } ?: return null
        if (streams().none { it.endsWith(".m3u8") && it.substringBeforeLast('/') == dir }) return null
        val segments = (data.get("media_seconds")?.asInt ?: 60) / 10
        return (listOf("#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:10", "#EXT-X-MEDIA-SEQUENCE:0") +
            (0 until segments).flatMap { listOf("#EXTINF:10.0,", "${variant.str("name")}/$it.ts") } + "#EXT-X-ENDLIST").joinToString("\n")
    }

    private fun sendPlaylist(ex: HttpExchange, text: String) {
        val bytes = (text + "\n").toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/vnd.apple.mpegurl")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** JSON object body; a form-encoded body becomes an object of strings; an empty body is {}. */
    private fun parseBody(ex: HttpExchange): JsonObject {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (text.isBlank()) return JsonObject()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        if (type.startsWith("application/x-www-form-urlencoded")) {
            return JsonObject().apply { parseForm(text).forEach { (k, v) -> addProperty(k, v) } }
        }
        val parsed = try {
            JsonParser.parseString(text)
        } catch (e: Exception) {
            throw BadRequest("invalid JSON: ${(e.cause ?: e).message?.lineSequence()?.first()}")
        }
        if (!parsed.isJsonObject) throw BadRequest("body must be a JSON object")
        return parsed.asJsonObject
    }

    private fun parseForm(s: String): Map<String, String> =
        s.split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            val v = it.substringAfter('=', "")
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }

    private fun error(status: Int, message: String) =
        Reply(status, JsonObject().apply { addProperty("error", message) })

    private fun ok(vararg pairs: Pair<String, Any?>) = Reply(200, gson.toJsonTree(linkedMapOf(*pairs)))

    private fun fail(message: String) = ok("success" to false, "message" to message)

    // ---- small JSON helpers ----

    private fun JsonObject.str(key: String): String? =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

    private fun JsonObject.bool(key: String, default: Boolean = false): Boolean =
        get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: default

    private fun JsonObject.obj(key: String): JsonObject =
        get(key)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    private fun JsonObject.arr(key: String): JsonArray =
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

    private fun objects(key: String): List<JsonObject> = data.arr(key).filter { it.isJsonObject }.map { it.asJsonObject }

    /** The ints of a request's array field (bouquet or content ids). */
    private fun JsonObject.ints(key: String): Set<Int> = arr(key).mapNotNull { runCatching { it.asInt }.getOrNull() }.toSet()

    /** Whether an entry of the data belongs to one of the bouquets asked for. */
    private fun JsonObject.inBouquets(ids: Set<Int>): Boolean = arr("bouquets").any { it.asInt in ids }

    /** A path of the data ("/img/a.png") as an address on this server. */
    private fun JsonObject.url(key: String, call: Call): String? = str(key)?.let { if (it.startsWith("/")) call.baseUrl + it else it }

    private fun accounts(): List<JsonObject> = data.arr("accounts").filter { it.isJsonObject }.map { it.asJsonObject }

    /** The MACs a request sends (mac_adress, mac_adress2), lower-cased. */
    private fun requestMacs(body: JsonObject): List<String> =
        listOfNotNull(body.str("mac_adress"), body.str("mac_adress2")).map { it.lowercase() }

    // ---- endpoints ----

    private fun version(call: Call): Reply =
        ok("version" to data.obj("version").str("name"), "url" to "${call.baseUrl}/app.apk")

    private fun login(call: Call): Reply = synchronized(lock) {
        val code = call.body.str("username") ?: return fail("Invalid activation code")
        val acc = accounts().firstOrNull { it.str("code") == code } ?: return fail("Invalid activation code")
        val exp = acc.get("exp_date")?.let {
            if (it.isJsonPrimitive && it.asJsonPrimitive.isNumber)
                Instant.ofEpochSecond(it.asLong).atZone(ZoneOffset.UTC).toLocalDate().toString()
            else it.asString
        }
        if (!acc.bool("active", default = true) || exp?.let { LocalDate.parse(it).isBefore(LocalDate.now()) } == true) {
            return fail("Subscription expired")
        }

        val device = call.body.str("device_id")
        val macs = requestMacs(call.body)
        val boundDevice = acc.str("device_id")
        val boundMac = acc.str("mac")?.lowercase()
        // Bound by either identifier, the code logs in only where one that it is bound to matches.
        val matches = (boundDevice != null && device == boundDevice) || (boundMac != null && boundMac in macs)
        if ((boundDevice != null || boundMac != null) && !matches) {
            return fail("This code is activated on another device")
        }
        if (boundDevice == null) {
            if (device != null) acc.addProperty("device_id", device)
            if (boundMac == null) (call.body.str("mac_adress") ?: call.body.str("mac_adress2"))?.let { acc.addProperty("mac", it) }
        }

        val bouquetNames = data.arr("bouquets").filter { it.isJsonObject }
            .associate { it.asJsonObject.get("id").asInt to it.asJsonObject.str("name") }
        val bouquet = linkedMapOf<String, Int>()
        acc.arr("bouquets").forEach { id ->
            val n = id.asInt
            bouquet[bouquetNames[n] ?: "Bouquet $n"] = n
        }
        ok(
            "success" to true,
            "user_id" to acc.get("user_id")?.asInt,
            "username" to acc.str("username"),
            "password" to acc.str("password"),
            "exp_date" to exp,
            "demo" to acc.bool("demo"),
            "vpn_status" to acc.bool("vpn"),
            "bouquet" to bouquet,
        )
    }

    private fun restore(call: Call): Reply = synchronized(lock) {
        val device = call.body.str("device_id")
        val macs = requestMacs(call.body)
        val acc = accounts().firstOrNull {
            (device != null && it.str("device_id") == device) || it.str("mac")?.lowercase()?.let { m -> m in macs } == true
        } ?: return fail("No activation code found for this device")
        ok("success" to true, "username" to acc.str("code"))
    }

    /** The content ids, per type, of the categories in the bouquets asked for ("ids"). */
    private fun initializeApp(call: Call): Reply {
        val bouquets = call.body.ints("ids")
        val categories = objects("categories").filter { it.inBouquets(bouquets) }.associateBy { it.get("id").asInt }
        val items = objects("items").filter { it.get("category_id")?.asInt in categories }
        fun ids(type: String) = items.filter { it.str("type") == type }.map { it.get("id").asInt }.distinct()
        return ok("all_movies_ids" to ids("movies"), "all_series_ids" to ids("series"), "all_channels_ids" to ids("channels"))
    }

    /** The special services of the bouquets asked for ("ids"), as the data gives them. */
    private fun specialServices(call: Call): Reply {
        val bouquets = call.body.ints("ids")
        val services = objects("special_services").filter { it.inBouquets(bouquets) }.map { service ->
            service.deepCopy().apply { remove("bouquets"); url("image_url", call)?.let { addProperty("image_url", it) } }
        }
        return Reply(200, gson.toJsonTree(services))
    }

    private fun ads(call: Call): Reply {
        val ads = objects("ads").map { ad -> ad.deepCopy().apply { ad.url("image_url", call)?.let { addProperty("image_url", it) } } }
        return Reply(200, gson.toJsonTree(ads))
    }

    /** Categories of one type in the bouquets asked for ("ids"): under the parents asked for ("parentCategories"), else the top ones. */
    private fun categories(call: Call, type: String): Reply {
        val bouquets = call.body.ints("ids")
        val parents = call.body.arr("parentCategories").map { it.asString }.toSet()
        val found = objects("categories").filter {
            it.str("type") == type && it.inBouquets(bouquets) && (if (parents.isEmpty()) !it.has("parent") else it.str("parent") in parents)
        }.map { mapOf("id" to it.get("id").asInt, "name" to it.str("name"), "image_url" to (it.url("image_url", call) ?: "")) }
        return Reply(200, gson.toJsonTree(found))
    }

    /** Data as the app gets it: its paths ("/img/a.png"), at any depth, as addresses on this server. */
    private fun JsonElement.answered(call: Call): JsonElement = when {
        isJsonObject -> JsonObject().also { o -> asJsonObject.entrySet().forEach { (k, v) -> o.add(k, v.answered(call)) } }
        isJsonArray -> JsonArray().also { a -> asJsonArray.forEach { a.add(it.answered(call)) } }
        isJsonPrimitive && asJsonPrimitive.isString && asString.startsWith("/") -> JsonPrimitive(call.baseUrl + asString)
        else -> this
    }

    /** An item as lists give it: without what only its details hold (seasons, cast, programmes). */
    private fun JsonObject.listed(call: Call): JsonElement =
        deepCopy().apply { remove("seasons"); remove("tmdb_credits"); remove("epg") }.answered(call)

    /**
     * A movie or series ([idKey] in the request) with its similar items (same category or genre),
     * if it is among the content ids asked for ("ids"); {} if not.
     */
    private fun details(call: Call, type: String, idKey: String): Reply {
        val id = call.body.get(idKey)?.asInt
        val ids = call.body.ints("ids")
        val visible = objects("items").filter { it.str("type") == type && it.get("id").asInt in ids }
        val item = visible.firstOrNull { it.get("id").asInt == id } ?: return Reply(200, JsonObject())
        val similar = visible.filter {
            it !== item && (it.get("category_id") == item.get("category_id") || (it.str("genre") != null && it.str("genre") == item.str("genre")))
        }
        val answer = item.answered(call).asJsonObject
        answer.add("similar_items", JsonArray().apply { similar.forEach { add(it.listed(call)) } })
        return Reply(200, answer)
    }

    /**
     * The items of a category ("category_id"): those among the content ids asked for ("ids") or,
     * where the stream credentials are sent instead ("username", "password"), those in the account's bouquets.
     */
    private fun itemsByCategory(call: Call, type: String): Reply {
        val categoryId = call.body.get("category_id")?.asInt ?: throw BadRequest("category_id is required")
        val ids = call.body.ints("ids")
        val allowed: (JsonObject) -> Boolean = if (call.body.has("ids")) {
            { it.get("id").asInt in ids }
        } else {
            val account = accounts().firstOrNull {
                it.str("username") == call.body.str("username") && it.str("password") == call.body.str("password")
            } ?: return Reply(401, gson.toJsonTree(emptyList<Any>()))
            val bouquets = account.ints("bouquets")
            val categories = objects("categories").filter { it.inBouquets(bouquets) }.map { it.get("id").asInt }.toSet()
            val inAccount: (JsonObject) -> Boolean = { it.get("category_id")?.asInt in categories }
            inAccount
        }
        val items = objects("items").filter { it.str("type") == type && it.get("category_id")?.asInt == categoryId && allowed(it) }
        // The server chosen in the app's URL list ("url") serves the streams under its prefix.
        val prefix = objects("urls").firstOrNull { it.get("id").asInt == call.body.get("url")?.asInt }?.str("stream_prefix") ?: ""
        return Reply(200, gson.toJsonTree(items.map { item ->
            item.deepCopy().apply {
                listOf("source_url", "sourceUrl").forEach { key -> str(key)?.let { addProperty(key, prefix + it) } }
            }.listed(call)
        }))
    }

    /** The genres of a provider's items ("watch_provider"), per type. */
    private fun genresByProvider(call: Call): Reply {
        val provider = call.body.str("watch_provider") ?: throw BadRequest("watch_provider is required")
        val items = objects("items").filter { it.str("provider") == provider }
        fun genres(type: String) = items.filter { it.str("type") == type }.mapNotNull { it.str("genre") }.distinct()
        return ok("movies" to genres("movies"), "series" to genres("series"))
    }

    /** A provider's items ("watch_provider") of one genre and type, among the content ids asked for ("ids"). */
    private fun itemsByGenre(call: Call): Reply {
        val ids = call.body.ints("ids")
        val items = objects("items").filter {
            it.str("provider") == call.body.str("watch_provider") && it.str("genre") == call.body.str("genre") &&
                it.str("type") == call.body.str("type") && it.get("id").asInt in ids
        }
        return Reply(200, gson.toJsonTree(items.map { it.listed(call) }))
    }

    /** Spacetoon's series among the content ids asked for ("ids"), as its featured row shows them. */
    private fun spacetoonFeatured(call: Call): Reply {
        val ids = call.body.ints("ids")
        val series = objects("items").filter { it.str("provider") == "Spacetoon" && it.str("type") == "series" && it.get("id").asInt in ids }
        return Reply(200, gson.toJsonTree(series.map {
            mapOf("id" to it.get("id").asInt, "media_name" to it.url("cover", call), "media_displayname" to (it.str("displayName") ?: it.str("title")))
        }))
    }

    /**
     * A channel's programmes ("channel_id"), for an account's stream credentials: back to back from
     * an hour before the current hour, each its "minutes" long, times as "yyyy-MM-dd HH:mm:ss".
     */
    private fun epg(call: Call): Reply {
        accounts().firstOrNull { it.str("username") == call.body.str("username") && it.str("password") == call.body.str("password") }
            ?: return Reply(401, JsonObject())
        val channel = objects("items").firstOrNull { it.str("type") == "channels" && it.get("id").asInt == call.body.get("channel_id")?.asInt }
        val format = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var start = java.time.LocalDateTime.now().truncatedTo(java.time.temporal.ChronoUnit.HOURS).minusHours(1)
        val programmes = (channel?.arr("epg") ?: JsonArray()).map { it.asJsonObject }.map { programme ->
            val end = start.plusMinutes(programme.get("minutes")?.asLong ?: 60)
            fun text(t: java.time.LocalDateTime) = format.format(java.util.Date.from(t.atZone(java.time.ZoneId.systemDefault()).toInstant()))
            mapOf("title" to programme.str("title"), "description" to programme.str("description"), "start" to text(start), "end" to text(end))
                .also { start = end }
        }
        return ok("epg" to programmes)
    }

    /**
     * One page ("page", from 1) of the items of a type, and of a provider if one is asked for, among
     * the content ids asked for, whose name holds the query; "search_page_size" of the data a page.
     */
    private fun search(call: Call): Reply {
        val query = call.body.str("query")?.lowercase() ?: ""
        val ids = call.body.ints("ids")
        val provider = call.body.str("provider")
        val size = data.get("search_page_size")?.asInt ?: 10
        val page = (call.body.get("page")?.asInt ?: 1).coerceAtLeast(1)
        val found = objects("items").filter {
            it.str("type") == call.body.str("type") && it.get("id").asInt in ids && (provider == null || it.str("provider") == provider) &&
                (it.str("displayName") ?: it.str("title") ?: "").lowercase().contains(query)
        }
        return Reply(200, gson.toJsonTree(found.drop((page - 1) * size).take(size).map { it.listed(call) }))
    }

    /** A channel ("channel_id") of the account's bouquets, for its stream credentials; {} if none. */
    private fun channelInfo(call: Call): Reply {
        val account = accounts().firstOrNull { it.str("username") == call.body.str("username") && it.str("password") == call.body.str("password") }
            ?: return Reply(200, JsonObject())
        val categories = objects("categories").filter { it.inBouquets(account.ints("bouquets")) }.map { it.get("id").asInt }.toSet()
        val channel = objects("items").firstOrNull {
            it.str("type") == "channels" && it.get("id").asInt == call.body.get("channel_id")?.asInt && it.get("category_id")?.asInt in categories
        }
        return Reply(200, channel?.listed(call) ?: JsonObject())
    }

    /**
     * Recommendations for a chat message ("message", "type": "films" or "séries tv"): the items of
     * that type whose name or genre shares a word with the message, else the first three of the
     * type. A message without a word is refused (400).
     */
    private fun chat(call: Call): Reply {
        val words = (call.body.str("message") ?: "").lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 3 }
        if (words.isEmpty() && (call.body.str("message") ?: "").none { it.isLetterOrDigit() }) return error(400, "empty message")
        val type = call.body.str("type") ?: "films"
        val items = objects("items").filter { it.str("type") == if (type.startsWith("s")) "series" else "movies" }
        val matching = items.filter { item ->
            val text = listOfNotNull(item.str("displayName"), item.str("title"), item.str("genre")).joinToString(" ").lowercase()
            words.any { it in text }
        }.ifEmpty { items.take(3) }
        val recommendations = matching.map {
            mapOf("id" to it.get("id").asInt.toString(), "title" to (it.str("displayName") ?: it.str("title")), "type" to type,
                "cover" to (it.url("movieImage", call) ?: it.url("cover", call)))
        }
        return ok("message" to "${recommendations.size} suggestion(s) for \"${call.body.str("message")}\"", "recommendations" to recommendations)
    }

    /** A content request (content_type, title, language, genre, notes), kept in memory; a title is needed. */
    private fun contentRequest(call: Call): Reply {
        if (call.body.str("title") == null) return Reply(400, gson.toJsonTree(mapOf("success" to false, "message" to "A title is needed")))
        synchronized(requestsForContent) { requestsForContent += call.body }
        return ok("success" to true, "message" to "Request received")
    }

    private fun sports(key: String): JsonArray = data.obj("sports").arr(key)

    private fun sportsMatchesData(): List<JsonObject> = sports("matches").map { it.asJsonObject }

    /** One page ("page", from 1) of the matches of a season, league and team if asked for; the data's sports.page_size a page. */
    private fun sportsMatches(call: Call): Reply {
        val size = data.obj("sports").get("page_size")?.asInt ?: 10
        val page = (call.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val found = sportsMatchesData().filter { match ->
            (call.query["season"] == null || match.obj("seasonInfo").str("name") == call.query["season"]) &&
                (call.query["league"] == null || match.obj("leagueInfo").str("name") == call.query["league"]) &&
                (call.query["team"] == null || call.query["team"] in listOf(match.obj("homeTeam").str("name"), match.obj("awayTeam").str("name")))
        }
        val answer = JsonArray().apply { found.drop((page - 1) * size).take(size).forEach { add(it.answered(call)) } }
        return Reply(200, JsonObject().apply { add("matches", answer) })
    }

    /** One page of the news ("page" from 1, "limit" a page). */
    private fun sportsNews(call: Call): Reply {
        val limit = call.query["limit"]?.toIntOrNull() ?: 10
        val page = (call.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val answer = JsonArray().apply { sports("actualities").drop((page - 1) * limit).take(limit).forEach { add(it.answered(call)) } }
        return Reply(200, JsonObject().apply { add("actualities", answer); addProperty("page", page) })
    }

    private fun vpnConfig(call: Call): Reply {
        val vpn = data.obj("vpn")
        return ok("version" to vpn.get("version")?.asInt, "config_text" to vpn.str("config_text"))
    }
}
