/*
 * Signals a failed panel request and keeps its HTTP status code next to the message.
 */
package com.zensarex.panel

class ApiException(val codigo: Int, mensaje: String) : Exception(mensaje)
