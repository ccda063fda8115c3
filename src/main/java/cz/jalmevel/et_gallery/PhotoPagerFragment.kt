/*
 * Builds its view in code: a black FrameLayout holding a ViewPager and, unless disabled, a white
 * counter at the bottom centre. All input comes from the arguments Bundle written by newInstance,
 * so the system can recreate the fragment with the same photos and start id. The adapter creates
 * one ImageView per page and Glide fills it. A page-change listener keeps the counter in step with
 * swiping.
 */
package cz.jalmevel.et_gallery

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import java.io.Serializable

/**
 * Full-screen gallery: swipes through the photos, starting at the one with the chosen id, with
 * "n / count" below.
 */
class PhotoPagerFragment : Fragment() {

    /**
     * A photo is shown from its file [path] when it has one, else from its [url].
     */
    class Photo : Serializable {
        var id: Long? = null
        var path: String? = null
        var url: String? = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // Reads back the ArrayList that newInstance stored under ARG_PHOTOS.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val photos = args.getSerializable(ARG_PHOTOS) as ArrayList<Photo>
        val context = requireContext()
        val counter = TextView(context).apply {
            setTextColor(Color.WHITE)
            // 16dp of bottom padding, converted by hand with the screen density.
            setPadding(0, 0, 0, (16 * resources.displayMetrics.density).toInt())
        }
        val pager = ViewPager(context).apply {
            // A generated id lets the ViewPager save and restore its current page along with the
            // view hierarchy.
            id = View.generateViewId()
            adapter = PhotoAdapter(photos)
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    // Positions are zero-based, so the second of five photos reads "2 / 5".
                    counter.text = "${position + 1} / ${photos.size}"
                }
            })
        }
        // An id that is not among the photos starts at the first one.
        val start = photos.indexOfFirst { it.id == args.getLong(ARG_SELECTED_ID) }.coerceAtLeast(0)
        pager.currentItem = start
        // Set here as well because the pager reports no page selection when it stays on page 0.
        counter.text = "${start + 1} / ${photos.size}"
        return FrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
            addView(pager)
            // The counter flag defaults to true when the argument is missing.
            if (args.getBoolean(ARG_SHOW_COUNTER, true)) addView(counter, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        }
    }

    private class PhotoAdapter(val photos: List<Photo>) : PagerAdapter() {

        override fun getCount() = photos.size

        /**
         * Each page's key object is its ImageView itself, so identity is enough.
         */
        override fun isViewFromObject(view: View, `object`: Any) = view === `object`

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val imageView = ImageView(container.context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val photo = photos[position]
            Glide.with(imageView).load(photo.path ?: photo.url).into(imageView)
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Drops pages that have moved out of the pager's offscreen range.
            container.removeView(`object` as View)
        }
    }

    companion object {
        private const val ARG_PHOTOS = "PHOTOS"
        private const val ARG_SELECTED_ID = "SELECTED_ID"
        private const val ARG_SHOW_COUNTER = "SHOW_COUNTER"

        /** [showCounter] false leaves out the "n / count" line. */
        fun newInstance(photos: ArrayList<Photo>, selectedId: Long, showCounter: Boolean = true): PhotoPagerFragment = PhotoPagerFragment().apply {
            arguments = Bundle().apply {
                // ArrayList and Photo are both Serializable, so the list goes into the Bundle as
                // it is.
                putSerializable(ARG_PHOTOS, photos)
                putLong(ARG_SELECTED_ID, selectedId)
                putBoolean(ARG_SHOW_COUNTER, showCounter)
            }
        }
    }
}
