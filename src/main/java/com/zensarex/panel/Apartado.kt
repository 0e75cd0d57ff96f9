package com.zensarex.panel

/** Un apartado de la rueda de inicio: su icono, su nombre, su color y a dónde lleva. */
internal class Apartado(val icono: Int, val nombre: String, val color: Int, val alPulsar: () -> Unit)
