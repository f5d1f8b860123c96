/*
 * Shows a loaded cover bitmap in the player, or the bundled fallback image when the bitmap is
 * null.
 */
package de.mivotro.radio

import android.content.res.ColorStateList
import android.graphics.Bitmap

internal fun MainActivity.applyCover(bmp: Bitmap?) {
    if (bmp != null) {
        binding.playerCover.setImageBitmap(bmp)
    } else {
        binding.playerCover.setImageResource(R.drawable.rockhateneu)
        // Only the null path resets the card tint; a real cover keeps the current tint.
        binding.playerCard.setBackgroundTintList(
            ColorStateList.valueOf(getColor(R.color.rh_graphite)),
        )
    }
}
