/*
 * Checks the reports screen against three jobs created through the API: the summary, the
 * breakdowns by month and by client, the client filter, sharing and the PDF. informe() returns the
 * activity only once the by-client section shows, so the figures are loaded before any test reads
 * the screen.
 */
package com.zensarex.panel

import android.content.Intent
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InformesTest : Base() {

    /**
     * Creates a paid delivery note of 1000 (A-1) and an unsigned quote of 300 for the first
     * client, and a quote of 200 for the second client. That quote is then signed as P-2, because
     * quotes and delivery notes are numbered separately.
     */
    private fun informe(): InformesActivity {
        val tk = entrar()
        fun nuevo(cliente: String, fecha: String, tipo: String, importe: Int) = post(tk, "trabajo_nuevo",
            """{"cliente":"$cliente","titulo":"T","fecha":"$fecha","tipo":"$tipo","lineas":[{"concepto":"C","importe":$importe}]}""")
        nuevo("Ana Gil", "2026-11-03", "albaran", 1000)
        nuevo("Ana Gil", "2026-12-01", "presupuesto", 300)
        nuevo("Luis Mora", "2026-12-02", "presupuesto", 200)
        post(tk, "pagado", """{"ref":"A-1","pagado":true}""")
        post(tk, "firmar", """{"ref":"P-2","nombre":"Luis Mora","firma":"data:image/png;base64,iVBORw0KGgo="}""")
        val a = abrir(InformesActivity::class.java)
        esperar { pantalla(a).contains("Por cliente") }
        return a
    }

    @Test fun totalesPorMesYPorCliente() {
        val a = informe()
        // Totals: 1000 + 300 + 200 = 1500 quoted. A-1 gives 1000 collected, the signed but unpaid
        // P-2 gives 200 pending, and the unsigned quote gives 300 not accepted.
        assertTrue(pantalla(a).contains("1.500,00 €\nPresupuestado en 3 trabajos\nCobrado\n1.000,00 €\n" +
            "Pendiente de cobro\n200,00 €\nSin aceptar\n300,00 €\nInforme en PDF"))
        assertTrue(pantalla(a).contains("Por mes\nDiciembre 2026\n500,00 €\n2 trabajos · cobrado 0,00 € · pendiente 200,00 €\n" +
            "Noviembre 2026\n1.000,00 €\n1 trabajo · cobrado 1.000,00 € · pendiente 0,00 €"))
        assertTrue(pantalla(a).contains("Por cliente\nAna Gil\n1.300,00 €\n2 trabajos · cobrado 1.000,00 € · pendiente 0,00 €\nLuis Mora"))
        val filtro = vistas(a).filterIsInstance<Spinner>().first()
        assertEquals(listOf("Todos los clientes", "Ana Gil", "Luis Mora"), (0 until filtro.count).map { filtro.getItemAtPosition(it) })
        // Position 2 is the second client. Only its 200 job counts, the by-client section goes,
        // and the spinner still holds all three entries.
        filtro.setSelection(2)
        esperar { pantalla(a).contains("200,00 €\nPresupuestado en 1 trabajo") }
        assertFalse(pantalla(a).contains("Por cliente"))
        assertEquals(3, vistas(a).filterIsInstance<Spinner>().first().count)
        pulsar(a, "📤 Enviar")
        esperar { shadowOf(a).peekNextStartedActivity() != null }
        val enviar = siguiente(a)!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Informe de presupuestos · Luis Mora", enviar.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun elPdfDelInforme() {
        val a = informe()
        pulsar(a, "📄 Ver")
        esperar { shadowOf(a).peekNextStartedActivity() != null }
        val ver = siguiente(a)!!
        assertTrue(ver.data.toString().endsWith("/Informe%20general.pdf"))
        assertEquals("%PDF", String(app.contentResolver.openInputStream(ver.data!!)!!.use { it.readBytes() }, 0, 4))
    }
}
