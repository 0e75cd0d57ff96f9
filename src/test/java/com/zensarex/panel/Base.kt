package com.zensarex.panel

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Cuenta
import stubs.ServidorPanel

/** Cada prueba con su servidor de sustitución del panel, vacío, y la app apuntando a él. */
@RunWith(RobolectricTestRunner::class)
abstract class Base {
    lateinit var servidor: ServidorPanel
    val app get() = RuntimeEnvironment.getApplication()

    @Before fun arrancar() {
        servidor = ServidorPanel(listOf(Cuenta("ana@taller.es", "clave1", "Taller Ana", listOf("Material", "Herramienta", "Otros"), listOf("21", "10"))))
        System.setProperty("panel.servidor", servidor.direccion)
    }

    @After fun parar() = servidor.parar()

    /** Da vueltas al hilo principal hasta que se cumpla (las tareas van en otro hilo). */
    fun esperar(cond: () -> Boolean) {
        repeat(400) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(10) }
        fail("No ha llegado a pasar; último aviso: ${aviso()}")
    }

    /** Espera a que acaben las tareas de la pantalla (se va la capa de espera). */
    fun esperarTareas(a: Activity) =
        esperar { vistas(a).filterIsInstance<ProgressBar>().all { (it.parent as View).visibility == View.GONE } }

    /** Una sesión como la que deja LoginActivity. */
    fun entrar(): String {
        val (token, empresa) = Api.entrar("ana@taller.es", "clave1", "prueba")
        Sesion.guardar(app, token, empresa, "ana@taller.es")
        Sesion.guardarListas(app, listOf("Material", "Herramienta", "Otros"), listOf("21", "10"))
        return token
    }

    /** Datos de partida, por la API como los guardaría el panel. */
    fun post(token: String, accion: String, datos: String) = Api.post(token, accion, JSONObject(datos))

    fun <T : Activity> abrir(c: Class<T>, i: Intent = Intent()): T =
        Robolectric.buildActivity(c, i.setClass(app, c)).setup().get()

    fun vistas(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()

    fun vistas(a: Activity) = vistas(a.window.decorView)

    /** Todo el texto que enseña la pantalla. */
    fun pantalla(a: Activity) = vistas(a).filterIsInstance<TextView>().joinToString("\n") { it.text }

    /** Pulsa lo que lleva ese texto, o la tarjeta en que está. */
    fun pulsar(a: Activity, texto: String) {
        var v = vistas(a).first { it is TextView && it.text.toString() == texto || it.contentDescription == texto }
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    fun escribir(a: Activity, hint: String, valor: String) =
        vistas(a).filterIsInstance<TextView>().first { it.hint?.toString() == hint }.setText(valor)

    fun aviso(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun siguiente(a: Activity): Intent? = shadowOf(a).nextStartedActivity
}
