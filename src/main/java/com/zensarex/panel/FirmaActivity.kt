/*
 * Shows a screen where the client types their name and draws a signature with a finger to accept a
 * quote, then posts the reference, name and signature image to the "firmar" endpoint. onCreate
 * reads the quote reference, total and client name from the intent and builds the layout. The
 * confirm button runs every check on the main thread before starting the background request. The
 * activity closes in that request's completion callback.
 */
package com.zensarex.panel

import android.os.Bundle
import android.text.InputType
import android.widget.LinearLayout
import org.json.JSONObject

// ============================================================================
// Firma de un presupuesto en el móvil.
// El cliente pone su nombre y firma con el dedo sobre un recuadro blanco; la
// firma se envía como data URL.
// ============================================================================
class FirmaActivity : Pantalla() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a "ref" extra there is nothing to sign, so the screen closes and onCreate
        // returns before any view is built.
        val ref = intent.getStringExtra("ref") ?: run { finish(); return }
        title = "Firma del presupuesto $ref"

        val raiz = columna(10)

        raiz.add(texto(
            "Presupuesto $ref · ${intent.getStringExtra("total") ?: ""}. " +
            "Al firmar, el cliente acepta el presupuesto.", 14f, false, 0xFF5F6368.toInt()), margenDp = 4)

        // Prefilled with the "cliente" extra, or left empty if it is missing, and capitalises each
        // word as it is typed.
        val nombre = campo("Nombre y apellidos de quien firma",
            intent.getStringExtra("cliente") ?: "",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        raiz.add(nombre, margenDp = 4)

        val zona = ZonaFirma(this)
        // The 2dp padding lets the green background show as a thin border around the white
        // signature area.
        val marco = LinearLayout(this).apply {
            setPadding(dp(2), dp(2), dp(2), dp(2))
            setBackgroundColor(0xFFB9D6C4.toInt())
            addView(zona, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }
        // A weight of 1 gives the signature frame all the height left over by the other rows.
        raiz.add(marco, 1f, 6)

        val acciones = fila()
        acciones.add(botonClaro("Borrar la firma") { zona.borrar() }, 1f)
        acciones.add(botonVerde("Aceptar y firmar") {
            // Each failed check returns from the click lambda only, so the screen stays open for
            // another attempt.
            val t = token() ?: return@botonVerde
            val quien = nombre.text.toString().trim()
            if (quien.isEmpty()) { aviso("Escribe el nombre de quien firma."); return@botonVerde }
            // Fewer than 5 recorded points is treated as no signature, which rejects a single
            // accidental tap.
            if (zona.puntos < 5) { aviso("Firma en el recuadro blanco."); return@botonVerde }
            // The image is captured before the background call, so the request sends the drawing
            // as it was when the button was pressed.
            val imagen = zona.comoDataUrl()
            enSegundoPlano(
                { Api.post(t, "firmar", JSONObject()
                    .put("ref", ref).put("nombre", quien).put("firma", imagen)) },
                { aviso("Presupuesto aceptado y firmado por $quien."); finish() },
            )
        }, 1f)
        raiz.add(acciones, margenDp = 0)

        ponerContenido(raiz)
    }
}
