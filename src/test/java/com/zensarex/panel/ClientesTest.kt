/*
 * Drives the client list and the client screens against the test panel server set up in Base. One
 * test saves three clients through the API and checks the list order and the search. The other
 * creates a client through the form, then checks the contact intents and the links to jobs, and
 * that editing saves over the same record.
 */
package com.zensarex.panel

import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ClientesTest : Base() {

    @Test fun listaOrdenadaYBusqueda() {
        val tk = entrar()
        post(tk, "cliente_guardar", """{"nombre":"Zoe Martín","poblacion":"Madrid","telefono":"612 345 678"}""")
        post(tk, "cliente_guardar", """{"nombre":"Ángel Ruiz","poblacion":"Ávila","email":"angel@correo.es"}""")
        post(tk, "cliente_guardar", """{"nombre":"Bea López","poblacion":"Toledo","telefono2":"925 111 222"}""")
        val a = abrir(ClientesActivity::class.java)
        esperar { pantalla(a).contains("3 de 3 clientes") }
        val nombres = pantalla(a).lines().filter { it in listOf("Zoe Martín", "Ángel Ruiz", "Bea López") }
        // The expected order puts "Ángel" before "Bea", so sorting ignores the leading accent.
        assertEquals(listOf("Ángel Ruiz", "Bea López", "Zoe Martín"), nombres)
        fun buscar(q: String): String { escribir(a, "Buscar por nombre, teléfono o población", q); return pantalla(a) }
        // Each search retypes the field and reads the whole screen. Matching ignores accents and
        // case, covers the town and email fields, and ignores spaces in phone numbers: "345 6"
        // finds "612 345 678" and "111222" finds "925 111 222".
        assertTrue(buscar("avila").contains("1 de 3 clientes\nÁngel Ruiz"))
        assertTrue(buscar("CORREO.es").contains("1 de 3 clientes\nÁngel Ruiz"))
        assertTrue(buscar("345 6").contains("1 de 3 clientes\nZoe Martín"))
        assertTrue(buscar("111222").contains("1 de 3 clientes\nBea López"))
        assertTrue(buscar("12").contains("0 de 3 clientes\nNingún cliente coincide."))
    }

    @Test fun fichaNuevaContactoYCambios() {
        val tk = entrar()
        val nueva = abrir(ClienteActivity::class.java)
        pulsar(nueva, "Guardar el cliente")
        // With no name, the screen warns at once and sends nothing, so the test does not wait.
        assertEquals("Escribe el nombre del cliente.", aviso())
        escribir(nueva, "Nombre", "José Pérez")
        escribir(nueva, "Teléfono", "612 345 678")
        escribir(nueva, "Correo", "jose@correo.es")
        escribir(nueva, "Dirección", "Calle Mayor 3")
        escribir(nueva, "Población", "Toledo")
        pulsar(nueva, "Guardar el cliente")
        esperar { nueva.isFinishing }
        assertEquals("Cliente guardado.", aviso())
        val ficha = abrir(ClienteActivity::class.java, siguiente(nueva)!!)
        assertTrue(pantalla(ficha).contains("José Pérez\nToledo"))
        // Expected URIs: the phone without spaces, the wa.me link with a 34 prefix, and the
        // address and town joined by ", " and percent-encoded.
        val esperados = mapOf("📞 Llamar" to "tel:612345678", "💬 WhatsApp" to "https://wa.me/34612345678",
            "✉ Correo" to "mailto:jose@correo.es", "📍 Cómo llegar" to "geo:0,0?q=Calle%20Mayor%203%2C%20Toledo")
        for ((boton, uri) in esperados) { pulsar(ficha, boton); assertEquals(uri, siguiente(ficha)!!.dataString) }
        pulsar(ficha, "📄  Ver sus presupuestos y albaranes")
        val trabajos = siguiente(ficha)!!
        assertEquals(TrabajosActivity::class.java.name, trabajos.component!!.className)
        assertEquals("José Pérez", trabajos.getStringExtra("cliente"))
        pulsar(ficha, "+  Nuevo presupuesto para este cliente")
        assertEquals("José Pérez", siguiente(ficha)!!.getStringExtra("cliente"))
        escribir(ficha, "Población", "Talavera")
        pulsar(ficha, "Guardar los cambios")
        esperar { ficha.isFinishing }
        // Only one client exists, so index 0 is the edited one, and the equal ids show the edit
        // updated it rather than adding another.
        val guardado = Api.get(tk, "clientes").getJSONArray("clientes").getJSONObject(0)
        assertEquals("Talavera", guardado.getString("poblacion"))
        assertEquals(JSONObject(ficha.intent.getStringExtra("cliente")!!).getString("id"), guardado.getString("id"))
    }
}
