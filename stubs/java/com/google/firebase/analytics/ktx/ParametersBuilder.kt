// Stand-in for firebase-analytics-ktx's ParametersBuilder (no registry serves that artifact here):
// the event parameters of FirebaseAnalytics.logEvent, collected into a Bundle.
package com.google.firebase.analytics.ktx

import android.os.Bundle

class ParametersBuilder {
    val bundle = Bundle()

    /**
     * Takes only String values, whereas the library's builder also has param overloads for Long,
     * Double, Bundle and Array<Bundle>.
     */
    fun param(key: String, value: String?) {
        bundle.putString(key, value)
    }
}
