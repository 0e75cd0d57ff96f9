/*
 * Shows one client's record, parsed from the JSON string in the "cliente" extra, or an empty form
 * when that extra is absent. For an existing client, contact buttons and links to its jobs are
 * drawn above the editable fields. Each field's EditText is kept in campos under its JSON key.
 * guardar reads the fields back into a JSONObject and posts it. On success it closes, or, for a
 * new client, first reopens this screen with the record the server returned.
 */
package com.zensarex.panel

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import org.json.JSONObject

/** Ficha completa de un cliente: un toque para llamar, escribir por WhatsApp o por correo, navegar a su puerta, ver o crear sus presupuestos y editar sus datos. */
class ClienteActivity : Pantalla() {

    /**
     * Null means a new client is being created, which changes the title, hides the whole contact
     * section, changes the save label and changes what happens after saving.
     */
    private var cliente: JSONObject? = null
    /**
     * Keyed by JSON field name; insertion order is the on-screen order, so guardar writes the keys
     * in that same order.
     */
    private val campos = LinkedHashMap<String, EditText>()

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // With no extra, cliente stays null; a string that is not valid JSON makes the JSONObject
        // constructor throw.
        cliente = intent.getStringExtra("cliente")?.let { JSONObject(it) }
        title = cliente?.optString("nombre") ?: "Nuevo cliente"
        val (scroll, col) = columnaConScroll()

        cliente?.let { c ->
            col.add(cabecera(c.optString("nombre"), listOf(c.optString("poblacion"), c.optString("nota_corta"))
                .filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "Cliente" }), margenDp = 12)

            // Falls back to the second phone when the first is blank; both buttons below use this
            // single number.
            val tel = c.optString("telefono").ifBlank { c.optString("telefono2") }
            val llamar = fila()
            if (tel.isNotBlank()) {
                llamar.add(botonVerde("📞 Llamar") {
                    // Spaces are removed before building the tel: URI; ACTION_DIAL only opens the
                    // dialer with the number filled in and does not place the call.
                    abrir(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${tel.replace(" ", "")}")))
                }, 1f)
                llamar.add(botonVerde("💬 WhatsApp") {
                    // For example "600 123 456" becomes "34600123456", and "+34 600…" loses its
                    // '+'.
                    abrir(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/${telefonoWhatsApp(tel)}")))
                }, 1f, 0)
                // The row is added only when there is a number, so no empty row is shown.
                col.add(llamar)
            }

            val otros = fila()
            if (c.optString("email").isNotBlank()) {
                otros.add(botonClaro("✉ Correo") {
                    abrir(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${c.optString("email")}")))
                }, 1f)
            }
            val domicilio = listOf(c.optString("direccion"), c.optString("poblacion"))
                .filter { it.isNotBlank() }.joinToString(", ")
            if (domicilio.isNotBlank()) {
                otros.add(botonClaro("📍 Cómo llegar") {
                    // The address text is URL-encoded and sent as a geo query, so a maps app
                    // searches for "Calle, Población" instead of using the 0,0 coordinates.
                    abrir(Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=${Uri.encode(domicilio)}")))
                }, 1f, 0)
            }
            // Both buttons are optional, so the row is skipped when neither was added.
            if (otros.childCount > 0) col.add(otros)

            col.add(botonClaro("📄  Ver sus presupuestos y albaranes") {
                // The client is identified to the jobs list by name, not by id.
                startActivity(Intent(this, TrabajosActivity::class.java).putExtra("cliente", c.optString("nombre")))
            })
            col.add(botonClaro("+  Nuevo presupuesto para este cliente") {
                startActivity(Intent(this, TrabajoEditarActivity::class.java)
                    .putExtra("tipo", "presupuesto").putExtra("cliente", c.optString("nombre")))
            }, margenDp = 12)

            col.add(titulo("Datos"))
        }

        // Adds a label and a field prefilled with the client's value for that key, or an empty
        // field for a new client. It also registers the field in campos under the same key that
        // guardar later writes.
        fun anadir(clave: String, etiqueta: String,
                   tipo: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                   lineas: Int = 1) {
            col.add(etiquetaCampo(etiqueta))
            campos[clave] = campo(etiqueta, cliente?.optString(clave) ?: "", tipo, lineas)
                .also { col.add(it) }
        }
        anadir("nombre", "Nombre")
        anadir("telefono", "Teléfono", InputType.TYPE_CLASS_PHONE)
        anadir("telefono2", "Otro teléfono", InputType.TYPE_CLASS_PHONE)
        anadir("email", "Correo", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        anadir("direccion", "Dirección")
        anadir("poblacion", "Población")
        anadir("nif", "NIF / CIF", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        anadir("nota_corta", "Nota corta (se ve en la lista)",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        anadir("notas", "Notas", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 3)

        col.add(botonVerde(if (cliente != null) "Guardar los cambios" else "Guardar el cliente") {
            guardar()
        }, margenDp = 30)
        ponerContenido(scroll)
    }

    /** Deja el número en formato internacional sin '+'; a los de 9 cifras les antepone el prefijo 34. */
    private fun telefonoWhatsApp(tel: String): String = tel.filter { it.isDigit() || it == '+' }
        .let { if (it.startsWith("+")) it.drop(1) else if (it.startsWith("00")) it.drop(2) else
            if (it.length == 9) "34$it" else it }

    private fun abrir(i: Intent) {
        // Any exception from startActivity, such as no app handling the intent, becomes a notice
        // instead of a crash.
        try { startActivity(i) } catch (_: Exception) { aviso("No hay ninguna app para abrir esto.") }
    }

    private fun guardar() {
        // Without a token the method returns here and nothing is saved.
        val tk = token() ?: return
        val datos = JSONObject()
        // Every field is sent trimmed, so a field the user cleared is sent as an empty string.
        campos.forEach { (k, v) -> datos.put(k, v.text.toString().trim()) }
        if (datos.optString("nombre").isBlank()) { aviso("Escribe el nombre del cliente."); campos["nombre"]?.requestFocus(); return }
        // Only an existing client with a non-blank id sends it; a new client's data goes without
        // an id.
        cliente?.optString("id")?.takeIf { it.isNotBlank() }?.let { datos.put("id", it) }
        // The request runs off the main thread, and the callback receives the "cliente" object
        // from the response.
        enSegundoPlano({ Api.post(tk, "cliente_guardar", datos).getJSONObject("cliente") }) {
            aviso("Cliente guardado.")
            // A new client is reopened with the returned record so its contact buttons appear; an
            // edited one just closes.
            if (cliente == null) startActivity(Intent(this, ClienteActivity::class.java).putExtra("cliente", it.toString()))
            finish()
        }
    }
}
