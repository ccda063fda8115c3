package cz.jalmevel.cityguide.preparator

import pl.gumyns.retrofit_progress.ProgressListenerPool

object CityguideClient {
    /** Download progress of every client built with a ProgressInterceptor. */
    val pool = ProgressListenerPool()
}
