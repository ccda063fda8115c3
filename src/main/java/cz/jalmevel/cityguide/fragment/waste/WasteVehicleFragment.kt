/*
 * Runs the license-plate step of a waste flow: it loads the owner's saved plates, lets the user
 * pick, add or delete one, and hands the chosen plate onward. The flow state comes from saved
 * state or arguments in onCreate, restoreVehicles merges it with stored plates, and showData
 * rebuilds the widget list from the resulting WasteVehicles. Each change goes through publish,
 * which copies the selected plate into flowState and posts it under the caller's result key. The
 * continue panel opens WasteSummaryFragment, whose results are received under summaryResultKey.
 * Every action first checks sameOwner, and a changed owner wipes the step.
 */
package cz.jalmevel.cityguide.fragment.waste

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import com.google.android.material.button.MaterialButton
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.model.WasteFlowState
import cz.jalmevel.cityguide.utils.WasteAccess
import cz.jalmevel.cityguide.utils.WasteVehiclePrefs
import cz.jalmevel.cityguide.utils.WasteVehicles
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.cityguide.widget.WasteInfoWidget
import cz.jalmevel.cityguide.widget.WasteVehicleInputWidget
import cz.jalmevel.cityguide.widget.WasteVehicleWidget
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getSp
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import java.util.UUID

class WasteVehicleFragment : BaseDynamicWidgetFragmentV2(false) {

    companion object {

        /**
         * Argument keys set by newInstance; the STATE_ keys below hold the same values across
         * recreation.
         */
        private const val ARG_RESULT_KEY = "waste_vehicle_result_key"
        private const val ARG_SUMMARY_RESULT_KEY = "waste_summary_result_key"
        private const val ARG_RETURN_TO_YARD_AFTER_QR = "waste_return_to_yard_after_qr"

        private const val STATE_INPUT = "waste_vehicle_input"
        private const val STATE_SUMMARY_RESULT_KEY = "waste_summary_result_key_state"
        private const val STATE_RETURN_TO_YARD_AFTER_QR = "waste_return_to_yard_after_qr_state"

        fun newInstance(
            state: WasteFlowState,
            resultKey: String,
            summaryResultKey: String? = null,
            returnToYardAfterQr: Boolean = true
        ): WasteVehicleFragment =
            WasteVehicleFragment().apply {
                arguments = Bundle().apply {
                    // The flow state shares its key with WasteSelectionFragment, so one Bundle
                    // layout serves arguments, saved state and fragment results.
                    putParcelable(WasteSelectionFragment.STATE_FLOW, state)
                    putString(ARG_RESULT_KEY, resultKey)
                    putString(ARG_SUMMARY_RESULT_KEY, summaryResultKey)
                    putBoolean(ARG_RETURN_TO_YARD_AFTER_QR, returnToYardAfterQr)
                }
            }
    }

    private var flowState: WasteFlowState? = null
    private var vehicles: WasteVehicles? = null
    private var input: String = ""
    private var inputError: String? = null
    private var button: MaterialButton? = null
    private var panel: View? = null
    private lateinit var summaryResultKey: String
    private var returnToYardAfterQr: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.waste_vehicle_title)
        // A saved bundle wins over arguments, because the plate chosen before recreation is
        // written there in onSaveInstanceState.
        flowState = if (savedInstanceState != null) {
            savedInstanceState.getParcelable<WasteFlowState>(WasteSelectionFragment.STATE_FLOW)
        } else {
            arguments?.getParcelable<WasteFlowState>(WasteSelectionFragment.STATE_FLOW)
        }
        input = savedInstanceState?.getString(STATE_INPUT).orEmpty()
        summaryResultKey = savedInstanceState?.getString(STATE_SUMMARY_RESULT_KEY)
            ?: arguments?.getString(ARG_SUMMARY_RESULT_KEY)
            ?: "waste_summary_${UUID.randomUUID()}"
        // containsKey is needed because getBoolean returns false for a missing key, which would
        // override the default of true.
        returnToYardAfterQr = if (savedInstanceState?.containsKey(STATE_RETURN_TO_YARD_AFTER_QR) == true) {
            savedInstanceState.getBoolean(STATE_RETURN_TO_YARD_AFTER_QR)
        } else {
            arguments?.getBoolean(ARG_RETURN_TO_YARD_AFTER_QR, true) ?: true
        }
        parentFragmentManager.setFragmentResultListener(summaryResultKey, this) { _, result ->
            val restored = result.getParcelable<WasteFlowState>(WasteSelectionFragment.STATE_FLOW) ?: return@setFragmentResultListener
            // Results that fail belongsTo for the current owner and this flow's yard id are
            // dropped; after showData has cleared flowState, the yard id compared is an empty
            // string.
            if (!restored.belongsTo(WasteAccess.currentOwner(), flowState?.yardId.orEmpty())) return@setFragmentResultListener
            restoreVehicles(restored)
            publish()
            // When not resumed, onResume will redraw anyway.
            if (isResumed) showData()
        }
        // A flow belonging to another owner is not loaded, so showData will show the expired
        // message.
        flowState?.takeIf { sameOwner() }?.let(::restoreVehicles)
    }

    private fun restoreVehicles(state: WasteFlowState) {
        flowState = state
        // Stored plates are merged with the flow's selected plate. For example, stored [A, B] with
        // selected C gives [A, B, C], and that list is written back only when the flow can be
        // edited.
        val values = WasteVehiclePrefs.read(state.ownerId).toMutableList()
        // A plate that normalizes to an empty string counts as no selection.
        val selected = state.licensePlate?.let { WasteVehicles.normalize(it) }?.takeIf(String::isNotEmpty)
        if (selected != null && selected !in values) {
            values += selected
            if (state.canEdit) WasteVehiclePrefs.save(state.ownerId, values)
        }
        vehicles = WasteVehicles(values, selected, state.canEdit)
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        (activity as? MainActivity)?.run {
            showToolbar(0, sectionTitle, true)
            handleBottomNavigation(false)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The continue panel is added only when the root is a CoordinatorLayout; otherwise button
        // stays null and updateButton does nothing.
        val root = w.rootView as? CoordinatorLayout ?: return
        panel = LayoutInflater.from(context)
            .inflate(R.layout.layout_saving_button, root, false).also { view ->
                button = view.findViewById<MaterialButton>(R.id.savingButton)?.apply {
                    // Sizes are converted to pixels through getDp.
                    layoutParams.height = getDp(56)
                    cornerRadius = getDp(12)
                    setText(R.string.waste_vehicle_continue)
                    setOnClickListener { confirmVehicle() }
                }
            }
        // Keep the last list items reachable above the floating continue panel
        panel?.addOnLayoutChangeListener { panel, _, _, _, _, _, _, _, _ ->
            val recyclerView = w.recyclerView ?: return@addOnLayoutChangeListener
            if (recyclerView.clipToPadding) recyclerView.clipToPadding = false
            // Padding is set only when it differs, so repeated layout passes don't keep resetting
            // it.
            if (recyclerView.paddingBottom != panel.height) {
                recyclerView.setPadding(
                    recyclerView.paddingLeft,
                    recyclerView.paddingTop,
                    recyclerView.paddingRight,
                    panel.height
                )
            }
        }
        // The panel is added to the root by hand, so onDestroyView must remove it.
        root.addView(panel)
        updateButton()
    }

    override fun onResume() {
        super.onResume()
        // The list is rebuilt on every resume, so a change of signed-in owner while paused shows
        // the expired message.
        showData()
    }

    // The flow is only valid while it belongs to the currently signed-in owner
    private fun sameOwner(): Boolean =
        flowState?.ownerId != null && flowState?.ownerId == WasteAccess.currentOwner()

    override fun showData() {
        val items = MyDynamicWidgetListModel()
        // A changed owner clears both fields, so sameOwner stays false for the rest of this
        // fragment's life and the button stays disabled.
        if (!sameOwner()) {
            vehicles = null
            flowState = null
            items.add(
                WasteInfoWidget(R.string.waste_session_expired).apply {
                    paddingTopPx = getDp(24)
                }
            )
        } else vehicles?.let { state ->
            items.add(W.baseTextWidget(getString(R.string.waste_vehicles_title)).apply {
                textSize = getSp(28f)
                typeface = Typeface.BOLD
                accessibilityIsHeader = true
                paddingTopPx = getDp(24)
            })
            items.add(W.baseTextWidget(getString(R.string.waste_vehicles_instruction)).apply {
                paddingBottomPx = getDp(24)
            })
            if (state.canEdit) {
                items.add(
                    WasteVehicleInputWidget(
                        plate = input,
                        errorMessage = inputError,
                        onPlateChanged = { input = it },
                        onContinue = { addVehicle() }
                    ).apply {
                        paddingBottomPx = getDp(24)
                    }
                )
            } else {
                items.add(
                    WasteInfoWidget(R.string.waste_selection_readonly).apply {
                        paddingBottomPx = getDp(16)
                    }
                )
            }
            state.plates.forEach { plate ->
                items.add(
                    WasteVehicleWidget(
                        plate = plate,
                        isSelected = state.selected == plate,
                        canEdit = state.canEdit,
                        onClick = {
                            if (sameOwner()) {
                                state.select(plate)
                                publish()
                                hideKeyboard()
                                showData()
                            }
                        },
                        onDelete = {
                            if (sameOwner()) {
                                // Deleting saves and publishes the new list and selection before
                                // redrawing.
                                state.remove(plate)
                                saveVehicles()
                                publish()
                                showData()
                            }
                        }
                    ).apply {
                        paddingBottomPx = getDp(8)
                    }
                )
            }
        }
        // updateButton follows so the panel reflects the selection just rendered.
        w.adapter?.updateData(items)
        updateButton()
    }

    private fun addVehicle() {
        if (!sameOwner()) return
        val state = vehicles ?: return
        // A null result leaves the error message and the list untouched.
        val result = state.add(input) ?: return
        // EMPTY and DUPLICATE show a message under the field; any other result clears it.
        inputError = when (result) {
            WasteVehicles.AddResult.EMPTY -> getString(R.string.waste_vehicle_empty)
            WasteVehicles.AddResult.DUPLICATE -> getString(R.string.waste_vehicle_duplicate)
            else -> null
        }
        if (result == WasteVehicles.AddResult.ADDED) {
            // Only a successful add clears the field, stores the list, publishes and closes the
            // keyboard.
            input = ""
            saveVehicles()
            publish()
            hideKeyboard()
        }
        showData()
    }

    private fun saveVehicles() {
        val state = flowState ?: return
        val vehicleState = vehicles ?: return
        // Read-only flows and flows of a different owner are never written to preferences.
        if (!sameOwner() || !vehicleState.canEdit) return
        WasteVehiclePrefs.save(state.ownerId, vehicleState.plates)
    }

    private fun publish() {
        if (!sameOwner()) return
        // The selection is copied into flowState even when there is no result key, so the summary
        // and saved state still see it.
        flowState = flowState?.copy(licensePlate = vehicles?.selected)
        arguments?.getString(ARG_RESULT_KEY)?.let { key ->
            parentFragmentManager.setFragmentResult(key, Bundle().apply {
                putParcelable(WasteSelectionFragment.STATE_FLOW, flowState)
            })
        }
    }

    private fun updateButton() {
        // Continue is enabled only while the owner matches and a plate is selected; 0.45 alpha
        // gives the disabled look.
        val enabled = sameOwner() && vehicles?.selected != null
        button?.isEnabled = enabled
        button?.isClickable = enabled
        button?.alpha = if (enabled) 1f else 0.45f
    }

    private fun confirmVehicle() {
        // Repeats the button's enable check, since a click can arrive after the state has changed.
        if (!sameOwner() || vehicles?.selected == null) return
        publish()
        hideKeyboard()
        val current = flowState ?: return
        // Passes the id of the top back stack entry to the summary, or -1 when the stack is empty,
        // together with both result keys.
        val index = parentFragmentManager.backStackEntryCount
        val vehicleBackStackEntryId = if (index > 0) {
            parentFragmentManager.getBackStackEntryAt(index - 1).id
        } else {
            -1
        }
        navigator?.navigate(
            WasteSummaryFragment.newInstance(
                state = current,
                vehicleBackStackEntryId = vehicleBackStackEntryId,
                vehicleResultKey = arguments?.getString(ARG_RESULT_KEY),
                resultKey = summaryResultKey,
                returnToYardAfterQr = returnToYardAfterQr
            )
        )
    }

    private fun hideKeyboard() {
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(view?.windowToken, 0)
        view?.clearFocus()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // When the owner has changed, null state and empty input are saved, so recreation cannot
        // restore another owner's plates or typed text.
        outState.putParcelable(WasteSelectionFragment.STATE_FLOW, if (sameOwner()) flowState?.copy(licensePlate = vehicles?.selected) else null)
        outState.putString(STATE_INPUT, input.takeIf { sameOwner() }.orEmpty())
        outState.putString(STATE_SUMMARY_RESULT_KEY, summaryResultKey)
        outState.putBoolean(STATE_RETURN_TO_YARD_AFTER_QR, returnToYardAfterQr)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        hideKeyboard()
        (panel?.parent as? ViewGroup)?.removeView(panel)
        panel = null
        button = null
        super.onDestroyView()
    }
}
