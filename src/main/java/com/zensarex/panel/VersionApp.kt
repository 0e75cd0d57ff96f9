package com.zensarex.panel

/** Datos de una versión publicada de la app. */
data class VersionApp(
    val version: String,
    val url: String,
    val codigo: Long,
    val sha256: String,
    val minimo: Long,
    val notas: String
)
