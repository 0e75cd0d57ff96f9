package com.zensarex.panel

import java.io.IOException
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Importes, fechas y textos tal como se ven y se escriben en la app. */

/** Euros con punto de miles y coma decimal (1.234,50 €). */
fun euros(v: Double): String {
    // "%,.2f" gives "1,234.50"; the two separators are swapped to the Spanish form.
    val s = String.format(Locale.US, "%,.2f", v)
        .replace(',', ' ').replace('.', ',').replace(' ', '.')
    return "$s €"
}

/** dd/mm/aaaa → aaaa-mm-dd; "" si no se entiende la fecha. */
fun fechaIso(visible: String): String {
    val m = Regex("""(\d{1,2})/(\d{1,2})/(\d{4})""").matchEntire(visible.trim()) ?: return ""
    val (d, mes, a) = m.destructured
    return "%s-%02d-%02d".format(a, mes.toInt(), d.toInt())
}

/** aaaa-mm-dd → dd/mm/aaaa; lo que no tenga esa forma se deja como viene. */
fun fechaVisible(iso: String): String {
    val p = iso.take(10).split("-")
    return if (p.size == 3) "${p[2]}/${p[1]}/${p[0]}" else iso
}

fun hoyVisible(): String = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date())

/** Un importe escrito a mano ("1.234,5", "12,50 €", "12.5"); null si está vacío o no es un número. */
fun numero(s: String): Double? {
    val t = s.replace("€", "").replace(" ", "").trim()
    val n = if (t.contains(',')) t.replace(".", "").replace(',', '.') else t
    return n.toDoubleOrNull()
}

/** Un importe para volver a editarlo: "120" o "12,50". */
fun numeroCampo(v: Double): String =
    if (v == Math.floor(v)) v.toLong().toString() else String.format(Locale.US, "%.2f", v).replace('.', ',')

/** En minúsculas y sin tildes, para buscar y ordenar sin que cuenten. */
fun sinTildes(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").lowercase(Locale.ROOT)

/** El mensaje para el usuario: el del panel, o uno claro si no se llega a él. */
fun Exception.textoError(): String = when (this) {
    is ApiException -> message ?: "El servidor responde $codigo."
    is IOException -> "No se puede conectar con el panel. Comprueba la conexión a internet."
    else -> message ?: "Ha fallado algo inesperado."
}
