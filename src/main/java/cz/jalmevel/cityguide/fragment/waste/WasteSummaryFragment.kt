/*
 * Finishes a waste hand-in. onCreate reads the flow state, onActivityCreated adds a floating send
 * button to the root, and showData loads the yard's detail once before render builds the list from
 * the yard and the state. send submits the state, publishes it through fragment results and shows
 * the returned id as a QR code. Closing that dialog pops the flow's back stack entries. The
 * loading flag is shared by showData, send and updateButton, and each change to it is followed by
 * updateButton so the button matches.
 */
package cz.jalmevel.cityguide.fragment.waste

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.button.MaterialButton
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.fragment.cards.CardContentWidget
import cz.jalmevel.cityguide.model.WasteFlowState
import cz.jalmevel.cityguide.model.WasteYard
import cz.jalmevel.cityguide.repository.WasteRepository
import cz.jalmevel.cityguide.utils.WasteAccess
import cz.jalmevel.cityguide.utils.WasteSelection
import cz.jalmevel.cityguide.utils.WasteSubmissionPrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.cityguide.widget.WasteInfoWidget
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import org.json.JSONObject

/**
 * The last step of a hand-in: the yard, each chosen waste type with its amount, and the vehicle.
 * Sending makes the owner's prepared submission, whose id is then shown as a QR code for the yard's
 * staff. The flow state goes back to the vehicle step (under the result key) and the selection
 * (under the vehicle's result key). A flow of another owner shows nothing of it.
 */
class WasteSummaryFragment : BaseDynamicWidgetFragmentV2(false) {

    /**
     * Read once in onCreate and never changed here, so what is sent and published is the state
     * this screen was opened with.
     */
    private var flowState: WasteFlowState? = null
    /**
     * The yard detail, loaded once. While it is null, showData fetches it and the send button
     * stays disabled.
     */
    private var yard: WasteYard? = null
    /**
     * True while a yard load or a submission runs. It stops a second load or send, and the button
     * shows the loading label.
     */
    private var loading = false
    /**
     * Saved with the instance state, so an automatic QR asked for by ARG_OPEN_QR opens once and
     * not again after the fragment is recreated.
     */
    private var qrShown = false
    private var button: MaterialButton? = null
    /**
     * The inflated button panel, added to the root CoordinatorLayout outside the list and removed
     * in onDestroyView, so a new view does not get a second panel.
     */
    private var panel: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.waste_summary_title)
        flowState = requireArguments().getParcelable(WasteSelectionFragment.STATE_FLOW)
        // Missing saved state, or saved state without the flag, reads as not shown.
        qrShown = savedInstanceState?.getBoolean(STATE_QR_SHOWN) == true
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without a CoordinatorLayout root there is no send button, and updateButton then only
        // meets nulls.
        val root = w.rootView as? CoordinatorLayout ?: return
        panel = LayoutInflater.from(context).inflate(R.layout.layout_saving_button, root, false)
        button = panel?.findViewById<MaterialButton>(R.id.savingButton)?.apply {
            // The layout params exist here because the panel was inflated against root, so they
            // can be resized directly.
            layoutParams.height = 56.dp
            cornerRadius = 12.dp
            setOnClickListener { send() }
        }
        root.addView(panel)
        updateButton()
    }

    /**
     * True only when the flow's owner equals the current owner; a null current owner never
     * matches.
     */
    private fun sameOwner() = flowState?.ownerId != null && flowState?.ownerId == WasteAccess.currentOwner()

    override fun showData() {
        val state = flowState
        // A missing or foreign flow shows only a notice, and the button stays disabled because
        // sameOwner is false.
        if (state == null || !sameOwner()) return render(WasteInfoWidget(R.string.waste_session_expired))
        // A yard already loaded is rendered from memory, so later calls do not fetch it again.
        if (yard != null) return render()
        // A load already in flight renders when it answers, so a second call does nothing.
        if (loading) return
        loading = true
        updateButton()
        w.showLoading()
        WasteRepository.yardDetail(state.yardId).observeOnceWhenFinished(viewLifecycleOwner) { res ->
            if (res.status == Status.LOADING) return@observeOnceWhenFinished
            loading = false
            w.hideLoading()
            // A missing level anywhere in the answer, or a failure without data, leaves yard null
            // and leads to the retry row.
            yard = res.data?.body?.collectionYard
            if (yard == null) {
                render(WasteInfoWidget(R.string.waste_detail_error), CardContentWidget().apply {
                    first = true
                    last = true
                    title = getString(R.string.waste_retry)
                    // The retry row calls showData again, which fetches once more because yard is
                    // still null and loading is false.
                    onClickListener = View.OnClickListener { showData() }
                })
            } else {
                render()
                val prepared = WasteSubmissionPrefs.preparedId(state)
                // The QR opens on its own only when ARG_OPEN_QR asks for it, it has not yet been
                // shown in this instance, and preparedId gave an id for this state.
                if (requireArguments().getBoolean(ARG_OPEN_QR) && !qrShown && prepared != null) showQr(prepared)
            }
        }
    }

    /**
     * With notice widgets it shows only those. With none it builds the summary when both the state
     * and the yard are present, and otherwise shows an empty list.
     */
    private fun render(vararg notice: MyDynamicWidget<*>) {
        val model = MyDynamicWidgetListModel()
        val state = flowState
        val detail = yard
        if (notice.isEmpty() && state != null && detail != null) {
            model.add(W.detailHeaderWidget(detail.name.orEmpty()))
            detail.location?.place?.let { model.add(W.baseTextWidget(it)) }
            model.add(W.detailHeaderWidget(R.string.waste_summary_types))
            val amounts = state.quantities.orEmpty()
            // Only yard types that have an amount are listed, in the yard's order; an amount for a
            // type the yard does not list is not shown.
            val types = detail.wasteTypes.orEmpty().filter { it.id in amounts }
            types.forEachIndexed { index, type ->
                model.add(CardContentWidget().apply {
                    first = index == 0
                    // The flags make the listed types one card: three types give a first, a middle
                    // and a last row, and a single type is both first and last.
                    last = index == types.lastIndex
                    title = type.name
                    // The !! holds because only types whose id is a key of amounts pass the
                    // filter; trim removes the trailing space when the unit is missing.
                    subtitle = "${WasteSelection.amountText(amounts.getValue(type.id!!))} ${type.unit.orEmpty()}".trim()
                })
            }
            model.add(W.detailHeaderWidget(R.string.waste_vehicles_title))
            model.add(CardContentWidget().apply {
                first = true
                last = true
                title = state.licensePlate
                // The change hint and the tap back to the vehicle step appear only while the state
                // can still be edited.
                subtitle = getString(R.string.waste_summary_change_vehicle).takeIf { state.canEdit }
                if (state.canEdit) onClickListener = View.OnClickListener { backToVehicle() }
            })
        } else {
            notice.forEach { model.add(it) }
        }
        w.adapter?.updateData(model)
        // Every render refreshes the button, since the yard and owner checks it depends on may
        // have changed.
        updateButton()
    }

    private fun updateButton() {
        val state = flowState
        // Sending needs no request in flight, a loaded yard, the same owner, at least one amount
        // and a plate; for example, a state with amounts but no plate keeps the button disabled.
        val enabled = !loading && yard != null && sameOwner() && !state?.quantities.isNullOrEmpty() && state?.licensePlate != null
        button?.isEnabled = enabled
        // A disabled button is also dimmed to 45% opacity.
        button?.alpha = if (enabled) 1f else 0.45f
        button?.setText(if (loading) R.string.waste_loading else R.string.waste_summary_send)
    }

    /** Sends the hand-in as the owner's prepared submission and shows its QR code. */
    private fun send() {
        val state = flowState ?: return
        // Checked again here, because the owner can change after the button was enabled.
        if (loading || !sameOwner()) return
        loading = true
        updateButton()
        WasteRepository.submit(state).observeOnceWhenFinished(viewLifecycleOwner) { res ->
            if (res.status == Status.LOADING) return@observeOnceWhenFinished
            loading = false
            updateButton()
            val id = res.data
            if (res.status == Status.SUCCESS && !id.isNullOrBlank()) {
                val result = Bundle().apply { putParcelable(WasteSelectionFragment.STATE_FLOW, state) }
                // A missing result key becomes the empty string. The vehicle result key is
                // optional and is skipped when null, and both keys receive the same bundle.
                parentFragmentManager.setFragmentResult(requireArguments().getString(ARG_RESULT_KEY).orEmpty(), result)
                requireArguments().getString(ARG_VEHICLE_RESULT_KEY)?.let { parentFragmentManager.setFragmentResult(it, result) }
                showQr(id)
            } else {
                // Uses error.msg from the failure message when that message parses as such JSON;
                // any parse failure or missing field falls back to the generic error text.
                val message = runCatching { JSONObject(res.message.orEmpty()).getJSONObject("error").getString("msg") }
                    .getOrDefault(getString(R.string.waste_summary_error))
                AlertDialog.Builder(requireContext()).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
            }
        }
    }

    /** The submission's id as a QR code; closing it goes back to the yard when asked to. */
    private fun showQr(id: String) {
        qrShown = true
        // 240dp in pixels, used as both the width and the height of the matrix and the bitmap.
        val size = 240.dp
        val matrix = QRCodeWriter().encode(id, BarcodeFormat.QR_CODE, size, size)
        // The pixels are filled row by row, so index it is x = it % size and y = it / size. For
        // example, with size 480, index 481 is x 1, y 1.
        val pixels = IntArray(size * size) { if (matrix[it % size, it / size]) Color.BLACK else Color.WHITE }
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_waste_qr, null)
        view.findViewById<ImageView>(R.id.qrImageView).setImageBitmap(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888))
        view.findViewById<TextView>(R.id.idTextView).text = id
        // Closing by any means, not only the close button, returns to the yard unless
        // ARG_RETURN_TO_YARD was set false; a missing key counts as true.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.waste_qr_title)
            .setView(view)
            .setPositiveButton(R.string.waste_qr_close, null)
            .setOnDismissListener { if (requireArguments().getBoolean(ARG_RETURN_TO_YARD, true)) backToYard() }
            .show()
    }

    /** Pops the hand-in's screens: the vehicle step's entry and the selection's just below it. */
    private fun backToYard() {
        val manager = parentFragmentManager
        // Popping after the state is saved would throw, so in that case the back stack is left as
        // it is.
        if (manager.isStateSaved) return
        // Finds the position of the vehicle step's entry by its id. With entries [a, sel, veh] and
        // veh matching, the index is 2, and popping sel inclusively removes sel, veh and
        // everything above them.
        val vehicle = (0 until manager.backStackEntryCount)
            .firstOrNull { manager.getBackStackEntryAt(it).id == requireArguments().getInt(ARG_VEHICLE_ENTRY) }
        if (vehicle != null && vehicle > 0) {
            manager.popBackStack(manager.getBackStackEntryAt(vehicle - 1).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else {
            // When the vehicle entry is missing or at the bottom, only the top entry is popped.
            manager.popBackStack()
        }
    }

    private fun backToVehicle() {
        // Flag 0 pops the entries above the vehicle step's entry and keeps that entry, so the
        // vehicle step shows again.
        if (!parentFragmentManager.isStateSaved) parentFragmentManager.popBackStack(requireArguments().getInt(ARG_VEHICLE_ENTRY), 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_QR_SHOWN, qrShown)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        (panel?.parent as? ViewGroup)?.removeView(panel)
        panel = null
        button = null
        loading = false
        super.onDestroyView()
    }

    companion object {
        private const val STATE_QR_SHOWN = "waste_qr_shown"
        private const val ARG_VEHICLE_ENTRY = "waste_vehicle_entry"
        private const val ARG_VEHICLE_RESULT_KEY = "waste_vehicle_result_key"
        private const val ARG_RESULT_KEY = "waste_summary_result_key"
        private const val ARG_OPEN_QR = "waste_open_qr"
        private const val ARG_RETURN_TO_YARD = "waste_return_to_yard_after_qr"

        /**
         * vehicleBackStackEntryId is the entry id that backToYard and backToVehicle look for.
         * resultKey receives the sent state, and so does vehicleResultKey when it is given.
         */
        fun newInstance(
            state: WasteFlowState,
            vehicleBackStackEntryId: Int,
            vehicleResultKey: String?,
            resultKey: String,
            openQrOnStart: Boolean = false,
            returnToYardAfterQr: Boolean = true
        ): Fragment = WasteSummaryFragment().apply {
            arguments = Bundle().apply {
                putParcelable(WasteSelectionFragment.STATE_FLOW, state)
                putInt(ARG_VEHICLE_ENTRY, vehicleBackStackEntryId)
                putString(ARG_VEHICLE_RESULT_KEY, vehicleResultKey)
                putString(ARG_RESULT_KEY, resultKey)
                putBoolean(ARG_OPEN_QR, openQrOnStart)
                putBoolean(ARG_RETURN_TO_YARD, returnToYardAfterQr)
            }
        }
    }
}
