/*
 * Binds a menu row whose three buttons forward add, edit and export taps to the delegate. The
 * holder from the most recent bind is kept so refreshEditButton can later switch the edit button's
 * label to match editMode without a full rebind. The caller changes editMode and then calls
 * refreshEditButton.
 */
package cz.melvavan.widget

import androidx.appcompat.widget.AppCompatButton
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import cz.melvavan.R

class DiaryMenuWidget: MyNoIdDynamicWidget<DynamicViewHolder>(){

    var delegate: IDiaryMenuWidget? = null
    var editMode = false
    /**
     * Stays null until the first bind, so refreshEditButton does nothing before that.
     */
    var lastHolder: DynamicViewHolder? = null

    override fun getViewLayoutId(): Int = R.layout.widget_diary_menu

    override fun bind(holder: DynamicViewHolder) {
        lastHolder = holder
        holder.itemView.apply {
            holder.itemView.setBackgroundColor(appContext.getETColor(R.color.colorPrimaryDark))
            findViewById<AppCompatButton>(R.id.addNoteButton).setOnClickListener {
                delegate?.add()
            }
            findViewById<AppCompatButton>(R.id.ediNoteButton).setOnClickListener {
                delegate?.edit()
            }
            findViewById<AppCompatButton>(R.id.exportPdfButton).setOnClickListener {
                delegate?.export()
            }
        }
        // Runs after lastHolder is stored, so the label matches editMode as soon as the row is
        // bound.
        refreshEditButton()
    }

    /**
     * Works only on the holder from the latest bind, through null-safe lookups, so it is harmless
     * to call when no view exists.
     */
    fun refreshEditButton() {
        lastHolder?.itemView.apply {
            if (editMode) {
                this?.findViewById<AppCompatButton>(R.id.ediNoteButton)?.text = "Dokončit úpravy"
            } else {
                this?.findViewById<AppCompatButton>(R.id.ediNoteButton)?.text = "Upravit poznámky"
            }
        }

    }

}
