package cz.jalmevel.et_kutils

import androidx.annotation.ColorRes

/** Marks an Int as a colour resource (not a colour int) where widgets accept either. */
class EtColorRes(@ColorRes val res: Int)
