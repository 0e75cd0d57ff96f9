/*
 * A support screen with a short message, the installed version and a button that opens a mail app
 * with the version already in the subject.
 */
package com.zensarex.panel

import android.content.Intent
import android.net.Uri
import android.os.Bundle

/** Soporte: a quién escribir si algo no va, con la versión instalada en el asunto. */
class SoporteActivity : Pantalla() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Soporte"
        val raiz = columna(16)
        raiz.add(texto("¿Algo no funciona o tienes una duda? Escríbenos un correo y te contestamos lo antes posible.",
            15f, false, 0xFF5F6368.toInt()), margenDp = 10)
        raiz.add(texto("Versión ${versionApp()}", 13f, false, 0xFF5F6368.toInt()), margenDp = 14)
        raiz.add(botonVerde("✉  Escribir a soporte") {
            val correo = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:soporte@panel-ejemplo.example"))
                .putExtra(Intent.EXTRA_SUBJECT, "Soporte · versión ${versionApp()}")
            // If no app can handle the mailto intent, startActivity throws, and the catch turns
            // that into a toast instead of a crash.
            try { startActivity(correo) } catch (_: Exception) { aviso("No hay ninguna app para abrir esto.") }
        }, margenDp = 0)
        ponerContenido(raiz)
    }
}
