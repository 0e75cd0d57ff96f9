/*
 * Lists the account's jobs as tappable cards, filtered by the "filtro" extra and optionally by
 * client. onCreate only builds the empty column and the new-job button. Every onResume fetches the
 * whole list from the panel, and pintar then filters it locally and rebuilds the cards through
 * filaTrabajo. Without a stored token nothing is loaded. A card opens TrabajoActivity with the
 * job's reference, and the button opens TrabajoEditarActivity with the type and the client.
 */
package com.zensarex.panel

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

/**
 * Lista de trabajos: todos, solo presupuestos o solo albaranes (extra "filtro":
 * 0, 1 o 2), y, si llega un cliente, solo los suyos. Cada tarjeta abre la ficha.
 */
class TrabajosActivity : Pantalla() {

    private var filtro = 0
    private var cliente = ""          // si viene de un cliente, solo los suyos
    private lateinit var lista: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        filtro = intent.getIntExtra("filtro", 0)
        cliente = intent.getStringExtra("cliente") ?: ""
        // Example: filtro 1 with cliente "C" gives "Presupuestos · C"; without a client it is just
        // "Presupuestos".
        title = when (filtro) { 1 -> "Presupuestos"; 2 -> "Albaranes"; else -> "Trabajos" } +
            if (cliente.isNotEmpty()) " · $cliente" else ""

        val raiz = columna(12)
        lista = columna(0)
        raiz.add(ScrollView(this).apply { addView(lista) }, 1f)
        // Only filtro 2 creates an albarán; both the full list and the quotes list create a
        // presupuesto.
        val tipo = if (filtro == 2) "albaran" else "presupuesto"
        raiz.add(botonVerde(if (filtro == 2) "+  Nuevo albarán" else "+  Nuevo presupuesto") {
            startActivity(Intent(this, TrabajoEditarActivity::class.java)
                .putExtra("tipo", tipo).putExtra("cliente", cliente))
        }, margenDp = 0)
        ponerContenido(raiz)
    }

    /** Recarga al volver, para ver los trabajos creados, firmados o cobrados en otras pantallas. */
    override fun onResume() {
        super.onResume()
        val t = token() ?: return
        // No earlier result is kept: each return to the screen fetches again, and pintar replaces
        // all the cards.
        enSegundoPlano({ Api.get(t, "trabajos").optJSONArray("trabajos").objetos() }) { pintar(it) }
    }

    private fun pintar(todos: List<JSONObject>) {
        // Example: with filtro 2 and cliente "Ávila ", an "albaran" job for "avila" passes,
        // because both names are trimmed and compared in lowercase without accents.
        val salen = todos.filter {
            val tipo = it.optString("tipo")
            (filtro == 0 || (filtro == 1 && tipo == "presupuesto") || (filtro == 2 && tipo == "albaran")) &&
                // El cliente se compara sin tener en cuenta las tildes.
                (cliente.isEmpty() || sinTildes(it.optString("cliente").trim()) == sinTildes(cliente.trim()))
        }
        lista.removeAllViews()
        // The empty message tells an account with no jobs apart from a filter that leaves none.
        if (salen.isEmpty()) { lista.add(vacio(if (todos.isEmpty()) "Todavía no hay trabajos." else "Ningún trabajo coincide.")); return }
        salen.forEach { lista.add(filaTrabajo(it), margenDp = 8) }
    }

    private fun filaTrabajo(t: JSONObject): View {
        val tarjeta = tarjeta()
        val arriba = fila()
        arriba.add(texto(t.optString("titulo"), 16f, true), 1f)
        arriba.add(texto(euros(t.optDouble("total", 0.0)), 16f, true, 0xFF1B5E20.toInt()), margenDp = 0)
        tarjeta.addView(arriba)
        tarjeta.addView(texto(listOf(t.optString("referencia"), t.optString("cliente"), t.optString("fechaPresupuesto"))
            .filter { it.isNotBlank() }.joinToString(" · "), 13f, false, 0xFF5F6368.toInt()))
        // A job with no "estado" object counts as neither signed nor paid.
        val estado = t.optJSONObject("estado") ?: JSONObject()
        val chapas = fila().apply { setPadding(0, dp(4), 0, 0) }
        chapas.add(chapaTipo(this, t.optString("tipo")))
        // Only quotes get the signed or unsigned chip; every job gets the paid or unpaid one.
        if (t.optString("tipo") == "presupuesto") chapas.add(if (estado.optBoolean("aceptado"))
            chapa("Firmado", 0xFFE5F2E7.toInt(), 0xFF1B5E20.toInt()) else chapa("Sin firmar", 0xFFFDF0E7.toInt(), 0xFF8F3E12.toInt()))
        chapas.add(if (estado.optBoolean("pagado")) chapa("Cobrado", 0xFFE5F2E7.toInt(), 0xFF1B5E20.toInt())
            else chapa("Sin cobrar", 0xFFF1F3F4.toInt(), 0xFF3C4043.toInt()), margenDp = 0)
        tarjeta.addView(chapas)
        tarjeta.setOnClickListener {
            startActivity(Intent(this, TrabajoActivity::class.java).putExtra("ref", t.optString("referencia")))
        }
        return tarjeta
    }
}
