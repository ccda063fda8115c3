/*
 * Wraps Glide requests so that a ProgressBar shows during loading and hides on either outcome. The
 * public loaders only build the request. The private into applies the scaling choice, attaches the
 * listener and starts the load.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/** Loads images into views, showing [ProgressBar]s while they load. */
object GlideUtils {

    fun load(res: Int, imageView: ImageView, progress: ProgressBar?, context: Context, centerCrop: Boolean) =
        into(GlideApp.with(context).load(res), imageView, progress, centerCrop)

    fun load(url: String, imageView: ImageView, progress: ProgressBar?, context: Context, centerCrop: Boolean) =
        into(GlideApp.with(context).load(url), imageView, progress, centerCrop)

    /** [options] adjusts the request, e.g. `{ override(w, h) }`. */
    fun loadImageToView(url: String, imageView: ImageView, progress: ProgressBar?, placeholder: Int?, options: GlideRequest<Drawable>.() -> Any?) {
        val request = GlideApp.with(imageView.context).load(url)
        placeholder?.let { request.placeholder(it) }
        // options runs after the placeholder, so it can replace it or add any other request
        // setting.
        request.options()
        into(request, imageView, progress, null)
    }

    private fun into(request: GlideRequest<Drawable>, imageView: ImageView, progress: ProgressBar?, centerCrop: Boolean?) {
        // null keeps whatever scaling options set, true crops to fill the view and false fits the
        // image inside it.
        when (centerCrop) {
            true -> request.centerCrop()
            false -> request.fitCenter()
            null -> {}
        }
        // Shown before the load starts; a missing bar is simply skipped.
        progress?.visibility = View.VISIBLE
        // Both callbacks return false, so Glide still puts the image or the error drawable into
        // the view itself.
        request.listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                progress?.visibility = View.GONE
                return false
            }

            override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                progress?.visibility = View.GONE
                return false
            }
        }).into(imageView)
    }
}
