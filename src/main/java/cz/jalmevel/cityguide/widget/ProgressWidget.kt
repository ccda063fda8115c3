/*
 * A static loading indicator: its layout holds everything it shows, and binding sets nothing.
 */
package cz.jalmevel.cityguide.widget

import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * A spinner shown while something loads.
 */
class ProgressWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {

    override fun getViewLayoutId(): Int = R.layout.widget_progress

    override fun bind(holder: DynamicViewHolder) {
    }
}
