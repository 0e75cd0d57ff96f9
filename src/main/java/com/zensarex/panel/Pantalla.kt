package com.zensarex.panel

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * Base de todas las pantallas: comprueba la sesión, expulsa a la entrada si se
 * cae y comparte las llamadas a la API (en un hilo aparte y con una capa de
 * espera mientras ocurren).
 */
abstract class Pantalla : Activity() {

    private var capaEspera: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // atrasEnBarra runs during the base onCreate, before the subclass sets anything up, so
        // overrides must not depend on the subclass's fields.
        actionBar?.setDisplayHomeAsUpEnabled(atrasEnBarra())
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** Token actual; si no hay sesión, vuelve a la entrada y devuelve null. */
    fun token(): String? = Sesion.token(this).also { if (it == null) irAEntrar() }

    fun irAEntrar() {
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot reach the screens of the
        // closed session.
        startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    /** Pone el contenido con una capa de espera encima (oculta por defecto). */
    fun ponerContenido(v: View) {
        val raiz = FrameLayout(this)
        raiz.addView(v, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val capa = FrameLayout(this).apply {
            setBackgroundColor(0x55FFFFFF)
            visibility = View.GONE
            // Being clickable, the visible overlay absorbs touches so nothing can be pressed while
            // a task runs.
            isClickable = true
            addView(ProgressBar(this@Pantalla), FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        raiz.addView(capa, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        capaEspera = capa
        setContentView(raiz)
    }

    private var tareas = 0

    /**
     * Ejecuta una tarea (llamada a la API) en un hilo aparte mostrando la capa
     * de espera. Si el token ya no vale (401 o 403), cierra la sesión y manda a
     * la entrada. Cualquier otro fallo va a alFallar o, sin él, se muestra como aviso.
     */
    fun <T> enSegundoPlano(tarea: () -> T, alTerminar: (T) -> Unit, alFallar: ((Exception) -> Unit)? = null) {
        // The counter goes up here and down inside principal.post. It stays consistent only if
        // enSegundoPlano is called on the main thread.
        tareas++                       // tareas en marcha; la capa se oculta al acabar la última
        capaEspera?.visibility = View.VISIBLE
        Thread {
            val resultado = try {
                Result.success(tarea())
            } catch (e: Exception) {
                Result.failure<T>(e)
            }
            principal.post {
                // The overlay is hidden even if the screen is closing. The floor at 0 keeps the
                // counter from going negative.
                if (--tareas <= 0) { tareas = 0; capaEspera?.visibility = View.GONE }
                if (isFinishing || isDestroyed) return@post
                resultado.onSuccess { alTerminar(it) }
                resultado.onFailure { t ->
                    val e = t as? Exception ?: Exception(t)
                    // A 401 or 403 never reaches alFallar; it always ends the session.
                    if (e is ApiException && (e.codigo == 401 || e.codigo == 403)) {
                        Sesion.borrar(this)
                        aviso(e.textoError())
                        irAEntrar()
                    } else if (alFallar != null) alFallar(e) else aviso(e.textoError())
                }
            }
        }.start()
    }

    /** Lo mismo sin alFallar, para llamarla con el resultado en la lambda final. */
    fun <T> enSegundoPlano(tarea: () -> T, alTerminar: (T) -> Unit) = enSegundoPlano(tarea, alTerminar, null)

    /** Si la barra muestra el botón para volver a la pantalla anterior. */
    open fun atrasEnBarra(): Boolean = true
}

/** Para volver al hilo principal desde el hilo de una tarea. */
val principal: Handler get() = Handler(Looper.getMainLooper())
