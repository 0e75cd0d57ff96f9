/*
 * Creates or edits one expense through a form, prefilling it from a JSON expense passed in the
 * intent, and sends changes to the server with Api calls run through enSegundoPlano. The receipt
 * photo is tracked by three flags: tieneTicket (the server holds one), fotoNueva (a new JPEG not
 * yet uploaded) and quitarTicket (delete it on save). pintarBotonesFoto and guardar both read
 * these flags to decide which buttons show and which ticket call follows the save. Camera and
 * gallery results arrive in onActivityResult, and prepararFoto rotates, shrinks and compresses
 * them in the background before they are kept. The camera file path is kept in the saved instance
 * state so it survives recreation.
 */
package com.zensarex.panel

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar
import kotlin.math.max
import org.json.JSONObject

/**
 * Apuntar o editar un gasto: fecha, concepto, proveedor, categoría, importe
 * con IVA, notas y la foto del ticket. La foto es opcional y se hace desde el
 * móvil (cámara) o se elige de la galería.
 */
class GastoActivity : Pantalla() {

    // Gasto existente cuando se abre para editar; null si se apunta uno nuevo.
    private var g: JSONObject? = null
    private lateinit var fecha: EditText
    private lateinit var concepto: EditText
    private lateinit var proveedor: EditText
    private lateinit var categoria: Spinner
    private lateinit var importe: EditText
    private lateinit var iva: Spinner
    private lateinit var notas: EditText
    private lateinit var foto: ImageView
    /**
     * True only when the loaded expense says the server holds a receipt; it is set once in
     * onCreate and never changes afterwards.
     */
    private var tieneTicket = false
    private var fotoNueva: ByteArray? = null // JPG nuevo todavía no enviado
    private var quitarTicket = false // se quita al guardar el gasto
    /**
     * File the camera app writes into; it is restored in onCreate so a result that arrives after
     * the screen is recreated can still be read.
     */
    private var archivoCamara: File? = null
    private lateinit var botonesFoto: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        archivoCamara = savedInstanceState?.getString("archivoCamara")?.let { File(it) }
        g = intent.getStringExtra("gasto")?.let { JSONObject(it) }
        title = if (g != null) "Gasto" else "Apuntar un gasto"
        val (scroll, root) = columnaConScroll(this)

        val categorias = Sesion.categorias(this)
        val ivas = Sesion.ivas(this)

        root.add(etiquetaCampo(this, "Fecha"))
        fecha = campo(
            "dd/mm/aaaa", g?.let { fechaVisible(it.optString("fecha")) } ?: hoyVisible()
        )
        // Not focusable, so the keyboard never opens; the date changes only through the picker,
        // which always writes dd/mm/yyyy.
        fecha.isFocusable = false
        fecha.setOnClickListener { elegirFecha() }
        root.add(fecha)

        root.add(etiquetaCampo(this, "Qué has comprado o pagado"))
        concepto = campo("Concepto (p. ej. Electrodos y discos de corte)", g?.optString("concepto") ?: "")
        root.add(concepto)

        // The value comes first from the existing expense, then from the "proveedor" extra, then
        // empty; because optString returns "" for a missing key, the extra is used only for a new
        // expense.
        proveedor = campo(
            "Proveedor o tienda (opcional)",
            g?.optString("proveedor") ?: intent.getStringExtra("proveedor") ?: "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        )
        root.add(proveedor, margenDp = 2)
        root.add(botonClaro(this, "🚚  Elegir de mis proveedores") { elegirProveedor() })

        root.add(etiquetaCampo(this, "Categoría"))
        categoria = selector(this, categorias, g?.optString("categoria") ?: categorias.firstOrNull())
        root.add(categoria)

        root.add(etiquetaCampo(this, "Importe pagado, con IVA"))
        val fila = fila(this)
        importe = campo("0,00 €", g?.let { numeroCampo(it.optDouble("importe", 0.0)) } ?: "", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        // The default label uses the same "N % IVA" form as the items so the selector can match
        // it; guardar later parses back the number before the space.
        iva = selector(this, ivas.map { "$it % IVA" }, "${g?.optInt("iva", 21) ?: 21} % IVA")
        fila.add(importe, 1f)
        fila.add(iva, margenDp = 0)
        root.add(fila)

        notas = campo("Notas (opcional)", g?.optString("notas") ?: "", lineas = 2)
        root.add(notas)

        // Foto del ticket.
        root.add(titulo(this, "Foto del ticket"))
        foto = ImageView(this).apply {
            adjustViewBounds = true
            maxHeight = dp(this@GastoActivity, 360)
            scaleType = ImageView.ScaleType.FIT_CENTER
            visibility = View.GONE
        }
        root.add(foto)
        // Empty container that pintarBotonesFoto clears and refills whenever the photo state
        // changes.
        botonesFoto = columna(this, 0).also { root.add(it, margenDp = 14) }
        pintarBotonesFoto()

        root.add(botonVerde(this, "Guardar") { guardar() })
        if (g != null) {
            root.add(
                botonClaro(this, "🗑  Borrar este gasto") {
                    confirmar(
                        this, "Borrar el gasto",
                        "¿Borrar «${g!!.optString("concepto")}»? También se borra la foto del ticket.",
                        "Borrar"
                    ) { borrar() }
                },
                margenDp = 30
            )
        }

        ponerContenido(scroll)

        // This is read after the view is built, so the second pintarBotonesFoto call adds the
        // remove button for a stored receipt, which the first call could not know about.
        tieneTicket = g?.optBoolean("ticket") == true
        if (tieneTicket) cargarTicket()
        pintarBotonesFoto()
    }

    /**
     * Botones de la foto: "Hacer una foto", "Elegir de la galería" y —si hay
     * foto en mano o guardada— "Quitar la foto".
     */
    private fun pintarBotonesFoto() {
        botonesFoto.removeAllViews()
        botonesFoto.add(botonClaro(this, "📷  Hacer una foto") { hacerFoto() })
        botonesFoto.add(botonClaro(this, "🖼  Elegir de la galería") {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), GALERIA)
        })
        // The remove button appears when a new photo is pending or a stored receipt has not yet
        // been marked for removal.
        if (fotoNueva != null || (tieneTicket && !quitarTicket)) {
            botonesFoto.add(botonClaro(this, "Quitar la foto") {
                fotoNueva = null
                // The server copy is marked for deletion only if one exists; dropping an unsent
                // photo needs no server call.
                if (tieneTicket) quitarTicket = true
                foto.visibility = View.GONE
                pintarBotonesFoto()
            })
        }
    }

    private fun cargarTicket() {
        val tok = token() ?: return
        val id = g?.optString("id") ?: return
        // If the bytes do not decode, the image stays hidden, and errors are ignored by the empty
        // failure handler.
        enSegundoPlano({ Api.bytes(tok, "ticket", mapOf("id" to id)) }, { bytes ->
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let {
                foto.setImageBitmap(it)
                foto.visibility = View.VISIBLE
            }
        }, { })
    }

    private fun hacerFoto() {
        // The camera writes to the uri, while the file is kept so onActivityResult can read it
        // back.
        val (archivo, uri) = archivoFoto(this)
        archivoCamara = archivo
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Any exception while launching, such as no app able to capture, shows a notice instead of
        // crashing.
        try {
            startActivityForResult(intent, CAMARA)
        } catch (_: Exception) {
            aviso(this, "No se ha podido abrir la cámara.")
        }
    }

    // La pantalla puede rehacerse mientras la cámara está abierta; la ruta de la foto se guarda.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        archivoCamara?.let { outState.putString("archivoCamara", it.path) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        // The camera returns no data intent, so its photo is read from the file, and an empty file
        // counts as no photo; every missing case shows a notice and stops.
        val uri = when (requestCode) {
            CAMARA -> archivoCamara?.takeIf { it.length() > 0 }?.let { Uri.fromFile(it) }
            GALERIA -> data?.data
            else -> null
        } ?: return aviso(this, "No se ha recibido la foto.")
        enSegundoPlano({ prepararFoto(uri) }, { (bitmap, bytes) ->
            fotoNueva = bytes
            // A new photo cancels any pending removal, because guardar uploads it over the stored
            // receipt.
            quitarTicket = false
            foto.setImageBitmap(bitmap)
            foto.visibility = View.VISIBLE
            pintarBotonesFoto()
        }, { aviso(this, "No se ha podido leer la foto.") })
    }

    /**
     * Camera files come as file: uris and are opened directly, while gallery picks go through the
     * content resolver; a null stream fails at the !!.
     */
    private fun abrirFoto(uri: Uri) = if (uri.scheme == "file") {
        File(uri.path!!).inputStream()
    } else {
        contentResolver.openInputStream(uri)!!
    }

    /** Reduce la foto a un tamaño razonable y la convierte en JPG. */
    private fun prepararFoto(uri: Uri): Pair<Bitmap, ByteArray> {
        // Primero solo las medidas, para escoger cuánto reducirla al cargar.
        val opciones = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Only the size is decoded here, with no pixels allocated; the stream is opened afresh for
        // each pass because each decode consumes it.
        abrirFoto(uri).use { BitmapFactory.decodeStream(it, null, opciones) }
        var escala = 1
        // This picks a power-of-two sample size. Example: for 4000x3000, 4000/2 = 2000 ≥ 1600
        // gives escala = 2, then 4000/4 = 1000 < 1600 stops, so the image loads at about
        // 2000x1500.
        while (max(opciones.outWidth, opciones.outHeight) / (escala * 2) >= 1600) escala *= 2

        var bitmap = abrirFoto(uri).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = escala })
        } ?: throw Exception("imagen no válida")

        // Enderezar según cómo indique la cámara que está girada.
        val grados = try {
            // EXIF orientation is read from a third stream, and any failure means no rotation.
            abrirFoto(uri).use {
                val orientacion = ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
                )
                when (orientacion) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            }
        } catch (_: Exception) {
            0f
        }
        if (grados != 0f) {
            // Rotating by 90 or 270 degrees swaps width and height, so the size cap below is
            // applied after rotation.
            bitmap = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height,
                Matrix().apply { postRotate(grados) }, true
            )
        }

        // Tope de 1600 píxeles por el lado mayor.
        val factor = 1600f / max(bitmap.width, bitmap.height)
        // Only larger images shrink. Example: 2000x1500 gives factor 0.8 and becomes 1600x1200,
        // while 1200x900 is left as is.
        if (factor < 1f) {
            bitmap = Bitmap.createScaledBitmap(
                bitmap, (bitmap.width * factor).toInt(), (bitmap.height * factor).toInt(), true
            )
        }
        val salida = ByteArrayOutputStream()
        // The same bitmap is shown on screen, and these JPEG bytes at quality 85 are what gets
        // uploaded.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, salida)
        return bitmap to salida.toByteArray()
    }

    private fun elegirFecha() {
        val cal = Calendar.getInstance()
        // fechaIso turns the shown date into year-month-day parts; an empty result leaves the
        // picker on today.
        fechaIso(fecha.text.toString()).takeIf { it.isNotEmpty() }?.let {
            val p = it.split("-")
            // Calendar months start at 0, hence the minus one; the picker also returns a 0-based
            // month, which the callback adds one back to.
            cal.set(p[0].toInt(), p[1].toInt() - 1, p[2].toInt())
        }
        DatePickerDialog(this, { _, anio, mes, dia ->
            fecha.setText("%02d/%02d/%04d".format(dia, mes + 1, anio))
        }, cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH]).show()
    }

    private fun guardar() {
        val tok = token() ?: return
        val concepto = concepto.text.toString().trim()
        val importe = numero(importe.text.toString())
        // Concept is checked before amount, and focus goes to the first bad field.
        if (concepto.isEmpty()) { aviso(this, "Escribe qué has comprado o pagado."); this.concepto.requestFocus(); return }
        // numero returns null for text it cannot parse; zero and negative amounts are rejected
        // too.
        if (importe == null || importe <= 0) { aviso(this, "Escribe el importe pagado."); this.importe.requestFocus(); return }

        // Category falls back to "Otros" and VAT to 21 when nothing is selected or the label does
        // not parse.
        val datos = JSONObject()
            .put("fecha", fechaIso(fecha.text.toString()))
            .put("concepto", concepto)
            .put("proveedor", proveedor.text.toString().trim())
            .put("categoria", categoria.selectedItem?.toString() ?: "Otros")
            .put("importe", importe)
            .put("iva", iva.selectedItem?.toString()?.substringBefore(" ")?.toIntOrNull() ?: 21)
            .put("notas", notas.text.toString().trim())
        // An id is sent only when editing an expense with a non-blank id; without it the save is a
        // new expense.
        g?.optString("id")?.takeIf { it.isNotBlank() }?.let { datos.put("id", it) }

        // The photo state is copied before the background work so later taps cannot change what
        // this save sends.
        val foto = fotoNueva
        // Deletion happens only when the receipt was marked and no new photo replaces it; an
        // upload takes precedence.
        val borrarFoto = quitarTicket && foto == null
        enSegundoPlano({
            val guardado = Api.post(tok, "gasto_guardar", datos).getJSONObject("gasto")
            // The id comes from the server response, so a newly created expense gets its receipt
            // attached to its new id, and only after the save succeeded.
            val id = guardado.optString("id")
            when {
                foto != null -> Api.post(
                    tok, "ticket_guardar",
                    JSONObject().put("id", id).put("foto", Base64.encodeToString(foto, Base64.NO_WRAP))
                )
                borrarFoto -> Api.post(tok, "ticket_borrar", JSONObject().put("id", id))
            }
            guardado
        }) {
            // The message mentions the photo only when one was uploaded in this save.
            aviso(this, "Gasto guardado" + if (foto != null) " con la foto del ticket." else ".")
            finish()
        }
    }

    private fun borrar() {
        val tok = token() ?: return
        // Called only from the delete button, which exists only when editing.
        val id = g?.optString("id") ?: return
        enSegundoPlano({ Api.post(tok, "gasto_borrar", JSONObject().put("id", id)) }) {
            aviso(this, "Gasto borrado.")
            finish()
        }
    }

    private fun elegirProveedor() {
        val tok = token() ?: return
        enSegundoPlano({
            // Blank company names are dropped and the rest are sorted ignoring accents through
            // sinTildes.
            Api.get(tok, "proveedores").optJSONArray("proveedores").objetos().map { it.optString("empresa") }
                .filter { it.isNotBlank() }.sortedBy { sinTildes(it) }
        }) { nombres ->
            if (nombres.isEmpty()) {
                aviso(this, "Todavía no tienes proveedores. Añádelos en Proveedores.")
            } else {
                // Picking an entry just fills the supplier field, which the user can still edit.
                AlertDialog.Builder(this)
                    .setTitle("Mis proveedores")
                    .setItems(nombres.toTypedArray()) { _, i -> proveedor.setText(nombres[i]) }
                    .setNegativeButton("Cancelar", null)
                    .show()
            }
        }
    }

    companion object {
        /**
         * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
         */
        const val CAMARA = 1
        const val GALERIA = 2
    }
}
