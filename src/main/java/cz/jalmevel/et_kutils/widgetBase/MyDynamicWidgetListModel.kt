package cz.jalmevel.et_kutils.widgetBase

import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget

/** The widgets of one list, in display order. */
class MyDynamicWidgetListModel : ArrayList<MyDynamicWidget<*>>()
