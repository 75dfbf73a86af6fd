package com.taldavex.sdk.utils

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

internal object ImageUtil {
    private const val MAX_SIDE = 1280

    /** [image] scaled down so that its longer side is at most 1280 pixels; a smaller image as it is. */
    fun reduceImageSize(image: Bitmap): Bitmap {
        val scale = MAX_SIDE.toFloat() / maxOf(image.width, image.height)
        if (scale >= 1f) return image
        return Bitmap.createScaledBitmap(image, (image.width * scale).toInt(), (image.height * scale).toInt(), true)
    }
}

/** The bitmap as JPEG bytes. */
internal fun Bitmap.toByteArray(): ByteArray =
    ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
