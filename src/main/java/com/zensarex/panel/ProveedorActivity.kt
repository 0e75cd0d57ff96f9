/*
 * Shows one supplier, passed in as a JSON string extra, or an empty form when no supplier is
 * given, and saves it through the API. onCreate builds a single scrolling column. For an existing
 * supplier it first adds a header, quick-contact buttons, a link to its expenses and one card per
 * extra site, then the editable fields. Each anadir call registers its EditText in campos under a
 * JSON key, and guardar reads back exactly those keys, so a field is saved only if it was added
 * through anadir. After a new supplier is saved, the screen reopens itself with the returned
 * record and closes.
 */
package com.zensarex.panel

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONObject

/**
 * Ficha de un proveedor: contacto con un toque (llamar/WhatsApp/correo/web) y sus
 * otras sedes. Si llega con un proveedor, ve su ficha; si no, crea uno nuevo.
 * Se puede editar todo en la app.
 */
class ProveedorActivity : Pantalla() {

    /**
     * Parsed from the extra in onCreate and stays null for a new supplier; guardar uses that null
     * to decide whether to reopen the screen.
     */
    private var proveedor: JSONObject? = null
    /**
     * Keeps insertion order, so keys follow on-screen order; every entry is copied into the saved
     * object.
     */
    private val campos = linkedMapOf<String, EditText>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        proveedor = intent.getStringExtra("proveedor")?.let { JSONObject(it) }
        val prov = proveedor
        // optString returns "" for a missing key, so the fallback title appears only when no
        // supplier was passed; a supplier without "empresa" gets an empty title.
        title = prov?.optString("empresa") ?: "Nuevo proveedor"

        val (sv, col) = columnaConScroll()

        // --- Ficha de contacto ---
        if (prov != null) {
            // Blank parts are dropped before joining, e.g. contact "Ana", no town and note
            // "Hierros" give "Ana · Hierros".
            val contacto = listOf(prov.optString("contacto"), prov.optString("poblacion"), prov.optString("nota_corta"))
                .filter { it.isNotBlank() }.joinToString(" · ")
            col.add(cabecera(this, prov.optString("empresa"), contacto.ifBlank { "Proveedor" }), margenDp = 12)

            // The second phone is used only when the main one is blank.
            val tel = prov.optString("telefono").ifBlank { prov.optString("telefono2") }
            val direccion = listOf(prov.optString("direccion"), prov.optString("poblacion"))
                .filter { it.isNotBlank() }.joinToString(", ")
            botonesContacto(col, tel, prov.optString("email"), direccion, prov.optString("web"))

            col.add(botonClaro(this, "🧾  Ver sus gastos") {
                startActivity(
                    Intent(this, GastosActivity::class.java)
                        .putExtra("proveedor", prov.optString("empresa"))
                )
            }, margenDp = 12)

            // Otras sedes / despachos / personas de contacto.
            val sedes = objetos(prov.optJSONArray("sedes"))
            if (sedes.isNotEmpty()) {
                col.add(titulo(this, "Otras sedes y despachos"))
                sedes.forEach { s ->
                    val caja = tarjeta(this).apply { isClickable = false }
                    caja.addView(texto(this, s.optString("nombre").ifBlank { "Sede" }, 15f, true))
                    val linea = listOf(s.optString("contacto"), s.optString("telefono"), s.optString("direccion"), s.optString("poblacion"))
                        .filter { it.isNotBlank() }.joinToString(" · ")
                    // Only non-blank details are listed, and the grey detail line is skipped
                    // entirely when none exist.
                    if (linea.isNotBlank()) caja.addView(texto(this, linea, 13f, false, 0xFF5F6368.toInt()))
                    val telSede = s.optString("telefono")
                    val dirSede = listOf(s.optString("direccion"), s.optString("poblacion")).filter { it.isNotBlank() }.joinToString(", ")
                    val fila = fila(this)
                    if (telSede.isNotBlank()) {
                        fila.add(botonClaro(this, "📞 Llamar") { abrir(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telSede.replace(" ", "")))) }, peso = 1f)
                    }
                    if (dirSede.isNotBlank()) {
                        // The margin passed depends on whether a call button was already added to
                        // the row.
                        fila.add(botonClaro(this, "📍 Cómo llegar") { abrir(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(dirSede)))) }, peso = 1f, margenDp = if (fila.childCount > 0) 0 else 6)
                    }
                    // A site with neither phone nor address shows only its text, with no empty
                    // button row.
                    if (fila.childCount > 0) caja.addView(fila)
                    col.add(caja, margenDp = 8)
                }
            }
            col.add(titulo(this, "Datos"))
        }

        // --- Formulario editable ---
        anadir(col, "empresa", "Empresa")
        anadir(col, "contacto", "Persona de contacto")
        anadir(col, "telefono", "Teléfono", android.text.InputType.TYPE_CLASS_PHONE)
        anadir(col, "telefono2", "Otro teléfono", android.text.InputType.TYPE_CLASS_PHONE)
        anadir(col, "email", "Correo", android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        anadir(col, "web", "Página web", android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI)
        anadir(col, "direccion", "Dirección")
        anadir(col, "poblacion", "Población")
        anadir(col, "nif", "CIF", android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        // Categories are stored as a JSON array but edited as one string, e.g.
        // ["Hierro","Soldadura"] shows as "Hierro, Soldadura"; guardar sends back that plain
        // string.
        anadir(col, "categorias", "Categorías (separadas por comas, p. ej. Hierro y acero, Soldadura)",
            android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, lineas = 1,
            valor = textos(prov?.optJSONArray("categorias"))?.joinToString(", "))
        anadir(col, "distribuyen", "Qué distribuyen",
            android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, lineas = 3)
        anadir(col, "nota_corta", "Nota corta (se ve en la lista)",
            android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        anadir(col, "notas", "Notas",
            android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, lineas = 3)

        col.add(botonVerde(this, if (prov != null) "Guardar los cambios" else "Guardar el proveedor") {
            guardar()
        }, margenDp = 30)
        ponerContenido(sv)
    }

    private fun anadir(col: LinearLayout, clave: String, hint: String, inputType: Int = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS, lineas: Int = 1, valor: String? = null) {
        col.add(etiquetaCampo(this, hint))
        // An explicit valor wins. Otherwise the stored value is used, and a new supplier starts
        // with "".
        val inicial = valor ?: proveedor?.optString(clave) ?: ""
        val campo = campo(this, hint, inicial, inputType, lineas)
        // Reusing a key would replace the earlier field in the map, while that field stays on
        // screen.
        campos[clave] = campo
        col.add(campo)
    }

    /** Botones de contacto rápido (los que tengan dato). */
    private fun botonesContacto(col: LinearLayout, tel: String, email: String, dir: String, web: String) {
        if (tel.isNotBlank()) {
            val f = fila(this)
            // Spaces are removed, so "600 12 34 56" dials "tel:600123456".
            f.add(botonVerde(this, "📞 Llamar") { abrir(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel.replace(" ", "")))) }, peso = 1f)
            f.add(botonVerde(this, "💬 WhatsApp") { abrir(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + telefonoWhatsApp(tel)))) }, peso = 1f, margenDp = 0)
            col.add(f)
        }
        val f2 = fila(this)
        if (email.isNotBlank()) f2.add(botonClaro(this, "✉ Correo") { abrir(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))) }, peso = 1f)
        if (web.isNotBlank()) f2.add(botonClaro(this, "🌐 Web") { abrir(Intent(Intent.ACTION_VIEW, Uri.parse(if (web.startsWith("http")) web else "https://$web"))) }, peso = 1f, margenDp = if (f2.childCount > 0) 0 else 6)
        if (f2.childCount > 0) col.add(f2)
        if (dir.isNotBlank()) {
            // Uri.encode escapes spaces and commas in the address used as the map search query.
            col.add(botonClaro(this, "📍 Cómo llegar") { abrir(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(dir)))) })
        }
    }

    /** Solo dígitos para el enlace de WhatsApp, sin el prefijo + o 00; con 9 cifras antepone 34. */
    private fun telefonoWhatsApp(t: String): String {
        // Keeps only digits and '+'. "+34 600 123 456" gives "34600123456", "0034600123456" gives
        // "34600123456", "600 123 456" gives "34600123456", and other lengths pass unchanged.
        val d = t.filter { it.isDigit() || it == '+' }
        return when {
            d.startsWith("+") -> d.drop(1)
            d.startsWith("00") -> d.drop(2)
            d.length == 9 -> "34$d"
            else -> d
        }
    }

    private fun abrir(i: Intent) {
        // Any exception from launching, such as no app handling the intent, becomes a notice
        // instead of a crash.
        try { startActivity(i) } catch (e: Exception) { aviso(this, "No hay ninguna app para abrir esto.") }
    }

    // ---------- Guardar ----------
    private fun guardar() {
        // Returns without a message when token() yields null.
        val token = token() ?: return
        val o = JSONObject()
        // Every field is trimmed and sent, so a cleared field is saved as "".
        for ((clave, campo) in campos) o.put(clave, campo.text.toString().trim())
        // The name check runs before any network call and moves focus to the name field.
        if (o.optString("empresa").isBlank()) { aviso(this, "Escribe el nombre del proveedor."); campos["empresa"]?.requestFocus(); return }
        // Only an existing supplier with a non-blank id sends it.
        proveedor?.optString("id")?.takeIf { it.isNotBlank() }?.let { o.put("id", it) }
        // The request runs in the background, and the callback receives the "proveedor" object
        // from the response.
        enSegundoPlano({ Api.post(token, "proveedor_guardar", o).getJSONObject("proveedor") }) {
            aviso(this, "Proveedor guardado.")
            // A newly created supplier reopens on its own record, built from the server's reply.
            if (proveedor == null) {
                startActivity(Intent(this, ProveedorActivity::class.java).putExtra("proveedor", it.toString()))
            }
            // Runs in both cases, so the edit screen closes after saving.
            finish()
        }
    }
}
