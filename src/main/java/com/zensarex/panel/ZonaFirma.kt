package com.zensarex.panel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import java.io.ByteArrayOutputStream

/**
 * Zona de firma: un lienzo donde el usuario traza su rúbrica con el dedo.
 * Se entrega como una imagen PNG con fondo blanco en forma de data:URL.
 */
class ZonaFirma(c: Context) : View(c) {

    private val trazo = Path()
    private val pincel = Paint().apply {
        color = Color.BLACK
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 4f * c.resources.displayMetrics.density
    }

    /** Nº de puntos trazados (0 = lienzo vacío). */
    var puntos = 0
        private set

    override fun onDraw(canvas: Canvas) {
        // Painting white on every frame makes the exported PNG opaque instead of transparent.
        canvas.drawColor(Color.WHITE)   // la firma se dibuja sobre fondo blanco
        canvas.drawPath(trazo, pincel)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Evita que la vista padre intercepte el gesto mientras se traza
        parent?.requestDisallowInterceptTouchEvent(true)
        when (e.action) {
            MotionEvent.ACTION_DOWN -> trazo.moveTo(e.x, e.y)
            MotionEvent.ACTION_MOVE -> {
                // Repasa también los puntos intermedios para que la curva quede suave
                for (h in 0 until e.historySize)
                    trazo.lineTo(e.getHistoricalX(h), e.getHistoricalY(h))
                trazo.lineTo(e.x, e.y)
                // This counts events, not samples, so a single tap still leaves puntos at 1.
                puntos++
            }
            MotionEvent.ACTION_UP -> { trazo.lineTo(e.x, e.y); puntos++ }
        }
        invalidate()
        // Returning true keeps the MOVE and UP events of the gesture coming to this view.
        return true
    }

    fun borrar() {
        trazo.reset()
        puntos = 0
        invalidate()
    }

    /** La firma como data:URL PNG (reducida a 1200 px de ancho como máximo). */
    fun comoDataUrl(): String {
        // This needs the view to be laid out first, because createBitmap rejects a width or height
        // of zero.
        val full = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        draw(Canvas(full))
        // Only images wider than 1200 px are scaled, keeping the aspect ratio: 2400×800 becomes
        // 1200×400. The height never drops below 20 px.
        val bmp = if (full.width > 1200)
            Bitmap.createScaledBitmap(
                full, 1200, (full.height * 1200f / full.width).toInt().coerceAtLeast(20), true)
        else full
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        return "data:image/png;base64," +
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
