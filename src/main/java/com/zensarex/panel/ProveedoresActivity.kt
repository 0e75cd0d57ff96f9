package com.zensarex.panel

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import org.json.JSONObject

/** Listado de proveedores con su contacto y materiales, con buscador. */
class ProveedoresActivity : Pantalla() {
    private lateinit var resumen: TextView
    private lateinit var lista: LinearLayout
    private lateinit var buscar: EditText
    /**
     * Holds the full sorted list from the last load, so typing filters in memory and never calls
     * the API again.
     */
    private var todos: List<JSONObject> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Proveedores"

        val raiz = columna(this, 12)
        buscar = campo(this, "Buscar por nombre, teléfono, población o material")
        raiz.add(buscar, margenDp = 2)
        resumen = texto(this, "", 13f, false, 0xFF5F6368.toInt())
        raiz.add(resumen, margenDp = 4)
        lista = columna(this, 0)
        raiz.add(ScrollView(this).apply { addView(lista) }, peso = 1f)
        raiz.add(botonVerde(this, "+  Nuevo proveedor") {
            startActivity(Intent(this, ProveedorActivity::class.java))
        }, margenDp = 0)
        // Every edit reruns pintar on the list already loaded.
        buscar.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = pintar()
            override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
        })
        ponerContenido(raiz)
    }

    override fun onResume() {
        super.onResume()
        // Without a token the previous list stays on screen. Otherwise the list is fetched again
        // each time the screen returns to the front, including after ProveedorActivity closes.
        val t = token() ?: return
        enSegundoPlano({
            objetos(Api.get(t, "proveedores").optJSONArray("proveedores"))
                .sortedBy { it.optString("empresa").sinTildes() }
        }) { todos = it; pintar() }
    }

    private fun pintar() {
        val termino = buscar.text.toString().trim().sinTildes()
        // Keeps only the digits of the term, so "600 12-3" becomes "600123" and matches a phone
        // however it was typed; phones are only compared when at least 3 digits remain.
        val tel = termino.filter(Char::isDigit)
        val filtrados = todos.filter { p ->
            if (termino.isEmpty()) return@filter true
            val campos = listOf("empresa", "contacto", "poblacion", "email", "distribuyen", "nota_corta")
                .joinToString(" ") { p.optString(it) }
            // Categories are added to the text fields, and both sides go through sinTildes before
            // the substring test.
            val cats = textos(p.optJSONArray("categorias")).joinToString(" ")
            (campos + " " + cats).sinTildes().contains(termino) ||
                (tel.length >= 3 && (p.optString("telefono") + p.optString("telefono2"))
                    .filter(Char::isDigit).contains(tel))
        }
        // Counts are taken before the 500-row cap below, so the summary can exceed the rows drawn.
        resumen.text = "${filtrados.size} de ${todos.size} proveedores"
        lista.removeAllViews()
        if (filtrados.isEmpty()) {
            // The message tells "no data loaded" apart from "nothing matches the term".
            lista.add(vacio(this, if (todos.isEmpty()) "Todavía no hay proveedores." else "Ningún proveedor coincide."))
            return
        }
        filtrados.take(500).forEach { p ->
            lista.add(filaProveedor(p), margenDp = 8)
        }
    }

    private fun filaProveedor(p: JSONObject): View = tarjeta(this).apply {
        addView(texto(this@ProveedoresActivity, p.optString("empresa"), 16f, true))
        val datos = listOf(p.optString("telefono"), p.optString("poblacion"), p.optString("nota_corta"))
            .filter { it.isNotBlank() }.joinToString(" · ")
        if (datos.isNotBlank()) addView(texto(this@ProveedoresActivity, datos, 13f, false, 0xFF5F6368.toInt()))
        val cats = textos(p.optJSONArray("categorias")).joinToString(", ")
        if (cats.isNotBlank()) addView(texto(this@ProveedoresActivity, cats, 12f, false, 0xFF1B5E20.toInt()))
        // Passes the whole supplier as a JSON string under "proveedor".
        setOnClickListener {
            startActivity(Intent(this@ProveedoresActivity, ProveedorActivity::class.java)
                .putExtra("proveedor", p.toString()))
        }
    }
}
