/*
 * Shows one diary entry as a row in a dynamic list and lets the user reorder or delete it while in
 * edit mode. The caller sets the diary, editMode and delegate before the row is bound, because
 * bind reads all three at that moment. bindDefault applies the shared background, padding and
 * click handling. bind fills in the title, note and image, and switches between edit controls and
 * the arrow. The drag handle starts an ItemTouchHelper drag. Delete asks for confirmation, removes
 * the diary through MelvavanPrefs and then tells the delegate.
 */
package cz.melvavan.widget

import android.os.Build
import android.util.TypedValue
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import com.bumptech.glide.load.engine.DiskCacheStrategy
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.showYesNoDialog
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import cz.melvavan.MelvavanPrefs
import cz.melvavan.R
import cz.melvavan.model.Diary

class DiaryListWidget: MyNoIdDynamicWidget<DynamicViewHolder>(){

    /**
     * Told after a confirmed delete so the owner can drop this row; when null the diary is still
     * removed but nobody is notified.
     */
    var delegate: IDiaryListWidget? = null
    /**
     * When null, the title and subtitle are cleared, the image is removed and tapping delete does
     * nothing.
     */
    var diary: Diary? = null
    /**
     * Only read during bind, so a change shows once the row is bound again.
     */
    var editMode = false

    override fun getViewLayoutId(): Int = R.layout.widget_diary_list

    override fun bindItemTouchHelper(holder: DynamicViewHolder, touchHelper: ItemTouchHelper?) {
        super.bindItemTouchHelper(holder, touchHelper)
        holder.isDragAndDrop = true
        // Returning false leaves the touch unconsumed, so the view's normal handling still runs.
        // Only ACTION_DOWN starts the drag, and nothing happens when touchHelper is null.
        holder.itemView.findViewById<AppCompatImageView>(R.id.dragIconImageView).setOnTouchListener { v, event ->
            if (event?.actionMasked == MotionEvent.ACTION_DOWN) {
                touchHelper?.startDrag(holder)
            }
            false
        }
    }

    override fun bindDefault(holder: DynamicViewHolder) {
        // Each side falls back to its own Defaults value, so a widget can override just one side.
        holder.itemView.setBackgroundColor(getBgColor() ?: Defaults.backgroundColor)
        holder.itemView.findViewById<LinearLayout>(R.id.contentLinearLayout)
                .setPadding(getPaddingLeftPx() ?: Defaults.paddingLeft,
                            getPaddingTopPx() ?: Defaults.paddingTop,
                            getPaddingRightPx() ?: Defaults.paddingRight,
                            getPaddingBottomPx() ?: Defaults.paddingBottom)
        if (getOnClickListener() != null) {
            // View.foreground exists only from API 23, so older devices get the click listener
            // without the ripple overlay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // resolveAttribute is called with resolveRefs set to true, so resourceId holds the
                // drawable's id rather than the theme reference.
                val outValue = TypedValue()
                holder.itemView.context.theme
                        .resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                holder.itemView.foreground =
                    ContextCompat.getDrawable(holder.itemView.context, outValue.resourceId)
            }
            holder.itemView.setOnClickListener(getOnClickListener())
        }
    }

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.apply {
            val deleteImageView = findViewById<ImageView>(R.id.deleteImageView)
            deleteImageView.visible(editMode)
            val dragIconImageView = findViewById<AppCompatImageView>(R.id.dragIconImageView)
            dragIconImageView.visible(editMode)
            val arrowImageView = findViewById<ImageView>(R.id.arrowAppCompactImage)
            arrowImageView.visible(!editMode)
            // diary is read when the user taps, not when the row is bound, so it uses whatever
            // diary the widget holds at that time.
            findViewById<ImageView>(R.id.deleteImageView)?.setOnClickListener {
                diary?.let {
                    // Deletion runs only in the positive callback, and the delegate is told after
                    // MelvavanPrefs has removed the diary.
                    context?.showYesNoDialog("Smazat", "Opravdu chcete smazat poznámku \"${diary?.title}\"?", { dialogInterface, which ->
                        MelvavanPrefs.deleteDiary(it)
                        delegate?.deleted(this@DiaryListWidget)
                    })
                }
            }
            findViewById<TextView>(R.id.titleTextView).text = diary?.title
            findViewById<TextView>(R.id.subtitleTextView).text = diary?.note
            // A note of only spaces, such as "  ", hides the subtitle just as null does.
            findViewById<TextView>(R.id.subtitleTextView).visible( ! diary?.note.isNullOrBlank() )
            findViewById<AppCompatImageView>(R.id.iconImageView).scaleType = ImageView.ScaleType.CENTER_CROP
            val requests = GlideApp.with(appContext)
            // Both caches are off, so an image rewritten at the same path loads fresh each time.
            // With no imagePath, let yields null and the elvis branch clears the icon, so a
            // recycled row keeps no old picture.
            diary?.imagePath?.let { requests.load(it) }?.apply {
                        this.diskCacheStrategy(DiskCacheStrategy.NONE)
                        this.skipMemoryCache(true)
                        into(findViewById<AppCompatImageView>(R.id.iconImageView))
                        this.centerCrop()
                    }?: findViewById<AppCompatImageView>(R.id.iconImageView).setImageDrawable(null)
        }
    }

}
