/*
 * Sustituto de androidx.core.content.FileProvider, que no sirve ningún registro al
 * que se llega desde aquí (androidx se publica como AAR en el repositorio propio de
 * Google). Hace lo que la app le pide: da una URI content:// para un archivo de la
 * caché de la app (Archivos.kt) y abre ese archivo para quien lea o escriba la URI
 * (el visor de PDF, la cámara), sin salir de la caché.
 */
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class FileProvider : ContentProvider() {

    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val raiz = context!!.cacheDir.canonicalFile
        val f = File(raiz, uri.path!!.removePrefix("/cache/")).canonicalFile
        if (!f.path.startsWith(raiz.path + File.separator)) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String = when (uri.path!!.substringAfterLast('.').lowercase()) {
        "pdf" -> "application/pdf"
        "jpg", "jpeg" -> "image/jpeg"
        else -> "application/octet-stream"
    }

    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0

    companion object {
        /** content://<authority>/cache/<ruta dentro de la caché>; solo para archivos de la caché. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val raiz = context.cacheDir.canonicalFile
            val f = file.canonicalFile
            require(f.path.startsWith(raiz.path + File.separator)) { "Fuera de la caché: $f" }
            return Uri.Builder().scheme("content").authority(authority)
                .path("cache/" + f.relativeTo(raiz).invariantSeparatorsPath).build()
        }
    }
}
