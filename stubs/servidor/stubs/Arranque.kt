/*
 * Arranque de la app fuera del móvil (stubs/): hace la parte del anfitrión, Android, con
 * Robolectric. Levanta el servidor de sustitución del panel con la cuenta de prueba
 * demo@taller.example / demo, apunta la app a él (panel.servidor), abre la actividad
 * principal del manifiesto como lo haría el lanzador y escribe lo que enseña la pantalla.
 * Lo lanza solo la orden de arranque del README; no es una prueba.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Arranque {
    @Test fun arrancar() {
        val servidor = ServidorPanel(listOf(Cuenta("demo@taller.example", "demo", "Taller de prueba",
            listOf("Material", "Herramienta", "Combustible", "Otros"), listOf("21", "10", "4"))))
        System.setProperty("panel.servidor", servidor.direccion)
        val app = RuntimeEnvironment.getApplication()
        val lanzar = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val clase = Class.forName(lanzar.component!!.className) as Class<Activity>
        val a = Robolectric.buildActivity(clase, Intent(lanzar)).setup().get()
        println("Panel (sustituto) en ${servidor.direccion}; cuenta demo@taller.example / demo")
        println("== ${a.title} ==")
        fun pintar(v: View) {
            if (v.visibility != View.VISIBLE) return
            when (v) {
                is Button -> println("[ ${v.text} ]")
                is EditText -> println("campo: ${v.hint}" + if (v.text.isNotEmpty()) " = ${v.text}" else "")
                is TextView -> if (v.text.isNotBlank()) println(v.text)
                is ViewGroup -> (0 until v.childCount).forEach { pintar(v.getChildAt(it)) }
            }
        }
        pintar(a.window.decorView)
        servidor.parar()
    }
}
