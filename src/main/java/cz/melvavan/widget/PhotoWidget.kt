/*
 * Shows a photo slot as one item of a dynamic widget list. bind keeps the holder, forwards taps on
 * the photo view to the delegate's selectedPhoto and, when imagePaths is set, hides the take-photo
 * icon and loads the first path. imagePaths survives recreation under the "imagePaths" bundle key,
 * so loadSavedInstance must run before bind for a restored photo to show.
 */
package cz.melvavan.widget

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.load.engine.DiskCacheStrategy
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.GlideRequest
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import cz.melvavan.R

class PhotoWidget(val parentFragment: Fragment) : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    @LayoutRes
    override val viewLayoutId: Int = R.layout.widget_photo

    var holder: MyDynamicWidget.DynamicViewHolder? = null
    var delegate: IPhotoWidgetDelegate? = null

    /**
     * bind reads only index 0, so a non-null list needs at least one entry.
     */
    var imagePaths: ArrayList<String>? = null

    fun onSavedInstance (outState: Bundle) {
        imagePaths?.let {
            outState.putSerializable("imagePaths", it)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun loadSavedInstance (savedInstanceState: Bundle?) {
        // A missing bundle, an absent key or a value of another type all leave imagePaths null,
        // replacing any earlier value.
        imagePaths = savedInstanceState?.getSerializable("imagePaths") as? ArrayList<String>
    }

    /**
     * Called when the view holder represents the view
     */
    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        this.holder = holder
        with(holder.itemView) {
            findViewById<AppCompatImageView>(R.id.photoImageView).setOnClickListener {
                delegate?.selectedPhoto()
            }

            // zobrazeni fotky
            imagePaths?.get(0)?.let {
                // INVISIBLE rather than GONE keeps the icon's space in the layout.
                findViewById<AppCompatImageView>(R.id.takePhotoImageView).visibility = View.INVISIBLE
                val request: GlideRequest<Drawable> = GlideApp.with(appContext).load(it)
                // With neither disk nor memory caching, each bind reads the file at the path
                // afresh.
                request.diskCacheStrategy(DiskCacheStrategy.NONE)
                request.skipMemoryCache(true)
                request.fitCenter()
                request.into(findViewById<AppCompatImageView>(R.id.photoImageView))
            }
        }
    }
}
