/*
 * Shows one job, a quote or a delivery note, loaded from the Api by its ref, and rebuilds the
 * whole screen column from the returned JSON each time. onCreate reads the ref and sets up an
 * empty scrolling column. onResume calls cargar, which fetches in the background, stores the
 * result in trabajo and passes it to pintar. cobrar and pdf both act on that same ref; pdf also
 * needs trabajo to be loaded already. The signing and editing buttons start other activities, and
 * returning from them triggers onResume, so the screen reloads.
 */
package com.zensarex.panel

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import org.json.JSONObject

/**
 * Ficha de un trabajo (presupuesto o albarán): datos, importes, documentos y acciones.
 */
class TrabajoActivity : Pantalla() {

    private lateinit var ref: String
    private lateinit var col: LinearLayout
    private var trabajo: JSONObject? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // When the "ref" extra is missing, the activity finishes before col is set. Calling
        // finish() inside onCreate makes Android skip onStart and onResume, so cargar never runs
        // with ref unset.
        ref = intent.getStringExtra("ref") ?: run { finish(); return }
        title = ref

        val (scroll, c) = columnaConScroll(this)
        col = c
        ponerContenido(scroll)
    }

    /**
     * The job is fetched on every resume, not once in onCreate, so a signature or edit made in
     * another activity shows up on return.
     */
    override fun onResume() {
        super.onResume()
        cargar()
    }

    private fun cargar() {
        // Without a token nothing is fetched, and the column stays empty.
        val token = token() ?: return
        enSegundoPlano({ Api.get(token, "trabajo", mapOf("ref" to ref)).getJSONObject("trabajo") },
            { t -> trabajo = t; pintar(t) },
            {
                aviso(textoError(it))
                // A failed load shows the error and then closes the screen.
                finish() // si no hay trabajo, no hay nada que mostrar
            })
    }

    private fun pintar(t: JSONObject) {
        // The column is cleared first, so repainting after cobrar replaces the views instead of
        // adding to them.
        col.removeAllViews()
        val tipo = t.optString("tipo")
        // A missing estado object counts as empty, so both flags read false: unsigned and unpaid.
        val estado = t.optJSONObject("estado") ?: JSONObject()
        val firmado = estado.optBoolean("aceptado")
        val cobrado = estado.optBoolean("pagado")

        col.add(cabecera(this, t.optString("cliente").ifBlank { "Sin cliente" },
            (if (tipo == "presupuesto") "Presupuesto " else "Albarán ") + ref + " · " +
                t.optString("fechaPresupuesto")), margenDp = 12)
        col.add(texto(t.optString("titulo"), 18f, negrita = true))
        if (t.optString("descripcion").isNotBlank())
            col.add(texto(t.optString("descripcion"), 15f, negrita = false, color = 0xFF5F6368.toInt()))

        // Chapas de estado: tipo, firma y cobro.
        val tags = fila(this)
        tags.add(chapaTipo(this, tipo))
        // Only quotes get a signed or unsigned chip; delivery notes show just the type and payment
        // chips.
        if (tipo == "presupuesto") {
            tags.add(if (firmado) chapa(this, "Firmado", 0xFFE5F2E7.toInt(), 0xFF1B5E20.toInt())
                else chapa(this, "Sin firmar", 0xFFFDF0E7.toInt(), 0xFF8F3E12.toInt()))
        }
        tags.add(if (cobrado) chapa(this, "Cobrado " + estado.optString("fechaPagado"),
                0xFFE5F2E7.toInt(), 0xFF1B5E20.toInt())
            else chapa(this, "Sin cobrar", 0xFFF1F3F4.toInt(), 0xFF3C4043.toInt()), margenDp = 0)
        col.add(tags, margenDp = 10)

        if (tipo == "presupuesto" && firmado) {
            val por = t.optString("firmadoPor")
            col.add(texto("Aceptado el " + estado.optString("fechaAceptado") +
                (if (por.isNotBlank()) " por $por" else ""), 14f, negrita = false, color = 0xFF1B5E20.toInt()))
        }

        // Líneas e importe total.
        val importes = tarjeta(this)
        importes.isClickable = false
        // Each line puts its concept in the weighted, stretching cell and its amount at the right;
        // a missing importe shows as 0.0.
        objetos(t.optJSONArray("lineasApp")).forEach { l ->
            val f = fila(this)
            f.setPadding(0, dp(4), 0, dp(4))
            f.add(texto(l.optString("concepto"), 15f), 1f)
            f.add(texto(euros(l.optDouble("importe", 0.0)), 15f), margenDp = 0)
            importes.addView(f)
        }
        importes.addView(raya(this))
        val total = fila(this)
        total.setPadding(0, dp(6), 0, 0)
        total.add(texto("Total", 17f, negrita = true), 1f)
        total.add(texto(euros(t.optDouble("total", 0.0)), 17f, negrita = true,
            color = 0xFF1B5E20.toInt()), margenDp = 0)
        importes.addView(total)
        col.add(importes, margenDp = 14)

        // Documentos y acciones.
        col.add(titulo(this, "Documentos"))
        // For an unsigned quote only the quote PDF is offered, and the share button sends the
        // quote. Once the quote is signed, both PDFs appear and sharing sends the delivery note. A
        // delivery note offers and shares only its own PDF.
        if (tipo == "presupuesto")
            col.add(botonClaro(this, "📄  Ver el presupuesto (PDF)") { pdf("presupuesto", false) })
        if (tipo != "presupuesto" || firmado)
            col.add(botonClaro(this, "📄  Ver el albarán (PDF)") { pdf("albaran", false) })
        col.add(botonClaro(this, "📤  Enviar por WhatsApp o correo") {
            pdf(if (tipo == "presupuesto" && !firmado) "presupuesto" else "albaran", true)
        }, margenDp = 12)

        col.add(titulo(this, "Acciones"))
        if (tipo == "presupuesto" && !firmado)
            col.add(botonNaranja(this, "✍  Firmar el cliente en el móvil") {
                startActivity(Intent(this, FirmaActivity::class.java)
                    .putExtra("ref", ref)
                    .putExtra("cliente", t.optString("cliente"))
                    .putExtra("total", euros(t.optDouble("total", 0.0))))
            })
        // One button toggles payment, and its style and label depend on the current state.
        col.add(if (cobrado) botonClaro(this, "Marcar como no cobrado") { cobrar(false) }
            else botonVerde(this, "💶  Marcar como cobrado") { cobrar(true) })

        // Un presupuesto firmado no se puede editar.
        if (tipo == "presupuesto" && firmado) {
            col.add(texto("Un presupuesto firmado ya no se cambia: lo que vale es lo que firmó el cliente.",
                13f, negrita = false, color = 0xFF5F6368.toInt()))
        } else col.add(botonClaro(this, "✏  Editar") {
            startActivity(Intent(this, TrabajoEditarActivity::class.java).putExtra("ref", ref))
        })

        val nota = texto("Para fotos, horas o el esquema, ábrelo en el panel web.", 13f,
            negrita = false, color = 0xFF5F6368.toInt())
        nota.gravity = Gravity.CENTER
        nota.setPadding(0, dp(10), 0, 0)
        col.add(nota)
    }

    private fun cobrar(pagado: Boolean) {
        val token = token() ?: return
        // The server's returned job is repainted, rather than the pagado flag being flipped
        // locally, so the dates and states shown match the backend.
        enSegundoPlano({
            Api.post(token, "pagado", JSONObject().put("ref", ref).put("pagado", pagado))
                .getJSONObject("trabajo")
        }, { t ->
            trabajo = t
            pintar(t)
            aviso(if (pagado) "Marcado como cobrado." else "Marcado como no cobrado.")
        })
    }

    private fun pdf(doc: String, compartir: Boolean) {
        val token = token() ?: return
        // The share text uses the cached titulo and total, so a tap before the first successful
        // load does nothing.
        val t = trabajo ?: return
        // For example, doc "albaran" with ref "A7" saves as "Albaran A7.pdf", while the share text
        // uses the accented "Albarán".
        val nombre = (if (doc == "albaran") "Albaran " else "Presupuesto ") + ref + ".pdf"
        enSegundoPlano({
            // The download and the save both run in the background; only opening or sharing the
            // saved file happens in the result callback.
            guardarPdf(this, nombre, Api.bytes(token, "pdf", mapOf("ref" to ref, "doc" to doc)))
        }, { archivo ->
            if (compartir) compartirPdf(this, archivo,
                (if (doc == "albaran") "Albarán " else "Presupuesto ") + ref + ": " + t.optString("titulo") +
                    " · " + euros(t.optDouble("total", 0.0)))
            else abrirPdf(this, archivo)
        })
    }
}
