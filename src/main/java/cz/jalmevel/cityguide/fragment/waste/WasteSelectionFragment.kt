/*
 * Runs one step of a waste drop-off flow: it loads a collection yard's detail, lets the user set a
 * quantity per waste type, and passes the updated flow state on to the vehicle step. Fields are
 * restored from saved state first and from arguments second. flowState is checked against the
 * current owner and yard on resume, before loading and rendering, and in every widget callback; a
 * mismatch replaces the list with an expired-session message. Results pass through the parent
 * fragment manager: each render publishes the flow state under the caller's key, and the vehicle
 * step returns its state under vehicleResultKey.
 */
package cz.jalmevel.cityguide.fragment.waste

import android.content.Context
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
import cz.jalmevel.cityguide.fragment.cards.CardContentWidget
import cz.jalmevel.cityguide.model.WasteFlowState
import cz.jalmevel.cityguide.model.WasteYard
import cz.jalmevel.cityguide.repository.WasteRepository
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.cityguide.utils.WasteAccess
import cz.jalmevel.cityguide.utils.WasteSelection
import cz.jalmevel.cityguide.utils.WasteSubmissions
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.cityguide.widget.WasteInfoWidget
import cz.jalmevel.cityguide.widget.WasteTypeWidget
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import java.util.UUID

class WasteSelectionFragment : BaseDynamicWidgetFragmentV2(false) {
    private var yard: WasteYard? = null
    private var selection: WasteSelection? = null
    private var flowState: WasteFlowState? = null
    private var restoredEditor: String? = null
    private var restoredInput: String? = null
    private var panel: View? = null
    private var button: MaterialButton? = null
    private var loading = false
    /**
     * Derived from flowState on each read, so it follows every replacement of flowState, including
     * the one made by the vehicle result listener.
     */
    private val yardId: String get() = flowState?.yardId.orEmpty()
    /**
     * Both keys are assigned in onCreate before anything reads them, and both are saved so a
     * recreated fragment keeps the same keys.
     */
    private lateinit var vehicleResultKey: String
    private lateinit var summaryResultKey: String
    private var returnToYardAfterQr = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sectionTitle = getString(R.string.waste_selection_title)
        // Saved state is read before arguments, so quantity changes made after creation survive
        // recreation instead of reverting to the original arguments.
        flowState = if (savedInstanceState != null) {
            savedInstanceState.getParcelable(STATE_FLOW)
        } else {
            arguments?.getParcelable(STATE_FLOW)
        }
        restoredEditor = savedInstanceState?.getString(STATE_EDITOR)
        restoredInput = savedInstanceState?.getString(STATE_INPUT)
        // A stable key matters because the listener registered below and the vehicle step must
        // agree on it; a random key is only a last resort when neither saved state nor arguments
        // carry one.
        vehicleResultKey = savedInstanceState?.getString(STATE_VEHICLE_RESULT_KEY)
            ?: arguments?.getString(STATE_VEHICLE_RESULT_KEY)
            ?: "waste_vehicle_${UUID.randomUUID()}"
        summaryResultKey = savedInstanceState?.getString(STATE_SUMMARY_RESULT_KEY)
            ?: arguments?.getString(ARG_SUMMARY_RESULT_KEY)
            ?: "waste_summary_${UUID.randomUUID()}"
        // containsKey is checked because getBoolean returns false for a missing key, which would
        // silently override the default of true.
        returnToYardAfterQr =
            if (savedInstanceState?.containsKey(STATE_RETURN_TO_YARD_AFTER_QR) == true) {
                savedInstanceState.getBoolean(STATE_RETURN_TO_YARD_AFTER_QR)
            } else {
                arguments?.getBoolean(ARG_RETURN_TO_YARD_AFTER_QR, true) ?: true
            }
        // The vehicle step hands back its updated flow state under this key
        parentFragmentManager.setFragmentResultListener(
            vehicleResultKey,
            this,
        ) { _, result ->
            val returnedState = result.getParcelable<WasteFlowState>(STATE_FLOW)
                ?: return@setFragmentResultListener
            // States returned for another owner or yard are dropped, so a stale result cannot
            // overwrite this flow.
            if (!returnedState.belongsTo(WasteAccess.currentOwner(), yardId)) return@setFragmentResultListener
            flowState = returnedState
            // Types are kept, while quantities fall back to the current ones if the returned state
            // has none; if no selection exists yet, it stays null and loadDetail builds it later.
            selection = selection?.let { current ->
                WasteSelection(
                    current.types,
                    returnedState.quantities ?: current.quantities,
                    returnedState.canEdit,
                )
            }
            // When not resumed, onResume calls showData, which renders the updated state then.
            if (isResumed) render()
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        val main = activity as? MainActivity ?: return
        main.showToolbar(title = sectionTitle, showBack = true)
        main.handleBottomNavigation(false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The floating button panel is only added when the root is a CoordinatorLayout; otherwise
        // button stays null and updateButton has no effect.
        val coordinator = w.rootView as? CoordinatorLayout ?: return
        val view = LayoutInflater.from(context)
            .inflate(R.layout.layout_saving_button, coordinator, false)
        panel = view
        button = view.findViewById<MaterialButton?>(R.id.savingButton)?.apply {
            layoutParams.height = getDp(56)
            cornerRadius = getDp(12)
            setText(R.string.waste_selection_confirm)
            setOnClickListener { confirmSelection() }
        }
        // Keep the list content scrollable above the floating button panel
        panel?.addOnLayoutChangeListener { panelView, _, _, _, _, _, _, _, _ ->
            w.recyclerView?.apply {
                if (clipToPadding) clipToPadding = false
                // Padding is set only when it differs, so the layout listener does not trigger
                // another layout pass with identical values.
                if (paddingBottom != panelView.height) {
                    setPadding(paddingLeft, paddingTop, paddingRight, panelView.height)
                }
            }
        }
        coordinator.addView(panel)
        // Applies the initial enabled state, which is disabled until a selection exists and can be
        // confirmed.
        updateButton()
    }

    override fun showData() {
        // The yard detail is fetched only while no selection exists; later calls just rebuild the
        // list from memory.
        if (selection == null) loadDetail() else render()
    }

    override fun onResume() {
        super.onResume()
        if (!sameOwner()) showError(R.string.waste_session_expired, false)
        else showData()
    }

    private fun sameOwner(): Boolean =
        flowState?.belongsTo(WasteAccess.currentOwner(), yardId) == true

    private fun loadDetail() {
        // The loading flag blocks duplicate requests, and the view check is needed because the
        // observer is bound to viewLifecycleOwner.
        if (loading || view == null) return
        if (!sameOwner()) return showError(R.string.waste_session_expired, false)
        loading = true
        updateButton()
        w.showLoading()
        WasteRepository.yardDetail(yardId).observeOnceWhenFinished(viewLifecycleOwner) { response ->
            if (response.status == Status.LOADING) return@observeOnceWhenFinished
            loading = false
            w.hideLoading()
            // The owner is checked again because it may change while the request is in flight.
            if (!sameOwner()) return@observeOnceWhenFinished showError(R.string.waste_session_expired, false)
            val body = response.data?.body
            val collection = body?.collectionYard
            if (response.status != Status.SUCCESS || collection == null) {
                return@observeOnceWhenFinished showError(R.string.waste_detail_error, true)
            }
            if (!WasteAccess.canContinue(NiaPrefs.niaJWTTokenRes?.token, body.canAccess, false)) {
                return@observeOnceWhenFinished showError(R.string.waste_access_denied, false)
            }
            // A yard that offers no selectable types gets a message rather than an empty list with
            // a dead button.
            if (WasteSelection.availableTypes(collection.wasteTypes.orEmpty()).isEmpty()) {
                return@observeOnceWhenFinished showError(R.string.waste_types_empty, false)
            }
            yard = collection
            // The local flow state is reconciled with the server's submission; keptCurrent tells
            // whether the local state survived that reconciliation.
            val resolved = WasteSubmissions.selectionState(
                checkNotNull(flowState),
                body.wasteSubmission,
            )
            selection = WasteSelection(
                collection.wasteTypes.orEmpty(),
                resolved.state.quantities.orEmpty(),
                resolved.state.canEdit,
            )
            // Writing the quantities back keeps flowState and selection consistent before the
            // first publish.
            flowState = resolved.state.copy(quantities = selection?.quantities)
            // An editor restored after recreation is reopened only when the local state was kept,
            // because otherwise its id and input belong to data that was replaced.
            val restoredId = restoredEditor?.takeIf { resolved.keptCurrent }
            if (restoredId != null) {
                selection?.edit(restoredId)
                restoredInput?.let { selection?.updateInput(it) }
            }
            val focusedId = selection?.editingId
            // Cleared so a retry or a later reload does not reopen the editor a second time.
            restoredEditor = null
            restoredInput = null
            render(focusedId)
        }
    }

    /**
     * The whole list is rebuilt on each call; focusId marks the single type widget that should
     * take focus, which is the one just opened for editing.
     */
    private fun render(focusId: String? = null) {
        val current = selection ?: return
        if (!sameOwner()) return showError(R.string.waste_session_expired, false)
        val widgets = MyDynamicWidgetListModel()
        widgets.add(W.baseTextWidget(getString(R.string.waste_selection_instruction)).apply {
            setTextColor(requireContext().getETColor(R.color.primaryEtColor))
            setPaddingTopPx(getDp(24))
            setPaddingBottomPx(getDp(24))
        })
        if (!current.canEdit) {
            widgets.add(WasteInfoWidget(R.string.waste_selection_readonly).apply {
                setPaddingBottomPx(getDp(16))
            })
        }
        current.types.forEach { type ->
            val typeId = type.id ?: return@forEach
            // Only input changes avoid a re-render and just refresh the button, so the field being
            // typed into is not rebuilt; edit, remove and finish all re-render.
            widgets.add(WasteTypeWidget(
                wasteType = type,
                quantities = current,
                onEdit = { if (sameOwner()) { current.edit(typeId); render(typeId) } },
                onRemove = { if (sameOwner()) { current.remove(typeId); hideKeyboard(); render() } },
                onInputChanged = { if (sameOwner()) { current.updateInput(it); updateButton() } },
                action = { if (sameOwner()) { current.finishEditing(); hideKeyboard(); render() } },
                shouldFocus = typeId == focusId,
            ).apply {
                setPaddingBottomPx(getDp(12))
            })
        }
        w.adapter?.updateData(widgets)
        updateButton()
        // Publishing on every render means the caller always holds the latest quantities, even if
        // the user leaves without confirming.
        publish()
    }

    /**
     * Hands the current flow state back to the screen that opened this step, under its result key.
     */
    private fun publish() {
        val state = currentFlowState() ?: return
        // Nothing is sent when the fragment was created without a result key.
        arguments?.getString(ARG_RESULT_KEY)?.let { key ->
            parentFragmentManager.setFragmentResult(key, Bundle().apply { putParcelable(STATE_FLOW, state) })
        }
    }

    private fun currentFlowState(): WasteFlowState? =
        if (sameOwner()) flowState?.copy(quantities = selection?.quantities ?: flowState?.quantities) else null

    private fun updateButton() {
        val enabled = !loading && sameOwner() && selection?.canConfirm() == true
        button?.isEnabled = enabled
        button?.isClickable = enabled
        button?.alpha = if (enabled) 1f else 0.45f
        // The required-selection description appears only when a selection exists but cannot be
        // confirmed; with no selection, the confirm text is used.
        button?.contentDescription =
            if (selection?.canConfirm() == false) getString(R.string.waste_selection_required)
            else getString(R.string.waste_selection_confirm)
    }

    private fun confirmSelection() {
        val current = selection ?: return
        if (loading || !sameOwner() || !current.canConfirm()) return
        // Editing is finished before the state is captured, so the handed-off quantities reflect
        // the selection after the edit is closed.
        current.finishEditing()
        val updated = currentFlowState() ?: return
        flowState = updated
        hideKeyboard()
        // Each confirm gets a new summary key, which is also saved in onSaveInstanceState.
        summaryResultKey = "waste_summary_${UUID.randomUUID()}"
        navigator?.navigate(
            WasteVehicleFragment.newInstance(
                updated,
                vehicleResultKey,
                summaryResultKey,
                returnToYardAfterQr,
            ),
        )
    }

    private fun showError(message: Int, retry: Boolean) {
        // If the owner no longer matches, currentFlowState returns null, so flowState becomes null
        // and every later sameOwner check fails until the fragment is rebuilt.
        flowState = currentFlowState()
        // Clearing the selection makes the next showData or retry call loadDetail again.
        selection = null
        yard = null
        hideKeyboard()
        w.adapter?.updateData(MyDynamicWidgetListModel().apply {
            add(WasteInfoWidget(message).apply { setPaddingTopPx(getDp(24)) })
            if (retry) {
                add(CardContentWidget().apply {
                    setTitle(getString(R.string.waste_retry))
                    setFirst(true)
                    setLast(true)
                    setOnClickListener { loadDetail() }
                })
            }
        })
        updateButton()
    }

    private fun hideKeyboard() {
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view?.windowToken, 0)
        view?.clearFocus()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved state takes priority over arguments in onCreate, so these values win on
        // recreation.
        outState.putParcelable(STATE_FLOW, currentFlowState())
        outState.putString(STATE_EDITOR, selection?.editingId)
        outState.putString(STATE_INPUT, selection?.input)
        outState.putString(STATE_VEHICLE_RESULT_KEY, vehicleResultKey)
        outState.putString(STATE_SUMMARY_RESULT_KEY, summaryResultKey)
        outState.putBoolean(STATE_RETURN_TO_YARD_AFTER_QR, returnToYardAfterQr)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        hideKeyboard()
        (panel?.parent as? ViewGroup)?.removeView(panel)
        panel = null
        button = null
        loading = false
        super.onDestroyView()
    }

    companion object {
        const val STATE_FLOW = "waste_flow_state"
        private const val STATE_VEHICLE_RESULT_KEY = "waste_vehicle_result_key"
        private const val STATE_SUMMARY_RESULT_KEY = "waste_summary_result_key_state"
        private const val STATE_RETURN_TO_YARD_AFTER_QR =
            "waste_return_to_yard_after_qr_state"
        private const val ARG_RETURN_TO_YARD_AFTER_QR = "waste_return_to_yard_after_qr"
        private const val STATE_EDITOR = "waste_selection_editor"
        private const val STATE_INPUT = "waste_selection_input"
        private const val ARG_RESULT_KEY = "waste_selection_result_key"
        private const val ARG_SUMMARY_RESULT_KEY = "waste_summary_result_key"

        fun newInstance(
            state: WasteFlowState,
            resultKey: String,
            vehicleResultKey: String? = null,
            summaryResultKey: String? = null,
            returnToYardAfterQr: Boolean = true,
        ): WasteSelectionFragment =
            WasteSelectionFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(STATE_FLOW, state)
                    putString(ARG_RESULT_KEY, resultKey)
                    // Stored under the same key that onCreate reads from arguments for the vehicle
                    // result key.
                    putString(STATE_VEHICLE_RESULT_KEY, vehicleResultKey)
                    putString(ARG_SUMMARY_RESULT_KEY, summaryResultKey)
                    putBoolean(ARG_RETURN_TO_YARD_AFTER_QR, returnToYardAfterQr)
                }
            }
    }
}
