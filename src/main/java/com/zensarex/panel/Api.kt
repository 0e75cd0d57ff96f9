/*
 * Wraps the panel's PHP endpoint in blocking JSON calls over HttpURLConnection. Every request is
 * opened by abrir, which sets the method, timeouts and an optional bearer token, while url builds
 * the query with the action in parameter a and the URL-encoded extra values. Replies go through
 * leer, which picks the body or the error stream. Then json or bytes turn non-2xx codes into
 * ApiException, carrying the server's error text when there is one, and disconnect afterwards.
 * entrar, salir and version are built on get, post and json, and the JSONArray helpers turn arrays
 * into lists.
 */
package com.zensarex.panel

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Cliente HTTP del panel. Sin librerías de terceros: HttpURLConnection + JSON nativo. */
object Api {
    /** La dirección del panel; la propiedad panel.servidor la cambia (pruebas, arranque). */
    val WEB: String get() = System.getProperty("panel.servidor", "https://servidor.example/")
    /**
     * This is read again on each use, so a change to panel.servidor applies to the next call, and
     * WEB has to end with a slash for the concatenation to work.
     */
    private val API get() = "${WEB}api-panel.php"

    private fun abrir(url: String, metodo: String, token: String?): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = metodo
            connectTimeout = 15000
            readTimeout = 60000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
        }

    /**
     * Only the values are encoded, so action listar with mes set to "3 4" gives
     * api-panel.php?a=listar&mes=3+4.
     */
    private fun url(accion: String, params: Map<String, String> = emptyMap()): String {
        val extra = params.entries.joinToString("") {
            "&${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        return "$API?a=$accion$extra"
    }

    private fun leer(con: HttpURLConnection): ByteArray {
        val codigo = con.responseCode
        // Non-2xx replies read the error stream, which is null when the server sends no error
        // body; that counts as an empty body.
        val flujo = if (codigo in 200..299) con.inputStream else (con.errorStream ?: return ByteArray(0))
        return flujo.use { it.readBytes() }
    }

    private fun json(con: HttpURLConnection): JSONObject {
        try {
            val codigo = con.responseCode
            val texto = String(leer(con), Charsets.UTF_8)
            // A body that is not JSON becomes null rather than an error, so an error status still
            // yields an ApiException with the generic message.
            val obj = try { JSONObject(texto) } catch (e: Exception) { null }
            if (codigo !in 200..299) {
                throw ApiException(codigo, obj?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: "El servidor responde $codigo.")
            }
            // A 2xx reply that is not a JSON object also fails, and it keeps the status code.
            return obj ?: throw ApiException(codigo, "Respuesta no válida del servidor.")
        } finally {
            con.disconnect()
        }
    }

    fun get(token: String, accion: String, params: Map<String, String> = emptyMap()): JSONObject =
        json(abrir(url(accion, params), "GET", token))

    fun post(token: String?, accion: String, datos: JSONObject): JSONObject {
        val con = abrir(url(accion), "POST", token)
        con.doOutput = true
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // Writing the body sends the request, and json then reads the status and the reply.
        con.outputStream.use { it.write(datos.toString().toByteArray(Charsets.UTF_8)) }
        return json(con)
    }

    /** Bytes en bruto descargados con el token; lanza ApiException si el servidor responde con error. */
    fun bytes(token: String, accion: String, params: Map<String, String>): ByteArray {
        val con = abrir(url(accion, params), "GET", token)
        try {
            val codigo = con.responseCode
            val datos = leer(con)
            if (codigo !in 200..299) {
                // Error bodies are parsed only to pull out their error field, and the raw bytes
                // are returned only on success.
                val obj = try { JSONObject(String(datos, Charsets.UTF_8)) } catch (e: Exception) { null }
                val msg = obj?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: "El servidor responde $codigo."
                throw ApiException(codigo, msg)
            }
            return datos
        } finally {
            con.disconnect()
        }
    }

    fun entrar(usuario: String, clave: String, dispositivo: String): Pair<String, String> {
        val r = post(null, "entrar", JSONObject()
            .put("usuario", usuario).put("clave", clave).put("dispositivo", dispositivo))
        // A missing token throws JSONException, while a missing empresa becomes an empty string.
        return r.getString("token") to r.optString("empresa")
    }

    fun salir(token: String) {
        try {
            // Any failure is discarded, so logging out never throws.
            post(token, "salir", JSONObject())
        } catch (e: Exception) {
        }
    }

    /** Datos de la versión publicada, o null si no hay enlace de descarga. */
    fun version(): VersionApp? {
        val r = json(abrir(
            "${WEB}api-version-panel.php", "GET", null))
        // apk takes precedence, and url is used only when apk is blank.
        val descarga = r.optString("apk").ifBlank { r.optString("url") }
        if (descarga.isBlank()) return null
        return VersionApp(
            r.optString("version"),
            descarga,
            r.optLong("codigo"),
            r.optString("sha256"),
            r.optLong("minimo"),
            r.optString("notas"))
    }
}

/**
 * A null array gives an empty list, and mapNotNull drops entries that are not objects.
 */
fun JSONArray?.objetos(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

fun JSONArray?.textos(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }
