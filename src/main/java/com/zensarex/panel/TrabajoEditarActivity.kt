/*
 * Creates a new presupuesto or albarán, or edits an existing one, with a form of client, title,
 * description, date and a variable list of concept and amount rows. onCreate builds every view
 * first and then either loads the record from the API or seeds two starting rows. Each row's pair
 * of fields is kept in filas, in the same order as the rows in the view; recalcular and guardar
 * both read that list. Client names for autocompletion, the record itself and the save all run
 * through enSegundoPlano. Saving checks the fields, builds one JSON body and posts it to the
 * create or edit endpoint depending on ref.
 */
package com.zensarex.panel

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONArray
import org.json.JSONObject

/**
 * Crear un presupuesto/albarán nuevo o editar uno existente: cliente (autocompletado de tus
 * clientes), título, descripción, fecha y las líneas (concepto + importe), con importes en euros
 * con IVA incluido. Sin `ref` se crea (trabajo_nuevo, con dos líneas de partida); con `ref` se
 * edita (trabajo + trabajo_guardar). Al crear, abre la nueva.
 */
class TrabajoEditarActivity : Pantalla() {

    /**
     * Set once from the intent; null means create mode, and it chooses the title, the save button
     * text, the loading path and the endpoint.
     */
    private var ref: String? = null
    /**
     * Decides whether the observaciones field is shown and sent; cargar replaces it with the
     * loaded record's value.
     */
    private var tipo = "presupuesto"

    private lateinit var cliente: AutoCompleteTextView
    private lateinit var tituloT: EditText
    private lateinit var descripcion: EditText
    private lateinit var fecha: EditText
    private lateinit var lineas: LinearLayout
    private lateinit var total: TextView
    private lateinit var observaciones: EditText

    /** Filas del editor: Pair(concepto, importe), en el orden de la vista. */
    private val filas = mutableListOf<Pair<EditText, EditText>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ref = intent.getStringExtra("ref")
        // Any extra other than "albaran", including none at all, gives "presupuesto".
        tipo = if (intent.getStringExtra("tipo") == "albaran") "albaran" else "presupuesto"
        title = if (ref != null) {
            "Editar $ref"
        } else if (tipo == "albaran") {
            "Nuevo albarán"
        } else {
            "Nuevo presupuesto"
        }

        val (scroll, col) = columnaConScroll(this)

        col.add(etiquetaCampo(this, "Cliente"))
        cliente = AutoCompleteTextView(this).apply {
            hint = "Nombre del cliente"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            threshold = 1
            textSize = 16f
            setText(intent.getStringExtra("cliente").orEmpty())
        }
        col.add(cliente)

        col.add(etiquetaCampo(this, "Trabajo"))
        tituloT = campo(this, "Título (p. ej. Reja para ventana del salón)")
        col.add(tituloT)
        descripcion = campo(this, "Descripción (opcional)", lineas = 3)
        col.add(descripcion)

        col.add(etiquetaCampo(this, "Fecha"))
        fecha = campo(this, "dd/mm/aaaa", valor = hoyVisible(), inputType = InputType.TYPE_CLASS_DATETIME)
        fecha.isFocusable = false // se elige con el selector, no a mano
        fecha.setOnClickListener { elegirFecha() }
        col.add(fecha)

        col.add(titulo(this, "Conceptos e importes"))
        col.add(
            texto(
                this, "Importes con IVA incluido, como en el panel web.",
                tamano = 13f, negrita = false, color = 0xFF5F6368.toInt(),
            ),
        )
        lineas = columna(this, 0)
        col.add(lineas)
        col.add(botonClaro(this, "+  Añadir concepto") { añadirLinea("", null) })
        total = texto(this, "Total: ${euros(0.0)}", tamano = 18f, negrita = true, color = 0xFF1B5E20.toInt())
            .apply { setPadding(0, dp(this@TrabajoEditarActivity, 10), 0, dp(this@TrabajoEditarActivity, 6)) }
        col.add(total)

        observaciones = campo(
            this,
            "Observaciones del albarán (p. ej. Pago tras finalizar el trabajo.)",
            lineas = 2,
        )
        // The field is always created but only attached for albaranes, so cargar can tell from its
        // parent whether it still has to be inserted.
        if (tipo == "albaran") col.add(observaciones)

        col.add(botonVerde(this, if (ref != null) "Guardar los cambios" else "Guardar") { guardar() }, margenDp = 30)

        ponerContenido(scroll)
        // Both loads run only after every view exists, because their callbacks write into those
        // fields.
        cargarClientes()
        if (ref != null) cargar() else {
            // Nuevo: dos líneas de partida.
            añadirLinea("Mano de obra", null)
            añadirLinea("Material", null)
        }
    }

    /** Tus clientes, para autocompletar el campo. */
    private fun cargarClientes() {
        val token = token() ?: return
        enSegundoPlano(
            {
                // Blank names are dropped so the dropdown never shows empty entries.
                Api.get(token, "clientes").optJSONArray("clientes")
                    .let { arr -> objetos(arr).map { it.optString("nombre") }.filter { it.isNotBlank() } }
            },
            { nombres ->
                cliente.setAdapter(
                    ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, nombres),
                )
            },
            alFallar = {}, // sin autocompletado, el cliente se escribe a mano
        )
    }

    /** Carga el trabajo a editar y pinta el formulario con sus datos. */
    private fun cargar() {
        val token = token() ?: return
        enSegundoPlano(
            { Api.get(token, "trabajo", mapOf("ref" to ref!!)).getJSONObject("trabajo") },
            { t ->
                tipo = t.optString("tipo")
                cliente.setText(t.optString("cliente"))
                tituloT.setText(t.optString("titulo"))
                descripcion.setText(t.optString("descripcion"))
                fecha.setText(t.optString("fechaPresupuesto"))
                observaciones.setText(t.optString("observacionesAlbaran"))
                // The parent check prevents adding the view twice; inserting at total's index plus
                // one puts it where onCreate would have placed it.
                if (tipo == "albaran" && observaciones.parent == null) {
                    val padre = lineas.parent as LinearLayout
                    padre.addView(observaciones, padre.indexOfChild(total) + 1)
                }
                // Each loaded line goes through añadirLinea, so its remove button and live total
                // are wired just like a row typed by hand.
                objetos(t.optJSONArray("lineasApp")).forEach { l ->
                    añadirLinea(l.optString("concepto"), l.optDouble("importe", 0.0))
                }
                // A record with no lines still opens with one editable row.
                if (filas.isEmpty()) añadirLinea("Mano de obra", null)
            },
            alFallar = { aviso(this, textoError(it)); finish() },
        )
    }

    /** Añade una fila de línea (concepto + importe) con su botón de quitar. */
    private fun añadirLinea(concepto: String, importe: Double?) {
        val fila = fila(this)
        val c = campo(this, "Concepto", valor = concepto)
        val i = campo(
            this, "€",
            valor = if (importe != null) numeroCampo(importe) else "",
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
        ).apply { minEms = 4 }
        // The click handler is left empty here and set below, once fila and par exist for it to
        // capture.
        val quitar: Button = botonClaro(this, "✕") {}
        val par = c to i
        quitar.setOnClickListener {
            lineas.removeView(fila)
            // Removes this row's own pair from filas, keeping the list aligned with the views that
            // are still shown.
            filas.remove(par)
            recalcular()
        }
        fila.add(c, peso = 1f)
        fila.add(i)
        fila.add(quitar, margenDp = 0)
        // Only the amount field triggers a recount; editing a concept cannot change the total.
        i.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) = recalcular()
            override fun beforeTextChanged(s: CharSequence, a: Int, b: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence, a: Int, b: Int, d: Int) {}
        })
        // Adding the pair and then the view together keeps filas in the same order as the visible
        // rows.
        filas.add(par)
        lineas.add(fila, margenDp = 4)
        recalcular()
    }

    /** Total en vivo: suma los importes del editor. */
    private fun recalcular() {
        // Empty or unparseable amounts count as zero; for example "120" plus "abc" shows a total
        // of 120.
        val suma = filas.sumOf { numero(it.second.text.toString()) ?: 0.0 }
        total.text = "Total: ${euros(suma)}"
    }

    /** Selector de fecha, arrancando en la del campo (o hoy). Guarda dd/mm/aaaa. */
    private fun elegirFecha() {
        val cal = java.util.Calendar.getInstance()
        // The ISO text is split as year, month, day; Calendar months start at 0, so 1 is
        // subtracted. An empty result leaves today's date.
        fechaIso(fecha.text.toString()).takeIf { it.isNotEmpty() }?.split("-")?.let {
            cal.set(it[0].toInt(), it[1].toInt() - 1, it[2].toInt())
        }
        android.app.DatePickerDialog(
            this,
            { _, year, month, day -> fecha.setText("%02d/%02d/%04d".format(day, month + 1, year)) },
            cal.get(java.util.Calendar.YEAR),
            cal.get(java.util.Calendar.MONTH),
            cal.get(java.util.Calendar.DAY_OF_MONTH),
        ).show()
    }

    /** Valida, compone la payload y la guarda (nueva o editada). */
    private fun guardar() {
        val token = token() ?: return
        val nombre = cliente.text.toString().trim()
        val titulo = tituloT.text.toString().trim()
        // Checks run in order and stop at the first failure, which focuses the field at fault.
        when {
            nombre.isEmpty() -> { aviso(this, "Escribe el nombre del cliente."); cliente.requestFocus(); return }
            titulo.isEmpty() -> { aviso(this, "Escribe el título del trabajo."); tituloT.requestFocus(); return }
        }
        val arr = JSONArray()
        for ((c, i) in filas) {
            val concepto = c.text.toString().trim()
            val importeTxt = i.text.toString().trim()
            // A concept without an amount is sent with 0.0, and an amount without a concept is
            // sent with an empty concept.
            if (concepto.isEmpty() && importeTxt.isEmpty()) continue // fila vacía: se ignora
            val importe = numero(importeTxt)
            // A single amount that is not a number cancels the whole save and focuses that field.
            if (importeTxt.isNotEmpty() && importe == null) {
                aviso(this, "El importe «$importeTxt» no es un número."); i.requestFocus(); return
            }
            arr.put(JSONObject().put("concepto", concepto).put("importe", importe ?: 0.0))
        }
        // Blank rows are skipped, so an editor holding only empty rows also ends up here.
        if (arr.length() == 0) { aviso(this, "Pon al menos un concepto con su importe."); return }

        val body = JSONObject()
            .put("cliente", nombre)
            .put("titulo", titulo)
            .put("descripcion", descripcion.text.toString().trim())
            .put("lineas", arr)
            .put("fecha", fechaIso(fecha.text.toString()))
            .put("tipo", tipo)
        // Observaciones are sent only for albaranes, even if the hidden field holds text.
        if (tipo == "albaran") body.put("observaciones", observaciones.text.toString().trim())
        val editando = ref != null
        // The endpoint identifies the record to update by this ref in the body.
        if (editando) body.put("ref", ref)

        enSegundoPlano(
            {
                // The edit endpoint nests the reference inside "trabajo", while the create
                // endpoint returns it at the top level.
                if (editando) {
                    Api.post(token, "trabajo_guardar", body).getJSONObject("trabajo")
                        .optString("referencia")
                } else {
                    Api.post(token, "trabajo_nuevo", body).optString("referencia")
                }
            },
            { resultRef ->
                aviso(
                    this,
                    if (editando) "Cambios guardados." else "Guardado como $resultRef.",
                )
                // Only a new record is opened in TrabajoActivity, using the reference returned by
                // the server.
                if (!editando) {
                    // Al crear, abrimos la nueva.
                    startActivity(Intent(this, TrabajoActivity::class.java).putExtra("ref", resultRef))
                }
                // Both paths close the editor, so going back from the opened record skips the
                // form.
                finish()
            },
        )
    }
}
