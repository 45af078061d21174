/*
 * STAND-IN SERVER (not part of the app). The shop's real backend can't be had, so this small
 * replacement serves the app's /api/v1 contract on a free localhost port, on the JDK's
 * com.sun.net.httpserver, from in-memory data seeded by stubs/standin-seed.json. The tests and
 * the launch start it once per JVM and point the app at it through the
 * `weltalio.apiBaseUrl` system property (read by ApiConfig).
 *
 * This file holds the HTTP plumbing: routing, JSON bodies, DRF-style errors, JWT-shaped tokens,
 * the company header and the `/media/...` files the routes hand out (kept in `Store.media`). The
 * areas' endpoints live in the other files of this folder.
 */
package ru.weltalio.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/** A reply that ends a request: status and JSON body (DRF shape for errors). */
class HttpError(val status: Int, val body: JsonElement) : Exception() {
    constructor(status: Int, detail: String) : this(status, buildJsonObject { put("detail", detail) })
}

/** 400 with a field error: `{"field": ["message"]}`. */
fun fieldError(field: String, message: String) =
    HttpError(400, JsonObject(mapOf(field to JsonArray(listOf(JsonPrimitive(message))))))

class Call(
    val server: StandInServer,
    val groups: List<String>,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val rawBody: ByteArray,
) {
    /** The JSON body as an object; an empty body reads as `{}`. */
    val json: JsonObject by lazy {
        if (rawBody.isEmpty()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(String(rawBody)).jsonObject }
            .getOrElse { throw HttpError(400, "JSON parse error") }
    }

    fun str(key: String): String? = (json[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
    fun bool(key: String): Boolean? = (json[key] as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull()
    fun required(key: String): String =
        str(key)?.takeIf { it.isNotBlank() } ?: throw fieldError(key, "Обязательное поле.")

    /** The signed-in user of a valid, unexpired access token; 401 otherwise. */
    val user: User by lazy {
        val header = headers["authorization"] ?: throw HttpError(401, "Учётные данные не были предоставлены.")
        val claims = server.tokens.verify(header.removePrefix("Bearer ").trim(), "access")
            ?: throw HttpError(401, buildJsonObject {
                put("detail", "Токен недействителен или просрочен")
                put("code", "token_not_valid")
            })
        server.store.users[claims["user_id"]!!.jsonPrimitive.int]
            ?: throw HttpError(401, "Пользователь не найден.")
    }

    /** The user's active membership in the company of `X-Company-Slug`; 403 without one. */
    val membership: Membership by lazy {
        val slug = headers["x-company-slug"] ?: throw HttpError(400, "Не указана компания.")
        user.memberships.firstOrNull { it.company == slug && it.active }
            ?: throw HttpError(403, "Нет доступа к этой компании.")
    }

    /** 403 unless the membership grants [permission] (`crm.access` grants the CRM family). */
    fun require(permission: String) {
        if (!membership.can(permission)) {
            throw HttpError(403, "У вас недостаточно прав для выполнения данного действия.")
        }
    }
}

class Route(val method: String, val pattern: Regex, val handle: Call.() -> Any?)

class StandInServer private constructor() {
    val store = Store()
    val tokens = Tokens()
    private val routes = mutableListOf<Route>()
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val marketChat = MarketChat(this)
    private val front = FrontDoor(http.address.port) { marketChat.port }
    val baseUrl: String get() = "http://127.0.0.1:${front.port}"

    /** Requests seen, newest last: "METHOD /path". */
    val log = java.util.Collections.synchronizedList(mutableListOf<String>())

    init {
        authRoutes()
        teamRoutes()
        crmRoutes()
        supportRoutes()
        profileRoutes()
        hrRoutes()
        marketRoutes()
        productsRoutes()
        receiptsRoutes()
        dealsRoutes()
        marketSellerRoutes()
        inventoryRoutes()
        writeoffsRoutes()
        ahoRoutes()
        dashboardRoutes()
        documentsRoutes()
        http.createContext("/") { exchange -> exchange.use { serve(it) } }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        http.start()
        marketChat.start()
    }

    fun route(method: String, path: String, handle: Call.() -> Any?) {
        // "{id}" matches one path segment; the segments are handed over in order.
        val regex = Regex("^" + path.replace(Regex("\\{[a-z_]+\\}"), "([^/]+)") + "$")
        routes += Route(method, regex, handle)
    }

    /** Back to the seed: every test starts from the same data. */
    fun reset() = synchronized(store) {
        store.load()
        tokens.reset()
        log.clear()
    }

    private fun serve(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val fullPath = exchange.requestURI.rawPath
        log += "$method $fullPath"
        if (method == "GET" && fullPath.startsWith("/media/")) return serveMedia(exchange)
        val (status, body) = try {
            if (!fullPath.startsWith(PREFIX)) throw HttpError(404, "Не найдено.")
            val path = fullPath.removePrefix(PREFIX)
            val candidates = routes.filter { it.pattern.matches(path) }
            if (candidates.isEmpty()) throw HttpError(404, "Не найдено.")
            val route = candidates.firstOrNull { it.method == method }
                ?: throw HttpError(405, "Метод \"$method\" не разрешён.")
            val call = Call(
                this, route.pattern.find(path)!!.groupValues.drop(1),
                parseQuery(exchange.requestURI.rawQuery),
                exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
                exchange.requestBody.readBytes(),
            )
            val result = synchronized(store) { route.handle(call) }
            when (result) {
                is Pair<*, *> -> result.first as Int to result.second as JsonElement?
                is JsonElement, is ByteArray -> 200 to result
                null, Unit -> 204 to null
                else -> error("unexpected reply $result")
            }
        } catch (e: HttpError) {
            e.status to e.body
        } catch (e: Exception) {
            // As a server does: a fault in a route is a 500, and the connection stays whole.
            System.err.println("stand-in: $method $fullPath failed"); e.printStackTrace()
            HttpError(500, "Ошибка сервера.").let { it.status to it.body }
        }
        // A ByteArray reply is a file (a call recording, a page) and goes out as it is.
        val bytes = (body as? ByteArray) ?: body?.toString()?.toByteArray() ?: ByteArray(0)
        if (body != null) {
            exchange.responseHeaders.add("Content-Type", if (body is ByteArray) contentType(fullPath) else "application/json")
        }
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    /** A `/media/...` address: the bytes uploaded to it, a placeholder for a seeded one without them, else 404. */
    private fun serveMedia(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val bytes = synchronized(store) { store.media[path] ?: PLACEHOLDER.takeIf { path in store.seededMedia } }
            ?: return exchange.sendResponseHeaders(404, -1)
        exchange.responseHeaders.add("Content-Type", if (bytes === PLACEHOLDER) "image/png" else contentType(path))
        exchange.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun contentType(path: String) = URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream"

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    companion object {
        const val PREFIX = "/api/v1"
        const val BASE_URL_PROPERTY = "weltalio.apiBaseUrl"

        /** A plain grey square (PNG) for seeded media that no one uploaded. */
        private val PLACEHOLDER: ByteArray = java.io.ByteArrayOutputStream().also {
            val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().run { color = Color(0xD9, 0xD9, 0xD9); fillRect(0, 0, 64, 64); dispose() }
            ImageIO.write(image, "png", it)
        }.toByteArray()

        @Volatile private var instance: StandInServer? = null

        /** Starts the stand-in once per JVM and points the app at it. */
        fun start(): StandInServer = instance ?: synchronized(this) {
            instance ?: StandInServer().also {
                it.reset()
                System.setProperty(BASE_URL_PROPERTY, it.baseUrl)
                System.setProperty("weltalio.downloadsUrl", it.baseUrl + PREFIX + "/downloads")
                instance = it
            }
        }
    }
}

/**
 * JWT-shaped tokens (HS256 over a per-run secret). Access tokens carry `exp`; refresh tokens
 * belong to a session, which logout or a refusal ends.
 */
class Tokens {
    private val secret = java.util.UUID.randomUUID().toString().toByteArray()
    /** Session id → its user. */
    val sessions = mutableMapOf<String, Int>()
    private var nextSession = 0

    /** Lifetime of new access tokens, in seconds. */
    var accessTtlSeconds = 900L
    private val refreshTtlSeconds = 7 * 24 * 3600L

    fun reset() {
        sessions.clear()
        accessTtlSeconds = 900L
    }

    /** A new session for [userId]: its access and refresh tokens. */
    fun issue(userId: Int): Pair<String, String> {
        val sid = "s${++nextSession}"
        sessions[sid] = userId
        return pair(userId, sid)
    }

    /** New tokens for the session of a valid refresh token; null when it is invalid or ended. */
    fun refresh(token: String): Pair<String, String>? {
        val sid = sessionOf(token, "refresh") ?: return null
        return pair(sessions.getValue(sid), sid)
    }

    private fun pair(userId: Int, sid: String) = sign(userId, sid, "access", accessTtlSeconds) to
        sign(userId, sid, "refresh", refreshTtlSeconds)

    fun sessionOf(token: String, type: String): String? =
        verify(token, type)?.get("sid")?.jsonPrimitive?.contentOrNull?.takeIf { it in sessions }

    fun endSession(sid: String) {
        sessions.remove(sid)
    }

    /** Ends every session of [userId], as a server-side sign-out everywhere. */
    fun endSessionsOf(userId: Int) {
        sessions.values.removeAll { it == userId }
    }

    fun verify(token: String, type: String): JsonObject? {
        val parts = token.split('.')
        if (parts.size != 3 || !mac("${parts[0]}.${parts[1]}").contentEquals(b64d(parts[2]))) return null
        val claims = runCatching { Json.parseToJsonElement(String(b64d(parts[1]))).jsonObject }.getOrNull()
            ?: return null
        if (claims["token_type"]?.jsonPrimitive?.contentOrNull != type) return null
        if (claims["exp"]!!.jsonPrimitive.long * 1000 <= System.currentTimeMillis()) return null
        return claims
    }

    private fun sign(userId: Int, sid: String, type: String, ttl: Long): String {
        val header = b64e("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64e(buildJsonObject {
            put("token_type", type)
            put("user_id", userId)
            put("sid", sid)
            put("exp", System.currentTimeMillis() / 1000 + ttl)
            put("jti", java.util.UUID.randomUUID().toString())
        }.toString().toByteArray())
        return "$header.$payload.${b64e(mac("$header.$payload"))}"
    }

    private fun mac(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
            .doFinal(data.toByteArray())

    private fun b64e(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    private fun b64d(text: String) = runCatching { Base64.getUrlDecoder().decode(text) }.getOrDefault(ByteArray(0))
}
