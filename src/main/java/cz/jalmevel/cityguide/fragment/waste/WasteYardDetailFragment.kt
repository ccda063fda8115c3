/*
 * Shows the detail of one waste collection yard as a dynamic widget list and drives a bottom
 * button that either starts sign-in or opens the waste submission flow. loadDetail fetches the
 * yard from WasteRepository, stores the detail and its access flag, restores or clears a prepared
 * submission, then hands the detail to renderDetail; failures go to renderError, or to a
 * session-expired dialog when the request was authenticated. The flags loading, loginInProgress
 * and prepared are shared by loading, rendering, navigation and sign-in, and each change is
 * followed by updateBottomButton so the button label, its enabled state and the options menu stay
 * in step. flowState carries a selection in progress; it is kept only while its ownerId matches
 * WasteAccess.currentOwner(), and it comes back from WasteSelectionFragment as a fragment result
 * under selectionResultKey, which survives recreation.
 */
package cz.jalmevel.cityguide.fragment.waste

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity

import com.google.android.material.button.MaterialButton

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.fragment.EshopProfilFragment
import cz.jalmevel.cityguide.fragment.EshopRegistrationFragment
import cz.jalmevel.cityguide.fragment.IEshopRegistrationDelegate
import cz.jalmevel.cityguide.fragment.IEshopRegistrationDismissDelegate
import cz.jalmevel.cityguide.fragment.cards.CardContentWidget
import cz.jalmevel.cityguide.model.WasteFlowState
import cz.jalmevel.cityguide.model.WasteYard
import cz.jalmevel.cityguide.preparator.NiaRegistrationException
import cz.jalmevel.cityguide.preparator.NoRegistrationException
import cz.jalmevel.cityguide.repository.WasteRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.cityguide.utils.WasteAccess
import cz.jalmevel.cityguide.utils.WasteOpeningHours
import cz.jalmevel.cityguide.utils.WastePreparedFlow
import cz.jalmevel.cityguide.utils.WasteSelection
import cz.jalmevel.cityguide.utils.WasteSubmissionPrefs
import cz.jalmevel.cityguide.utils.WasteSubmissions
import cz.jalmevel.cityguide.widget.ReservationAvailabilityWidget
import cz.jalmevel.cityguide.widget.SlideWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.cityguide.widget.WasteInfoWidget
import cz.jalmevel.et_gallery.PhotoPagerFragment
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.sp
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget

import java.util.UUID

import org.json.JSONObject

class WasteYardDetailFragment : BaseDynamicWidgetFragmentV2(false),
    IEshopRegistrationDelegate, IEshopRegistrationDismissDelegate {

    /**
     * Inflated in addBottomPanel and overlaid on the coordinator root, outside the list;
     * onDestroyView removes it and nulls both view references.
     */
    private var bottomPanel: View? = null
    private var bottomButton: MaterialButton? = null
    /**
     * Last successfully loaded detail; null before the first load and after renderError, and a
     * null value keeps the bottom button disabled.
     */
    private var yard: WasteYard? = null
    /**
     * Guards loadDetail against overlapping requests and disables the button and profile item;
     * onDestroyView resets it because the observer tied to the view lifecycle is dropped with the
     * view.
     */
    private var loading = false
    /**
     * The first onResume does not reload; every later resume that is not blocked by a sign-in
     * dialog does.
     */
    private var resumedOnce = false
    /**
     * True while the registration dialog is up; saved across recreation and recomputed in onResume
     * from the dialog's presence in the child fragment manager.
     */
    private var loginInProgress = false
    /**
     * True only when the last load restored a prepared submission for the signed-in owner; it
     * switches the button label and routes the click to openPreparedFlow.
     */
    private var prepared = false
    /**
     * Access flag from the server response, null when unknown or after an error; passed to
     * WasteAccess.canContinue together with the token.
     */
    private var canAccess: Boolean? = null
    private var flowState: WasteFlowState? = null
    /**
     * Random per instance and restored from saved state, so the result listener registered after
     * recreation still matches the key given to a selection screen opened earlier.
     */
    private lateinit var selectionResultKey: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing state gives false and a null flow, so a fresh fragment starts idle and with no
        // selection.
        loginInProgress = savedInstanceState?.getBoolean(STATE_LOGIN) == true
        flowState = savedInstanceState?.getParcelable(STATE_FLOW)
        selectionResultKey = savedInstanceState?.getString(STATE_RESULT_KEY)
            ?: "waste_selection_${UUID.randomUUID()}"
        // A result whose ownerId differs from the current owner leaves flowState null instead of
        // adopting another owner's selection.
        parentFragmentManager.setFragmentResultListener(selectionResultKey, this) { _, result ->
            flowState = result.getParcelable<WasteFlowState>(STATE_FLOW)
                ?.takeIf { it.ownerId == WasteAccess.currentOwner() }
        }
        sectionTitle = getString(R.string.waste_yard_title)
        // The profile item of onCreateOptionsMenu shows only in a fragment that has a menu.
        setHasOptionsMenu(true)
        // Pull-to-refresh goes through the same loadDetail guard as every other reload.
        w.swipeToRefresh { loadDetail() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // addBottomPanel needs w.rootView, which exists only once the view has been created.
        addBottomPanel()
    }

    /**
     * Shows the toolbar with the current section title and hides the bottom navigation for this
     * screen.
     */
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.apply {
            showToolbar(0, sectionTitle, true, 0, false, null)
            handleBottomNavigation(false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val icon = getETDrawable(
            requireContext(),
            R.drawable.ic_person_black_24dp,
            requireContext().getThemeColor(R.attr.toolbarMenuItemTint)
        )
        menu.add(getString(R.string.waste_profile)).apply {
            setIcon(icon)
            // Disabled while loading or signing in; updateBottomButton invalidates the menu, so
            // this value is rebuilt whenever either flag changes.
            isEnabled = !loading && !loginInProgress
            setOnMenuItemClickListener {
                openProfile()
                true
            }
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onResume() {
        super.onResume()
        // If the signed-in owner changed while the screen was away, the stored flow and the
        // prepared flag no longer apply and are dropped.
        if (flowState?.ownerId != WasteAccess.currentOwner()) {
            flowState = null
            prepared = false
        }
        // Looking up the dialog by tag clears a stale flag when the dialog is already gone, and
        // keeps it set when the dialog survived recreation.
        loginInProgress = childFragmentManager.findFragmentByTag("dialog_login") != null
        // Skipped while the sign-in dialog is open; registrationDismissed reloads once it closes.
        if (resumedOnce && !loginInProgress) loadDetail()
        resumedOnce = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_LOGIN, loginInProgress)
        outState.putString(STATE_RESULT_KEY, selectionResultKey)
        // Only a flow owned by the current owner is saved; otherwise null is stored, which
        // onCreate restores as no flow.
        outState.putParcelable(STATE_FLOW, flowState?.takeIf { it.ownerId == WasteAccess.currentOwner() })
        super.onSaveInstanceState(outState)
    }

    override fun showData() {
        // Re-renders the cached detail when there is one, so a view recreated after a successful
        // load shows it without a network call.
        yard?.let(::renderDetail) ?: loadDetail()
    }

    private fun loadDetail() {
        // Returns early without a view because the observer below is bound to viewLifecycleOwner.
        if (loading || loginInProgress || view == null) return
        loading = true
        updateBottomButton()
        // Whether the request is authenticated is captured before it starts, so the error branch
        // treats an authorization failure as an expired session only for authenticated requests.
        val token = NiaPrefs.getNiaJWTTokenRes()?.token
        val useToken = WasteAccess.useAuthenticatedRequest(token, NiaPrefs.getNiaRegRes() != null)
        // A swipe refresh keeps its own spinner, so the full-screen loading view is shown only for
        // other loads.
        val isRefreshing = w.swipeLayout?.isRefreshing == true
        if (!isRefreshing) w.showLoading()
        // Missing arguments fall back to DEFAULT_YARD, matching newInstance.
        val yardId = arguments?.getString(ARG_YARD_ID) ?: DEFAULT_YARD
        // Intermediate LOADING emissions are ignored, so the flags and the UI change only on the
        // final result.
        WasteRepository.yardDetail(yardId).observeOnceWhenFinished(viewLifecycleOwner) { resource ->
            if (resource.status == Status.LOADING) return@observeOnceWhenFinished
            // The loading flag is cleared before any branch so the reload after the session-expired
            // dialog is not blocked by the guard.
            loading = false
            w.hideLoading()
            w.swipeLayout?.isRefreshing = false
            val detail = resource.data?.body?.collectionYard
            if (resource.status == Status.SUCCESS && detail != null) {
                yard = detail
                // Taken from the same response as the detail so access and detail always match.
                canAccess = resource.data?.body?.canAccess
                // Reset on every successful load; it becomes true again only if this response
                // carries a prepared submission.
                prepared = false
                val owner = WasteAccess.currentOwner()
                val preparedSubmission = resource.data?.body?.wasteSubmission
                // A prepared submission from the server is restored and persisted so the button
                // opens the prepared flow; without one, stored data is cleared for a signed-in
                // owner only (a flow being put together, not yet prepared, stays), and prefs stay
                // untouched when nobody is signed in.
                if (owner != null && !preparedSubmission?.id.isNullOrBlank()) {
                    // Falls back to the argument id, then the default yard, when the response has
                    // no id or a blank one.
                    val detailId = detail.id?.takeIf { it.isNotBlank() } ?: arguments?.getString(ARG_YARD_ID) ?: DEFAULT_YARD
                    // The non-null assertion holds because the condition above requires a
                    // non-blank submission id.
                    flowState = WasteSubmissions.restore(owner, detailId, preparedSubmission!!)
                    WasteSubmissionPrefs.save(flowState!!, preparedSubmission)
                    prepared = true
                } else if (owner != null) {
                    // Clearing prefs and keeping only a flowState that has no prepared id stored
                    // means a stale prepared flow cannot reopen once the server no longer reports
                    // it.
                    flowState = flowState?.takeIf { WasteSubmissionPrefs.preparedId(it) == null }
                    WasteSubmissionPrefs.clear()
                }
                renderDetail(detail)
            } else if (useToken && (
                    resource.status == Status.ERROR_AUTHORIZATION ||
                        resource.exception is NoRegistrationException ||
                        resource.exception is NiaRegistrationException
                    )
            ) {
                // Clearing the NIA prefs and cards makes hasToken false, so the redraw below shows
                // the signed-out info widget and the button offers sign-in.
                NiaPrefs.deleteAll()
                CityguidePrefs.setCards(null)
                canAccess = null
                // Keeps the last good detail on screen with the signed-out content instead of an
                // error page.
                yard?.let(::renderDetail)
                // The reload waits for the dialog, so a load in flight cannot block its sign-in.
                AlertDialog.Builder(requireContext())
                    .setTitle(R.string.waste_login_error_title)
                    .setMessage(R.string.waste_session_expired)
                    .setPositiveButton(R.string.waste_sign_in) { _, _ -> startLogin() }
                    .setNegativeButton(android.R.string.cancel, null)
                    .setOnDismissListener { loadDetail() }
                    .show()
            } else {
                // resource.message is parsed as JSON, with an optional "error" wrapper; for
                // {"error":{"title":"A","msg":"B"}} the text is "A\nB", and non-JSON input throws
                // and becomes an empty string.
                val message = runCatching {
                    val json = JSONObject(resource.message.orEmpty())
                    val error = json.optJSONObject("error") ?: json
                    listOf(error.optString("title"), error.optString("message").ifBlank { error.optString("msg") })
                        .filter { it.isNotBlank() }
                        .joinToString("\n")
                }.getOrDefault("")
                    .ifBlank {
                        // An empty message falls back to a generic text: the empty-detail text
                        // when the call succeeded without a yard, otherwise the error text.
                        getString(
                            if (resource.status == Status.SUCCESS) R.string.waste_detail_empty
                            else R.string.waste_detail_error
                        )
                    }
                renderError(message)
            }
        }
    }

    private fun renderError(message: String) {
        // Dropping yard and canAccess disables the button, and the panel is hidden so only the
        // message and the retry card remain.
        yard = null
        canAccess = null
        updateBottomButton()
        bottomPanel?.visibility = View.GONE
        w.adapter?.updateData(MyDynamicWidgetListModel().apply {
            add(W.baseTextWidget(message).apply { paddingTopPx = 32.dp })
            add(CardContentWidget().apply {
                first = true
                last = true
                title = getString(R.string.waste_retry)
                // The retry card calls loadDetail again, through the same guards as any other
                // reload.
                onClickListener = View.OnClickListener { loadDetail() }
            })
        })
    }

    private fun renderDetail(detail: WasteYard) {
        // A blank or missing yard name falls back to the generic title, which is also pushed to
        // the toolbar at once.
        sectionTitle = detail.name?.takeIf { it.isNotBlank() } ?: getString(R.string.waste_yard_title)
        (activity as? MainActivity)?.showToolbar(0, sectionTitle, true, 0, false, null)
        val model = MyDynamicWidgetListModel()
        // The thumbnail comes first, then the images; URLs are trimmed, blanks dropped and
        // duplicates removed, and ids are the final indexes, e.g. thumbnail "a" with images ["a",
        // " b ", ""] gives a as 0 and b as 1.
        val photos = ArrayList(
            listOf(detail.thumbnail?.url)
                .plus(detail.images.orEmpty().map { it.url })
                .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
                .distinct()
                .mapIndexed { index, url ->
                    PhotoPagerFragment.Photo().apply {
                        id = index.toLong()
                        this.url = url
                    }
                }
        )
        // The header shows the first photo; with no photos it shows a placeholder and has no click
        // action.
        model.add(W.detailImageWidget(photos.firstOrNull()?.url.orEmpty()).apply {
            heightPx = 218.dp
            if (photos.isEmpty()) {
                drawableRes = R.drawable.ic_participatory_image_placeholder
            } else {
                onClickListener = galleryClick(photos, 0L)
                accessibilityClickText = getString(R.string.access_show_gallery)
            }
        })
        model.add(heading(sectionTitle ?: getString(R.string.waste_yard_title), 24f))
        detail.location?.place?.takeIf { it.isNotBlank() }?.let { model.add(W.baseTextWidget(it)) }

        // Access info: signed out shows the generic info widget, signed in without access shows
        // the denied text, and signed in with no available waste types shows the empty-types text.
        if (!hasToken()) {
            model.add(WasteInfoWidget().apply { paddingTopPx = 16.dp })
        } else {
            val canContinue = WasteAccess.canContinue(NiaPrefs.getNiaJWTTokenRes()?.token, canAccess, false)
            if (!canContinue) {
                model.add(WasteInfoWidget(R.string.waste_access_denied).apply { paddingTopPx = 16.dp })
            } else {
                val types = WasteSelection.availableTypes(detail.wasteTypes.orEmpty())
                if (types.isEmpty()) {
                    model.add(WasteInfoWidget(R.string.waste_types_empty).apply { paddingTopPx = 16.dp })
                }
            }
        }

        // Text blocks are parsed by BlockRenderer; blank input or a parse failure yields null, and
        // the plain description is used instead.
        val blocks = detail.textBlocks?.takeIf { it.isNotBlank() }
            ?.let { runCatching { BlockRenderer.getWidgetsFromJson(it) }.getOrNull() }
        if (blocks.isNullOrEmpty()) {
            detail.description?.takeIf { it.isNotBlank() }?.let {
                model.add(heading(getString(R.string.waste_description)))
                model.add(W.baseTextWidget(it))
            }
        } else {
            model.add(heading(getString(R.string.waste_description)))
            model.addAll(blocks)
        }

        // Opening hours are grouped into sections, with the closed label for closed days and the
        // generic hours label as the default section title.
        val sections = WasteOpeningHours.sections(
            detail.openingHours.orEmpty(),
            getString(R.string.waste_closed),
            getString(R.string.waste_hours)
        )
        if (sections.isNotEmpty()) model.add(heading(getString(R.string.waste_hours)))
        sections.forEach { section ->
            model.add(ReservationAvailabilityWidget().apply {
                // The generic hours title is already shown as the heading above
                titleText = section.title.takeIf { it != getString(R.string.waste_hours) }
                dayTextBold = false
                rows = section.rows.map { ReservationAvailabilityWidget.Row(it.day, it.time) }
            })
        }
        // The slider lists every photo after the first, and each item opens the pager at its own
        // id, which equals its index in photos.
        if (photos.size > 1) {
            model.add(heading(getString(R.string.waste_gallery)))
            model.add(W.slideWidget(ArrayList(photos.drop(1).map {
                SlideWidget.SliderItem(null, null, null, it.url, null, galleryClick(photos, it.id ?: 0L))
            })).apply {
                paddingTopPx = 8.dp
                paddingBottomPx = 12.dp
                heightPx = 100.dp
                cornerRadiusPx = 10f.dp
                spaceBetwenImagesPx = Defaults.paddingRight
            })
        }
        addContact(model, detail)
        model.add(SpaceWidget().apply { heightPx = 16.dp })
        w.adapter?.updateData(model)
        // The panel is shown only once a detail has been drawn; renderError hides it again.
        bottomPanel?.visibility = View.VISIBLE
        updateBottomButton()
    }

    /**
     * Section heading with bold text, a top gap and the accessibility header flag; the yard name
     * uses 24sp, other headings 20sp.
     */
    private fun heading(title: String, size: Float = 20f) =
        W.baseTextWidget(title).apply {
            typeface = Typeface.BOLD
            textSize = size.sp
            paddingTopPx = 24.dp
            accessibilityIsHeader = true
        }

    private fun addContact(model: MyDynamicWidgetListModel, detail: WasteYard) {
        val cards = ArrayList<CardContentWidget>()
        val iconColor = requireContext().getETColor(R.color.black)
        // The contact name becomes a plain card with no icon or click action.
        detail.contactName?.trim()?.takeIf(String::isNotEmpty)?.let {
            cards.add(CardContentWidget().apply { title = it })
        }
        detail.contactPhone?.trim()?.takeIf(String::isNotEmpty)?.let { rawPhone ->
            val phone = rawPhone.filter { it.isDigit() || it == '+' }
            if (phone.any(Char::isDigit)) {
                cards.add(CardContentWidget().apply {
                    title = getString(R.string.phone)
                    subtitle = rawPhone
                    icon = Icon("assets://phone", iconColor)
                    onClickListener = View.OnClickListener {
                        openContact(
                            Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)),
                            R.string.waste_phone_error
                        )
                    }
                })
            }
        }
        // The trimmed e-mail address opens a mailto composer through ACTION_SENDTO.
        detail.contactEmail?.trim()?.takeIf(String::isNotEmpty)?.let { email ->
            cards.add(CardContentWidget().apply {
                title = getString(R.string.email)
                subtitle = email
                icon = Icon("assets://email", iconColor)
                onClickListener = View.OnClickListener {
                    openContact(
                        Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)),
                        R.string.waste_email_error
                    )
                }
            })
        }
        // Without any contact card the contact heading is skipped as well.
        if (cards.isEmpty()) return
        model.add(heading(getString(R.string.waste_contact)))
        // Only the first card gets first and only the last gets last, so a single card gets both.
        cards.forEachIndexed { index, card ->
            card.first = index == 0
            card.last = index == cards.lastIndex
            model.add(card)
        }
    }

    private fun openContact(intent: Intent, error: Int) {
        try {
            // ACTION_DIAL and ACTION_SENDTO need a handling app; with none, a toast shows the
            // error text passed in.
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, error, Toast.LENGTH_LONG).show()
        }
    }

    private fun galleryClick(photos: ArrayList<PhotoPagerFragment.Photo>, selectedId: Long): View.OnClickListener {
        return View.OnClickListener {
            (activity as? MainActivity)?.hideToolbar()
            activity?.supportFragmentManager
                ?.beginTransaction()
                ?.addToBackStack("WasteGallery")
                ?.replace(R.id.container, PhotoPagerFragment.newInstance(photos, selectedId, true))
                ?.commit()
        }
    }

    private fun addBottomPanel() {
        // Without a CoordinatorLayout root there is no panel and bottomButton stays null, so
        // updateBottomButton has nothing to update.
        val root = w.rootView as? CoordinatorLayout ?: return
        // Inflated without attaching, so it can be set up before it is added to the root below.
        bottomPanel = LayoutInflater.from(context).inflate(R.layout.layout_saving_button, root, false)
        bottomButton = bottomPanel?.findViewById<MaterialButton>(R.id.savingButton)
        bottomButton?.apply {
            layoutParams.height = 56.dp
            cornerRadius = 12.dp
            setOnClickListener {
                // Signed-in users go to the waste selection, others to sign-in.
                if (hasToken()) openWasteSelection() else startLogin()
            }
        }
        // Hidden until a detail exists, which covers a panel built before the first load finishes.
        bottomPanel?.visibility = if (yard == null) View.GONE else View.VISIBLE
        // Keep the list scrollable above the overlaid bottom panel
        bottomPanel?.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            val recycler = w.recyclerView ?: return@addOnLayoutChangeListener
            if (recycler.clipToPadding) recycler.clipToPadding = false
            if (recycler.paddingBottom != v.height) {
                recycler.setPadding(recycler.paddingLeft, recycler.paddingTop, recycler.paddingRight, v.height)
            }
        }
        root.addView(bottomPanel)
        updateBottomButton()
    }

    private fun updateBottomButton() {
        bottomButton?.apply {
            // Label priority: busy first, then a prepared submission, then take waste when signed
            // in, otherwise sign in.
            text = when {
                loading || loginInProgress -> getString(R.string.waste_loading)
                hasToken() && prepared -> getString(R.string.waste_prepared)
                hasToken() -> getString(R.string.waste_take_waste)
                else -> getString(R.string.waste_sign_in)
            }
            // Needs a loaded yard and no busy flag; signed out it stays enabled so sign-in can
            // start, while signed in it also needs canContinue to pass and at least one available
            // waste type.
            isEnabled = !loading && !loginInProgress && yard?.let { detail ->
                !hasToken() || (
                    WasteAccess.canContinue(NiaPrefs.getNiaJWTTokenRes()?.token, canAccess, loading || loginInProgress) &&
                        WasteSelection.availableTypes(detail.wasteTypes.orEmpty()).isNotEmpty()
                    )
            } == true
        }
        // Rebuilds the options menu so the profile item follows the same busy flags.
        activity?.invalidateOptionsMenu()
    }

    private fun openProfile() {
        // Ignored while busy, matching the disabled menu item.
        if (loading || loginInProgress) return
        navigator?.navigate(EshopProfilFragment().apply {
            sectionTitle = appContext.getString(R.string.waste_profile)
        })
    }

    private fun openWasteSelection() {
        // The click re-checks access and waste types, because state can change between enabling
        // the button and the click.
        val canContinue = WasteAccess.canContinue(
            NiaPrefs.getNiaJWTTokenRes()?.token,
            canAccess,
            loading || loginInProgress
        )
        if (!canContinue) return
        val types = WasteSelection.availableTypes(yard?.wasteTypes.orEmpty())
        if (types.isEmpty()) return
        // Same id fallback as in loadDetail, so the flow is keyed to the same yard the prepared
        // submission was restored for.
        val id = yard?.id?.takeIf { it.isNotBlank() }
            ?: arguments?.getString(ARG_YARD_ID)
            ?: DEFAULT_YARD
        // Without a signed-in owner no flow is opened.
        val owner = WasteAccess.currentOwner() ?: return
        // The prepared flow is opened only when the parent manager can still commit; otherwise the
        // code falls through to the normal selection.
        if (prepared && !parentFragmentManager.isStateSaved) {
            openPreparedFlow(owner, id)
            return
        }
        // A stored flow is reused only for the same owner and yard; otherwise a new empty state
        // starts.
        val state = flowState?.takeIf { it.belongsTo(owner, id) }
            ?: WasteFlowState(owner, id)
        navigator?.navigate(WasteSelectionFragment.newInstance(state, selectionResultKey))
    }

    private fun openPreparedFlow(owner: String, yardId: String) {
        // Needs a stored flow for this owner and yard; WastePreparedFlow.open then opens screens
        // through the navigator below, and each callback replaces the container and adds a
        // back-stack entry.
        val state = flowState?.takeIf { it.belongsTo(owner, yardId) } ?: return
        val manager = parentFragmentManager
        if (manager.isStateSaved) return
        // New keys on every open, so results from an earlier run of the flow cannot reach these
        // screens.
        val vehicleResultKey = "waste_vehicle_${UUID.randomUUID()}"
        val summaryResultKey = "waste_summary_${UUID.randomUUID()}"
        WastePreparedFlow.open(
            state,
            selectionResultKey,
            vehicleResultKey,
            summaryResultKey,
            object : WastePreparedFlow.Navigator {
                override fun openSelection(
                    state: WasteFlowState,
                    detailResultKey: String,
                    vehicleResultKey: String,
                    summaryResultKey: String,
                    returnToYardAfterQr: Boolean
                ) {
                    manager.beginTransaction()
                        .replace(
                            R.id.container,
                            WasteSelectionFragment.newInstance(
                                state,
                                detailResultKey,
                                vehicleResultKey,
                                summaryResultKey,
                                returnToYardAfterQr
                            )
                        )
                        .addToBackStack(null)
                        .commit()
                }

                // Returns what commit() gives for a transaction added to the back stack, the id of
                // the new back-stack entry.
                override fun openVehicle(
                    state: WasteFlowState,
                    vehicleResultKey: String,
                    summaryResultKey: String,
                    returnToYardAfterQr: Boolean
                ): Int = manager.beginTransaction()
                    .replace(
                        R.id.container,
                        WasteVehicleFragment.newInstance(
                            state,
                            vehicleResultKey,
                            summaryResultKey,
                            returnToYardAfterQr
                        )
                    )
                    .addToBackStack(null)
                    .commit()

                override fun openSummary(
                    state: WasteFlowState,
                    vehicleBackStackId: Int,
                    selectionResultKey: String,
                    summaryResultKey: String,
                    openQrOnStart: Boolean,
                    returnToYardAfterQr: Boolean
                ) {
                    manager.beginTransaction()
                        .replace(
                            R.id.container,
                            WasteSummaryFragment.newInstance(
                                state,
                                vehicleBackStackId,
                                selectionResultKey,
                                summaryResultKey,
                                openQrOnStart,
                                returnToYardAfterQr
                            )
                        )
                        .addToBackStack(null)
                        .commit()
                }
            }
        )
    }

    private fun startLogin() {
        // Sign-in starts only when idle, not yet signed in and while the child manager can still
        // show a dialog.
        if (loading || loginInProgress || hasToken() || childFragmentManager.isStateSaved) return
        // Every NIA endpoint and the public key must be configured; otherwise the user only gets a
        // toast.
        if (RC.nia.serviceProviderBaseUrl.isNullOrBlank() ||
            RC.nia.serviceProviderUrl.isNullOrBlank() ||
            RC.nia.loginBaseUrl.isNullOrBlank() ||
            RC.nia.baseUrl.isNullOrBlank() ||
            RC.nia.publicKey.isNullOrBlank()
        ) {
            Toast.makeText(context, R.string.waste_login_unavailable, Toast.LENGTH_LONG).show()
            return
        }
        // A registration already on the device skips the dialog and reloads the detail instead.
        if (NiaPrefs.getNiaRegRes() != null) {
            loadDetail()
            return
        }
        // The flag is set before the dialog is shown, so the button and menu are disabled while it
        // is open.
        loginInProgress = true
        updateBottomButton()
        EshopRegistrationFragment.showDialog(childFragmentManager)
    }

    /**
     * Completion is handled in registrationDismissed, which runs once the dialog closes.
     */
    override fun registrationDone() = Unit

    override fun registrationDismissed() {
        loginInProgress = false
        // The flag is cleared even without a view; the reload or button update needs one.
        if (view == null) return
        if (NiaPrefs.getNiaRegRes() != null) {
            loadDetail()
        } else {
            updateBottomButton()
        }
    }

    /**
     * Signed in here means a non-blank stored NIA JWT token.
     */
    private fun hasToken() = !NiaPrefs.getNiaJWTTokenRes()?.token.isNullOrBlank()

    override fun onDestroyView() {
        (bottomPanel?.parent as? ViewGroup)?.removeView(bottomPanel)
        bottomPanel = null
        bottomButton = null
        loading = false
        super.onDestroyView()
    }

    companion object {
        private const val ARG_YARD_ID = "waste_yard_id"
        /**
         * Yard id used whenever no non-blank id is given.
         */
        private const val DEFAULT_YARD = "plana"
        private const val STATE_LOGIN = "waste_login_in_progress"
        private const val STATE_RESULT_KEY = "waste_selection_result_key"
        private const val STATE_FLOW = "waste_flow_state"

        /**
         * A null or blank id is stored as DEFAULT_YARD, so the argument is never blank.
         */
        fun newInstance(yardId: String? = null) = WasteYardDetailFragment().apply {
            arguments = Bundle().apply { putString(ARG_YARD_ID, yardId?.takeIf(String::isNotBlank) ?: DEFAULT_YARD) }
        }
    }
}
