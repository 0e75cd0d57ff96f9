/*
 * Servidor de sustitución del panel web (stubs/): el panel real no se puede tener aquí,
 * así que este hace sus veces para las pruebas y el arranque. Sirve lo que la app llama
 * (shared/servidor.md): api-panel.php?a=<acción> y api-version-panel.php, en 127.0.0.1,
 * con los datos en memoria; cada respuesta sale de lo que recibe y de lo que guarda.
 */
package stubs

import com.lowagie.text.Document
import com.lowagie.text.Font
import com.lowagie.text.Image
import com.lowagie.text.Paragraph
import com.lowagie.text.pdf.PdfWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Cuenta(val usuario: String, val clave: String, val empresa: String,
             val categorias: List<String>, val ivas: List<String>)

class ServidorPanel(private val cuentas: List<Cuenta>, puerto: Int = 0) {

    private class Fallo(val codigo: Int, mensaje: String) : Exception(mensaje)

    /** Los datos de una empresa. */
    private class Datos {
        val clientes = mutableListOf<JSONObject>()
        val proveedores = mutableListOf<JSONObject>()
        val gastos = mutableListOf<JSONObject>()
        val tickets = mutableMapOf<String, ByteArray>()
        val trabajos = mutableListOf<JSONObject>()
        val firmas = mutableMapOf<String, ByteArray>()
        var siguiente = 1
        val contadores = mutableMapOf<String, Int>()
    }

    private val sesiones = mutableMapOf<String, Cuenta>()
    private val empresas = mutableMapOf<String, Datos>()
    private var publicada: JSONObject? = null
    private var apk: File? = null
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0)

    /** La dirección base, como la espera Api (panel.servidor). */
    val direccion get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { ex -> atender(ex) }
        http.start()
    }

    fun parar() = http.stop(0)

    /** Publica una versión de la app con este APK; el SHA-256 se calcula ahora. */
    fun publicar(archivo: File, version: String, codigo: Long, minimo: Long, notas: String) {
        apk = archivo
        val sha = MessageDigest.getInstance("SHA-256").digest(archivo.readBytes()).joinToString("") { "%02x".format(it) }
        publicada = JSONObject().put("version", version).put("apk", "apk/${archivo.name}").put("codigo", codigo)
            .put("sha256", sha).put("minimo", minimo).put("notas", notas)
    }

    private fun atender(ex: HttpExchange) {
        try {
            val ruta = ex.requestURI.path
            when {
                ruta.endsWith("/api-version-panel.php") -> json(ex, publicada ?: JSONObject())
                ruta.startsWith("/apk/") && apk != null && ruta == "/apk/${apk!!.name}" ->
                    responder(ex, 200, apk!!.readBytes(), "application/vnd.android.package-archive")
                ruta.endsWith("/api-panel.php") -> accion(ex)
                else -> throw Fallo(404, "No existe.")
            }
        } catch (f: Fallo) {
            responder(ex, f.codigo, JSONObject().put("error", f.message).toString().toByteArray(), "application/json")
        } catch (e: Exception) {
            responder(ex, 500, JSONObject().put("error", "Error del servidor: $e").toString().toByteArray(), "application/json")
        }
    }

    private fun responder(ex: HttpExchange, codigo: Int, cuerpo: ByteArray, tipo: String) {
        ex.responseHeaders.add("Content-Type", tipo)
        ex.sendResponseHeaders(codigo, cuerpo.size.toLong())
        ex.responseBody.use { it.write(cuerpo) }
    }

    private fun json(ex: HttpExchange, o: JSONObject) =
        responder(ex, 200, o.toString().toByteArray(), "application/json; charset=utf-8")

    private fun accion(ex: HttpExchange) {
        val q = (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val cuerpo = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val b = if (ex.requestMethod == "POST") JSONObject(cuerpo.ifBlank { "{}" }) else JSONObject()
        val a = q["a"] ?: ""
        if (a == "entrar") {
            val c = cuentas.firstOrNull { it.usuario.equals(b.optString("usuario").trim(), true) && it.clave == b.optString("clave") }
                ?: throw Fallo(400, "Usuario o contraseña incorrectos.")
            val token = UUID.randomUUID().toString()
            sesiones[token] = c
            return json(ex, JSONObject().put("token", token).put("empresa", c.empresa))
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val cuenta = sesiones[token] ?: throw Fallo(401, "La sesión ha caducado. Vuelve a entrar.")
        val d = empresas.getOrPut(cuenta.empresa) { Datos() }
        when (a) {
            "ticket" -> return responder(ex, 200, d.tickets[q["id"]] ?: throw Fallo(404, "Este gasto no tiene ticket."), "image/jpeg")
            "pdf" -> return responder(ex, 200, pdfTrabajo(d, trabajo(d, q["ref"]), q["doc"] ?: "presupuesto"), "application/pdf")
            "informe_pdf" -> return responder(ex, 200, pdfInforme(informe(d, q["cliente"])), "application/pdf")
        }
        json(ex, when (a) {
            "yo" -> JSONObject().put("usuario", cuenta.usuario).put("empresa", cuenta.empresa)
                .put("categorias", JSONArray(cuenta.categorias)).put("ivas", JSONArray(cuenta.ivas))
            "salir" -> { sesiones.remove(token); JSONObject() }
            "clientes" -> JSONObject().put("clientes", JSONArray(d.clientes))
            "cliente_guardar" -> {
                if (b.optString("nombre").isBlank()) throw Fallo(400, "Falta el nombre del cliente.")
                JSONObject().put("cliente", guardar(d, d.clientes, b, CAMPOS_CLIENTE) { })
            }
            "proveedores" -> JSONObject().put("proveedores", JSONArray(d.proveedores))
            "proveedor_guardar" -> {
                if (b.optString("empresa").isBlank()) throw Fallo(400, "Falta el nombre de la empresa.")
                JSONObject().put("proveedor", guardar(d, d.proveedores, b, CAMPOS_PROVEEDOR) { p ->
                    p.put("categorias", JSONArray(b.optString("categorias").split(",").map { it.trim() }.filter { it.isNotEmpty() }))
                    b.optJSONArray("sedes")?.let { p.put("sedes", it) }
                    if (!p.has("sedes")) p.put("sedes", JSONArray())
                })
            }
            "gastos" -> {
                val lista = d.gastos.filter { it.optString("fecha").startsWith(q["ym"] ?: "") }.sortedBy { it.optString("fecha") }
                JSONObject().put("gastos", JSONArray(lista)).put("total", lista.sumOf { it.optDouble("importe") })
            }
            "gasto_guardar" -> {
                if (b.optString("concepto").isBlank() || b.optDouble("importe", 0.0) <= 0)
                    throw Fallo(400, "Faltan el concepto o el importe.")
                JSONObject().put("gasto", guardar(d, d.gastos, b, CAMPOS_GASTO) { g ->
                    if (g.optString("fecha").isBlank()) g.put("fecha", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
                    g.put("ticket", d.tickets.containsKey(g.getString("id")))
                })
            }
            "gasto_borrar" -> { d.gastos.remove(gasto(d, b)); d.tickets.remove(b.optString("id")); JSONObject() }
            "ticket_guardar" -> {
                gasto(d, b).put("ticket", true)
                d.tickets[b.optString("id")] = Base64.getDecoder().decode(b.optString("foto")); JSONObject()
            }
            "ticket_borrar" -> { gasto(d, b).put("ticket", false); d.tickets.remove(b.optString("id")); JSONObject() }
            "trabajos" -> JSONObject().put("trabajos", JSONArray(d.trabajos))
            "trabajo" -> JSONObject().put("trabajo", trabajo(d, q["ref"]))
            "trabajo_nuevo" -> {
                val tipo = if (b.optString("tipo") == "albaran") "albaran" else "presupuesto"
                val n = (d.contadores[tipo] ?: 0) + 1
                d.contadores[tipo] = n
                val t = JSONObject().put("referencia", (if (tipo == "albaran") "A-" else "P-") + n).put("tipo", tipo)
                    .put("firmadoPor", "").put("estado", JSONObject().put("aceptado", false).put("fechaAceptado", "")
                        .put("pagado", false).put("fechaPagado", ""))
                rellenar(t, b)
                d.trabajos.add(t)
                JSONObject().put("referencia", t.getString("referencia"))
            }
            "trabajo_guardar" -> {
                val t = trabajo(d, b.optString("ref"))
                if (t.getJSONObject("estado").optBoolean("aceptado") && t.optString("tipo") == "presupuesto")
                    throw Fallo(409, "Un presupuesto firmado ya no se cambia: lo que vale es lo que firmó el cliente.")
                JSONObject().put("trabajo", rellenar(t, b))
            }
            "pagado" -> {
                val t = trabajo(d, b.optString("ref"))
                val pagado = b.optBoolean("pagado")
                t.getJSONObject("estado").put("pagado", pagado).put("fechaPagado", if (pagado) hoy() else "")
                JSONObject().put("trabajo", t)
            }
            "firmar" -> {
                val t = trabajo(d, b.optString("ref"))
                val firma = b.optString("firma")
                if (b.optString("nombre").isBlank()) throw Fallo(400, "Falta el nombre de quien firma.")
                if (!firma.startsWith("data:image/png;base64,")) throw Fallo(400, "La firma no es una imagen PNG.")
                d.firmas[t.getString("referencia")] = Base64.getDecoder().decode(firma.substringAfter(","))
                t.put("firmadoPor", b.optString("nombre").trim())
                t.getJSONObject("estado").put("aceptado", true).put("fechaAceptado", hoy())
                JSONObject().put("trabajo", t)
            }
            "informe" -> informe(d, q["cliente"])
            else -> throw Fallo(400, "Acción desconocida: $a")
        })
    }

    /** Alta (sin id) o cambio (con id) de un registro con sus campos; ajuste completa lo propio de cada tipo. */
    private fun guardar(d: Datos, lista: MutableList<JSONObject>, b: JSONObject, campos: List<String>,
                        ajuste: (JSONObject) -> Unit): JSONObject {
        val id = b.optString("id")
        val r = if (id.isBlank()) JSONObject().put("id", (d.siguiente++).toString()).also { lista.add(it) }
            else lista.firstOrNull { it.optString("id") == id } ?: throw Fallo(404, "No existe el registro $id.")
        for (c in campos) r.put(c, b.opt(c) ?: "")
        ajuste(r)
        return r
    }

    private fun gasto(d: Datos, b: JSONObject) =
        d.gastos.firstOrNull { it.optString("id") == b.optString("id") } ?: throw Fallo(404, "No existe el gasto.")

    private fun trabajo(d: Datos, ref: String?) =
        d.trabajos.firstOrNull { it.optString("referencia") == ref } ?: throw Fallo(404, "No existe el trabajo $ref.")

    /** Los datos del trabajo que manda la app (alta o cambio). */
    private fun rellenar(t: JSONObject, b: JSONObject): JSONObject {
        val lineas = (0 until (b.optJSONArray("lineas")?.length() ?: 0)).map { b.getJSONArray("lineas").getJSONObject(it) }
        if (b.optString("cliente").isBlank() || b.optString("titulo").isBlank() || lineas.isEmpty())
            throw Fallo(400, "Faltan el cliente, el título o las líneas.")
        val fecha = b.optString("fecha").split("-")
        t.put("cliente", b.optString("cliente").trim()).put("titulo", b.optString("titulo").trim())
            .put("descripcion", b.optString("descripcion"))
            .put("fechaPresupuesto", if (fecha.size == 3) "${fecha[2]}/${fecha[1]}/${fecha[0]}" else hoy())
            .put("lineasApp", JSONArray(lineas.map { JSONObject().put("concepto", it.optString("concepto")).put("importe", it.optDouble("importe", 0.0)) }))
            .put("total", lineas.sumOf { it.optDouble("importe", 0.0) })
            .put("observacionesAlbaran", b.optString("observaciones", t.optString("observacionesAlbaran")))
        return t
    }

    /** Cobrado, pendiente (aceptado y sin cobrar) y sin aceptar, en total, por mes y por cliente. */
    private fun informe(d: Datos, cliente: String?): JSONObject {
        val ts = d.trabajos.filter { cliente.isNullOrBlank() || it.optString("cliente") == cliente }
        fun grupo(o: JSONObject, lista: List<JSONObject>): JSONObject {
            fun suma(f: (JSONObject) -> Boolean) = lista.filter(f).sumOf { it.optDouble("total") }
            val pagado = { t: JSONObject -> t.getJSONObject("estado").optBoolean("pagado") }
            val aceptado = { t: JSONObject -> t.optString("tipo") != "presupuesto" || t.getJSONObject("estado").optBoolean("aceptado") }
            return o.put("total", suma { true }).put("n", lista.size).put("cobrado", suma(pagado))
                .put("pendiente", suma { !pagado(it) && aceptado(it) }).put("sin", suma { !pagado(it) && !aceptado(it) })
        }
        val r = grupo(JSONObject(), ts)
        r.put("sin_aceptar", r.get("sin")).remove("sin")
        val meses = ts.groupBy { it.optString("fechaPresupuesto").split("/").let { p -> "${p.last()}-${p[1]}" } }
            .toSortedMap(reverseOrder()).map { (mes, lista) ->
                grupo(JSONObject().put("mes", mes).put("nombre", MESES[mes.substringAfter("-").toInt() - 1] + " " + mes.substringBefore("-")), lista)
            }
        val clientes = ts.groupBy { it.optString("cliente") }.map { (c, lista) ->
            grupo(JSONObject().put("cliente", c), lista).apply { remove("sin") }
        }.sortedByDescending { it.optDouble("total") }
        return r.put("meses", JSONArray(meses)).put("clientes", JSONArray(clientes))
    }

    private fun pdf(escribir: (Document) -> Unit): ByteArray {
        val out = ByteArrayOutputStream()
        val doc = Document()
        PdfWriter.getInstance(doc, out)
        doc.open()
        escribir(doc)
        doc.close()
        return out.toByteArray()
    }

    private fun pdfTrabajo(d: Datos, t: JSONObject, doc: String) = pdf { p ->
        val ref = t.getString("referencia")
        p.add(Paragraph((if (doc == "albaran") "Albarán " else "Presupuesto ") + ref, Font(Font.HELVETICA, 18f, Font.BOLD)))
        p.add(Paragraph("Cliente: ${t.optString("cliente")} · Fecha: ${t.optString("fechaPresupuesto")}"))
        p.add(Paragraph(t.optString("titulo"), Font(Font.HELVETICA, 14f, Font.BOLD)))
        if (t.optString("descripcion").isNotBlank()) p.add(Paragraph(t.optString("descripcion")))
        val lineas = t.getJSONArray("lineasApp")
        for (i in 0 until lineas.length()) lineas.getJSONObject(i).let {
            p.add(Paragraph("${it.optString("concepto")}: ${euros(it.optDouble("importe"))}"))
        }
        p.add(Paragraph("Total: ${euros(t.optDouble("total"))}", Font(Font.HELVETICA, 14f, Font.BOLD)))
        if (doc == "albaran" && t.optString("observacionesAlbaran").isNotBlank())
            p.add(Paragraph("Observaciones: " + t.optString("observacionesAlbaran")))
        d.firmas[ref]?.let {
            p.add(Paragraph("Aceptado por ${t.optString("firmadoPor")} el ${t.getJSONObject("estado").optString("fechaAceptado")}"))
            p.add(Image.getInstance(it).apply { scaleToFit(240f, 120f) })
        }
    }

    private fun pdfInforme(r: JSONObject) = pdf { p ->
        p.add(Paragraph("Informe de presupuestos", Font(Font.HELVETICA, 18f, Font.BOLD)))
        p.add(Paragraph("Total: ${euros(r.optDouble("total"))} en ${r.optInt("n")} trabajos · cobrado ${euros(r.optDouble("cobrado"))}" +
            " · pendiente ${euros(r.optDouble("pendiente"))} · sin aceptar ${euros(r.optDouble("sin_aceptar"))}"))
        for (clave in listOf("meses", "clientes")) {
            val a = r.getJSONArray(clave)
            for (i in 0 until a.length()) a.getJSONObject(i).let {
                p.add(Paragraph("${it.optString("nombre", it.optString("cliente"))}: ${euros(it.optDouble("total"))} en ${it.optInt("n")}" +
                    " · cobrado ${euros(it.optDouble("cobrado"))} · pendiente ${euros(it.optDouble("pendiente"))}"))
            }
        }
    }

    private fun hoy() = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date())

    private fun euros(v: Double) =
        String.format(Locale.US, "%,.2f", v).replace(',', ' ').replace('.', ',').replace(' ', '.') + " €"

    private companion object {
        val CAMPOS_CLIENTE = listOf("nombre", "telefono", "telefono2", "email", "direccion", "poblacion", "nif", "nota_corta", "notas")
        val CAMPOS_PROVEEDOR = listOf("empresa", "contacto", "telefono", "telefono2", "email", "web", "direccion", "poblacion",
            "nif", "distribuyen", "nota_corta", "notas")
        val CAMPOS_GASTO = listOf("fecha", "concepto", "proveedor", "categoria", "importe", "iva", "notas")
        val MESES = listOf("Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto", "Septiembre",
            "Octubre", "Noviembre", "Diciembre")
    }
}
