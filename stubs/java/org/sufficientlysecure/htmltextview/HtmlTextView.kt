// Stand-in for html-textview's HtmlTextView (org.sufficientlysecure): no registry serves the library.
// It is a TextView that cz.jalmevel.et_kutils.TextWidgetUtils fills with the HTML as spans
// (formatting and clickable links); the app uses nothing beyond TextView's own members.
package org.sufficientlysecure.htmltextview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class HtmlTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs)
