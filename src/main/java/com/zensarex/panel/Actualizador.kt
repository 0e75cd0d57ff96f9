package com.zensarex.panel

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest

/**
 * Actualizaciones de la app desde el panel: compara la versión publicada con la
 * instalada, descarga el APK, comprueba su SHA-256 y lo instala con el
 * PackageInstaller; InstalacionReceiver recibe el resultado.
 */
object Actualizador {
    /** El último fallo de instalación, para enseñarlo en la siguiente comprobación. */
    private var error: String? = null

    fun setError(mensaje: String) {
        error = mensaje
    }

    /** Devuelve el fallo guardado y lo olvida. */
    internal fun tomarError(): String? = error.also { error = null }

    /** Descarga el APK en la caché y devuelve el archivo, ya comprobado. */
    internal fun descargar(c: Context, v: VersionApp): File {
        val con = URL(URL(Api.WEB), v.url).openConnection() as HttpURLConnection
        val f = File(c.cacheDir, "actualizacion.apk")
        val sha = MessageDigest.getInstance("SHA-256")
        try {
            if (con.responseCode !in 200..299) throw ApiException(con.responseCode, "No se ha podido descargar la actualización.")
            DigestInputStream(con.inputStream, sha).use { entrada -> f.outputStream().use { entrada.copyTo(it) } }
        } finally {
            con.disconnect()
        }
        val hecho = sha.digest().joinToString("") { "%02x".format(it) }
        if (v.sha256.isNotBlank() && !v.sha256.trim().equals(hecho, ignoreCase = true)) {
            f.delete()
            throw Exception("La descarga no coincide con la versión publicada. No se instala.")
        }
        return f
    }

    /** Escribe el APK en una sesión del instalador y la confirma; el resultado va a InstalacionReceiver. */
    internal fun instalar(c: Context, apk: File) {
        val instalador = c.packageManager.packageInstaller
        val id = instalador.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        instalador.openSession(id).use { sesion ->
            sesion.openWrite("actualizacion.apk", 0, apk.length()).use { salida ->
                apk.inputStream().use { it.copyTo(salida) }
                sesion.fsync(salida)
            }
            // Mutable: el sistema añade el estado de la instalación al intent.
            val aviso = PendingIntent.getBroadcast(c, id, Intent(c, InstalacionReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            sesion.commit(aviso.intentSender)
        }
    }
}

/** La versión instalada (versionName). */
fun Context.versionApp(): String = packageManager.getPackageInfo(packageName, 0).versionName ?: ""

/**
 * Busca una versión nueva en el panel y la ofrece. Sin nada nuevo, solo lo dice
 * si se ha pedido a mano; por debajo del mínimo, la actualización es obligatoria.
 */
fun Pantalla.buscarActualizacion(manual: Boolean = false) {
    Actualizador.tomarError()?.let { aviso(it) }
    enSegundoPlano({ Api.version() }, { v ->
        val instalada = packageManager.getPackageInfo(packageName, 0).longVersionCode
        if (v != null && v.codigo > instalada) ofrecer(v, instalada < v.minimo)
        else if (manual) aviso("Tienes la última versión (${versionApp()}).")
    }, { e -> if (manual) aviso(e.textoError()) })
}

private fun Pantalla.ofrecer(v: VersionApp, obligatoria: Boolean) {
    val dialogo = AlertDialog.Builder(this)
        .setTitle("Nueva versión ${v.version}")
        .setMessage((if (obligatoria) "Esta versión es obligatoria para seguir usando la app.\n\n" else "") + v.notas)
        .setPositiveButton("Actualizar") { _, _ ->
            enSegundoPlano({ Actualizador.instalar(this, Actualizador.descargar(this, v)) },
                { aviso("Instalando la versión ${v.version}…") })
        }
        .setCancelable(!obligatoria)
    if (!obligatoria) dialogo.setNegativeButton("Más tarde", null)
    dialogo.show()
}
