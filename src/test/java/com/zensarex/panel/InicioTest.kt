/*
 * Tests the home screen and its menu: the month's figures, the buttons that open each section, and
 * session rejection and logout. It also covers the web panel and support links and the update
 * flow. Update tests publish an APK on the test server with publicar(), wait for the offer dialog
 * with ofrecida(), and feed install results to InstalacionReceiver by broadcast, because
 * Robolectric reports none itself.
 */
package com.zensarex.panel

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class InicioTest : Base() {

    /**
     * Today's date, formatted as the API expects, so the jobs and expenses below fall in the
     * current month that the home figures cover.
     */
    private val hoy = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    @Test fun cifrasDelMes() {
        val tk = entrar()
        post(tk, "trabajo_nuevo", """{"cliente":"Luis","titulo":"Reja","fecha":"$hoy","tipo":"albaran","lineas":[{"concepto":"Reja","importe":80023.4}]}""")
        post(tk, "pagado", """{"ref":"A-1","pagado":true}""")
        post(tk, "trabajo_nuevo", """{"cliente":"Eva","titulo":"Puerta","fecha":"$hoy","tipo":"albaran","lineas":[{"concepto":"Puerta","importe":1500}]}""")
        post(tk, "gasto_guardar", """{"fecha":"$hoy","concepto":"Discos","importe":120.6,"iva":21}""")
        val a = abrir(InicioActivity::class.java)
        // 80023.4 collected shows as "80.023 €": whole euros with a dot as the thousands
        // separator. The expense of 120.6 shows as 121, so its 21 % VAT is not added on top.
        esperar { pantalla(a).contains("80.023 €\ncobrado") }
        assertTrue(pantalla(a).contains("1.500 €\npendiente"))
        assertTrue(pantalla(a).contains("121 €\ngastos"))
    }

    @Test fun laRuedaAbreCadaApartado() {
        entrar()
        val a = abrir(InicioActivity::class.java)
        val destinos = listOf("Presupuestos" to TrabajosActivity::class.java, "Albaranes" to TrabajosActivity::class.java,
            "Presupuéstalo" to TrabajosActivity::class.java, "Informes" to InformesActivity::class.java,
            "Gastos" to GastosActivity::class.java, "Clientes" to ClientesActivity::class.java,
            "Proveedores" to ProveedoresActivity::class.java, "+  Nuevo presupuesto" to TrabajoEditarActivity::class.java)
        for ((boton, clase) in destinos) {
            pulsar(a, boton)
            val i = siguiente(a)!!
            // The button label is the assertion message, so a failure names the button whose
            // intent went to the wrong activity.
            assertEquals(boton, clase.name, i.component!!.className)
            when (boton) {
                "Presupuestos" -> assertEquals(1, i.getIntExtra("filtro", -1))
                "Albaranes" -> assertEquals(2, i.getIntExtra("filtro", -1))
                "Presupuéstalo" -> assertEquals(0, i.getIntExtra("filtro", -1))
                "+  Nuevo presupuesto" -> assertEquals("presupuesto", i.getStringExtra("tipo"))
            }
        }
    }

    @Test fun laSesionRechazadaVuelveALaEntrada() {
        // Stores a token that the test server does not accept. Any screen that calls the API must
        // then clear the session, open the login screen and finish itself.
        Sesion.guardar(app, "caducado", "Taller Ana", "ana@taller.es")
        val a = abrir(ClientesActivity::class.java)
        esperar { a.isFinishing }
        assertNull(Sesion.token(app))
        assertEquals(LoginActivity::class.java.name, siguiente(a)!!.component!!.className)
        assertEquals("La sesión ha caducado. Vuelve a entrar.", aviso())
    }

    @Test fun salirCierraLaSesionTambienEnElPanel() {
        val tk = entrar()
        val a = abrir(InicioActivity::class.java)
        shadowOf(a).clickMenuItem(3)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Logging out clears the token but keeps the stored email.
        esperar { Sesion.token(app) == null }
        assertEquals("ana@taller.es", Sesion.usuario(app))
        assertTrue(a.isFinishing)
        // Polled, because the server-side logout may land after the local one. The old token must
        // end up refused with 401.
        esperar { try { Api.get(tk, "yo"); false } catch (e: ApiException) { e.codigo == 401 } }
    }

    @Test fun panelWebYSoporte() {
        entrar()
        val a = abrir(InicioActivity::class.java)
        // Menu item 2 opens the web panel in a browser, and item 4 opens the support screen.
        shadowOf(a).clickMenuItem(2)
        val web = siguiente(a)!!
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://panel-ejemplo.example/login.php", web.dataString)
        shadowOf(a).clickMenuItem(4)
        assertEquals(SoporteActivity::class.java.name, siguiente(a)!!.component!!.className)
        val s = abrir(SoporteActivity::class.java)
        pulsar(s, "✉  Escribir a soporte")
        val correo = siguiente(s)!!
        assertEquals("mailto:soporte@panel-ejemplo.example", correo.dataString)
        assertEquals("Soporte · versión 1.0", correo.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test fun sinVersionNuevaSoloAvisaSiSePide() {
        entrar()
        val a = abrir(InicioActivity::class.java)
        // With nothing newer published, the automatic check at start-up shows neither a dialog nor
        // a toast. Only the manual check from menu item 1 reports the current version.
        esperarTareas(a)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertNull(aviso())
        shadowOf(a).clickMenuItem(1)
        esperar { aviso() == "Tienes la última versión (1.0)." }
    }

    private fun publicar(minimo: Long): File {
        // 5000 bytes of a repeating 0–255 pattern, published as version 2.0, code 2. The file is
        // returned so a test can overwrite it after publishing, which makes the download differ
        // from what was announced.
        val apk = File.createTempFile("panel", ".apk").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        servidor.publicar(apk, "2.0", 2, minimo, "Arreglos en los gastos.")
        return apk
    }

    private fun ofrecida(a: InicioActivity): AlertDialog {
        esperar { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test fun versionNuevaSeInstalaYUnFalloSeEnsenaDespues() {
        entrar()
        publicar(minimo = 1)
        val a = abrir(InicioActivity::class.java)
        val d = ofrecida(a)
        assertEquals("Arreglos en los gastos.", shadowOf(d).message)
        // A minimum of 1 leaves the installed 1.0 supported, so the update is optional and the
        // dialog offers a cancel button.
        assertTrue(d.getButton(AlertDialog.BUTTON_NEGATIVE).isShown)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        esperar { aviso() == "Instalando la versión 2.0…" }
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        // Robolectric confirma la sesión sin estado; el estado lo pone aquí el sistema.
        fun estado(e: Int) = app.sendBroadcast(Intent(app, InstalacionReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, e))
        // After a failed install, the first manual check repeats the stored failure and the second
        // shows no toast, so a failure is reported once.
        estado(PackageInstaller.STATUS_SUCCESS)
        esperar { aviso() == "Presupuéstalo actualizada." }
        estado(PackageInstaller.STATUS_FAILURE_STORAGE)
        esperar { aviso() == "No hay espacio en el móvil para instalar la actualización." }
        val fallo = aviso()
        ShadowToast.reset()
        a.buscarActualizacion(true)
        assertEquals(fallo, aviso())
        ShadowToast.reset()
        a.buscarActualizacion(true)
        assertNull(aviso())
    }

    @Test fun unApkQueNoCoincideNoSeInstala() {
        entrar()
        // A minimum of 2 makes the update mandatory: the dialog cannot be cancelled and has no
        // negative button. The zeroed bytes make the download mismatch, so no installer session is
        // opened.
        publicar(minimo = 2).writeBytes(ByteArray(5000))
        val a = abrir(InicioActivity::class.java)
        val d = ofrecida(a)
        assertFalse(shadowOf(d).isCancelable)
        assertFalse(d.getButton(AlertDialog.BUTTON_NEGATIVE).isShown)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        esperar { aviso() == "La descarga no coincide con la versión publicada. No se instala." }
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }
}
