// Stand-in for com.kbeanie:multipicker's ChosenImage: no registry serves the library.
package com.kbeanie.multipicker.api.entity

/** A picked image, already copied into the app's own storage at [originalPath]. */
class ChosenImage(val originalPath: String)
