/*
 * Thin wrappers that take the Context or Activity as the first argument, texto(this, …), and pass
 * each call on to the extension with the same name. Both call styles therefore build identical
 * views, files and texts. No logic lives here, so a change to how a piece looks or behaves goes in
 * the extension, and the wrappers follow it.
 */
package com.zensarex.panel

import android.app.Activity
import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import org.json.JSONArray

/**
 * Las mismas piezas con el contexto delante, texto(this, …), como las llaman
 * varias pantallas; todas pasan a la versión única.
 */

fun dp(c: Context, v: Int): Int = c.dp(v)
fun columna(c: Context, relleno: Int): LinearLayout = c.columna(relleno)
fun columnaConScroll(c: Context): Pair<ScrollView, LinearLayout> = c.columnaConScroll()
fun fila(c: Context): LinearLayout = c.fila()
/**
 * These default values repeat those of the extension (OSCURO, TEXTO_LIBRE, one line). If a default
 * changes there, it must change here too, or the two call styles will differ.
 */
fun texto(c: Context, texto: String, tamano: Float, negrita: Boolean = false, color: Int = OSCURO): TextView =
    c.texto(texto, tamano, negrita, color)
fun campo(c: Context, hint: String, valor: String = "", inputType: Int = TEXTO_LIBRE, lineas: Int = 1): EditText =
    c.campo(hint, valor, inputType, lineas)
fun etiquetaCampo(c: Context, texto: String) = c.etiquetaCampo(texto)
fun titulo(c: Context, texto: String) = c.titulo(texto)
fun cabecera(c: Context, titulo: String, subtitulo: String) = c.cabecera(titulo, subtitulo)
fun tarjeta(c: Context): LinearLayout = c.tarjeta()
fun vacio(c: Context, texto: String) = c.vacio(texto)
fun chapa(c: Context, texto: String, fondo: Int, color: Int) = c.chapa(texto, fondo, color)
fun botonVerde(c: Context, texto: String, alPulsar: () -> Unit): Button = c.botonVerde(texto, alPulsar)
fun botonClaro(c: Context, texto: String, alPulsar: () -> Unit): Button = c.botonClaro(texto, alPulsar)
fun aviso(c: Context, mensaje: String) = c.aviso(mensaje)

fun guardarPdf(a: Activity, nombre: String, datos: ByteArray): File = a.guardarPdf(nombre, datos)
fun abrirPdf(a: Activity, f: File) = a.abrirPdf(f)
fun compartirPdf(a: Activity, f: File, textoMensaje: String) = a.compartirPdf(f, textoMensaje)
fun archivoFoto(a: Activity) = a.archivoFoto()

fun objetos(a: JSONArray?) = a.objetos()
fun textos(a: JSONArray?) = a.textos()
/**
 * Inside this extension the one-argument call resolves to the top-level sinTildes(s) in the
 * formats file, not to itself, so it does not recurse.
 */
fun String.sinTildes() = sinTildes(this)
fun textoError(e: Exception) = e.textoError()
