/*
 * Exercises the expense list and the expense form against the test server, with dates built
 * relative to today so the month filter always applies. The tests cover the monthly total and the
 * month arrows, the provider filter, validation, and creating, editing and deleting an expense.
 * The ticket photo is covered too: a camera shot is written to the file the app asked for,
 * survives the activity being recreated, is uploaded scaled down and can be removed again.
 */
package com.zensarex.panel

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.Spinner
import android.view.View
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class GastosTest : Base() {

    /**
     * The given day of the month, shifted by delta months from today; mes(-1, 5) is the 5th of
     * last month.
     */
    private fun mes(delta: Int, dia: Int) = Calendar.getInstance().apply { add(Calendar.MONTH, delta); set(Calendar.DAY_OF_MONTH, dia) }
    private fun iso(c: Calendar) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time)
    /**
     * Reads back this month's expenses; "ym" is the first seven characters of the ISO date, in the
     * form yyyy-MM.
     */
    private fun gastos(tk: String) = Api.get(tk, "gastos", mapOf("ym" to iso(mes(0, 1)).take(7))).getJSONArray("gastos")

    @Test fun gastosDelMesYFlechas() {
        val tk = entrar()
        post(tk, "gasto_guardar", """{"fecha":"${iso(mes(0, 2))}","concepto":"Discos","proveedor":"Ñora","categoria":"Material","importe":10.5,"iva":21}""")
        post(tk, "gasto_guardar", """{"fecha":"${iso(mes(0, 1))}","concepto":"Gasoil","proveedor":"Repsol","importe":19.5,"iva":21}""")
        post(tk, "gasto_guardar", """{"fecha":"${iso(mes(-1, 5))}","concepto":"Electrodos","importe":7,"iva":10}""")
        val a = abrir(GastosActivity::class.java)
        // Only the two current-month expenses count, 10.5 + 19.5 = 30,00 €; the one from last
        // month is left out.
        esperar { pantalla(a).contains("Total del mes: 30,00 € · 2 gasto(s)\nGasoil\n19,50 €") }
        pulsar(a, "‹")
        // After "‹" the screen shows last month; the nothing after the date and " · " is the
        // expense that has no provider.
        esperar { pantalla(a).contains("Total del mes: 7,00 € · 1 gasto(s)\nElectrodos\n7,00 €\n${fechaVisible(iso(mes(-1, 5)))} · \n10 % IVA") }
        // The filter "nora " matches the provider "Ñora", so it is trimmed and compared without
        // accents or case.
        val suyos = abrir(GastosActivity::class.java, Intent().putExtra("proveedor", "nora "))
        esperar { pantalla(suyos).contains("Total del mes: 10,50 € · 1 gasto(s)\nDiscos") }
    }

    @Test fun apuntarCambiarYBorrar() {
        val tk = entrar()
        post(tk, "proveedor_guardar", """{"empresa":"Aceros del Sur"}""")
        val a = abrir(GastoActivity::class.java)
        pulsar(a, "Guardar")
        assertEquals("Escribe qué has comprado o pagado.", aviso())
        escribir(a, "Concepto (p. ej. Electrodos y discos de corte)", "Tubo de 40")
        // An amount of 0 is refused with its own message before any request is sent.
        escribir(a, "0,00 €", "0")
        pulsar(a, "Guardar")
        assertEquals("Escribe el importe pagado.", aviso())
        // The amount is typed the Spanish way and is stored as 1250.4.
        escribir(a, "0,00 €", "1.250,40")
        pulsar(a, "🚚  Elegir de mis proveedores")
        esperar { ShadowAlertDialog.getLatestAlertDialog() != null }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // The first spinner is the category and the second is the VAT rate; index 1 picks
        // "Herramienta" and "10" from the lists saved by entrar.
        vistas(a).filterIsInstance<Spinner>().let { it[0].setSelection(1); it[1].setSelection(1) }
        pulsar(a, "Guardar")
        esperar { a.isFinishing }
        assertEquals("Gasto guardado.", aviso())
        val g = gastos(tk).getJSONObject(0)
        // With no date typed, the expense is dated today.
        assertEquals("Aceros del Sur · Herramienta · 1250.4 · 10 · ${iso(Calendar.getInstance())}",
            listOf("proveedor", "categoria", "importe", "iva", "fecha").joinToString(" · ") { g.get(it).toString() })
        val b = abrir(GastoActivity::class.java, Intent().putExtra("gasto", g.toString()))
        escribir(b, "0,00 €", "99")
        pulsar(b, "Guardar")
        esperar { b.isFinishing }
        assertEquals(99.0, gastos(tk).getJSONObject(0).getDouble("importe"), 0.001)
        val c = abrir(GastoActivity::class.java, Intent().putExtra("gasto", gastos(tk).getJSONObject(0).toString()))
        pulsar(c, "🗑  Borrar este gasto")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        esperar { c.isFinishing }
        assertEquals("Gasto borrado.", aviso())
        assertEquals(0, gastos(tk).length())
    }

    /** Pulsa la cámara y deja en el archivo pedido la foto que haría. */
    private fun hacerFoto(a: Activity): Intent {
        pulsar(a, "📷  Hacer una foto")
        val camara = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.action)
        // Writes a 3200×2400 JPEG to the EXTRA_OUTPUT URI the app passed, as a camera app would
        // before returning.
        app.contentResolver.openOutputStream(camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!.use {
            Bitmap.createBitmap(3200, 2400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        return camara
    }

    @Test fun fotoConLaPantallaRehecha() {
        entrar()
        val c = Robolectric.buildActivity(GastoActivity::class.java).setup()
        val camara = hacerFoto(c.get())
        // The activity is recreated between asking for the photo and getting the result, so the
        // target file has to outlive the first instance for the preview to appear.
        c.recreate()
        shadowOf(c.get()).receiveResult(camara, Activity.RESULT_OK, null)
        // The preview is the first ImageView that is not an ImageButton.
        val foto = vistas(c.get()).filterIsInstance<ImageView>().first { it !is android.widget.ImageButton }
        esperar { foto.visibility == View.VISIBLE }
        assertTrue(pantalla(c.get()).contains("Quitar la foto"))
    }

    @Test fun fotoDelTicket() {
        val tk = entrar()
        val a = abrir(GastoActivity::class.java)
        escribir(a, "Concepto (p. ej. Electrodos y discos de corte)", "Chapa")
        escribir(a, "0,00 €", "40")
        val camara = hacerFoto(a)
        shadowOf(a).receiveResult(camara, Activity.RESULT_OK, null)
        val foto = vistas(a).filterIsInstance<ImageView>().first { it !is android.widget.ImageButton }
        esperar { foto.visibility == View.VISIBLE }
        pulsar(a, "Guardar")
        esperar { a.isFinishing }
        assertEquals("Gasto guardado con la foto del ticket.", aviso())
        val g = gastos(tk).getJSONObject(0)
        assertTrue(g.getBoolean("ticket"))
        val jpg = Api.bytes(tk, "ticket", mapOf("id" to g.getString("id")))
        val medidas = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpg, 0, jpg.size, medidas)
        // The stored ticket is 1600×1200, half of each side of the 3200×2400 shot.
        assertEquals(1600 to 1200, medidas.outWidth to medidas.outHeight)
        val b = abrir(GastoActivity::class.java, Intent().putExtra("gasto", g.toString()))
        val guardada = vistas(b).filterIsInstance<ImageView>().first { it !is android.widget.ImageButton }
        esperar { guardada.visibility == View.VISIBLE }
        pulsar(b, "Quitar la foto")
        // Removing the photo updates the screen at once, without waiting for a request.
        assertFalse(pantalla(b).contains("Quitar la foto"))
        pulsar(b, "Guardar")
        esperar { b.isFinishing }
        // Saving without the photo clears the ticket flag on the server.
        assertFalse(gastos(tk).getJSONObject(0).getBoolean("ticket"))
    }
}
