/*
 * Draws a circular navigation menu: a white central button, with one card per Apartado spaced
 * evenly around a dashed circle. init builds all the child views once. onMeasure makes the view as
 * tall as one square side. onLayout derives radio from that side and the tallest card, then places
 * the centre and the cards. onDraw reads radio, so the circle only appears after the first layout.
 */
package com.zensarex.panel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.cos
import kotlin.math.sin

/**
 * Rueda de navegación: botón central y los apartados repartidos en una circunferencia
 * discontinua.
 */
internal class Rueda(c: Context, apartados: List<Apartado>, alPulsarCentro: () -> Unit) : ViewGroup(c) {
    private val d = resources.displayMetrics.density
    /**
     * Converts dp to pixels using the screen density d, truncating toward zero.
     */
    private fun dp(v: Float) = (v * d).toInt()
    /**
     * Holds only the cards, not centro, so the angle spacing in onLayout divides by the number of
     * apartados.
     */
    private val items = ArrayList<View>()
    private val centro: View
    private val circulo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * d
        color = 0xFFD3DDD5.toInt()
        // Dashes 4dp long with 8dp gaps, drawn with round ends.
        pathEffect = DashPathEffect(floatArrayOf(4 * d, 8 * d), 0f)
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Written in onLayout and read in onDraw. While it is 0, before the first layout, no circle is
     * drawn.
     */
    private var radio = 0f

    init {
        // A ViewGroup skips onDraw unless this is cleared, so the circle would never appear.
        setWillNotDraw(false)
        // Lets children draw past their own bounds, such as elevation shadows.
        clipChildren = false
        // El botón central «Presupuéstalo»: disco blanco con el icono ic_centro.
        centro = FrameLayout(c).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) }
            elevation = 6 * d
            isClickable = true
            setOnClickListener { alPulsarCentro() }
            contentDescription = "Presupuéstalo"
            addView(ImageView(c).apply {
                setImageResource(R.drawable.ic_centro)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                .apply { val p = dp(14f); setMargins(p, p, p, p) })
        }
        addView(centro)
        for (a in apartados) {
            val tarjeta = LinearLayout(c).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                isClickable = true
                contentDescription = a.nombre
                setOnClickListener { a.alPulsar() }
                val circ = FrameLayout(c).apply {
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(a.color) }
                    elevation = 3 * d
                    outlineProvider = object : ViewOutlineProvider() {
                        // An oval outline makes the elevation shadow follow the disc instead of a
                        // square.
                        override fun getOutline(v: View, o: Outline) = o.setOval(0, 0, v.width, v.height)
                    }
                }
                circ.addView(ImageView(c).apply { setImageResource(a.icono) },
                    FrameLayout.LayoutParams(dp(30f), dp(30f), Gravity.CENTER))
                // The 66dp disc puts its centre 33dp below the card's top, which onLayout relies
                // on.
                addView(circ, LinearLayout.LayoutParams(dp(66f), dp(66f)))
                val etiqueta = TextView(c).apply {
                    text = a.nombre
                    textSize = 13f
                    setTextColor(a.color)
                    setTypeface(Typeface.DEFAULT_BOLD)
                    gravity = Gravity.CENTER
                    setPadding(dp(4f), dp(1f), dp(4f), dp(1f))
                    background = GradientDrawable().apply { setColor(0xFFF4F6F4.toInt()); cornerRadius = 6 * d }
                }
                addView(etiqueta, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4f) })
            }
            items.add(tarjeta)
            addView(tarjeta)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val ancho = MeasureSpec.getSize(widthMeasureSpec)
        val alto = MeasureSpec.getSize(heightMeasureSpec)
        // With an unspecified height, as inside a ScrollView, the width is used as the side.
        // Otherwise the smaller side is used: for 1080×1500 the side is 1080 and the centre disc
        // is 324px.
        val lado = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) ancho else minOf(ancho, alto)
        centro.measure(MeasureSpec.makeMeasureSpec((lado * 0.3f).toInt(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec((lado * 0.3f).toInt(), MeasureSpec.EXACTLY))
        // Cards may be at most 110dp wide, and their height is left free.
        items.forEach { it.measure(MeasureSpec.makeMeasureSpec(dp(110f), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)) }
        // The view takes the full width but only one side's height, so it is square only when the
        // width is the smaller side.
        setMeasuredDimension(ancho, lado)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val cx = (r - l) / 2f
        val cy = (b - t) / 2f
        val lado = minOf(r - l, b - t).toFloat()
        // At density 3, with a side of 1080 and a tallest card of 290px, this gives 540-290+99-12
        // = 337. The bottom card's disc centre then sits at cy+337, and its lower edge ends 4dp
        // above the bottom of the view.
        radio = lado / 2f - (items.maxOfOrNull { it.measuredHeight } ?: 0) + dp(33f) - dp(4f)
        centro.layout((cx - centro.measuredWidth / 2f).toInt(), (cy - centro.measuredHeight / 2f).toInt(),
            (cx + centro.measuredWidth / 2f).toInt(), (cy + centro.measuredHeight / 2f).toInt())
        items.forEachIndexed { i, item ->
            val ang = -Math.PI / 2 + 2 * Math.PI * i / items.size
            val px = cx + radio * cos(ang).toFloat()
            val py = cy + radio * sin(ang).toFloat()
            val izquierda = (px - item.measuredWidth / 2f).toInt()
            // Shifts each card up by half its disc height, so the disc centre lies on the circle.
            val arriba = (py - dp(33f)).toInt()
            item.layout(izquierda, arriba, izquierda + item.measuredWidth, arriba + item.measuredHeight)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // onDraw runs before the children are drawn, so the dashed ring passes behind the discs
        // through their centres.
        if (radio > 0) canvas.drawCircle(width / 2f, height / 2f, radio, circulo)
    }
}
