/*
 * Callbacks for selecting a photo and for deleting one.
 */
package cz.melvavan.widget

interface IPhotoWidgetDelegate {
    fun selectedPhoto()
    fun deletedPhoto()
}
