package com.gardevo.anpr.scanner

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.File

/** Draws plates as the README says, in the block font of the model generator. */
object Plates {
    private val font: Map<Char, List<String>> by lazy {
        Regex("\"(.)\": \"([#. ]+)\"").findAll(File("stubs/assets/make_models.py").readText())
            .associate { it.groupValues[1][0] to it.groupValues[2].split(' ') }
    }
    private val light = Paint().apply { color = Color.rgb(240, 240, 240) }
    private val ink = Paint().apply { color = Color.rgb(10, 10, 10) }

    /** A dark frame of [w] x [h] with a plate of height [plateH] whose top-left corner is at ([x], [y]). */
    fun frame(text: String, w: Int = 1280, h: Int = 960, x: Float = 480f, y: Float = 600f, plateH: Float = 60f): Bitmap =
        plain(w, h, Color.rgb(64, 64, 64)).also { draw(Canvas(it), text, x, y, plateH) }

    fun plain(w: Int, h: Int, color: Int): Bitmap =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { it.eraseColor(color) }

    fun draw(canvas: Canvas, text: String, x: Float, y: Float, plateH: Float) {
        val u = plateH * 4 / 128
        val v = plateH / 64
        canvas.drawRect(x, y, x + plateH * 4, y + plateH, light)
        for ((i, ch) in text.withIndex()) for ((r, row) in font.getValue(ch).withIndex()) for ((c, cell) in row.withIndex()) {
            if (cell != '#') continue
            val left = x + (5 + 15 * i + 2.5f * c) * u
            val top = y + (11 + 6 * r) * v
            canvas.drawRect(left, top, left + 2.5f * u, top + 6 * v, ink)
        }
    }
}
