// Stand-in for com.kbeanie:multipicker's ImagePickerCallback: no registry serves the library.
// The picking itself is done by cz.jalmevel.et_kutils.EternalPickerHelper through Android intents.
package com.kbeanie.multipicker.api.callbacks

import com.kbeanie.multipicker.api.entity.ChosenImage

interface ImagePickerCallback {
    fun onImagesChosen(images: MutableList<ChosenImage>?)
    fun onError(message: String?)
}
