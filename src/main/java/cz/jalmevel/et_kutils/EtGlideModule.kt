package cz.jalmevel.et_kutils

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/** Glide's compiler generates GlideApp, GlideRequests and GlideRequest in this package from it. */
@GlideModule
class EtGlideModule : AppGlideModule()
