/*
 * Pairs a request's status with its data or error, and adds observers that stop once the request
 * has finished. Each helper wraps the callback in an Observer that removes itself on the first
 * value that is not LOADING, so later values are not delivered. LOADING values pass through and
 * keep the observer attached.
 */
package cz.jalmevel.et_kutils.network.vo

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * The state of one request: LOADING while it runs, then SUCCESS with [data], or ERROR /
 * ERROR_CONNECTION with the error text in [message] and the failure, if known, in [exception].
 */
class Resource<out T>(val status: Status, val data: T?, val message: String?, val exception: Throwable? = null)

/**
 * Passes every value to [observer], LOADING included, and stops observing after the first
 * finished one.
 */
fun <T> LiveData<Resource<T>>.observeOnceWhenFinished(owner: LifecycleOwner, observer: (Resource<T>) -> Unit) {
    observe(owner, finishingObserver(this, observer))
}

/** As [observeOnceWhenFinished], without a lifecycle owner (must be called on the main thread). */
fun <T> LiveData<Resource<T>>.observeForeverOnceWhenFinished(observer: (Resource<T>) -> Unit) {
    observeForever(finishingObserver(this, observer))
}

/**
 * This has the same JVM signature as the extension above, hence its own JvmName. It gives Java
 * callers a plain function form.
 */
@JvmName("observeOnceWhenFinishedFn")
fun <T> observeOnceWhenFinished(liveData: LiveData<Resource<T>>, owner: LifecycleOwner, observer: (Resource<T>) -> Unit) =
    liveData.observeOnceWhenFinished(owner, observer)

private fun <T> finishingObserver(liveData: LiveData<Resource<T>>, observer: (Resource<T>) -> Unit) =
    object : Observer<Resource<T>> {
        override fun onChanged(value: Resource<T>) {
            // Every status except LOADING finishes, ERROR_AUTHORIZATION included. The observer
            // removes itself before calling back, so a value set from inside the callback is not
            // delivered to it.
            if (value.status != Status.LOADING) liveData.removeObserver(this)
            observer(value)
        }
    }
