// Stand-in for the app's API server, which can't be reached from here: a small working server that
// answers what AdService declares (GET news, promotions and poi, each behind Basic authorization)
// from the data files in stubs/api/data, and serves the images that they name. The tests and the
// start run it in-process on a free loopback port and point AdService.baseUrl at it.
package dratabex.fr.ad.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class StubApiServer(private val dataDir: File = File("stubs/api/data")) {

    private val gson = GsonBuilder().serializeNulls().create()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val days = listOf("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")
    private val slots = listOf("am_start", "am_end", "pm_start", "pm_end")

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): StubApiServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val image = File(dataDir, path)
        if (path.startsWith("images/") && image.isFile) {
            return send(exchange, 200, "image/png", image.readBytes())
        }
        if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Basic ") != true) {
            return send(exchange, 401, "text/plain", "Unauthorized".toByteArray())
        }
        val result = when (path) {
            "news" -> withImageUrls(read("news.json"))
            "promotions" -> withImageUrls(read("promotions.json"))
            "poi" -> poi(query(exchange.requestURI.rawQuery ?: ""))
            else -> return send(exchange, 404, "text/plain", "Not found".toByteArray())
        }
        val body = JsonObject()
        body.addProperty("success", true)
        body.add("result", result)
        send(exchange, 200, "application/json", gson.toJson(body).toByteArray())
    }

    private fun read(name: String): JsonArray = JsonParser().parse(File(dataDir, name).readText()).asJsonArray

    /** The data names images by their path here; the answer gives their full address. */
    private fun withImageUrls(items: JsonArray): JsonArray {
        items.forEach { it.asJsonObject.addProperty("url", baseUrl + it.asJsonObject["url"].asString) }
        return items
    }

    private fun query(rawQuery: String): Map<String, String> {
        return rawQuery.split("&").filter { it.contains("=") }.associate {
            val (key, value) = it.split("=", limit = 2)
            key to URLDecoder.decode(value, "UTF-8")
        }
    }

    /** The points within radius km of lat/lng, of an asked kind and offering an asked service. */
    private fun poi(query: Map<String, String>): JsonArray {
        val lat = query.getValue("lat").toDouble()
        val lng = query.getValue("lng").toDouble()
        val radius = query.getValue("radius").toDouble()
        val asked = { key: String -> query[key] == "1" }
        val search = query["search"].orEmpty()
        val found = read("poi.json").map { it.asJsonObject }
            .onEach { it.addProperty("distance", distanceKm(lat, lng, it["lat"].asDouble, it["lng"].asDouble)) }
            .filter { it["distance"].asDouble <= radius }
            .filter { (asked("centre") && it.flag("centre")) || (asked("garage") && it.flag("garage")) }
            .filter {
                (asked("pieces") && it.flag("negoce")) || (asked("atelier") && it.flag("atelier")) ||
                        (asked("reglementaire") && it.flag("reglementaire"))
            }
            .filter { poi -> search.isEmpty() || listOf("name", "address", "cp", "town").any { poi[it].asString.contains(search, true) } }
            .sortedBy { it["distance"].asDouble }
        val result = JsonArray()
        found.forEach { result.add(withWeekHours(it)) }
        return result
    }

    private fun JsonObject.flag(name: String) = this[name].asBoolean

    /** The data gives each day as [am_start, am_end, pm_start, pm_end] or null; closed slots are null. */
    private fun withWeekHours(poi: JsonObject): JsonElement {
        val hours = poi.remove("hours").asJsonArray
        days.forEachIndexed { day, name ->
            slots.forEachIndexed { slot, slotName ->
                val times = hours[day]
                poi.add("${name}_$slotName", if (times.isJsonNull) null else times.asJsonArray[slot])
            }
        }
        return poi
    }

    private fun distanceKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
