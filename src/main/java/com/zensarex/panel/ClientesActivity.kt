package com.zensarex.panel

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/** Lista de clientes con búsqueda; cada fila abre la ficha completa. */
class ClientesActivity : Pantalla() {

    /**
     * Stays empty until the first load finishes, so typing before then shows the no-clients
     * message.
     */
    private var todos: List<JSONObject> = emptyList()
    private lateinit var lista: LinearLayout
    private lateinit var resumen: TextView
    private lateinit var buscar: EditText

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        title = "Clientes"
        val col = columna(12)

        buscar = campo("Buscar por nombre, teléfono o población", inputType = InputType.TYPE_CLASS_TEXT)
        col.add(buscar, margenDp = 2)

        resumen = texto("", 13f, false, 0xFF5F6368.toInt()); col.add(resumen, margenDp = 4)
        lista = columna(0)
        // Weight 1 gives the scrolling list the leftover height, keeping the search box at the top
        // and the button at the bottom.
        col.add(ScrollView(this).apply { addView(lista) }, 1f)
        col.add(botonVerde("+  Nuevo cliente") {
            startActivity(Intent(this, ClienteActivity::class.java))
        }, margenDp = 0)
        buscar.addTextChangedListener(object : TextWatcher {
            // Re-filters on every text change, using the already loaded list, with no new request.
            override fun afterTextChanged(s: Editable?) = pintar()
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
        })
        ponerContenido(col)
    }

    override fun onResume() {
        super.onResume()
        // Reloading in onResume picks up clients created or edited in ClienteActivity when the
        // user comes back.
        val tk = token() ?: return
        enSegundoPlano({
            Api.get(tk, "clientes").optJSONArray("clientes").objetos()
                .sortedBy { sinTildes(it.optString("nombre")) }
        }) { todos = it; pintar() }
    }

    private fun pintar() {
        // The query goes through the same sinTildes as the searched text, so both sides are
        // compared in the same form.
        val q = sinTildes(buscar.text.toString().trim())
        val num = q.filter { it.isDigit() }
        // An empty query shows everyone. Otherwise a client matches on name, town or email text,
        // or on phone digits when the query has at least 3 digits. For example, "612 3" gives
        // "6123", which is searched in the digits of both phones joined together.
        val salen = todos.filter { c ->
            q.isEmpty() ||
                sinTildes("${c.optString("nombre")} ${c.optString("poblacion")} ${c.optString("email")}").contains(q) ||
                (num.length >= 3 && (c.optString("telefono") + c.optString("telefono2")).filter { it.isDigit() }.contains(num))
        }
        // The count covers all matches, including any beyond the drawing cap below.
        resumen.text = "${salen.size} de ${todos.size} clientes"
        lista.removeAllViews()
        if (salen.isEmpty()) {
            lista.add(vacio(if (todos.isEmpty()) "Todavía no hay clientes." else "Ningún cliente coincide."))
            return
        }
        // At most 500 matching rows are drawn.
        salen.take(500).forEach { c -> lista.add(filaCliente(c), margenDp = 8) }
    }

    private fun filaCliente(c: JSONObject): View {
        val caja = tarjeta()
        caja.addView(texto(c.optString("nombre"), 16f, true))
        val sub = listOf(c.optString("telefono"), c.optString("poblacion"), c.optString("nota_corta"))
            .filter { it.isNotBlank() }.joinToString(" · ")
        if (sub.isNotBlank()) caja.addView(texto(sub, 13f, false, 0xFF5F6368.toInt()))
        caja.setOnClickListener {
            startActivity(Intent(this, ClienteActivity::class.java)
                .putExtra("cliente", c.toString()))
        }
        return caja
    }
}
