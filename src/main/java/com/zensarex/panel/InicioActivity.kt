package com.zensarex.panel

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Pantalla de inicio tras entrar: las cifras del mes, la rueda de accesos a los
 * trabajos (presupuestos y albaranes) y al resto de datos del panel; y, con
 * ello, la comprobación de actualizaciones al volver a la pantalla y el menú de
 * la barra (buscar actualizaciones, soporte, abrir el panel web y salir).
 */
class InicioActivity : Pantalla() {

    private var cobrado: TextView? = null
    private var pendiente: TextView? = null
    private var gastos: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // token() has already sent the user to the login screen and finished this one, so no
        // content is set up.
        if (token() == null) return
        title = "Presupuéstalo"
        barraConLogo()

        val raiz = columna(16)

        // Las tres cifras del mes en curso (se piden aparte y solo se
        // rellenan si llegan).
        val fila = fila()
        fila.setPadding(dp(6), dp(12), dp(6), dp(12))
        fila.background = relleno(Color.WHITE, 0xFFE3E6E8.toInt(), 18)
        fila.elevation = dp(1).toFloat()
        // The first box has no separator. The returned TextView is the amount that cargarCifras
        // later fills in.
        cobrado = cifra(fila, "cobrado", 0xFF2E7D32.toInt(), false)
        pendiente = cifra(fila, "pendiente", 0xFFB9531A.toInt(), true)
        gastos = cifra(fila, "gastos", 0xFF7A4FB5.toInt(), true)

        // La rueda de apartados; debajo, las cifras y el botón de crear.
        val rueda = Rueda(this, listOf(
            Apartado(R.drawable.ic_rueda_doc, "Presupuestos", 0xFF2E7D32.toInt()) { trabajos(1) },
            Apartado(R.drawable.ic_rueda_albaran, "Albaranes", 0xFFB9531A.toInt()) { trabajos(2) },
            Apartado(R.drawable.ic_rueda_informes, "Informes", 0xFF2F6FB0.toInt()) {
                startActivity(Intent(this, InformesActivity::class.java))
            },
            Apartado(R.drawable.ic_rueda_gastos, "Gastos", 0xFF7A4FB5.toInt()) {
                startActivity(Intent(this, GastosActivity::class.java))
            },
            Apartado(R.drawable.ic_rueda_clientes, "Clientes", 0xFF00838F.toInt()) {
                startActivity(Intent(this, ClientesActivity::class.java))
            },
            Apartado(R.drawable.ic_rueda_proveedores, "Proveedores", 0xFFAD1457.toInt()) {
                startActivity(Intent(this, ProveedoresActivity::class.java))
            }
        )) { trabajos(0) }
        raiz.add(FrameLayout(this).apply {
            addView(rueda, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }, 1f, 8)
        raiz.add(fila, 0f, 12)

        raiz.add(botonVerde("+  Nuevo presupuesto") {
            startActivity(Intent(this, TrabajoEditarActivity::class.java).putExtra("tipo", "presupuesto"))
        }, 0f, 0)
        ponerContenido(raiz)
    }

    /** Una casilla de cifra (importe + rótulo), con separador a la izquierda si no es la primera. */
    private fun cifra(fila: LinearLayout, rotulo: String, color: Int, separador: Boolean): TextView {
        val casilla = columna(0)
        casilla.gravity = Gravity.CENTER_HORIZONTAL
        val importe = texto("—", 19f, true, color).apply { gravity = Gravity.CENTER }
        casilla.add(importe, 0f, 0)
        val rot = texto(rotulo, 12f, false, 0xFF5F6368.toInt()).apply { gravity = Gravity.CENTER }
        casilla.add(rot, 0f, 0)
        if (separador) {
            val linea = View(this).apply { setBackgroundColor(0xFFEEF1EE.toInt()) }
            // The separator goes in before the box, so it sits on that box's left.
            fila.addView(linea, LinearLayout.LayoutParams(dp(1), LinearLayout.LayoutParams.MATCH_PARENT))
        }
        // Width 0 with weight 1 splits the row into three equal boxes.
        fila.addView(casilla, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        return importe
    }

    private fun trabajos(filtro: Int) {
        startActivity(Intent(this, TrabajosActivity::class.java).putExtra("filtro", filtro))
    }

    /** Carga las tres cifras del mes en curso: una llamada al informe y otra a gastos. */
    private fun cargarCifras() {
        val tk = Sesion.token(this) ?: return
        // Formatted as four-digit year, dash, two-digit month to match the "mes" field of the
        // report and the "ym" parameter of gastos. Locale.US keeps the digits ASCII.
        val ym = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())
        Thread {
            // Sin avisos: si fallan, las cifras se quedan como estaban.
            val cifras = try {
                val meses = Api.get(tk, "informe").optJSONArray("meses").objetos()
                val mes = meses.firstOrNull { it.optString("mes") == ym }
                // Gastos fails on its own. Cobrado and pendiente still update, and gastos goes
                // back to "—".
                val solo = try {
                    Api.get(tk, "gastos", mapOf("ym" to ym)).optDouble("total", 0.0)
                } catch (e: Exception) {
                    null
                }
                // A month missing from the list shows as 0 cobrado and 0 pendiente, not as "—".
                Triple(mes?.optDouble("cobrado", 0.0) ?: 0.0, mes?.optDouble("pendiente", 0.0) ?: 0.0, solo)
            } catch (e: Exception) {
                null
            }
            runOnUiThread {
                // The thread can finish after the screen has closed, so its views are left alone
                // then.
                if (cifras == null || isFinishing || isDestroyed) return@runOnUiThread
                val (cob, pen, gas) = cifras
                cobrado?.text = eurosCorto(cob)
                pendiente?.text = eurosCorto(pen)
                gastos?.text = gas?.let { eurosCorto(it) } ?: "—"
            }
        }.start()
    }

    /** Euros enteros con punto de miles, sin céntimos (80.023 €). */
    private fun eurosCorto(v: Double): String {
        // 80023.4 rounds to 80023, "%,d" gives "80,023", and the comma becomes a dot: "80.023 €".
        // -1234.5 rounds to -1234 and gives "-1.234 €".
        val s = String.format(Locale.US, "%,d", Math.round(v)).replace(',', '.')
        return "$s €"
    }

    override fun atrasEnBarra(): Boolean = false

    override fun onResume() {
        super.onResume()
        // Revalida en segundo plano: si el panel rechaza la sesión, se cierra
        // y vuelve a la entrada. Si solo no hay red, no molesta.
        Sesion.token(this)?.let {
            // Only a 401 or 403 has an effect: enSegundoPlano clears the session and goes to
            // login. This still shows the wait overlay.
            enSegundoPlano({ Api.get(it, "yo") }, { /* sigue todo igual */ }, { /* sin avisos */ })
        }
        // This runs on every return to the screen, so the figures reflect changes made in other
        // screens.
        cargarCifras()
        buscarActualizacion()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The ids do not follow the display order. The menu keeps insertion order, and the ids
        // must match the branches of onOptionsItemSelected.
        menu.add(0, 1, 0, "Buscar actualizaciones")
        menu.add(0, 4, 0, "Soporte")
        menu.add(0, 2, 0, "Abrir el panel web")
        menu.add(0, 3, 0, "Salir")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> buscarActualizacion(true)
            4 -> startActivity(Intent(this, SoporteActivity::class.java))
            2 -> try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://panel-ejemplo.example/login.php")))
            } catch (e: Exception) {
                aviso("No hay navegador.")
            }
            3 -> {
                confirmar(this, "Salir", "¿Cerrar la sesión en este móvil?", "Salir") {
                    // Avisa al panel en segundo plano. No bloquea: borra la
                    // sesión ya y vuelve a entrar.
                    val tk = Sesion.token(this)
                    Thread { if (tk != null) Api.salir(tk) }.start()
                    Sesion.borrar(this)
                    irAEntrar()
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }
}
