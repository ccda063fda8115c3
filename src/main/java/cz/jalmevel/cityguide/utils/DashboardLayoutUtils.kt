package cz.jalmevel.cityguide.utils

/**
 * Layout helper of the dashboard; the app's dashboard keeps one but lays itself out.
 */
class DashboardLayoutUtils
