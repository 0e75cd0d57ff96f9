/*
 * Loads a budget report from the "informe" endpoint, optionally filtered by one client, and
 * rebuilds the whole screen from the returned JSON on every load. cargar runs the request in the
 * background and hands the result to pintar, which clears the column and redraws the filter,
 * totals, breakdown, PDF buttons, monthly bars and, only when unfiltered, the per-client cards.
 * The `cliente` field is the shared state: the spinner and the client cards change it and call
 * cargar again, and pdf reads it to filter the download and name the file. The spinner's client
 * list is refreshed only from unfiltered responses, so it keeps every choice while a filter is
 * active.
 */
package com.zensarex.panel

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import org.json.JSONObject

/** Informes: totales y desglose de lo presupuestado, por mes y por cliente,
 *  con filtro por cliente y el PDF del informe elegido. */
class InformesActivity : Pantalla() {
    /**
     * An empty string means no filter; any other value is sent as the "cliente" query parameter.
     */
    private var cliente = ""
    private lateinit var col: LinearLayout
    private lateinit var filtro: Spinner
    /**
     * Kept between loads because a filtered response may no longer list every client.
     */
    private var clientes: List<String> = emptyList()   // opciones del filtro (se fijan sin filtro aplicado)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Informes"
        val (scroller, c) = columnaConScroll(this)
        col = c; ponerContenido(scroller)
        // The first load always runs unfiltered, which also fills the client list.
        cargar()
    }

    private fun cargar() {
        // Without a token the load silently does nothing and the screen stays empty.
        val s = token() ?: return
        enSegundoPlano({
            Api.get(s, "informe", if (cliente.isNotEmpty()) mapOf("cliente" to cliente) else emptyMap())
        }) { data -> pintar(data) }
    }

    private fun pintar(data: JSONObject) {
        // Every load rebuilds all views, so the spinner and its listener are created anew each
        // time.
        col.removeAllViews()

        // Filtro por cliente (la lista solo se actualiza sin filtro aplicado)
        if (cliente.isEmpty()) {
            clientes = data.optJSONArray("clientes").objetos()
                .map { it.optString("cliente") }.filter { it.isNotBlank() }.sortedBy { sinTildes(it) }
        }
        val opciones = listOf("Todos los clientes") + clientes
        // The spinner opens on the active client, or on the "all" option when no filter is set.
        filtro = selector(this, opciones, cliente.ifEmpty { "Todos los clientes" })
        filtro.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, i: Int, id: Long) {
                // Position 0 is the "all" option and maps back to the empty filter; other
                // positions index the same list the spinner shows.
                val nuevo = if (i == 0) "" else opciones[i]
                // The spinner can report its initial selection once laid out; comparing with the
                // current filter keeps that from starting a reload loop.
                if (nuevo != cliente) { cliente = nuevo; cargar() }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        col.add(etiquetaCampo(this, "Cliente"))
        col.add(filtro, margenDp = 10)

        // Total presupuestado
        col.add(cabecera(this, euros(data.optDouble("total", 0.0)),
            "Presupuestado en ${data.optInt("n")} " + if (data.optInt("n") == 1) "trabajo" else "trabajos"),
            margenDp = 10)

        // Desglose del presupuestado (lo dejado de ganar solo si pasa de 0,5)
        val datos = tarjeta(this); datos.isClickable = false
        fun cifra(etiqueta: String, valor: Double, color: Int) {
            val f = fila(this); f.setPadding(0, dp(4), 0, dp(4))
            f.add(texto(etiqueta, 15f), peso = 1f)
            f.add(texto(euros(valor), 15f, negrita = true, color = color))
            datos.addView(f)
        }
        cifra("Cobrado", data.optDouble("cobrado", 0.0), 0xFF1B5E20.toInt())
        cifra("Pendiente de cobro", data.optDouble("pendiente", 0.0), 0xFF8F3E12.toInt())
        cifra("Sin aceptar", data.optDouble("sin_aceptar", 0.0), 0xFF5F6368.toInt())
        // Values of 0.5 or less are treated as nothing lost and the row is hidden.
        if (data.optDouble("dejado_de_ganar", 0.0) > 0.5) {
            cifra("Dejado de ganar (según el mercado)", data.optDouble("dejado_de_ganar", 0.0), 0xFFB3261E.toInt())
        }
        col.add(datos, margenDp = 12)

        // PDF del informe
        col.add(titulo(this, "Informe en PDF"))
        val fbotones = fila(this)
        fbotones.add(botonVerde(this, "📄 Ver") { pdf(false) }, peso = 1f)
        fbotones.add(botonClaro(this, "📤 Enviar") { pdf(true) }, peso = 1f, margenDp = 0)
        col.add(fbotones, margenDp = 12)

        // Por mes
        col.add(titulo(this, "Por mes"))
        val meses = data.optJSONArray("meses").objetos()
        if (meses.isEmpty()) col.add(texto("Sin presupuestos con fecha.", 14f, negrita = false, color = 0xFF5F6368.toInt()))
        // Scale for every bar: the largest monthly total, or 1.0 when there are no months or all
        // totals are zero, which avoids dividing by zero. Example: totals 200 and 50 give maxMes
        // 200.
        val maxMes = meses.maxOfOrNull { it.optDouble("total", 0.0) }?.takeIf { it > 0 } ?: 1.0
        for (m in meses) col.add(filaMes(m, maxMes), margenDp = 8)

        // Por cliente (solo sin filtro)
        if (cliente.isEmpty()) {
            col.add(titulo(this, "Por cliente"))
            val cs = data.optJSONArray("clientes").objetos()
            if (cs.isEmpty()) col.add(texto("Todavía no hay clientes con presupuestos.", 14f, negrita = false, color = 0xFF5F6368.toInt()))
            for (it in cs) {
                val t = tarjeta(this)
                val fl = fila(this)
                fl.add(texto(it.optString("cliente").ifBlank { "Sin cliente" }, 15f, negrita = true), peso = 1f)
                fl.add(texto(euros(it.optDouble("total", 0.0)), 15f, negrita = true, color = 0xFF1B5E20.toInt()))
                t.addView(fl)
                t.addView(texto("${it.optInt("n")} " + (if (it.optInt("n") == 1) "trabajo" else "trabajos") +
                    " · cobrado ${euros(it.optDouble("cobrado", 0.0))}" +
                    " · pendiente ${euros(it.optDouble("pendiente", 0.0))}", 12f, negrita = false, color = 0xFF5F6368.toInt()))
                // Tapping a card makes that client the filter and reloads; a blank name gives the
                // empty filter, which means all clients again.
                t.setOnClickListener { _ -> cliente = it.optString("cliente"); cargar() }
                col.add(t, margenDp = 8)
            }
        }
    }

    /** Una fila del desglose por mes con su barra apilada (cobrado · pendiente · sin). */
    private fun filaMes(m: JSONObject, maxMes: Double): View {
        val t = tarjeta(this); t.isClickable = false
        val fl = fila(this)
        fl.add(texto(m.optString("nombre"), 15f, negrita = true), peso = 1f)
        fl.add(texto(euros(m.optDouble("total", 0.0)), 15f, negrita = true, color = 0xFF1B5E20.toInt()))
        t.addView(fl)

        val barra = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(6), 0, dp(4))
        }
        // Anchura total de la barra = su total relativo al mes mayor
        val proporcion = (m.optDouble("total", 0.0) / maxMes).toFloat().coerceIn(0.02f, 1f)
        fun trozo(valor: Double, color: Int) {
            // Zero or negative amounts add no segment.
            if (valor <= 0) return
            // Each segment's weight is its share of maxMes. Example: cobrado 30 with maxMes 200
            // gives weight 0.15.
            barra.addView(View(this).apply { setBackgroundColor(color) },
                LinearLayout.LayoutParams(0, dp(10), (valor / maxMes).toFloat()))
        }
        trozo(m.optDouble("cobrado", 0.0), 0xFF2E7D32.toInt())      // verde: cobrado
        trozo(m.optDouble("pendiente", 0.0), 0xFFB9531A.toInt())    // naranja: pendiente
        trozo(m.optDouble("sin", 0.0), 0xFFBDC1C6.toInt())          // gris: sin aceptar
        // An empty spacer with weight 1 − proporcion fills the rest of the row, so with weightSum
        // 1 the coloured part spans roughly the month's share.
        barra.addView(View(this), LinearLayout.LayoutParams(0, dp(10), 1f - proporcion).let {
            it.weight = (1f - proporcion).coerceAtLeast(0f); it })
        barra.weightSum = 1f
        t.addView(barra)

        t.addView(texto("${m.optInt("n")} " + (if (m.optInt("n") == 1) "trabajo" else "trabajos") +
            " · cobrado ${euros(m.optDouble("cobrado", 0.0))} · pendiente ${euros(m.optDouble("pendiente", 0.0))}",
            12f, negrita = false, color = 0xFF5F6368.toInt()))
        return t
    }

    /** Descarga (y abre o comparte) el PDF del informe, con filtro de cliente. */
    private fun pdf(compartir: Boolean) {
        val s = token() ?: return
        // The file name uses the client's name, or "general" when unfiltered.
        val nombre = "Informe ${if (cliente.isNotEmpty()) cliente else "general"}.pdf"
        enSegundoPlano({
            // Both the download and the save run in the background; the callback receives the
            // saved file.
            guardarPdf(this, nombre,
                Api.bytes(s, "informe_pdf", if (cliente.isNotEmpty()) mapOf("cliente" to cliente) else emptyMap()))
        }) { file ->
            if (compartir) compartirPdf(this, file, "Informe de presupuestos${if (cliente.isNotEmpty()) " · $cliente" else ""}")
            else abrirPdf(this, file)
        }
    }
}
