/*
 * Bitmap helpers for widget images: shrinking to a size limit, clipping to rounded corners and
 * converting dp to pixels.
 */
package com.vellara.musichub.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.roundToInt

/**
 * The same bitmap when its longer side fits in maxSize, else a copy scaled down to it, keeping
 * the aspect ratio.
 */
fun scaledDown(bitmap: Bitmap, maxSize: Int): Bitmap {
    val longer = maxOf(bitmap.width, bitmap.height)
    if (longer <= maxSize) return bitmap
    // Example: 2000×1000 with maxSize 500 gives scale 0.25 and 500×250; for 2000×1 the height
    // rounds to 0 and is clamped to 1.
    val scale = maxSize.toFloat() / longer
    return Bitmap.createScaledBitmap(
        bitmap,
        maxOf(1, (bitmap.width * scale).roundToInt()),
        maxOf(1, (bitmap.height * scale).roundToInt()),
        true,
    )
}

/**
 * Always returns a new ARGB_8888 bitmap; the shader paints the source only inside the rounded
 * rectangle, leaving the corners transparent.
 */
fun withRoundedCorners(bitmap: Bitmap, radiusPx: Float): Bitmap {
    val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    }
    Canvas(output).drawRoundRect(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), radiusPx, radiusPx, paint)
    return output
}

/**
 * Example: at density 2.0, 12 dp becomes 24 px.
 */
fun dpToPx(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density
