/*
 * Builds an editable screen for one Diary entry as a dynamic widget list with a photo, a title
 * field, a note field and a save button. onCreate picks the Diary from saved state or arguments,
 * the widget delegates edit it in place, and the button writes it through MelvavanPrefs.editDiary.
 * Photo selection runs through a selector dialog, then EasyPermissions checks, then
 * EternalPickerHelper, and the result arrives in onImagesChosen. The save button is enabled only
 * while the title text is not blank, and updateButton recomputes this after each title change and
 * each redraw.
 */
package cz.melvavan.fragment

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Toast
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.et_kutils.EternalPickerHelper
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.ButtonWidget
import cz.melvavan.MelvavanPrefs
import cz.melvavan.R
import cz.melvavan.model.Diary
import cz.melvavan.widget.EditTextWidget
import cz.melvavan.widget.IEditTextWidgetDelegate
import cz.melvavan.widget.IPhotoWidgetDelegate
import cz.melvavan.widget.PhotoWidget
import cz.melvavan.widget.MelvavanW
import org.jetbrains.anko.selector
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class DiaryNoteFragment : BaseDynamicWidgetFragmentV2(), EasyPermissions.PermissionCallbacks, ImagePickerCallback {

    companion object {
        const val BUNDLE_DIARY: String = "BUNDLE_DIARY"

        /**
         * With a null diary the arguments bundle stays empty, and onCreate then falls back to a
         * Diary built from four nulls.
         */
        fun newInstance(diary: Diary? = null): DiaryNoteFragment {
            val fragment = DiaryNoteFragment()
            val args = Bundle()
            if (diary != null) {
                args.putSerializable(BUNDLE_DIARY, diary)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * loadData calls showData after super, so each load rebuilds the whole widget list from the
     * current diary.
     */
    override val w: BaseWidgetProvider2 = object : BaseWidgetProvider2() {

        override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
            // Requires the fragment to be attached, since activity!! throws otherwise.
            return MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())
        }

        override fun initAdditional() {
            super.initAdditional()
            // The 100 dp scroll bar height applies only when toolbarType is not 1.
            if (c.toolbarType != 1) {
                setScrollBarHeight(100.dp)
            }
            containerCoordinatorLayout?.setBackgroundColor(appContext.getETColor(R.color.backgroundBlue))
        }

        override fun loadData() {
            super.loadData()
            showData()
        }
    }

    override var sectionTitle: String = "Poznámka".toUpperCase()


    /**
     * Set in onCreate and never reset to null afterwards; the delegates use ?. so any edit made
     * before onCreate is dropped.
     */
    var diary: Diary? = null

    val photoWidget: PhotoWidget = MelvavanW.photoWidget(this).apply {
        setPaddingBottomPx(0)
        // deletedPhoto is empty, so removing the photo in the widget leaves diary.imagePath
        // unchanged.
        delegate = object : IPhotoWidgetDelegate {

            override fun selectedPhoto() {
                addPhotoSelector()
            }

            override fun deletedPhoto() {}
        }
    }

    val nameEditTextWidget: EditTextWidget = EditTextWidget().apply {
        setPaddingTopPx(0)
        delegate = object : IEditTextWidgetDelegate {
            // Each keystroke writes the title into diary and refreshes the button, so its enabled
            // state follows the text.
            override fun textChanged(text: String?) {
                diary?.title = text
                updateButton()
            }
        }
    }

    val noteEditTextWidget: EditTextWidget = EditTextWidget().apply {
        setPaddingTopPx(0)
        delegate = object : IEditTextWidgetDelegate {
            // Note changes only update diary; they do not affect the button.
            override fun textChanged(text: String?) {
                diary?.note = text
            }
        }
    }

    val buttonWidget: ButtonWidget = ButtonWidget().apply {
        // This initial value is overwritten by updateButton at the end of showData.
        enable = true
        setPaddingTopPx(16.dp)
        setPaddingBottomPx(32.dp)
        text = "Uložit"
        setTextColor(R.color.white)
        gravity = Gravity.CENTER
        // Persists the diary and leaves the screen; with a null diary the tap does nothing.
        onClickListener = View.OnClickListener {
            diary?.let {
                MelvavanPrefs.editDiary(it)
                activity?.onBackPressed()
            }
        }

        backgroundButtonColorRes = R.color.wrongColor
    }


    private fun addPhotoSelector() {
        // Index 0 opens the gallery and any other index opens the camera.
        context?.selector("Vyberte foto", listOf("Galerie", "Fotografie")) { _, i ->
            if (i == 0) {
                pickImageGallery()
            } else {
                pickImageCamera()
            }
        }
    }

    override fun onImagesChosen(images: MutableList<ChosenImage>?) {
        val imagesPaths = mutableListOf<String>()
        // Only the first path is kept, e.g. choosing two images stores the first image's
        // originalPath in imagePath.
        images?.forEach { imagesPaths += it.originalPath }
        diary?.imagePath = imagesPaths[0]


        diary?.imagePath?.let {
            photoWidget.imagePaths = arrayListOf(it)
        }
        // Redraws only the photo widget, not the whole list.
        w.adapter?.updateWidget(photoWidget)
    }

    override fun onError(message: String?) {
        Toast.makeText(appContext,
                "Došlo k chybě při výběru fotografie. Opakujte prosím akci a případně kontaktujte vývojáře aplikace.",
                Toast.LENGTH_SHORT).show()
    }

    /**
     * EasyPermissions calls this method again once every permission of request 1005 is granted, so
     * the annotation and the request code below must match. Android 13 (TIRAMISU) and later use
     * READ_MEDIA_IMAGES, earlier versions READ_EXTERNAL_STORAGE.
     */
    @AfterPermissionGranted(1005)
    private fun pickImageGallery() {
        // Returning early here avoids requireActivity throwing while the fragment is detached.
        if (activity == null)
            return

        val perms = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

        } else {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
        }

        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            // The gallery picker is configured before it is launched.
            pickerHelper.setupGalleryPicker()
            pickerHelper.pickGallery()
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(
                    this, "Pro tuto akci musíte aplikaci povolit přístup k externímu úložišti.",
                    1005, *perms)
        }
    }

    /**
     * Same flow as the gallery under request code 1004; the camera permission is paired with write
     * storage before Android 13 and with media image reading from Android 13 on.
     */
    @AfterPermissionGranted(1004)
    private fun pickImageCamera() {
        if (activity == null)
            return

        val perms = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        } else {
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,)
        }

        if (EasyPermissions.hasPermissions(requireActivity(), *perms)) {
            // Already have permission, do the thing
            pickerHelper.setupCameraPicker()
            pickerHelper.pickCamera()
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, "Pro tuto akci musíte aplikaci povolit přístup ke kameře a externímu úložišti.",
                    1004, *perms)
        }
    }

    /**
     * Saving the diary here lets edits survive recreation, because onCreate prefers this copy over
     * the arguments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        pickerHelper.saveInstanceState(outState)
        diary?.let { outState.putSerializable(BUNDLE_DIARY, it) }
        super.onSaveInstanceState(outState)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Only a permanent denial shows the settings dialog; an ordinary denial is silent.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this)
                    .setTitle("Trvale zakázáno")
                    .setRationale("Přístup k fotoaparátu nebo externímu úložišti byl trvale zakázán. Je nutné povolit příslušná oprávnění v nastavení, jinak nebude možné fotografovat nebo vybírat z galerie.")
                    .build()
                    .show()

        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {}

    /**
     * The fragment is handed to the helper and also implements ImagePickerCallback, whose
     * onImagesChosen and onError receive pick results.
     */
    private val pickerHelper: EternalPickerHelper = EternalPickerHelper(this, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state takes precedence over the arguments
        diary = (arguments?.getSerializable(BUNDLE_DIARY) as? Diary) ?: Diary(null, null, null, null)
        // Example: with both a saved and an argument diary, the saved one wins; with neither, the
        // empty Diary from the line above stays.
        diary = (savedInstanceState?.getSerializable(BUNDLE_DIARY) as? Diary)?.let { it } ?: diary
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Restores the picker state stored in onSaveInstanceState before the base class setup
        // runs.
        pickerHelper.loadInstanceState(savedInstanceState)
        super.onActivityCreated(savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is forwarded, and the helper handles its own picker requests.
        pickerHelper.handleOnActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun showData() {
        super.showData()

        val model = MyDynamicWidgetListModel()

        // The same widget instances are reused and refilled from diary. A path is set only when
        // imagePath is non-null, so a null path keeps the widget's earlier images.
        model.add(photoWidget.apply {
            diary?.imagePath?.let {
                imagePaths = arrayListOf(it)
            }
        })

        model.add(MelvavanW.headerWidget("Název".toUpperCase()).apply {
            setPaddingTopPx(8.dp)
        })
        model.add(nameEditTextWidget.apply {
            textValue = diary?.title
        })

        model.add(MelvavanW.headerWidget("Popis".toUpperCase()).apply {
            setPaddingTopPx(8.dp)
        })
        model.add(noteEditTextWidget.apply {
            textValue = diary?.note
        })

        model.add(buttonWidget)
        // If the adapter does not exist yet, the list is not updated.
        w.adapter?.updateData(model)

        updateButton()
    }

    fun updateButton() {
        // Reads the widget's text, not diary.title. Example: "  " disables the button, while
        // "Trip" enables it.
        buttonWidget.enable = !nameEditTextWidget.getText().isNullOrBlank()
        w.adapter?.updateWidget(buttonWidget)
    }
}
