/*
 * Screen for entering a photo competition, built as a list of widgets. The photo widget's delegate
 * starts the gallery picker, and the result comes back through the ImagePickerCallback methods.
 * Those store photoPath and refresh the widget. send checks the photo and the e-mail,
 * Base64-encodes the file and posts it with the tour code. It then shows a loading indicator until
 * the request finishes. Picker state goes through onActivityResult and the instance-state methods,
 * so a pick survives the round trip to the gallery.
 */
package cz.melvavan.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.EternalPickerHelper
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.ButtonWidget
import cz.melvavan.MelvavanPrefs
import cz.melvavan.MelvavanTypeConverots
import cz.melvavan.R
import cz.melvavan.model.PhotoReq
import cz.melvavan.repository.BaseRepository
import cz.melvavan.widget.EditTextWidget
import cz.melvavan.widget.IPhotoWidgetDelegate
import cz.melvavan.widget.MelvavanW
import java.io.File

/**
 * Photo competition: the traveller picks a photo from the gallery and sends it with the tour code
 * and an e-mail (the one the tour check stored, else a typed one, remembered for next time).
 */
class FotocompetitionFragment : BaseDynamicWidgetFragmentV2(), ImagePickerCallback {

    var section: SectionBrief = SectionBrief()
    var photoPath: String? = null

    /**
     * The fragment is passed twice: as the host and as the ImagePickerCallback that receives
     * onImagesChosen and onError.
     */
    private val pickerHelper = EternalPickerHelper(this, this)

    /**
     * Selecting a photo sets up and opens the gallery picker. Deleting does nothing, so photoPath
     * keeps its last value.
     */
    val photoWidget = MelvavanW.photoWidget(this).apply {
        delegate = object : IPhotoWidgetDelegate {
            override fun selectedPhoto() {
                pickerHelper.setupGalleryPicker()
                pickerHelper.pickGallery()
            }

            override fun deletedPhoto() {}
        }
    }

    /**
     * Pre-filled with the remembered e-mail.
     */
    val emailWidget = EditTextWidget().apply { textValue = MelvavanPrefs.getEmail() }

    val sendButton = ButtonWidget().apply {
        setPaddingTopPx(16.dp)
        setPaddingBottomPx(32.dp)
        text = "Odeslat"
        setTextColor(R.color.white)
        gravity = Gravity.CENTER
        backgroundButtonColorRes = R.color.wrongColor
        onClickListener = View.OnClickListener { send() }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        (arguments?.getSerializable("BUNDLE_KEY_SECTION") as? SectionBrief)?.let { section = it }
        sectionTitle = section.title ?: "Fotosoutěž"
        // The picker state is restored before super.onActivityCreated runs.
        pickerHelper.loadInstanceState(savedInstanceState)
        super.onActivityCreated(savedInstanceState)
    }

    override fun showData() {
        val model = MyDynamicWidgetListModel()
        model.add(MelvavanW.textWidget("Vyberte svou nejlepší fotografii ze zájezdu a pošlete ji do soutěže."))
        model.add(photoWidget)
        // The e-mail header and field appear only when no forced e-mail exists; send reads the
        // field only in that case.
        if (MelvavanPrefs.forceEmail == null) {
            model.add(MelvavanW.headerWidget("E-mail".uppercase()).apply { setPaddingTopPx(8.dp) })
            model.add(emailWidget)
        }
        model.add(sendButton)
        w.adapter?.updateData(model)
    }

    fun send() {
        // A forced e-mail always wins over the field. A typed e-mail is trimmed, so only spaces
        // counts as blank.
        val email = MelvavanPrefs.forceEmail ?: emailWidget.getText()?.trim()
        val path = photoPath
        // The photo is checked before the e-mail, so with neither set only the photo message
        // shows.
        if (path == null) {
            context?.showOkDialog("Chyba", "Vyberte prosím fotografii.")
            return
        }
        if (email.isNullOrBlank()) {
            context?.showOkDialog("Chyba", "Vyplňte prosím e-mail.")
            return
        }
        // Remembers the typed e-mail, which pre-fills emailWidget next time. A forced e-mail is
        // never stored.
        if (MelvavanPrefs.forceEmail == null) MelvavanPrefs.setEmail(email)
        // The whole file is read into memory. NO_WRAP gives one line with no line breaks.
        val photo = Base64.encodeToString(File(path).readBytes(), Base64.NO_WRAP)
        BaseRepository().addPhoto(PhotoReq(MelvavanPrefs.tourCode, email, photo)).observeOnceWhenFinished(this) {
            // LOADING only shows the spinner and returns, leaving the observer to wait for the
            // finished status.
            if (it.status == Status.LOADING) {
                w.showLoading()
                return@observeOnceWhenFinished
            }
            w.hideLoading()
            when (it.status) {
                Status.SUCCESS -> {
                    appContext.toast("Fotografie byla odeslána do soutěže.")
                    // After a successful send the screen closes by going back.
                    activity?.onBackPressed()
                }
                Status.ERROR_CONNECTION -> context?.showOkDialog(
                    "Chyba připojení",
                    "Prosím zkontrolujte stav Vašeho internetového připojení a opakujte akci."
                )
                else -> context?.showOkDialog("Chyba", runCatching { MelvavanTypeConverots().errorFromStr(it.message)?.errorMsg }.getOrNull() ?: "Neznámá chyba")
            }
        }
    }

    override fun onImagesChosen(images: MutableList<ChosenImage>?) {
        // A null or empty list returns early, so the previously chosen photo stays.
        photoPath = images?.firstOrNull()?.originalPath ?: return
        photoWidget.imagePaths = arrayListOf(photoPath!!)
        // Only the photo widget is rebound, not the whole list.
        w.adapter?.updateWidget(photoWidget)
    }

    /**
     * The picker's message is ignored, and the same fixed toast is shown for every error.
     */
    override fun onError(message: String?) {
        Toast.makeText(appContext, "Došlo k chybě při výběru fotografie. Opakujte prosím akci.", Toast.LENGTH_SHORT).show()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is handed to the picker helper, which then calls onImagesChosen or onError.
        pickerHelper.handleOnActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The picker state is saved before super.onSaveInstanceState.
        pickerHelper.saveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    companion object {
        fun newInstance(swc: SectionBrief?): Fragment = FotocompetitionFragment().apply {
            // A null section leaves the bundle empty, and onActivityCreated then keeps the default
            // SectionBrief and title.
            arguments = Bundle().apply { swc?.let { putSerializable("BUNDLE_KEY_SECTION", it) } }
        }
    }
}
