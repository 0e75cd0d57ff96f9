/*
 * Tests the jobs screens (quotes and delivery notes): the list by type and by client, the job
 * record, the PDF and sharing, and marking as paid. It also tests signing on the phone, creating
 * and editing jobs, and refusal to edit a signed quote. nuevo() creates each job through the API,
 * so the screens always open on known data. trabajo() reads the stored job back, so each check
 * sees both the screen and the server's state.
 */
package com.zensarex.panel

import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class TrabajosTest : Base() {

    /**
     * Every job gets a second line "Material" of 50, so its total is the given amount plus 50.
     * Returns the reference the server assigns, such as P-1 or A-1.
     */
    private fun nuevo(tk: String, cliente: String, titulo: String, tipo: String, importe: Double) =
        post(tk, "trabajo_nuevo", """{"cliente":"$cliente","titulo":"$titulo","fecha":"2026-11-03","tipo":"$tipo",
            "lineas":[{"concepto":"Mano de obra","importe":$importe},{"concepto":"Material","importe":50}]}""").getString("referencia")

    /** La ficha del trabajo, ya cargada. */
    private fun ficha(ref: String) =
        abrir(TrabajoActivity::class.java, Intent().putExtra("ref", ref)).also { a -> esperar { pantalla(a).contains("Total") } }

    /**
     * Reads the job back from the API to check what the screen saved.
     */
    private fun trabajo(tk: String, ref: String) = Api.get(tk, "trabajo", mapOf("ref" to ref)).getJSONObject("trabajo")

    @Test fun listaPorTipoYPorCliente() {
        val tk = entrar()
        nuevo(tk, "José Pérez", "Reja del salón", "presupuesto", 300.0)
        nuevo(tk, "Ana Gil", "Puerta del patio", "presupuesto", 200.0)
        nuevo(tk, "José Pérez", "Barandilla", "albaran", 100.0)
        fun lista(i: Intent) = abrir(TrabajosActivity::class.java, i).also { esperarTareas(it) }
        val presupuestos = lista(Intent().putExtra("filtro", 1))
        // 300 + 50 = 350. The date 2026-11-03 shows as 03/11/2026, and a new quote is unsigned and
        // unpaid.
        assertTrue(pantalla(presupuestos).contains("Reja del salón\n350,00 €\nP-1 · José Pérez · 03/11/2026\nPresupuesto\nSin firmar\nSin cobrar"))
        assertTrue(pantalla(presupuestos).contains("Puerta del patio"))
        assertFalse(pantalla(presupuestos).contains("Barandilla"))
        val albaranes = lista(Intent().putExtra("filtro", 2))
        assertEquals("Albaranes", albaranes.title)
        assertTrue(pantalla(albaranes).contains("Barandilla") && !pantalla(albaranes).contains("Reja"))
        pulsar(albaranes, "+  Nuevo albarán")
        assertEquals("albaran", siguiente(albaranes)!!.getStringExtra("tipo"))
        // The client is given without accents yet matches the accented name. The title repeats the
        // extra as given.
        val suyos = lista(Intent().putExtra("cliente", "Jose Perez"))
        assertEquals("Trabajos · Jose Perez", suyos.title)
        assertTrue(pantalla(suyos).contains("Reja del salón") && pantalla(suyos).contains("Barandilla"))
        assertFalse(pantalla(suyos).contains("Puerta del patio"))
        pulsar(suyos, "Barandilla")
        // The first delivery note is A-1, although two quotes were created before it.
        assertEquals("A-1", siguiente(suyos)!!.getStringExtra("ref"))
        pulsar(suyos, "+  Nuevo presupuesto")
        assertEquals("Jose Perez", siguiente(suyos)!!.getStringExtra("cliente"))
        val ninguno = lista(Intent().putExtra("cliente", "Nadie"))
        assertTrue(pantalla(ninguno).contains("Ningún trabajo coincide."))
    }

    @Test fun fichaDelTrabajo() {
        val tk = entrar()
        val ref = nuevo(tk, "José Pérez", "Reja del salón", "presupuesto", 1250.5)
        val a = ficha(ref)
        // 1250.5 + 50 = 1300.50, with a dot for thousands and a comma for decimals.
        assertTrue(pantalla(a).contains("José Pérez\nPresupuesto P-1 · 03/11/2026\nReja del salón\nPresupuesto\nSin firmar\nSin cobrar\n" +
            "Mano de obra\n1.250,50 €\nMaterial\n50,00 €\nTotal\n1.300,50 €"))
        for (b in listOf("📄  Ver el presupuesto (PDF)", "✍  Firmar el cliente en el móvil", "💶  Marcar como cobrado", "✏  Editar"))
            assertTrue(b, pantalla(a).contains(b))
        // An unsigned quote offers no delivery note PDF. After signing it does.
        assertFalse(pantalla(a).contains("📄  Ver el albarán (PDF)"))
    }

    @Test fun elPdfSeAbreYSeComparte() {
        val tk = entrar()
        val ref = nuevo(tk, "José Pérez", "Reja del salón", "presupuesto", 300.0)
        val a = ficha(ref)
        pulsar(a, "📄  Ver el presupuesto (PDF)")
        esperar { shadowOf(a).peekNextStartedActivity() != null }
        val ver = siguiente(a)!!
        assertEquals("application/pdf", ver.type)
        val pdf = app.contentResolver.openInputStream(ver.data!!)!!.use { it.readBytes() }
        assertEquals("%PDF", String(pdf, 0, 4))
        pulsar(a, "📤  Enviar por WhatsApp o correo")
        esperar { shadowOf(a).peekNextStartedActivity() != null }
        // The started intent is a chooser, and the share intent sits in its EXTRA_INTENT. The text
        // holds the type, reference, title and total, and the PDF comes as EXTRA_STREAM.
        val enviar = siguiente(a)!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Presupuesto P-1: Reja del salón · 350,00 €", enviar.getStringExtra(Intent.EXTRA_TEXT))
        val adjunto = enviar.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("%PDF", String(app.contentResolver.openInputStream(adjunto)!!.use { it.readBytes() }, 0, 4))
    }

    @Test fun cobradoYNoCobrado() {
        val tk = entrar()
        val ref = nuevo(tk, "Ana Gil", "Barandilla", "albaran", 100.0)
        val a = ficha(ref)
        pulsar(a, "💶  Marcar como cobrado")
        esperar { aviso() == "Marcado como cobrado." }
        // The paid label carries today's date in screen format, and the server's pagado flag
        // follows each toggle.
        assertTrue(pantalla(a).contains("Cobrado " + hoyVisible()))
        assertTrue(trabajo(tk, ref).getJSONObject("estado").getBoolean("pagado"))
        pulsar(a, "Marcar como no cobrado")
        esperar { aviso() == "Marcado como no cobrado." }
        assertTrue(pantalla(a).contains("Sin cobrar"))
        assertFalse(trabajo(tk, ref).getJSONObject("estado").getBoolean("pagado"))
    }

    @Test fun elClienteFirmaElPresupuesto() {
        val tk = entrar()
        val ref = nuevo(tk, "José Pérez", "Reja del salón", "presupuesto", 300.0)
        val t = ficha(ref)
        pulsar(t, "✍  Firmar el cliente en el móvil")
        val a = abrir(FirmaActivity::class.java, siguiente(t)!!)
        // Validation comes in order. An empty name is refused first, then a signature box with no
        // strokes.
        escribir(a, "Nombre y apellidos de quien firma", "")
        pulsar(a, "Aceptar y firmar")
        assertEquals("Escribe el nombre de quien firma.", aviso())
        escribir(a, "Nombre y apellidos de quien firma", "José Pérez Gil")
        pulsar(a, "Aceptar y firmar")
        assertEquals("Firma en el recuadro blanco.", aviso())
        val zona = vistas(a).filterIsInstance<ZonaFirma>().first()
        zona.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // One press at (10,10), then six moves of 20 across and 5 down, ending at (130,40). That
        // is enough stroke for the signature to be accepted.
        for (i in 1..6) zona.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10f + 20 * i, 10f + 5 * i, 0))
        pulsar(a, "Aceptar y firmar")
        esperar { a.isFinishing }
        assertEquals("Presupuesto aceptado y firmado por José Pérez Gil.", aviso())
        val firmado = trabajo(tk, ref)
        assertTrue(firmado.getJSONObject("estado").getBoolean("aceptado"))
        assertEquals("José Pérez Gil", firmado.getString("firmadoPor"))
    }

    @Test fun nuevoPresupuestoConSusComprobaciones() {
        entrar()
        val a = abrir(TrabajoEditarActivity::class.java, Intent().putExtra("tipo", "presupuesto"))
        pulsar(a, "Guardar")
        assertEquals("Escribe el nombre del cliente.", aviso())
        escribir(a, "Nombre del cliente", "Eva Ruiz")
        pulsar(a, "Guardar")
        assertEquals("Escribe el título del trabajo.", aviso())
        escribir(a, "Título (p. ej. Reja para ventana del salón)", "Toldo")
        // Empties every concept field, so no line has a concept with its amount.
        vistas(a).filterIsInstance<android.widget.EditText>().filter { it.hint == "Concepto" }.forEach { it.setText("") }
        pulsar(a, "Guardar")
        assertEquals("Pon al menos un concepto con su importe.", aviso())
        val importes = vistas(a).filterIsInstance<android.widget.EditText>().filter { it.hint == "€" }
        // "1.200,5" reads as 1200.5. The live total skips "abc" and shows 1.200,50, but saving
        // rejects it by name.
        importes[0].setText("1.200,5")
        importes[1].setText("abc")
        assertTrue(pantalla(a).contains("Total: 1.200,50 €"))
        pulsar(a, "Guardar")
        assertEquals("El importe «abc» no es un número.", aviso())
        importes[1].setText("99,5")
        // With 99,5 the lines add to 1200.5 + 99.5 = 1300. Saving succeeds although the concept
        // fields are still empty, finishes, and opens the new P-1.
        pulsar(a, "Guardar")
        esperar { a.isFinishing }
        assertEquals("Guardado como P-1.", aviso())
        assertEquals("P-1", siguiente(a)!!.getStringExtra("ref"))
        val t = trabajo(Sesion.token(app)!!, "P-1")
        assertEquals(1300.0, t.getDouble("total"), 0.001)
        // fechaPresupuesto defaults to today in screen format.
        assertEquals(hoyVisible(), t.getString("fechaPresupuesto"))
    }

    @Test fun editarUnTrabajo() {
        val tk = entrar()
        val ref = nuevo(tk, "Ana Gil", "Barandilla", "albaran", 100.0)
        val a = abrir(TrabajoEditarActivity::class.java, Intent().putExtra("ref", ref))
        // Waits until the stored job has filled the form, because otherwise the typing below would
        // be overwritten on load.
        esperar { vistas(a).any { it is android.widget.EditText && it.text.toString() == "Barandilla" } }
        escribir(a, "Título (p. ej. Reja para ventana del salón)", "Barandilla de la escalera")
        escribir(a, "Observaciones del albarán (p. ej. Pago tras finalizar el trabajo.)", "Pago al terminar.")
        pulsar(a, "Guardar los cambios")
        esperar { a.isFinishing }
        assertEquals("Cambios guardados.", aviso())
        val t = trabajo(tk, ref)
        assertEquals("Barandilla de la escalera", t.getString("titulo"))
        assertEquals("Pago al terminar.", t.getString("observacionesAlbaran"))
        // The edit keeps the original date and the total of 100 + 50 = 150, because only the title
        // and notes changed.
        assertEquals("03/11/2026", t.getString("fechaPresupuesto"))
        assertEquals(150.0, t.getDouble("total"), 0.001)
    }

    @Test fun unPresupuestoFirmadoNoSeCambia() {
        val tk = entrar()
        val ref = nuevo(tk, "Ana Gil", "Toldo", "presupuesto", 100.0)
        // Signed through the API with a minimal PNG data URI as the signature.
        post(tk, "firmar", """{"ref":"$ref","nombre":"Ana Gil","firma":"data:image/png;base64,iVBORw0KGgo="}""")
        val t = ficha(ref)
        assertTrue(pantalla(t).contains("Aceptado el ${hoyVisible()} por Ana Gil"))
        assertFalse(pantalla(t).contains("✏  Editar"))
        assertTrue(pantalla(t).contains("📄  Ver el albarán (PDF)"))
        val a = abrir(TrabajoEditarActivity::class.java, Intent().putExtra("ref", ref))
        esperar { vistas(a).any { it is android.widget.EditText && it.text.toString() == "Toldo" } }
        pulsar(a, "Guardar los cambios")
        // The server refuses the edit of a signed quote. The screen shows its message and stays
        // open.
        esperar { aviso()?.startsWith("Un presupuesto firmado") == true }
        assertFalse(a.isFinishing)
    }
}
