/*
 * Puts an icon into an ImageView in three steps: tint, fade, then picture. The picture is a
 * bundled asset, or comes through Glide for any other url or path, or is cleared when there is
 * none.
 */
package cz.jalmevel.cityguide

import android.graphics.BitmapFactory
import android.widget.ImageView
import com.bumptech.glide.Glide
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.et_importer.util.PreparatorUtils
import java.io.IOException

/**
 * An icon of a list row or button: `assets://NAME` is the app's asset NAME.png; anything else is a
 * url or a file path of the tour (its downloaded copy is preferred), loaded through Glide.
 * [color], when set, tints the icon; the OPEN state (an entry already opened) is drawn faded.
 */
class Icon(val url: String?, val color: Int? = null, val state: IconStateType = IconStateType.DEFAULT) {

    fun loadInto(imageView: ImageView) {
        // Tint and alpha are set both ways every time, so a view reused for another icon keeps
        // nothing of the previous one.
        if (color != null) imageView.setColorFilter(color) else imageView.clearColorFilter()
        imageView.alpha = if (state == IconStateType.OPEN) 0.5f else 1f
        val url = url
        when {
            url.isNullOrBlank() -> imageView.setImageDrawable(null)
            url.startsWith(ASSETS) -> {
                // An icon the app does not ship leaves the view empty.
                val bitmap = try {
                    imageView.context.assets.open(url.removePrefix(ASSETS) + ".png").use { BitmapFactory.decodeStream(it) }
                } catch (e: IOException) {
                    null
                }
                imageView.setImageBitmap(bitmap)
            }
            else -> Glide.with(imageView).load(PreparatorUtils.getLocalFilePath(url) ?: url).into(imageView)
        }
    }

    companion object {
        /**
         * Prefix of the icons shipped with the app. It is stripped before .png is appended.
         */
        const val ASSETS = "assets://"
    }
}
