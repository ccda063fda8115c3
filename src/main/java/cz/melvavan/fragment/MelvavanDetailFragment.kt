/*
 * Shows a scrolling detail page built as a list of widgets, either for one item or for several
 * items merged into one page. showData reads the fragment arguments and picks one of four sources:
 * a guid list, an item passed whole with guid -1, an item whose guid is posted to the view model,
 * or a bare guid. It posts the keys to the shared viewModel, observes the results, and optionally
 * first waits for the linked places named in the item's POIS attribute. Each result goes to one of
 * the two logic overloads, which fill a MyDynamicWidgetListModel in a fixed order, give it to the
 * adapter and then hide the loading state. newInstance writes the argument keys that showData
 * reads, and the section title survives recreation through onSaveInstanceState and onCreate.
 */
package cz.melvavan.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.extractAttrs
import cz.jalmevel.cityguide.widget.ListItemWidgetPoi
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_gallery.PhotoPagerFragment
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.notBlank
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.html.parser.HTMLParser
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab
import cz.melvavan.MelvavanNavigationController
import cz.melvavan.R
import cz.melvavan.widget.ExpandableHtmlTextWidget
import cz.melvavan.widget.ExpandableWidgetForWidgets
import cz.melvavan.widget.GallerySliderWidget
import cz.melvavan.widget.GallerySliderWidget.SliderItem
import cz.melvavan.widget.MelvavanRatingWidget
import cz.melvavan.widget.MelvavanW
import timber.log.Timber
import java.util.Locale

class MelvavanDetailFragment : DetailFragment() {
    /**
     * Points at the last rating widget built by the single-item logic, so it stays reachable after
     * the model is handed to the adapter. It is null until an item with both a rating and an id
     * attribute has been drawn.
     */
    var ratingw: MelvavanRatingWidget? = null

    /**
     * Empty until onCreate restores it or one of the logic overloads replaces it with the page
     * title.
     */
    override var sectionTitle: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the "title" key that onSaveInstanceState writes. On a first creation there is no
        // saved state, so the title starts empty. The SECTION_TITLE argument is not consulted
        // here.
        sectionTitle = savedInstanceState?.getString("title") ?: ""
    }

    /**
     * Shows the toolbar in the section color with the current title and the third flag set, and
     * turns bottom navigation off while this screen is shown.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)
        (activity as MainActivity).handleBottomNavigation(false)

    }

    /**
     * Adds no menu items of its own; whatever the base class inflates is all the menu there is.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Branches are checked in order, so a guid list wins even when an item was also passed. Every
     * branch that draws ends in one of the logic overloads. Every branch that finds nothing shows
     * the unavailable-content toast and goes back.
     */
    override fun showData() {
        val item = arguments?.getSerializable(ITEM_FULL) as? ItemFull
        // The safe cast checks only that the value is an ArrayList; the Long element type is not
        // checked at runtime.
        val items = arguments?.getSerializable(ITEMS_GUID) as? ArrayList<Long>
        if (items != null) {
            // The guid list goes to the view model, and drawing waits for itemsEager to emit the
            // loaded items.
            viewModel?.itemsGuid?.postValue(items)
            viewModel?.itemsEager?.observe(this) {
                // A null emission means the items could not be loaded. The screen leaves, and the
                // return stops this emission from drawing anything.
                if (it == null) {
                    Toast.makeText(appContext, appContext.getString(R.string.unavailable_content), Toast.LENGTH_SHORT).show()
                    activity?.onBackPressed()
                    return@observe
                }

                // Collects the place urls from every item's first POIS attribute, in item order,
                // without removing duplicates. For example, values "a, b" and "b" give ["a", "b",
                // "b"].
                val urls = mutableListOf<String>()
                for (itemFull in it) {
                    itemFull.extractAttrs(AttributeType.POIS).firstOrNull()?.let {
                        it.value?.split(',')?.forEach {
                            urls.add(it.trim())
                        }
                    }
                }

                // When any url was found, drawing waits for itemPois, so the page and its places
                // appear together. Otherwise the items are drawn at once with no places section.
                if (urls.isNotEmpty()) {
                    viewModel?.itemPoisUrls?.postValue(urls)
                    viewModel?.itemPois?.observe(this) { pois ->
                        logic(it, pois)
                    }
                } else {
                    logic(it)
                }

            }
        } else if (item != null && item.guid == -1L) {
            // An item with guid -1 is drawn straight from the arguments, with no view model
            // involved.
            logic(item)
        } else if (item != null && item.guid != -1L) {
            // The guid is still posted, but the page is drawn from the passed item rather than
            // from a reload.
            viewModel?.itemGuid?.postValue(item.guid)

            // The result is null when there is no POIS attribute or its value is null. A blank
            // value still splits into one empty string, so urls is then non-empty and places are
            // requested.
            val urls = item.extractAttrs(AttributeType.POIS).firstOrNull()?.value?.split(',')?.map{ it.trim() }

            if (urls != null && urls.isNotEmpty()) {
                viewModel?.itemPoisUrls?.postValue(urls)
                viewModel?.itemPois?.observe(this) { pois ->
                    logic(item, pois)
                }
            } else {
                logic(item)
            }
        } else {

            // Bundle.getLong returns 0 for a missing key, so itemGUID is null only when the
            // fragment has no arguments at all. A missing key leads to guid 0 being posted.
            val itemGUID = arguments?.getLong(ITEM_GUID)

            if (itemGUID != null) {
                viewModel?.itemGuid?.postValue(itemGUID)
                // itemEager delivers the single loaded item for the posted guid, and null when
                // none exists.
                viewModel?.itemEager?.observe(this) {
                    if (it == null) {
                        Toast.makeText(appContext, appContext.getString(R.string.unavailable_content), Toast.LENGTH_SHORT).show()
                        activity?.onBackPressed()
                        return@observe
                    }

                    val urls = it.extractAttrs(AttributeType.POIS).firstOrNull()?.value?.split(',')?.map{ it.trim() }

                    if (urls != null && urls.isNotEmpty()) {
                        viewModel?.itemPoisUrls?.postValue(urls)
                        viewModel?.itemPois?.observe(this) { pois ->
                            logic(it, pois)
                        }
                    } else {
                        logic(it)
                    }

                }
            } else {
                // Reached only without arguments: the user is told and the screen closes.
                Toast.makeText(appContext, appContext.getString(R.string.unavailable_content), Toast.LENGTH_SHORT).show()
                activity?.onBackPressed()
            }
        }
    }

    /**
     * Merges several items into one page with a fixed title. Images from all items share one
     * preview or slider. Then each item contributes its title, subtitle, main text and expandable
     * sections in list order, and one places section follows. Unlike the single-item overload,
     * there are no ratings, map button or attachments.
     */
    fun logic(items: List<ItemFull>, poiItems: List<ItemFull>? = null) {
        sectionTitle = "Celý program zájezdu"
        (activity as MainActivity).supportActionBar?.title = sectionTitle

        val model = MyDynamicWidgetListModel()

        // record images for the gallery
        val moreImages = mutableListOf<Attribute>()
        // Holds only images with a url or a resolvable path, in attribute order, for the
        // full-screen gallery.
        val photos = mutableListOf<PhotoPagerFragment.Photo>()

        items.forEach { item ->
            moreImages.addAll(item.extractAttrs(AttributeType.SLIDER_IMAGE))
        }
        // First usable image: its guid, its local uri or url, and its value, which is used below
        // as a scale hint.
        var previewImage: Triple<Long?, String, String?>? = null
        moreImages.forEach { attribute ->
            val isFileOnDevice = !attribute.path?.value.isNullOrBlank()

            // An image with neither a non-blank url nor a non-blank path is left out of the
            // gallery and cannot become the preview.
            if ((!attribute.url.isNullOrBlank()) || isFileOnDevice) {

                var localUri: String? = null
                if (isFileOnDevice) {
                    // When no local path is resolved, localUri stays null and the photo falls back
                    // to the attribute's url.
                    val file = PreparatorUtils.getLocalFilePath(attribute.path!!.value)
                    val uri = if (file != null) {
                        Uri.parse(file)
                    } else {
                        null
                    }
                    localUri = uri?.toString()
                }

                // Only the first qualifying image becomes the preview. Because the condition
                // requires the uri or the url to be non-null, the empty-string fallback below is
                // never used.
                if (previewImage == null && (localUri != null || attribute.url != null)) {
                    previewImage = Triple(attribute.guid, localUri ?: attribute.url ?: "", attribute.value)
                }

                // record for photopager
                val p = PhotoPagerFragment.Photo()
                // The guid is stored as the photo id, and the same guid is what the click
                // listeners below hand over with the photo list.
                p.id = attribute.guid

                if (localUri != null) {
                    p.path = localUri
                } else {
                    p.url = attribute.url
                }
                photos.add(p)
            }
        }

        // logic preview image / slider
        if (previewImage != null && (moreImages.isEmpty() || moreImages.size <= 1)) {
            // show single image as preview
            val scaleType = if (previewImage?.third == "centerInside") ImageView.ScaleType.CENTER_INSIDE else ImageView.ScaleType.CENTER_CROP
            // A single preview is used only when there is at most one image attribute. For
            // example, one image gives a preview and two give a slider. A value of "centerInside"
            // fits the whole image; any other value crops it to fill.
            val previewWidget = W.detailImageWidget((previewImage!!.second), scaleType)
            // A null guid is passed as 0.
            previewWidget.setOnClickListener(getOpenGalleryClickListener(photos, previewImage?.first ?: 0))

            model.add(previewWidget)

        } else {
            //show slider here

            val slides = mutableListOf<SliderItem>()
            // Every image attribute becomes a slide, including those left out of the gallery. Each
            // slide gets the raw url and path, not the resolved local uri.
            moreImages.indices.forEach { index ->
                val moreImage = moreImages[index]
                val url = moreImage.url
                val path = moreImage.path?.value
                val action = getOpenGalleryClickListener(photos, moreImages[index].guid ?: 0)

                // The first three slide fields are left empty or null; only the image source and
                // the click action are set.
                slides.add(SliderItem("", "", null, url, path, action))
            }

            if (slides.isNotEmpty()) {
                // Not added when there are no image attributes, so such pages start directly with
                // text.
                val sliderWidget = GallerySliderWidget()
                sliderWidget.setPaddingBottomPx(0)
                sliderWidget.setPaddingRightPx(0)
                sliderWidget.setPaddingLeftPx(0)
                sliderWidget.setPaddingTopPx(0)
                sliderWidget.list = ArrayList(slides)

                model.add(sliderWidget)
            }
        }

        // other content
        items.forEach { item ->

            if (!item.title.isNullOrBlank()) {
                // Each item's title is shown bold at 17dp with no bottom padding, so the subtitle
                // sits close under it.
                model.add(TextWidget().apply {
                    setText(item.title!!)
                    setTextColor(appContext.getETColor(R.color.colorPrimaryDark))
                    setTextSize(17F.dp)
                    setTypeface(Typeface.BOLD)
                    setPaddingBottomPx(0)
                })
            }

            // The subtitle uses 1.5 line spacing and an 8dp gap above.
            if (!item.subtitle.isNullOrBlank()) {
                model.add(TextWidget().apply {
                    setPaddingTopPx(8.dp)
                    setTextSize(16F.dp)
                    setLinespacingMultiplier(1.5f)
                    setPaddingBottomPx(0)
                    setText(item.subtitle!!)
                    setTextColor(appContext.getETColor(R.color.colorPrimary))
                })
            }

            // structured content
            if (!item.textBlocks.isNullOrBlank()) {
                // Main text precedence is textBlocks, then textHtml, then plain text, and only the
                // first non-blank one is shown. The HTML is converted to a string and fed to the
                // same block renderer as textBlocks. A 16dp space follows whichever one was used.
                model.addAll(BlockRenderer.getWidgetsFromJson(item.textBlocks!!))
                model.add(SpaceWidget().apply { setHeightPx(16.dp) })
            } else if (!item.textHtml.isNullOrBlank()) {
                model.addAll(BlockRenderer.getWidgetsFromJson(HTMLParser().parseToString(item.textHtml!!)))
                model.add(SpaceWidget().apply { setHeightPx(16.dp) })
            } else if (!item.text.isNullOrBlank()) {
                model.add(TextWidgetWithChromeTab().apply {
                    // The non-blank check above means the "Text" fallback is not reached.
                    setText(item.text ?: "Text")
                    setLinkColor(sectionColor)
                    setToolbarColor(sectionColor)
                    setLinespacingMultiplier(1.5f)
                    // Link taps inside the text are handed to openLink with the url and its index.
                    setOnLinkClick { url, index -> openLink(url, index) }
                })
                model.add(SpaceWidget().apply { setHeightPx(16.dp) })
            }

            // Each attribute is checked for text, textBlocks and textHtml independently. One
            // attribute can therefore add up to three expandable sections with the same title,
            // each followed by a separator. For example, text plus textHtml gives two.
            item.extractAttrs(AttributeType.EXPANDABLE_HTML)?.forEach {
                if (it.text != null) {
                    model.add(ExpandableHtmlTextWidget().apply {
                        setPaddingBottomPx(0)
                        setPaddingRightPx(0)
                        setPaddingLeftPx(0)
                        setPaddingTopPx(0)
                        title = it?.value ?: ""
                        text = it?.text ?: ""
                    })
                    model.add(MelvavanW.separatorWidget().apply { setPaddingTopPx(16.dp) })
                }
                if (it?.textBlocks != null) {
                    model.add(ExpandableWidgetForWidgets().apply {
                        setPaddingBottomPx(0)
                        setPaddingRightPx(0)
                        setPaddingLeftPx(0)
                        setPaddingTopPx(0)
                        title = it?.value ?: ""
                        // textBlocks is only checked for null, so a blank value still reaches the
                        // renderer.
                        widgets = BlockRenderer.getWidgetsFromJson(it?.textBlocks!!)
                    })
                    model.add(MelvavanW.separatorWidget().apply { setPaddingTopPx(16.dp) })
                }
                if (it?.textHtml != null) {
                    val txt = HTMLParser().parseToString(it.textHtml!!)
                    model.add(ExpandableWidgetForWidgets().apply {
                        setPaddingBottomPx(0)
                        setPaddingRightPx(0)
                        setPaddingLeftPx(0)
                        setPaddingTopPx(0)
                        title = it?.value ?: ""
                        widgets = BlockRenderer.getWidgetsFromJson(txt)
                    })
                    model.add(MelvavanW.separatorWidget().apply { setPaddingTopPx(16.dp) })
                }
            }
        }

        // visited places
        poiItems?.let { pois ->
            if (pois.isNotEmpty()) {
                // The label is upper-cased with the device locale and followed by a colon.
                val placesHeader = W.detailHeaderWidget("Navštívená místa".uppercase(Locale.getDefault()) + ":")
                placesHeader.setTextColor(appContext.getETColor(R.color.colorAccent))
                model.add(placesHeader)
                model.add(MelvavanW.separatorWidget())
                // Each place becomes one row followed by a separator, in the order itemPois
                // delivered them.
                pois.forEach { poi ->
                    model.add(ListItemWidgetPoi().apply {
                        setPaddingRightPx(8.dp)
                        setPaddingTopPx(8.dp)
                        setPaddingBottomPx(8.dp)
                        setPaddingLeftPx(0)

                        setTitleText(poi.title ?: "Bod zájmu")
                        // A local thumbnail path, when present, wins over the thumbnail url.
                        if (poi.thumbnailPath != null) {
                            setIconUrl(poi.thumbnailPath?.value)
                        } else {
                            setIcon(Icon(poi.thumbnailUrl))
                        }
                        setOnClickListener {
                            // Navigation happens only while the fragment is attached. If the
                            // navigator is not a MelvavanNavigationController, the tap does
                            // nothing.
                            if (activity != null) {
                                (navigator as? MelvavanNavigationController)?.navigateToDetail(poi, sectionColor = sectionColor)
                            }
                        }
                    })
                    model.add(MelvavanW.separatorWidget())
                }
            }
        }

        // update and show ui
        w.adapter?.updateData(model)
        // The loading state is hidden only after the adapter has the finished model.
        w.hideLoading()
    }


    /**
     * Saves the current title under the key that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("title", sectionTitle)
        super.onSaveInstanceState(outState)
    }

    /**
     * Builds the page for one item, in this order: images, title, subtitle, ratings, map or place
     * button, main text, expandable sections sorted by guid, linked places, and attachments. The
     * same item is passed again whenever the page is redrawn, so this method must rebuild
     * everything from the item and poiItems alone.
     */
    override fun logic(
        item: ItemFull,
        poiItems: List<ItemFull>?,
    ) {
        // Falls back to "Detail" for both the stored title and the action bar.
        sectionTitle = item.title ?: "Detail"
        (activity as MainActivity).supportActionBar?.title = item.title ?: "Detail"
        val model = MyDynamicWidgetListModel()
        // record images for the gallery
        val extractAttrs = item.extractAttrs(AttributeType.SLIDER_IMAGE)
        // Holds only images with a url or a resolvable path; the slider below still uses every
        // image attribute.
        val photos = mutableListOf<PhotoPagerFragment.Photo>()

        var previewImage: Triple<Long?, String, String?>? = null
        extractAttrs.forEach { attribute ->
            val isFileOnDevice = !attribute.path?.value.isNullOrBlank()

            if ((!attribute.url.isNullOrBlank()) || isFileOnDevice) {

                var localUri: String? = null
                if (isFileOnDevice) {
                    val file = PreparatorUtils.getLocalFilePath(attribute.path!!.value)
                    val uri = if (file != null) {
                        Uri.parse(file)
                    } else {
                        null
                    }
                    localUri = uri?.toString()
                }

                if (previewImage == null && (localUri != null || attribute.url != null)) {
                    // Only the first qualifying image becomes the preview. The empty-string
                    // fallback cannot be reached, because one of uri or url is non-null here.
                    previewImage = Triple(attribute.guid, localUri ?: attribute.url ?: "", attribute.value)
                }
                // record for photopager
                val p = PhotoPagerFragment.Photo()
                p.id = attribute.guid

                if (localUri != null) {
                    p.path = localUri
                } else {
                    p.url = attribute.url
                }
                photos.add(p)
            }
        }

        // logic preview image / slider
        if (previewImage != null && (extractAttrs.isEmpty() || extractAttrs.size <= 1)) {
            // show single image as preview
            val scaleType = if (previewImage?.third == "centerInside") ImageView.ScaleType.CENTER_INSIDE else ImageView.ScaleType.CENTER_CROP
            // One image attribute gives a cropped or "centerInside" preview; two or more give the
            // slider.
            val previewWidget = W.detailImageWidget((previewImage!!.second), scaleType)
            previewWidget.setOnClickListener(getOpenGalleryClickListener(photos, previewImage?.first ?: 0))

            model.add(previewWidget)

        } else {
            //show slider here

            val slides = mutableListOf<SliderItem>()
            extractAttrs.indices.forEach { index ->
                val moreImage = extractAttrs[index]
                val url = moreImage.url
                val path = moreImage.path?.value
                // A null guid is passed as 0.
                val action = getOpenGalleryClickListener(photos, extractAttrs[index].guid ?: 0)

                slides.add(SliderItem("", "", null, url, path, action))
            }

            if (slides.isNotEmpty()) {
                val sliderWidget = GallerySliderWidget()
                sliderWidget.setPaddingBottomPx(0)
                sliderWidget.setPaddingRightPx(0)
                sliderWidget.setPaddingLeftPx(0)
                sliderWidget.setPaddingTopPx(0)
                sliderWidget.list = ArrayList(slides)

                model.add(sliderWidget)
            }
        }
        // other content
        if (!item.title.isNullOrBlank()) {
            model.add(TextWidget().apply {
                setText(item.title!!)
                setTextColor(appContext.getETColor(R.color.colorPrimaryDark))
                setTextSize(17F.dp)
                setTypeface(Typeface.BOLD)
                // Here the title keeps an 8dp bottom gap, unlike in the multi-item page.
                setPaddingBottomPx(8.dp)
            })
        }

        if (!item.subtitle.isNullOrBlank()) {
            model.add(TextWidget().apply {
                setPaddingTopPx(8.dp)
                setTextSize(16F.dp)
                setPaddingBottomPx(0)
                setLinespacingMultiplier(1.5f)
                setText(item.subtitle!!)
                setTextColor(appContext.getETColor(R.color.colorPrimary))
            })
        }

        // hodnoceni
        item.extractAttrs(AttributeType.RATING).forEach { attribute ->
            val ratingWidget = item.extractAttrs(AttributeType.MELVAVAN_ID).firstOrNull()?.let { idAttribute ->
                idAttribute.value?.let { poiId ->

                    MelvavanRatingWidget().apply {
                        poiID = poiId
                        // The value must parse as a float, so "4.5" gives 4.5 and "4,5" gives
                        // null. The count text is passed through unparsed.
                        rating = attribute.value?.toFloatOrNull()
                        count = attribute.text
                        // The tap opens the rating dialog through the child fragment manager. The
                        // delegate holds this fragment, the rating attribute and the id value.
                        clickOnRate = android.view.View.OnClickListener {
                            val controller = navigator as MelvavanNavigationController
                            val delegate = MelvavanRatingDelegate(this@MelvavanDetailFragment, attribute, poiId)
                            controller.navigateToRatingDialogFragment(poiId, delegate, childFragmentManager)
                        }
                        // With several RATING attributes, each one is built in turn, so this ends
                        // up pointing at the last one.
                        ratingw = this
                    }
                }
            }

            // Nothing is added for this rating when the item has no MELVAVAN_ID attribute or its
            // value is null.
            ratingWidget?.let { widget ->
                model.add(widget)
                // The separator is inset 16dp on both sides, unlike the full-width separators
                // elsewhere.
                model.add(MelvavanW.separatorWidget().apply { setMarginLeftPx(16.dp); setMarginRightPx(16.dp) })
            }
        }

        // buttony
        val gpx = item.extractAttrs(AttributeType.GPX).firstOrNull()
        
        // True only when the first GPX attribute has a non-blank path value. It is used only to
        // show the arrow on the map button.
        val hasGpx = if (gpx != null && gpx.path != null && gpx.path!!.value != null && gpx.path!!.value!!.isNotBlank()) true else false

        // The fallback after ?: runs whenever lets yields null.
        lets(item.longitude, item.latitude) { _, _ ->
            // map button for items with coordinates
            val mapButton = W.basicButtonWidget()
            mapButton.setIconUrl("assets://poi")
            // A blank place still trims to an empty title rather than falling back to the section
            // title; only a null place does that.
            mapButton.setTitle(item.place?.trim() ?: sectionTitle)
            // The arrow is hidden unless a GPX track exists.
            mapButton.setHideArrow(!hasGpx)
            // The map opens with the section title that was set above from the item.
            mapButton.setOnClickListener { showMap(sectionTitle, item) }
            model.add(mapButton)
        } ?: run {
            if (!item.place.isNullOrBlank()) {
                // Unlike the map button, this button gets no click listener and its arrow is
                // always hidden.
                val placeButton = W.basicButtonWidget()
                placeButton.setIconUrl("assets://poi")
                placeButton.setTintColor(EtColorRes(R.color.wrongColor))
                placeButton.setTextColor(EtColorRes(R.color.black))
                placeButton.setTitle(item.place!!.trim())
                placeButton.setHideArrow(true)
                model.add(placeButton)
            }
        }

        // The HTML is the text: when there are no text blocks it is shown by the link-aware text
        // widget below instead of being parsed into blocks, and any earlier text gives way to it,
        // to nothing when there is no HTML. The passed item stays as it is, as the detail is drawn
        // again from it when its places change (a rating).
        val text = item.textHtml

        // structured content
        if (!item.textBlocks.isNullOrBlank()) {
            // textBlocks wins over the HTML text when both are present.
            model.addAll(BlockRenderer.getWidgetsFromJson(item.textBlocks!!))
            model.add(SpaceWidget().apply { setHeightPx(16.dp) })
        } else if (!text.isNullOrBlank()) {
            model.add(TextWidgetWithChromeTab().apply {
                setText(text)
                setLinkColor(sectionColor)
                setToolbarColor(sectionColor)
                setLinespacingMultiplier(1.5f)
                setOnLinkClick { url, index -> openLink(url, index) }
            })
            model.add(SpaceWidget().apply { setHeightPx(16.dp) })
        }

        // Sections are sorted by guid, with null guids first. A non-null textBlocks value always
        // takes this branch, so a blank one adds nothing and the item's textHtml is then not
        // tried.
        item.extractAttrs(AttributeType.EXPANDABLE_HTML).sortedBy { it.guid }.forEach {
            if (it.textBlocks != null) {
                if (it.textBlocks!!.isNotBlank()) {
                    model.add(ExpandableWidgetForWidgets().apply {
                        setPaddingBottomPx(0)
                        setPaddingRightPx(0)
                        setPaddingLeftPx(0)
                        setPaddingTopPx(0)
                        title = it?.value ?: ""
                        widgets = BlockRenderer.getWidgetsFromJson(it?.textBlocks!!)
                    })
                    model.add(MelvavanW.separatorWidget().apply { setPaddingTopPx(16.dp) })
                }
            } else if (it?.textHtml != null) {
                // Used only when textBlocks is null; the HTML is converted and rendered as blocks
                // inside the section.
                val txt = HTMLParser().parseToString(it.textHtml!!)
                model.add(ExpandableWidgetForWidgets().apply {
                    setPaddingBottomPx(0)
                    setPaddingRightPx(0)
                    setPaddingLeftPx(0)
                    setPaddingTopPx(0)
                    title = it?.value ?: ""
                    widgets = BlockRenderer.getWidgetsFromJson(txt)
                })
                model.add(MelvavanW.separatorWidget().apply { setPaddingTopPx(16.dp) })
            }
        }

        // linked places
        if (poiItems?.isNotEmpty() == true) {

            // The header uses the text of the item's first POIS attribute, or "Místa" when there
            // is none. It is upper-cased with the device locale and ends in a colon.
            val placesHeader = W.detailHeaderWidget("${item.attributes.firstOrNull { it.type == AttributeType.POIS.value }?.text ?: "Místa"}".uppercase(Locale.getDefault()) + ":")
            placesHeader.setTextColor(appContext.getETColor(R.color.colorAccent))
            model.add(placesHeader)
            model.add(MelvavanW.separatorWidget())
            // Each place gets one row and a separator. A tap navigates to that place's detail in
            // the current section color.
            poiItems.forEach { poi ->
                model.add(ListItemWidgetPoi().apply {
                    setPaddingRightPx(8.dp)
                    setPaddingTopPx(8.dp)
                    setPaddingBottomPx(8.dp)
                    setPaddingLeftPx(0)

                    setTitleText(poi.title ?: "Bod zájmu")
                    if (poi.thumbnailPath != null) {
                        setIconUrl(poi.thumbnailPath?.value)
                    } else {
                        setIcon(Icon(poi.thumbnailUrl))
                    }
                    setOnClickListener {
                        if (activity != null) {
                            (navigator as? MelvavanNavigationController)?.navigateToDetail(poi, sectionColor = sectionColor)
                        }
                    }
                })
                model.add(MelvavanW.separatorWidget())
            }
        }

        // Collects PDF, online image and online file attachments into one list, so the numbering
        // and the gallery below span all three types.
        val attachmentsAttributes = item.extractAttrs(AttributeType.ATTACHMENT_PDF, AttributeType.ONLINE_IMAGE, AttributeType.FILE_ONLINE)
        if (attachmentsAttributes.isNotEmpty()) {
            val headerWidget = W.detailHeaderWidget(R.string.detail_header_attachments)
            headerWidget.setPaddingBottomPx(0.dp)

            model.add(headerWidget)

            // The index counts across all three types. For example, an untitled third attachment
            // is labelled "Příloha č. 3".
            attachmentsAttributes.forEachIndexed { index, attribute ->

                val label = attribute.text.notBlank() ?: "Příloha č. ${index + 1}"

                when (attribute.type) {
                    // PDFs open their url in an external viewer. Starting from the application
                    // context requires FLAG_ACTIVITY_NEW_TASK. Nothing happens when the url is
                    // null.
                    AttributeType.ATTACHMENT_PDF.value -> {
                        val icon = "assets://web"
                        model.add(
                            W.detailButtonWidget(label, icon, sectionColor) {
                                attribute.url?.let { url ->
                                    appContext.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    )
                                }
                            }
                        )

                    }

                    else -> {
                        // Any non-PDF attachment opens the gallery.
                        val icon = "assets://spoon"
                        model.add(
                            W.detailButtonWidget(label, icon, sectionColor) {
                                // open all attachments in the gallery, starting at this one
                                val photos = ArrayList<PhotoPagerFragment.Photo>()
                                // Every attachment goes into the gallery by url, PDFs included.
                                // The tapped one's guid, or 0, selects where the gallery starts.
                                attachmentsAttributes.forEach { attachment ->
                                    photos.add(PhotoPagerFragment.Photo().apply {
                                        id = attachment.guid
                                        url = attachment.url
                                    })
                                }
                                getOpenGalleryClickListener(photos, attribute.guid ?: 0).onClick(view)
                            }
                        )
                    }
                }

            }

        }

        // update and show ui
        w.adapter?.updateData(model)
        // The loading state is hidden only after the adapter has the finished model.
        w.hideLoading()
    }


    /**
     * Being offline only triggers a long warning toast; the map still opens, showing just this
     * item with the given title and the section color.
     */
    override fun showMap(title: String, item: ItemFull) {
        if(!isNetworkAvailable()) {
            toast(appContext, "Nebylo nalezeno internetové připojení, mapa může být nekompletní.", Toast.LENGTH_LONG)
        }
        (navigator as? MelvavanNavigationController)?.navigateToSectionMapFragment(arrayListOf(item), sectionTitle = title, sectionColor = sectionColor)

    }

    /**
     * Returns true only when the active network is reported as connected; a missing active network
     * gives false.
     */
    fun isNetworkAvailable(): Boolean {
        var isAvailable = false
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (cm.activeNetworkInfo != null) {
            val ni = cm.activeNetworkInfo
            if (ni?.isConnected == true) {
                isAvailable = true
            }
        }
        return isAvailable
    }


    /**
     * Adds nothing beyond the base class's teardown.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Argument keys shared by newInstance and showData.
     */
    companion object {
        const val ITEM_FULL = "ITEM_FULL"
        const val ITEM_GUID = "ITEM_GUID"
        const val NOTE_ACTION_URL = "NOTE_ACTION_URL"
        const val SECTION_COLOR = "SECTION_COLOR"
        const val SECTION_TITLE = "SECTION_TITLE"
        const val ITEMS_GUID = "ITEMS_GUID"

        /**
         * An itemGuid given alongside an item is written after the item's own guid, so it replaces
         * it. For example, an item with guid 5 and itemGuid 7 stores ITEM_GUID 7. The section
         * color is always written, defaulting to the default section color.
         */
        fun newInstance(item: ItemFull? = null,
                        itemGuid: Long? = null,
                        sectionColor: Int = etColor(R.color.defaultSectionColor),
                        noteActionUrl: String? = null,
                        itemsGuid: ArrayList<Long>? = null,
                        fromMap: Boolean = false): MelvavanDetailFragment {

            val f = MelvavanDetailFragment()
            // Only logs; the fragment is still built. Without a guid list, showData then falls
            // through to guid 0 from getLong.
            if (item == null && itemGuid == null) Timber.e("Inicializujes Detail bez vstupnich dat")
            val b = Bundle()
            if (item != null) {
                b.putSerializable(ITEM_FULL, item)
                b.putLong(ITEM_GUID, item.guid)
                b.putString(SECTION_TITLE, item.title)
            }
            if (itemsGuid != null) b.putSerializable(ITEMS_GUID,  itemsGuid)
            if (itemGuid != null) b.putLong(ITEM_GUID, itemGuid)
            if (noteActionUrl != null) b.putString(NOTE_ACTION_URL, noteActionUrl)
            b.putBoolean("FROM_MAP", fromMap)
            b.putInt(SECTION_COLOR, sectionColor)
            f.arguments = b
            return f

        }
    }

}
