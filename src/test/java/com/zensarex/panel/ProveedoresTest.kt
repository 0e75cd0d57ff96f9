/*
 * Tests the supplier list and the supplier record screen against data saved through the API. The
 * list is checked for ordering and search. The record screen is checked for validation, contact
 * actions, extra locations, and for edits that keep fields the form does not show.
 */
package com.zensarex.panel

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProveedoresTest : Base() {

    @Test fun listaOrdenadaYBusqueda() {
        val tk = entrar()
        post(tk, "proveedor_guardar", """{"empresa":"Ñora Suministros","categorias":"Soldadura, Gases","telefono":"600 111 222"}""")
        post(tk, "proveedor_guardar", """{"empresa":"Aceros del Sur","categorias":"Hierro y acero","poblacion":"Sevilla"}""")
        val a = abrir(ProveedoresActivity::class.java)
        // The two suppliers are saved with Ñ first but listed with A first, and the counter reads
        // matches out of total.
        esperar { pantalla(a).contains("2 de 2 proveedores\nAceros del Sur") }
        assertTrue(pantalla(a).contains("Ñora Suministros\n600 111 222\nSoldadura, Gases"))
        fun buscar(q: String): String { escribir(a, "Buscar por nombre, teléfono, población o material", q); return pantalla(a) }
        // Search ignores case and covers categories, town and phone. "111-222" matches "600 111
        // 222", so separators in the query do not block a phone match.
        assertTrue(buscar("SOLDADURA").contains("1 de 2 proveedores\nÑora Suministros"))
        assertTrue(buscar("sevilla").contains("1 de 2 proveedores\nAceros del Sur"))
        assertTrue(buscar("111-222").contains("1 de 2 proveedores\nÑora Suministros"))
        assertTrue(buscar("cobre").contains("Ningún proveedor coincide."))
    }

    @Test fun fichaNuevaContactoSedesYCambios() {
        val tk = entrar()
        val nueva = abrir(ProveedorActivity::class.java)
        pulsar(nueva, "Guardar el proveedor")
        assertEquals("Escribe el nombre del proveedor.", aviso())
        escribir(nueva, "Empresa", "Aceros del Sur")
        escribir(nueva, "Teléfono", "0034 954 000 111")
        escribir(nueva, "Página web", "aceros.example")
        escribir(nueva, "Categorías (separadas por comas, p. ej. Hierro y acero, Soldadura)", "Hierro y acero, , Tubo")
        pulsar(nueva, "Guardar el proveedor")
        esperar { nueva.isFinishing }
        val guardado = Api.get(tk, "proveedores").getJSONArray("proveedores").getJSONObject(0)
        // The categories are rewritten and a branch is added through the API, and the record
        // screen is opened from the stored JSON.
        post(tk, "proveedor_guardar", guardado.put("categorias", "Hierro y acero, Tubo")
            .put("sedes", org.json.JSONArray("""[{"nombre":"Almacén de Dos Hermanas","telefono":"954 222 333"}]""")).toString())
        val ficha = abrir(ProveedorActivity::class.java, Intent().putExtra("proveedor",
            Api.get(tk, "proveedores").getJSONArray("proveedores").getJSONObject(0).toString()))
        assertTrue(pantalla(ficha).contains("Otras sedes y despachos\nAlmacén de Dos Hermanas\n954 222 333"))
        assertTrue(pantalla(ficha).contains("Hierro y acero, Tubo"))
        for ((boton, uri) in listOf("💬 WhatsApp" to "https://wa.me/34954000111", "🌐 Web" to "https://aceros.example")) {
            pulsar(ficha, boton); assertEquals(uri, siguiente(ficha)!!.dataString)
        }
        pulsar(ficha, "🧾  Ver sus gastos")
        assertEquals("Aceros del Sur", siguiente(ficha)!!.getStringExtra("proveedor"))
        escribir(ficha, "Persona de contacto", "Rocío")
        pulsar(ficha, "Guardar los cambios")
        esperar { ficha.isFinishing }
        val cambiado = Api.get(tk, "proveedores").getJSONArray("proveedores").getJSONObject(0)
        assertEquals("Rocío", cambiado.getString("contacto"))
        // Editing only the contact keeps the branches that were added through the API.
        assertEquals("Almacén de Dos Hermanas", cambiado.getJSONArray("sedes").getJSONObject(0).getString("nombre"))
    }
}
