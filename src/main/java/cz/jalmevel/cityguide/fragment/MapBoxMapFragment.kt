/*
 * Creates an osmdroid MapView in code and keeps it in mapView from onCreateView until
 * onDestroyView, passing resume and pause on to it. onViewCreated picks where the items come from
 * based on the arguments, and every source ends in showItems, which adds markers and then centres
 * or fits the map. A marker tap goes to onItemClick, which does nothing here. SectionMapFragment
 * replaces the map with a detail fragment, and SectionMapFragmentOld goes through the activity's
 * navigator; its newInstance writes the argument keys the base class reads.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.lets
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import java.io.File

/**
 * A map (OpenStreetMap tiles through osmdroid) with a marker per item that has coordinates. A
 * tapped marker opens the item. Without a network the markers stay, over empty tiles.
 */
open class MapBoxMapFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so showItems and the lifecycle forwards do
     * nothing while no view exists.
     */
    private var mapView: MapView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // The osmdroid configuration is global and is set before the MapView is made, so the tile
        // cache sits under the app's cache directory and the package name serves as the user
        // agent.
        Configuration.getInstance().apply {
            userAgentValue = context.packageName
            osmdroidBasePath = File(context.cacheDir, "osmdroid")
            osmdroidTileCache = File(osmdroidBasePath, "tiles")
        }
        return MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            // The starting zoom; showItems replaces it when it fits more than one point.
            controller.setZoom(14.0)
            mapView = this
        }
    }

    /**
     * The items come whole ("ITEMS"), by guid ("ITEM_GUIDS") or as the items of a section
     * ("SECTION_GUID").
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments no items are loaded and the map stays empty.
        val args = arguments ?: return
        @Suppress("UNCHECKED_CAST")
        val items = args.getSerializable(ITEMS) as? ArrayList<ItemFull>
        val guids = args.getLongArray("ITEM_GUIDS")
        // Only the first source present is used, in this order; for example, a bundle holding both
        // ITEMS and ITEM_GUIDS shows the serialized items.
        if (items != null) {
            showItems(items)
        } else if (guids != null) {
            // The view model is scoped to this fragment. Posting the guids makes itemsEager query
            // them, and its null result is shown as no items.
            val model = ViewModelProvider(this)[SectionViewModel::class.java]
            model.itemsGuid.postValue(ArrayList(guids.toList()))
            model.itemsEager.observe(viewLifecycleOwner) { showItems(it.orEmpty()) }
        } else if (args.containsKey("SECTION_GUID")) {
            DB.sectionDao().loadFullByGuid(args.getLong("SECTION_GUID")).observe(viewLifecycleOwner) { showItems(it.items) }
        }
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
        // The toolbar is set from SECTION_COLOR and SECTION_TITLE on every resume; a missing color
        // reads as 0 from getInt.
        val args = arguments ?: return
        (activity as? MainActivity)?.showToolbar(args.getInt("SECTION_COLOR"), args.getString("SECTION_TITLE"), true)
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference makes any later showItems call return early instead of touching a
        // destroyed view.
        mapView = null
    }

    /** A marker per item with coordinates, and the map fitted around them. */
    fun showItems(items: List<ItemFull>) {
        val map = mapView ?: return
        // Only items that yield a point are kept for fitting, and each item's marker is added as
        // its point is made.
        val points = items.mapNotNull { item ->
            lets(item.latitude, item.longitude) { lat, lon ->
                GeoPoint(lat, lon).also { point ->
                    map.overlays.add(Marker(map).apply {
                        position = point
                        title = item.title
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                        // Returning true marks the tap as handled, so osmdroid's default marker
                        // handling is skipped.
                        setOnMarkerClickListener { _, _ -> onItemClick(item); true }
                    })
                }
            }
        }
        when {
            // A single point is only centred at the current zoom, since a box around one point has
            // no size to fit.
            points.size == 1 -> map.controller.setCenter(points[0])
            // items from the database arrive after the first layout, when a first-layout listener is no longer called
            points.size > 1 && map.isLayoutOccurred -> map.zoomToBoundingBox(BoundingBox.fromGeoPoints(points).increaseByScale(1.2f), false)
            // Before the first layout the view has no size, so fitting waits for the layout
            // listener. increaseByScale(1.2f) widens the box's span by 20%, which keeps edge
            // markers off the border. With no points the camera is left as it is.
            points.size > 1 -> map.addOnFirstLayoutListener { _, _, _, _, _ ->
                map.zoomToBoundingBox(BoundingBox.fromGeoPoints(points).increaseByScale(1.2f), false)
            }
        }
        // Redraws so new markers appear even when the camera did not move, for example when no
        // item has a point.
        map.invalidate()
    }

    /**
     * Does nothing here; subclasses decide what a tap opens.
     */
    open fun onItemClick(item: ItemFull) {}

    companion object {
        /**
         * The argument key for a serialized ArrayList of ItemFull; the other argument keys are
         * written as string literals.
         */
        const val ITEMS = "ITEMS"
    }
}

/**
 * The section map: a tapped item opens in getDetailFragment.
 */
open class SectionMapFragment : MapBoxMapFragment() {

    /**
     * Open so a subclass can show another detail screen; the item is passed serialized under
     * ITEM_FULL.
     */
    open fun getDetailFragment(item: ItemFull): Fragment = DetailFragment().apply {
        arguments = Bundle().apply { putSerializable("ITEM_FULL", item) }
    }

    override fun onItemClick(item: ItemFull) {
        val fm = parentFragmentManager
        // Replaces the container that holds this fragment, found through its own id, and puts the
        // map on the back stack so back returns to it.
        fm.beginTransaction().addToBackStack(null).replace(id, getDetailFragment(item)).commit()
    }
}

/**
 * The older map screen: a tapped item opens through the navigator.
 */
class SectionMapFragmentOld : MapBoxMapFragment() {

    /**
     * A missing SECTION_COLOR gives 0 from getInt rather than null.
     */
    override fun onItemClick(item: ItemFull) {
        (activity as? MainActivity)?.navigator?.navigateToDetail(item, sectionColor = arguments?.getInt("SECTION_COLOR"))
    }

    companion object {
        /**
         * A null list or null color is left out of the bundle, so onViewCreated falls through to
         * the next source. The guids are stored as a long array under ITEM_GUIDS.
         */
        fun newInstance(items: ArrayList<ItemFull>?, itemGuids: ArrayList<Long>?, sectionTitle: String, sectionColor: Int?, path: String? = null) =
            SectionMapFragmentOld().apply {
                arguments = Bundle().apply {
                    items?.let { putSerializable(ITEMS, it) }
                    itemGuids?.let { putLongArray("ITEM_GUIDS", it.toLongArray()) }
                    putString("SECTION_TITLE", sectionTitle)
                    sectionColor?.let { putInt("SECTION_COLOR", it) }
                }
            }
    }
}
