/*
 * Checks the login screen. A correct login stores the session and the lists, then opens the start
 * screen. A missing or wrong password leaves no token, and a network failure or an error status
 * each show their own toast.
 */
package com.zensarex.panel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class EntrarTest : Base() {

    @Test fun entraYGuardaLaSesion() {
        val a = abrir(LoginActivity::class.java)
        escribir(a, "Usuario o correo", "ana@taller.es")
        escribir(a, "Contraseña", "clave1")
        pulsar(a, "Entrar")
        esperar { a.isFinishing }
        assertEquals(InicioActivity::class.java.name, siguiente(a)!!.component!!.className)
        // Sesion has no getter for the company, so the test reads the "sesion" preferences
        // directly.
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

    @Test fun sinPanelODeRespuestaRara() {
        val a = abrir(LoginActivity::class.java)
        escribir(a, "Contraseña", "clave1")
        // With the server stopped, the request fails with an IOException, which textoError turns
        // into the connection message.
        servidor.parar()
        pulsar(a, "Entrar")
        esperar { aviso() == "No se puede conectar con el panel. Comprueba la conexión a internet." }
        val raro = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The expected text is the one textoError gives for an ApiException that carries no
        // message of its own.
        raro.createContext("/") { it.sendResponseHeaders(503, 4); it.responseBody.use { o -> o.write("Caído".toByteArray().copyOf(4)) } }
        raro.start()
        // Base points the app at its server through this property, so changing it sends the next
        // login to the 503 server.
        System.setProperty("panel.servidor", "http://127.0.0.1:${raro.address.port}/")
        pulsar(a, "Entrar")
        esperar { aviso() == "El servidor responde 503." }
        raro.stop(0)
    }
}
