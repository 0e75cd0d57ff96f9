/*
 * Turns the result broadcast of a package install session into feedback for the user. When the
 * system needs the user's approval, it launches the confirmation screen that the broadcast
 * carries. Success shows a toast. Each failure status maps to its own message through avisar,
 * which also records the text with Actualizador.setError, so success is the only outcome left
 * unrecorded.
 */
package com.zensarex.panel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

/**
 * Recibe el resultado de la instalación de la actualización de Presupuéstalo
 * y lo avisa; si el sistema pide confirmación, abre su asistente.
 */
class InstalacionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // If the status extra is missing, the default STATUS_FAILURE falls through to the else
        // branch.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The typed getParcelableExtra exists only from API 33 (TIRAMISU), so older
                // systems use the deprecated untyped call. When no intent is attached, nothing is
                // shown.
                val confirm =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    else @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    // A receiver's context is not an activity, so starting one from it needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try { context.startActivity(confirm) } catch (e: Exception) {
                        avisar(context, "No se ha podido abrir el instalador: ${e.message}")
                    }
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {
                Toast.makeText(context, "Presupuéstalo actualizada.", Toast.LENGTH_LONG).show()
            }
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                avisar(context, "Actualización cancelada.")
            PackageInstaller.STATUS_FAILURE_STORAGE ->
                avisar(context, "No hay espacio en el móvil para instalar la actualización.")
            PackageInstaller.STATUS_FAILURE_CONFLICT, PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                // No se puede actualizar encima de la instalada: hace falta
                // desinstalar e instalar la versión nueva.
                avisar(context, "No se puede actualizar: la versión nueva está firmada con otra clave que la instalada. Desinstala Presupuéstalo e instala la versión nueva desde panel-ejemplo.example/presupuestalo.php.")
            else -> {
                // This uses the installer's own message when present; otherwise it shows "error"
                // with the numeric status, for example "error 1".
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "error $status"
                avisar(context, "No se ha podido instalar la actualización: $msg")
            }
        }
    }

    private fun avisar(context: Context, mensaje: String) {
        Actualizador.setError(mensaje)
        Toast.makeText(context, mensaje, Toast.LENGTH_LONG).show()
    }
}
