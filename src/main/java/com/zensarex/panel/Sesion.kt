package com.zensarex.panel

import android.content.Context
import org.json.JSONArray

/**
 * La sesión en este móvil: el token del panel, la empresa, el último usuario
 * (se queda al salir, para no tener que escribirlo otra vez) y las listas de
 * categorías e IVA de la cuenta.
 */
object Sesion {
    private fun prefs(c: Context) = c.getSharedPreferences("sesion", Context.MODE_PRIVATE)

    fun token(c: Context): String? = prefs(c).getString("token", null)

    fun usuario(c: Context): String = prefs(c).getString("usuario", "") ?: ""

    fun guardar(c: Context, token: String, empresa: String, usuario: String) {
        prefs(c).edit().putString("token", token).putString("empresa", empresa).putString("usuario", usuario).apply()
    }

    fun guardarListas(c: Context, categorias: List<String>, ivas: List<String>) {
        prefs(c).edit().putString("categorias", JSONArray(categorias).toString())
            .putString("ivas", JSONArray(ivas).toString()).apply()
    }

    fun categorias(c: Context): List<String> = lista(c, "categorias")

    fun ivas(c: Context): List<String> = lista(c, "ivas")

    private fun lista(c: Context, clave: String): List<String> =
        JSONArray(prefs(c).getString(clave, null) ?: "[]").textos()

    /** Cierra la sesión; el usuario se queda para la próxima entrada. */
    fun borrar(c: Context) {
        prefs(c).edit().remove("token").remove("empresa").remove("categorias").remove("ivas").apply()
    }
}
