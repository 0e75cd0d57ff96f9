package com.zensarex.panel

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.format.DateUtils
import androidx.core.content.FileProvider
import java.io.File

/** PDF por URI segura (FileProvider) y por compartir. */

private const val DIAS_RETENCION = 1L

/** Guarda el PDF en caché propia (se compartirá por URI segura). */
fun Activity.guardarPdf(nombre: String, datos: ByteArray): File {
    val dir = File(cacheDir, "pdf").apply { mkdirs() }
    // Borra los PDF guardados hace más de un día
    dir.listFiles()
        ?.filter { System.currentTimeMillis() - it.lastModified() > DIAS_RETENCION * DateUtils.DAY_IN_MILLIS }
        ?.forEach { it.delete() }
    // Anything except letters, digits, space, ".", "_" and "-" becomes "_". For example,
    // "factura/2/ñ.pdf" gives "factura_2__.pdf", so no path separator remains.
    val seguro = nombre.replace(Regex("[^A-Za-z0-9 ._-]"), "_")
    // A file with the same cleaned name overwrites the earlier one.
    return File(dir, seguro).apply { writeBytes(datos) }
}

private fun Activity.uri(f: File): Uri =
    FileProvider.getUriForFile(this, "$packageName.archivos", f)

fun Activity.abrirPdf(f: File) {
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri(f), "application/pdf")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        aviso(this, "No hay ninguna app para ver PDF. Instala, por ejemplo, Google Drive o Adobe Acrobat.")
    }
}

fun Activity.compartirPdf(f: File, textoMensaje: String) {
    val intent = Intent(Intent.ACTION_SEND)
        .setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, uri(f))
        .putExtra(Intent.EXTRA_TEXT, textoMensaje)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    startActivity(Intent.createChooser(intent, "Enviar PDF"))
}

/** Archivo y uri para que la cámara escriba la foto del ticket (caché segura). */
fun Activity.archivoFoto(): Pair<File, Uri> {
    val dir = File(cacheDir, "fotos").apply { mkdirs() }
    // Earlier photos are deleted, so the directory only ever holds the photo for this capture.
    dir.listFiles()?.forEach { it.delete() }
    val f = File(dir, "ticket_${System.currentTimeMillis()}.jpg")
    return f to uri(f)
}
