package com.zensarex.panel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EntrarTest : Base() {

    @Test fun entraYGuardaLaSesion() {
        val a = abrir(LoginActivity::class.java)
        escribir(a, "Usuario o correo", "ana@taller.es")
        escribir(a, "Contraseña", "clave1")
        pulsar(a, "Entrar")
        esperar { a.isFinishing }
        assertEquals(InicioActivity::class.java.name, siguiente(a)!!.component!!.className)
        assertEquals("Taller Ana", app.getSharedPreferences("sesion", 0).getString("empresa", null))
        assertEquals(listOf("Material", "Herramienta", "Otros"), Sesion.categorias(app))
        assertEquals(listOf("21", "10"), Sesion.ivas(app))
    }

    @Test fun sinContrasenaOConLaEquivocada() {
        val a = abrir(LoginActivity::class.java)
        escribir(a, "Usuario o correo", "ana@taller.es")
        pulsar(a, "Entrar")
        assertEquals("Escribe la contraseña.", aviso())
        escribir(a, "Contraseña", "otra")
        pulsar(a, "Entrar")
        esperar { aviso() == "Usuario o contraseña incorrectos." }
        assertNull(Sesion.token(app))
    }
}
