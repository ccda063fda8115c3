/*
 * Renders a swipeable image gallery as one item of a dynamic widget list. bind links the TabLayout
 * to the ViewPager, forces the item height to heightPx and, when list is set, gives the pager an
 * ImagePagerAdapter over it. The adapter builds each page from one SliderItem: it fills the texts
 * and the click listener, then loads the image from a drawable resource, a local file or a URL, in
 * that order of preference. Each page view is also its own page key, which isViewFromObject and
 * destroyItem depend on.
 */
package cz.melvavan.widget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.tabs.TabLayout

import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.GlideUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import cz.melvavan.R

class GallerySliderWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    @LayoutRes
    override val viewLayoutId: Int = R.layout.widget_gallery_slider

    /**
     * Items shown as pages; when null, bind sets no adapter on the pager.
     */
    var list: ArrayList<SliderItem>? = null
    /**
     * Item height in pixels, written into the item's layout params on every bind; defaults to
     * 200.getDp().
     */
    var heightPx: Int = 200.getDp()

    /**
     * Called when the view holder represents the view
     */
    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        val view = holder.itemView

        val tabLayout = view.findViewById<TabLayout>(R.id.tabLayout)
        // Links the tabs to the pager so they follow its pages and selection.
        tabLayout.setupWithViewPager(view.findViewById<ViewPager>(R.id.viewPager))

        // The cast assumes a RecyclerView lays out the item view; any other layout params type
        // throws ClassCastException here.
        val params = view.layoutParams as RecyclerView.LayoutParams
        params.height = heightPx
        view.layoutParams = params

        list?.let {
            view.findViewById<ViewPager>(R.id.viewPager).adapter = ImagePagerAdapter(it)
        }
    }

    /************************************************************************************************************/
    /*                                                                                                          */
    /*       Custom                                                                                             */
    /*                                                                                                          */
    /************************************************************************************************************/

    data class SliderItem(
        var topText: String  = "",
        var bottomText: String = "",
        var imagegRes: Int? = null,
        var url: String? = null,
        var path: String? = null,

        var onClick: View.OnClickListener? = null
    )

    /**
     * Adapter pro widgets
     */
    class ImagePagerAdapter(val listImagesRes: ArrayList<SliderItem>) : PagerAdapter() {
        override fun getCount(): Int {
            return listImagesRes.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return obj === view
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Inflated with no parent, so the layout root's own layout attributes are not applied;
            // the view is attached to container below.
            val view = LayoutInflater.from(container.context).inflate(R.layout.slider_view, null)

            view.setOnClickListener(
                listImagesRes[position].onClick
            )

            val topTextView = view.findViewById<TextView>(R.id.topTextView)
            // Blank covers empty and whitespace-only text, so an item left with the default
            // topText shows no top label.
            if (listImagesRes[position].topText.isBlank()) {
                topTextView.visible(false)
            } else {
                topTextView.visible(true)
                view.findViewById<TextView>(R.id.topTextView).text = listImagesRes[position].topText
            }

            // Bottom text is set even when blank, and its visibility is never changed.
            view.findViewById<TextView>(R.id.bottomTextView).text = listImagesRes[position].bottomText

            // image priority: resource, then local file, then url
            val imagegRes = listImagesRes[position].imagegRes
            // A resource wins even when path or url is also set.
            if (imagegRes != null) {
                GlideUtils.load(imagegRes, view.findViewById<AppCompatImageView>(R.id.appCompactImageView), null, appContext, true)
            } else {
                if (listImagesRes[position].path?.isNotBlank() == true) {
                    // If the local path cannot be resolved, nothing is loaded and url is not
                    // tried.
                    PreparatorUtils.getLocalFilePath(listImagesRes[position].path!!)?.let {
                        // Loads as a bitmap, cached on disk but not in memory, and shows the
                        // placeholder while loading and on error.
                        GlideApp
                            .with(appContext)
                            .asBitmap()
                            .load(it)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(true)
                            .placeholder(R.drawable.placeholder)
                            .error(R.drawable.placeholder)
                            .into(view.findViewById<AppCompatImageView>(R.id.appCompactImageView))
                    }
                } else if (listImagesRes[position].url?.isBlank() == false) {
                    GlideUtils.load(listImagesRes[position].url ?: "", view.findViewById<AppCompatImageView>(R.id.appCompactImageView), null, appContext, true)
                }
            }
            container.addView(view)
            // Returning the view itself as the key lets isViewFromObject compare by identity and
            // lets destroyItem cast it back to View.
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
            container.removeView(view as View)
        }
    }
}
