package com.solrito.commentsoldkit.dagger

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/** The app's Glide module: Glide's annotation processor generates GlideApp next to it. */
@GlideModule
class CSGlideModule : AppGlideModule()
