/*
 * Top-level helpers for unit conversion, colours, drawables, visibility, height animation,
 * LiveData and dialogs, compiled into the JVM class EtUtils so that Java can call them. Many use
 * appContext, which must already be set. Unit conversions use the system display metrics, not a
 * context's resources. expand and collapse share animateHeight, which drives layoutParams.height
 * and finishes by restoring WRAP_CONTENT.
 */
@file:JvmName("EtUtils")

package cz.jalmevel.et_kutils

import android.animation.ValueAnimator
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import okhttp3.OkHttpClient
import java.security.MessageDigest

// Pairs of an extension and a top-level function with the same JVM signature carry @JvmName.

@JvmName("appContextFn")
fun getAppContext(): Context = appContext

/**
 * Read on every call, so it follows the current system density.
 */
private val density: Float get() = Resources.getSystem().displayMetrics.density

/** dp to px. */
@JvmName("dpFn")
fun getDp(dp: Int): Int = Math.round(dp * density)

/**
 * Unlike the Int version, this is not rounded.
 */
fun getDp(dp: Float): Float = dp * density

/**
 * Goes through the Int overload, which rounds to the nearest pixel: at density 1.5, 3dp is 4.5 and
 * becomes 5.
 */
fun Int.getDp(): Int = getDp(this)

@get:JvmName("intDp")
val Int.dp: Int get() = getDp(this)
@get:JvmName("floatDp")
val Float.dp: Float get() = getDp(this)
val Double.dp: Double get() = this * density

/** A colour resource as a colour int; [alpha] below 1 fades it. */
fun Context.getETColor(@ColorRes res: Int, alpha: Float = 1f): Int {
    val color = ContextCompat.getColor(this, res)
    // Only the alpha channel scales: alpha 0.5 on an opaque colour gives round(127.5) = 128.
    return if (alpha >= 1f) color else Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color))
}

@JvmName("getETColorFn")
fun getETColor(context: Context, @ColorRes res: Int, alpha: Float = 1f): Int = context.getETColor(res, alpha)

/**
 * The receiver is ignored, so this works on any value, null included, and always resolves through
 * appContext.
 */
fun Any?.etColor(@ColorRes res: Int): Int = appContext.getETColor(res)

/** A drawable resource; a colour resource gives a ColorDrawable. */
fun Context.getETDrawable(@DrawableRes res: Int): Drawable? = AppCompatResources.getDrawable(this, res)

@JvmName("getETDrawableFn")
fun getETDrawable(context: Context, @DrawableRes res: Int): Drawable? = context.getETDrawable(res)

fun Any?.etDrawable(res: Int): Drawable? = appContext.getETDrawable(res)

/** The drawable tinted with the colour int [tint]. */
@JvmName("getETDrawableTinted")
fun getETDrawable(context: Context, @DrawableRes res: Int, tint: Int): Drawable? =
    context.getETDrawable(res)?.mutate()?.apply { setTint(tint) }

/** The colour a theme attribute of [context] points to. */
fun getThemeColor(context: Context, @AttrRes attr: Int): Int {
    val value = TypedValue()
    context.theme.resolveAttribute(attr, value, true)
    // A reference to a colour resource is resolved, and otherwise data holds the colour itself, as
    // for a literal colour in the theme.
    return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
}

@JvmName("getThemeColorExt")
fun Context.getThemeColor(@AttrRes attr: Int): Int = getThemeColor(this, attr)

/** Scaled pixels in px. */
fun getSp(sp: Float): Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().displayMetrics)

val Float.sp: Float @JvmName("spOf") get() = getSp(this)

fun View.visible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

@JvmName("visibleFn")
fun visible(view: View?, visible: Boolean) {
    view?.visible(visible)
}

/** Runs [block] only when both values are non-null. */
fun <A, B, R> A?.lets(b: B?, block: (A, B) -> R): R? = if (this != null && b != null) block(this, b) else null

@JvmName("letsFn")
fun <A, B, R> lets(a: A?, b: B?, block: (A, B) -> R): R? = a.lets(b, block)

fun String?.notBlank(): String? = if (isNullOrBlank()) null else this

/**
 * Each digest byte becomes two lowercase hex digits, so the result always has 32 characters.
 */
fun String.md5(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }

fun ViewPager.next() {
    // The pager clamps past the last page, so calling this on the last page changes nothing.
    currentItem += 1
}

/** Shows the view, growing it from zero to its natural height. */
fun View.expand(duration: Int) {
    val width = (parent as? View)?.width ?: 0
    // With the parent's width fixed, wrapping text measures its true height; a parent that is not
    // laid out leaves the width unbounded.
    measure(View.MeasureSpec.makeMeasureSpec(width, if (width > 0) View.MeasureSpec.EXACTLY else View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    // The height is zeroed before the view turns visible, so it does not flash at full size.
    layoutParams.height = 0
    visibility = View.VISIBLE
    // Ending on WRAP_CONTENT lets the view resize later when its content changes.
    animateHeight(0, measuredHeight, duration) { layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT }
}

/** Shrinks the view to zero height, then hides it. */
fun View.collapse(duration: Int) {
    // Starts from the current laid-out height, so a view not yet laid out has height 0 and just
    // hides.
    animateHeight(height, 0, duration) {
        visibility = View.GONE
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}

private fun View.animateHeight(from: Int, to: Int, duration: Int, end: () -> Unit) {
    // A zero or negative duration jumps straight to the final state.
    if (duration <= 0) {
        end()
        requestLayout()
        return
    }
    ValueAnimator.ofInt(from, to).apply {
        this.duration = duration.toLong()
        addUpdateListener {
            layoutParams.height = it.animatedValue as Int
            requestLayout()
            // end runs on the final frame, after the last height is set.
            if (it.animatedFraction >= 1f) end()
        }
    }.start()
}

/** Delivers the first value to [observer] and stops observing. */
fun <T> LiveData<T>.observeOnce(observer: Observer<T>) {
    observeForever(object : Observer<T> {
        override fun onChanged(value: T) {
            // Removed before forwarding, so a value the observer itself sets is not delivered to
            // it again.
            removeObserver(this)
            observer.onChanged(value)
        }
    })
}

@JvmName("observeOnceFn")
fun <T> observeOnce(liveData: LiveData<T>, observer: Observer<T>) = liveData.observeOnce(observer)

fun Context.showOkDialog(title: String, message: String): AlertDialog =
    AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("OK", null).show()

fun Context.showYesNoDialog(title: String, message: String, onYes: (DialogInterface, Int) -> Unit): AlertDialog =
    AlertDialog.Builder(this).setTitle(title).setMessage(message)
        .setPositiveButton("Ano") { dialog, which -> onYes(dialog, which) }
        .setNegativeButton("Ne", null)
        .show()

fun Context.toast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

fun toast(context: Context, text: String, duration: Int) {
    Toast.makeText(context, text, duration).show()
}

/** Flipper, the debug network inspector, is not part of this build: the builder stays as it is. */
@Suppress("UNUSED_PARAMETER")
fun addFlipperInterceptor(builder: OkHttpClient.Builder) {
}
