/*
 * A login screen where the user enters a six-character tour code that unlocks a tour download.
 * Each text change runs through textWatcher into refresh, which enables the download button only
 * at exactly six characters. A click sends the dashed code to BaseRepository.tourCheck; on success
 * the code is stored and import fetches the tour XML through CityguidePreparatorRepository.
 * prepare needs the inflated views, so it runs from onActivityCreated.
 */
package cz.melvavan.fragment

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.fragment.BaseFragment
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.melvavan.MelvavanPrefs
import cz.melvavan.MelvavanTypeConverots
import cz.melvavan.R
import cz.melvavan.repository.BaseRepository
import kotlinx.android.synthetic.main.fragment_login.*

class LoginFragment : BaseFragment() {

    // A single shared instance, so prepare can remove it before adding it again.
    val textWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            refresh()
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    // The as? casts turn both calls into no-ops when the host activity is not a MainActivity.
    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)

        (activity as? MainActivity)?.hideToolbar()
        (activity as? MainActivity)?.handleBottomNavigation(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_login, null)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        prepare()
    }

    fun refresh() {
        // A null text gives null, which is not equal to 6, so the button stays disabled. Alpha 255
        // draws it fully opaque when enabled and 64 dims it when disabled.
        downloadButton.isEnabled = (loginEditText?.text?.length == 6)
        downloadButton.background.alpha = if (loginEditText?.text?.length == 6) 255 else 64
    }

    // Shows the progress overlay, then builds the XML address from c.preparatorUrl and the tour
    // id. For example, tour id 42 gives preparatorUrl followed by "42.xml". The success callback
    // only marks the database as imported.
    fun import(tourId: Int) {
        visible(progressBarFrameLayout, true)
        val repository = CityguidePreparatorRepository()
        // When the fragment has no activity, no import starts.
        activity?.let { act ->
            val mainActivity = act as MainActivity
            repository.importCustomUrl(
                c.preparatorUrl + tourId + ".xml",
                mainActivity,
                handleErrorMessage = { code, msg ->
                    progressBarFrameLayout?.let { visible(it, false) }
                    mainActivity.handleXmlError(code, msg)
                    mainActivity.isDbImpoted = false
                    DB.sectionDao().loadFullByType(SectionType.ROOT_MELVAVAN.value)
                        .observeOnce {
                            // Even when the import reports an error, the user still reaches the
                            // dashboard if a root section of type ROOT_MELVAVAN exists.
                            if (it != null) {
                                // The root section's guid is saved to MelvavanPrefs before
                                // navigating to the dashboard.
                                MelvavanPrefs.rootGuid = it.guid
                                navigator?.navigateToDashboard()
                            }
                        }
                }, results = {
                    mainActivity.isDbImpoted = true
                }, progressListener = mainActivity.importerProgressListener
            )
        }
    }

    fun hideKeyboardFrom(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun prepare() {
        // Removing the watcher first keeps it attached only once if prepare runs again.
        loginEditText.removeTextChangedListener(textWatcher)
        loginEditText.addTextChangedListener(textWatcher)
        downloadButton.setOnClickListener {
            hideKeyboardFrom(requireContext(), loginEditText)
            // The code gets a dash after its third character, so "ABC123" becomes "ABC-123". The
            // insert at index 3 needs at least three characters, which the six-character rule in
            // refresh guarantees.
            var code = loginEditText?.text?.toString()
            // The tour code is checked with a dash after the third character
            code = StringBuilder().append(code).insert(3, "-").toString()

            // LOADING shows the overlay, and every other status hides it before the result is
            // handled.
            BaseRepository().tourCheck(code).observeOnceWhenFinished(this) {
                if (it.status == Status.LOADING) {
                    visible(progressBarFrameLayout, true)
                } else {
                    visible(progressBarFrameLayout, false)
                    if (it.status == Status.SUCCESS) {
                        // The tour code is saved only when the response has a tour id that
                        // converts to Int, and it is saved before the import starts.
                        it.data?.tourId?.toInt()?.let { tourId ->
                            MelvavanPrefs.tourCode = code
                            import(tourId)
                        }

                        // The isNullOrBlank check guarantees a non-null email, so the !! below
                        // cannot throw.
                        if (!it.data?.email.isNullOrBlank()) {
                            MelvavanPrefs.forceEmail = it.data?.email!!
                        }
                    } else if (it.status == Status.ERROR_CONNECTION) {
                        // A connection failure gets a fixed dialog asking the user to check the
                        // connection and retry.
                        context?.showOkDialog(
                            "Chyba připojení",
                            "Prosím zkontrolujte stav Vašeho internetového připojení a opakujte akci."
                        )
                    } else {
                        try {
                            // If errorFromStr yields an error message, the input is cleared and
                            // that message is shown. A null result or any exception falls back to
                            // a generic unknown-error dialog.
                            MelvavanTypeConverots().errorFromStr(it.message)?.errorMsg?.let { err ->
                                loginEditText.setText("")
                                context?.showOkDialog("Chyba", err)
                            } ?: kotlin.run {
                                context?.showOkDialog("Chyba", "Neznámá chyba")
                            }
                        } catch (e: java.lang.Exception) {
                            context?.showOkDialog("Chyba", "Neznámá chyba")
                        }
                    }
                }
            }
        }
        // Sets the button's initial state from whatever text is already in the field.
        refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
