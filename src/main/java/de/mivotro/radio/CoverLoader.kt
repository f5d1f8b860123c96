/*
 * Downloads an image over HTTP on the calling thread and decodes it into a Bitmap. It returns null
 * when the bytes are not a decodable image, and connection errors propagate to the caller.
 */
package de.mivotro.radio

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.HttpURLConnection
import java.net.URL

object CoverLoader {
    fun loadBitmap(url: String): Bitmap? {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            instanceFollowRedirects = true
        }

        connection.inputStream.use { input ->
            return BitmapFactory.decodeStream(input)
        }
    }
}
