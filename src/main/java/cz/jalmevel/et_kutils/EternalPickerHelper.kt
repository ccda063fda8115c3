/*
 * Starts the gallery or the camera for a fragment and turns the returned image into a copied file
 * for the callback. setupCameraPicker must run before pickCamera, which otherwise does nothing.
 * The path it names sits in cameraPath, the only state, which the save and load pair carry across
 * recreation. Every outcome, success or failure, reaches the callback from handleOnActivityResult.
 */
package cz.jalmevel.et_kutils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import java.io.File

/**
 * Picks one image for [fragment] from the gallery or the camera. The image is copied into the
 * app's files folder (the diary's PDF page finds it there by name) and that file's path goes to
 * [callback]. The fragment forwards
 * onActivityResult to [handleOnActivityResult] and its saved state to [saveInstanceState] /
 * [loadInstanceState] (the camera writes to a file named before the app may be recreated).
 * The camera file lies in the cache folder, shared through the FileProvider
 * "<applicationId>.fileprovider", whose paths must cover the cache folder.
 */
@Suppress("DEPRECATION") // startActivityForResult: the fragment receives results in onActivityResult
class EternalPickerHelper(private val fragment: Fragment, private val callback: ImagePickerCallback) {

    private var cameraPath: String? = null

    /** The gallery needs nothing prepared. */
    fun setupGalleryPicker() {
    }

    fun pickGallery() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        fragment.startActivityForResult(intent, REQUEST_GALLERY)
    }

    /** Names the file the camera will write. */
    fun setupCameraPicker() {
        // The timestamp gives each setup a new file name.
        cameraPath = File(fragment.requireContext().cacheDir, "camera_${System.currentTimeMillis()}.jpg").path
    }

    fun pickCamera() {
        val context = fragment.requireContext()
        val path = cameraPath ?: return
        // The camera app writes through this content URI, with the write permission that the flag
        // grants.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(path))
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        fragment.startActivityForResult(intent, REQUEST_CAMERA)
    }

    fun saveInstanceState(outState: Bundle) {
        outState.putString(KEY_CAMERA_PATH, cameraPath)
    }

    fun loadInstanceState(state: Bundle?) {
        // A missing key keeps the path already held.
        state?.getString(KEY_CAMERA_PATH)?.let { cameraPath = it }
    }

    fun handleOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // && binds tighter than ||, so this returns for foreign request codes and for any result
        // other than OK, such as a cancel.
        if (requestCode != REQUEST_GALLERY && requestCode != REQUEST_CAMERA || resultCode != Activity.RESULT_OK) return
        try {
            // Camera results are read from the file named earlier, not from data.
            val source = if (requestCode == REQUEST_GALLERY) data?.data else cameraPath?.let { Uri.fromFile(File(it)) }
            if (source == null) {
                callback.onError("Žádný obrázek nebyl vybrán.")
                return
            }
            val context = fragment.requireContext()
            val target = File(context.filesDir, "IMG_${System.currentTimeMillis()}.jpg")
            // A null stream throws, and the catch reports it through onError like any failed copy.
            context.contentResolver.openInputStream(source)!!.use { input -> target.outputStream().use { input.copyTo(it) } }
            // Only the temporary camera file is deleted, since gallery sources belong to other
            // apps.
            if (requestCode == REQUEST_CAMERA) cameraPath?.let { File(it).delete() }
            callback.onImagesChosen(mutableListOf(ChosenImage(target.path)))
        } catch (e: Exception) {
            callback.onError(e.message)
        }
    }

    private companion object {
        /**
         * These codes are how handleOnActivityResult tells its own results from others that reach
         * the fragment.
         */
        const val REQUEST_GALLERY = 4221
        const val REQUEST_CAMERA = 4222
        const val KEY_CAMERA_PATH = "EternalPickerHelper.cameraPath"
    }
}
