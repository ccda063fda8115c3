/*
 * Runs one sign-in attempt at a time from a dialog. signIn reads the name from the inflated view,
 * calls NiaSignIn.register and waits for a final status. On success with a token it saves the
 * token and then the registration, tells the parent and dismisses. On failure it only writes a
 * message into the dialog's error text, so the user can try again. The busy flag is the only state
 * shared between taps and answers.
 */
package cz.jalmevel.cityguide.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.NiaJWTTokenRes
import cz.jalmevel.cityguide.repository.NiaSignIn
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished

/** Told by the sign-in dialog that the identity signed in. */
interface IEshopRegistrationDelegate {
    fun registrationDone()
}

/** Told by the sign-in dialog that it closed, signed in or not. */
interface IEshopRegistrationDismissDelegate {
    fun registrationDismissed()
}

/**
 * The sign-in dialog: the name typed is registered with the sign-in service and the identity (its
 * registration and token) is stored in NiaPrefs. The parent fragment hears of it through
 * [IEshopRegistrationDelegate] and [IEshopRegistrationDismissDelegate].
 */
class EshopRegistrationFragment : DialogFragment() {

    /**
     * True from the moment a request is sent until its final answer; signIn returns at once while
     * it is set, so repeated taps send only one request.
     */
    private var busy = false

    /**
     * The positive button gets no listener from the builder and is wired only once the dialog is
     * shown, because a builder listener would close the dialog on every tap, whether the sign-in
     * succeeded or not.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated with a null parent because the AlertDialog hosts the view; the same view is
        // passed to signIn to read the name and show errors.
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_login, null)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.waste_login_title)
            .setView(view)
            .setPositiveButton(R.string.waste_sign_in, null)
            .setNegativeButton(R.string.waste_cancel, null)
            .create()
            .apply {
                // The dialog stays open until the sign-in answers.
                setOnShowListener { getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { signIn(view) } }
            }
    }

    private fun signIn(view: View) {
        if (busy) return
        val name = view.findViewById<EditText>(R.id.nameEditText).text.toString().trim()
        val error = view.findViewById<TextView>(R.id.errorTextView)
        // A blank name, such as "   " trimmed to "", shows the empty-name message and sends
        // nothing.
        if (name.isEmpty()) return error.setText(R.string.waste_login_name_empty)
        busy = true
        error.setText(R.string.waste_loading)
        // LOADING emissions are skipped, and busy is cleared only once a final status arrives,
        // whatever it is.
        NiaSignIn.register(name).observeOnceWhenFinished(this) { res ->
            if (res.status == Status.LOADING) return@observeOnceWhenFinished
            busy = false
            val registration = res.data
            // A success with no token, or a blank one, counts as a failure and nothing is stored.
            if (res.status == Status.SUCCESS && registration != null && !registration.token.isNullOrBlank()) {
                // Both values are stored before the delegate is called, so anything reading
                // NiaPrefs from registrationDone already sees the new identity.
                NiaPrefs.niaJWTTokenRes = NiaJWTTokenRes(registration.token)
                NiaPrefs.setNiaRegRes(registration)
                (parentFragment as? IEshopRegistrationDelegate)?.registrationDone()
                // Dismissing leads to onDismiss, so after a sign-in the dismiss delegate is called
                // as well, after registrationDone.
                dismiss()
            } else {
                error.setText(R.string.waste_login_failed)
            }
        }
    }

    /**
     * Runs for every way the dialog closes: cancel, back, or a successful sign-in. This lets the
     * parent react whether or not the identity signed in.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        (parentFragment as? IEshopRegistrationDismissDelegate)?.registrationDismissed()
    }

    companion object {
        /**
         * The delegates are reached through parentFragment, so fm must be a fragment's
         * childFragmentManager for them to be called; with an activity's manager both casts give
         * null.
         */
        fun showDialog(fm: FragmentManager) = EshopRegistrationFragment().show(fm, "dialog_login")
    }
}
