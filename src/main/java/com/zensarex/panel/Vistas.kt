/*
 * Builds every screen in code, with no XML. Small factories on Context create columns, rows,
 * texts, fields, buttons, cards and chips with fixed sizes and colours, and LinearLayout.add
 * places each child with matching layout params. Sizes are given in dp and converted to pixels by
 * dp, which relleno, add and most factories call. Screens combine these pieces, show toasts with
 * aviso and ask before irreversible actions with confirmar.
 */
package com.zensarex.panel

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

/**
 * Las piezas con que se montan todas las pantallas (sin XML): columnas, filas,
 * textos, campos, botones, tarjetas y chapas, más los avisos y las confirmaciones.
 */

internal const val OSCURO = 0xFF202124.toInt()
/**
 * Plain text that capitalises the first letter of each sentence; campo uses it when no input type
 * is passed.
 */
internal const val TEXTO_LIBRE = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
private const val GRIS = 0xFF5F6368.toInt()

/**
 * The result is truncated toward zero: 16 dp at density 2.75 is 44 px, and 1 dp at density 0.75
 * becomes 0 px.
 */
fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

/** Fondo redondeado con borde fino; radio en dp. */
fun Context.relleno(color: Int, borde: Int, radio: Int): Drawable = GradientDrawable().apply {
    setColor(color)
    setStroke(dp(1), borde)
    cornerRadius = dp(radio).toFloat()
}

/**
 * Añade una vista a una columna o una fila. Con peso, ocupa lo que sobra (alto en
 * una columna, ancho en una fila); el margen es el hueco que deja detrás (debajo
 * en una columna, a la derecha en una fila).
 */
fun LinearLayout.add(v: View, peso: Float = 0f, margenDp: Int = 6) {
    val vertical = orientation == LinearLayout.VERTICAL
    // With a weight, the size along the layout's axis is 0, so the weight alone decides it. Across
    // the axis, a column child fills the width and a row child wraps its content.
    val lp = if (vertical) LinearLayout.LayoutParams(MATCH_PARENT, if (peso > 0) 0 else WRAP_CONTENT, peso)
        else LinearLayout.LayoutParams(if (peso > 0) 0 else WRAP_CONTENT, WRAP_CONTENT, peso)
    val m = context.dp(margenDp)
    // Only one side gets a margin, so the last child still leaves the default 6 dp after it unless
    // margenDp = 0 is passed.
    if (vertical) lp.bottomMargin = m else lp.rightMargin = m
    addView(v, lp)
}

fun Context.columna(relleno: Int): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    val p = dp(relleno)
    setPadding(p, p, p, p)
}

fun Context.columnaConScroll(): Pair<ScrollView, LinearLayout> {
    val col = columna(16)
    // isFillViewport stretches the column to at least the screen height, so weighted children
    // still get space when the content is short.
    val scroll = ScrollView(this).apply { isFillViewport = true; addView(col) }
    return scroll to col
}

fun Context.fila(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
}

fun Context.texto(texto: String, tamano: Float, negrita: Boolean = false, color: Int = OSCURO): TextView =
    TextView(this).apply {
        text = texto
        textSize = tamano
        setTextColor(color)
        if (negrita) setTypeface(Typeface.DEFAULT_BOLD)
    }

fun Context.campo(hint: String, valor: String = "", inputType: Int = TEXTO_LIBRE, lineas: Int = 1): EditText = EditText(this).apply {
    this.hint = hint
    // The multi-line flag is OR-ed onto whatever input type was passed. minLines and top-start
    // gravity keep the text at the top of the taller box.
    this.inputType = if (lineas > 1) inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE else inputType
    if (lineas > 1) { minLines = lineas; gravity = Gravity.TOP or Gravity.START }
    textSize = 16f
    setText(valor)
}

fun Context.etiquetaCampo(texto: String): View =
    texto(texto, 13f, true, GRIS).apply { setPadding(0, dp(8), 0, 0) }

fun Context.titulo(texto: String): View =
    texto(texto, 17f, true).apply { setPadding(0, dp(14), 0, dp(4)) }

fun Context.cabecera(titulo: String, subtitulo: String): View = columna(14).apply {
    background = relleno(0xFFE5F2E7.toInt(), 0xFFB9D6C4.toInt(), 14)
    add(texto(titulo, 20f, true, 0xFF1B5E20.toInt()), margenDp = 2)
    add(texto(subtitulo, 14f, false, GRIS), margenDp = 0)
}

/** Tarjeta de una lista: se puede pulsar salvo que se diga lo contrario. */
fun Context.tarjeta(): LinearLayout = columna(12).apply {
    background = relleno(Color.WHITE, 0xFFE3E6E8.toInt(), 12)
    isClickable = true
}

fun Context.vacio(texto: String): View =
    texto(texto, 15f, false, GRIS).apply { gravity = Gravity.CENTER; setPadding(0, dp(24), 0, dp(24)) }

fun Context.chapa(texto: String, fondo: Int, color: Int): View = texto(texto, 12f, true, color).apply {
    // Unlike relleno, a chip has no border and a fixed 10 dp radius.
    background = GradientDrawable().apply { setColor(fondo); cornerRadius = dp(10).toFloat() }
    setPadding(dp(8), dp(3), dp(8), dp(3))
}

/**
 * Any value other than "presupuesto", an empty string included, is shown as Albarán.
 */
fun chapaTipo(c: Context, tipo: String): View =
    if (tipo == "presupuesto") c.chapa("Presupuesto", 0xFFE8F0FE.toInt(), 0xFF1A4D8F.toInt())
    else c.chapa("Albarán", 0xFFFDF0E7.toInt(), 0xFF8F3E12.toInt())

/** Línea fina que separa las líneas del total. */
fun raya(c: Context): View = View(c).apply {
    setBackgroundColor(0xFFE3E6E8.toInt())
    // Only the height is set; the width comes from the layout params, such as MATCH_PARENT when
    // the view is added to a column with add.
    minimumHeight = c.dp(1)
}

fun selector(c: Context, opciones: List<String>, elegida: String?): Spinner = Spinner(c).apply {
    adapter = ArrayAdapter(c, android.R.layout.simple_spinner_item, opciones).apply {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }
    // indexOf gives -1 for null or for a value not in the list, and the spinner then keeps its
    // first option.
    val i = opciones.indexOf(elegida)
    if (i >= 0) setSelection(i)
}

private fun Context.boton(texto: String, fondo: Int, color: Int, alPulsar: () -> Unit): Button =
    Button(this).apply {
        text = texto
        isAllCaps = false
        textSize = 15f
        setTextColor(color)
        // A white button gets a green border; any other fill gets a border in its own colour, so
        // no border shows.
        background = relleno(fondo, if (fondo == Color.WHITE) 0xFFB9D6C4.toInt() else fondo, 10)
        setOnClickListener { alPulsar() }
    }

fun Context.botonVerde(texto: String, alPulsar: () -> Unit): Button =
    boton(texto, 0xFF2E7D32.toInt(), Color.WHITE, alPulsar)

fun Context.botonClaro(texto: String, alPulsar: () -> Unit): Button =
    boton(texto, Color.WHITE, 0xFF1B5E20.toInt(), alPulsar)

fun botonNaranja(c: Context, texto: String, alPulsar: () -> Unit): Button =
    c.boton(texto, 0xFFB9531A.toInt(), Color.WHITE, alPulsar)

fun Context.logoPanel(ancho: Int): View = ImageView(this).apply {
    setImageResource(R.drawable.logo_app)
    adjustViewBounds = true
    maxWidth = dp(ancho)
    scaleType = ImageView.ScaleType.FIT_CENTER
}

/** El logo en la barra, delante del título. */
fun Activity.barraConLogo() {
    // Does nothing when the activity has no action bar.
    actionBar?.apply {
        setIcon(R.drawable.ic_barra)
        setDisplayShowHomeEnabled(true)
    }
}

fun Context.aviso(mensaje: String) {
    Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()
}

/** Pregunta antes de hacer algo que no se deshace; alAceptar solo corre si se confirma. */
fun confirmar(c: Context, titulo: String, mensaje: String, boton: String, alAceptar: () -> Unit) {
    // The negative button has no listener, so tapping it only closes the dialog.
    AlertDialog.Builder(c)
        .setTitle(titulo)
        .setMessage(mensaje)
        .setPositiveButton(boton) { _, _ -> alAceptar() }
        .setNegativeButton("Cancelar", null)
        .show()
}
