/*
 * Lists one month's expenses, optionally limited to the supplier passed in the "proveedor" extra.
 * The Calendar in mes is the shared state. The arrow buttons shift it by one month and call
 * cargar, which builds the "ym" query and the Spanish month title from it. cargar then passes the
 * response to pintar, which filters, totals and rebuilds the cards. Tapping a card or the add
 * button opens GastoActivity.
 */
package com.zensarex.panel

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

// ============================================================================
// Gastos del mes, con navegación entre meses y filtro opcional por proveedor.
// ============================================================================
class GastosActivity : Pantalla() {

    private lateinit var nombreMes: TextView
    private lateinit var total: TextView
    private lateinit var lista: LinearLayout
    /**
     * Only the month and year of this Calendar are used. It starts at the current month.
     */
    private val mes = Calendar.getInstance()
    private var proveedor = ""        // si viene de un proveedor, mostrar solo los suyos

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        proveedor = intent.getStringExtra("proveedor") ?: ""
        title = if (proveedor.isNotEmpty()) "Gastos · $proveedor" else "Gastos"

        val raiz = columna(12)

        val navegacion = fila()
        nombreMes = texto("", 18f, true).apply { gravity = Gravity.CENTER }
        // Calendar.add rolls the year over, so going back from January lands on December of the
        // previous year.
        navegacion.add(botonClaro("‹") { mes.add(Calendar.MONTH, -1); cargar() })
        navegacion.add(nombreMes, 1f)
        navegacion.add(botonClaro("›") { mes.add(Calendar.MONTH, 1); cargar() }, margenDp = 0)
        raiz.add(navegacion)

        total = texto("", 15f, true, 0xFF1B5E20.toInt()).apply { gravity = Gravity.CENTER }
        raiz.add(total)

        lista = columna(0)
        raiz.add(ScrollView(this).apply { addView(lista) }, 1f)

        raiz.add(botonVerde("+  Apuntar un gasto") {
            startActivity(Intent(this, GastoActivity::class.java)
                .putExtra("proveedor", proveedor))
        }, margenDp = 0)

        ponerContenido(raiz)
    }

    /**
     * Loading here rather than in onCreate covers both the first display and the return from
     * GastoActivity after saving.
     */
    override fun onResume() { super.onResume(); cargar() }

    private fun cargar() {
        val t = token() ?: return
        // Locale.US keeps the query value in plain ASCII digits. The title uses Spanish month
        // names with the first letter upper-cased.
        val ym = SimpleDateFormat("yyyy-MM", Locale.US).format(mes.time)
        nombreMes.text = SimpleDateFormat("MMMM yyyy", Locale("es", "ES")).format(mes.time)
            .replaceFirstChar { it.uppercase() }
        enSegundoPlano({ Api.get(t, "gastos", mapOf("ym" to ym)) }, ::pintar)
    }

    private fun pintar(r: JSONObject) {
        val todos = r.optJSONArray("gastos").objetos()
        // Filtrar por proveedor sin tener en cuenta las tildes.
        val conFiltro = todos.filter {
            proveedor.isEmpty() ||
                sinTildes(it.optString("proveedor").trim()) ==
                    sinTildes(proveedor.trim())
        }
        // Without a filter, the response's "total" is used, falling back to the sum of the listed
        // amounts if it is absent. With a filter, only the matching amounts are summed.
        val sumaMes = if (proveedor.isEmpty()) r.optDouble("total", conFiltro.sumOf { it.optDouble("importe", 0.0) })
            else conFiltro.sumOf { it.optDouble("importe", 0.0) }
        total.text = "Total del mes: ${euros(sumaMes)} · ${conFiltro.size} gasto(s)"

        // Old cards are removed first so that each reload replaces the list instead of appending
        // to it. An empty result shows a placeholder and stops.
        lista.removeAllViews()
        if (conFiltro.isEmpty()) { lista.add(vacio("No hay gastos apuntados este mes.")); return }
        conFiltro.forEach { g -> lista.add(filaGasto(g), margenDp = 8) }
    }

    private fun filaGasto(g: JSONObject): View {
        val tarjeta = tarjeta()
        val arriba = fila()
        arriba.add(texto(g.optString("concepto"), 16f, true), 1f)
        arriba.add(texto(euros(g.optDouble("importe", 0.0)), 16f, true, 0xFF1B5E20.toInt()), margenDp = 0)
        tarjeta.addView(arriba)
        val detalle = fila().apply { setPadding(0, dp(4), 0, 0) }
        // The supplier part is added only when it is not blank. This gives "date · category ·
        // supplier" or just "date · category".
        detalle.add(texto(
            "${fechaVisible(g.optString("fecha"))} · ${g.optString("categoria")}" +
                if (g.optString("proveedor").isNotBlank()) " · ${g.optString("proveedor")}" else "",
            12f, false, 0xFF5F6368.toInt()), 1f)
        detalle.add(texto("${g.optInt("iva")} % IVA", 12f, false, 0xFF5F6368.toInt()))
        // The ticket badge appears only when the expense's "ticket" field is true.
        if (g.optBoolean("ticket")) detalle.add(chapa("🧾 Ticket", 0xFFE5F2E7.toInt(), 0xFF1B5E20.toInt()), margenDp = 0)
        tarjeta.addView(detalle)
        tarjeta.setOnClickListener {
            // Abre el gasto con todos sus datos.
            startActivity(Intent(this, GastoActivity::class.java)
                .putExtra("gasto", g.toString()))
        }
        return tarjeta
    }
}
