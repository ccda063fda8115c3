package cz.jalmevel.cityguide.model

import java.io.Serializable

/**
 * A file named by the tour, as written there (relative to the tour file). The importer downloads
 * it; PreparatorUtils.getLocalFilePath(value) gives the local copy.
 */
class PathValue(var value: String?) : Serializable
