/*
 * Builds a scrolling sign-in form. Its button runs the login, followed by an account request, off
 * the main thread through enSegundoPlano. On success it stores the session and the lists from the
 * account data, then replaces itself with InicioActivity. Failures are shown through aviso.
 */
package com.zensarex.panel

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import org.json.JSONObject

/**
 * Pantalla de entrada: misma cuenta y misma contraseña que en el panel web.
 * Solo entran las cuentas con una llave del Panel válida; si falla, la app
 * muestra el error tal cual.
 */
class LoginActivity : Pantalla() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Entrar"

        val (sc, raiz) = columnaConScroll()
        raiz.gravity = Gravity.CENTER_HORIZONTAL
        raiz.add(logoPanel(240), 0f, 16)
        raiz.add(texto("Entra con el mismo usuario o correo y la misma contraseña que usas en el panel de panel-ejemplo.example. Solo pueden entrar las cuentas con una llave del Panel válida.",
            15f, false, 0xFF5F6368.toInt()), 0f, 14)

        // The field is prefilled with the user saved by Sesion.guardar at the last successful
        // login.
        val usuario = campo("Usuario o correo", Sesion.usuario(this), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        val clave = campo("Contraseña", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        raiz.add(usuario, 0f, 0)
        raiz.add(clave, 0f, 14)

        raiz.add(botonVerde("Entrar") {
            // The user is trimmed but the password is not. Only an empty password is stopped here,
            // before any network call.
            val u = usuario.text.toString().trim()
            val c = clave.text.toString()
            if (c.isEmpty()) {
                aviso("Escribe la contraseña.")
                return@botonVerde
            }
            enSegundoPlano({
                // Tras entrar, pide los datos de la cuenta (listas de
                // categorías e IVA); si fallan, sigue sin ellos.
                val (access, exp) = Api.entrar(u, c, (Build.MANUFACTURER + " " + Build.MODEL).trim())
                // A failure here is swallowed into an empty object, so the login still counts and
                // the lists just come out of missing arrays.
                val datos = try { Api.get(access, "yo") } catch (e: Exception) { JSONObject() }
                Triple(access, exp, datos)
            }, { (access, exp, datos) ->
                Sesion.guardar(this, access, exp, u)
                Sesion.guardarListas(this, datos.optJSONArray("categorias").textos(), datos.optJSONArray("ivas").textos())
                startActivity(Intent(this, InicioActivity::class.java))
                // This finishes the login screen so that Back from the home screen does not return
                // to it.
                finish()
            }, { e -> aviso(e.textoError()) })
        })

        raiz.add(texto("¿No tienes llave? Cómprala en panel-ejemplo.example/panel.php y canjéala en Mis llaves; después entra aquí con tu cuenta.", 13f,
            false, 0xFF5F6368.toInt()).apply { gravity = Gravity.CENTER; setPadding(0, dp(16), 0, 0) }, 0f, 0)
        raiz.add(texto("Desarrollada por Estudio Ejemplo, de Villa Ejemplo (Provincia Ejemplo).", 13f,
            false, 0xFF5F6368.toInt()).apply { gravity = Gravity.CENTER }, 0f, 6)
        raiz.add(texto("Versión ${versionApp()}", 12f,
            false, 0xFF5F6368.toInt()).apply { gravity = Gravity.CENTER }, 0f, 0)

        ponerContenido(sc)
    }

    /**
     * This is the entry screen, so Pantalla.onCreate shows no up button in the bar.
     */
    override fun atrasEnBarra(): Boolean = false
}
