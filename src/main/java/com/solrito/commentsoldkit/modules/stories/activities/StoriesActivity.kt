package com.solrito.commentsoldkit.modules.stories.activities

import androidx.appcompat.app.AppCompatActivity

/** The stories screen, which may host the bag in a bottom sheet. */
open class StoriesActivity : AppCompatActivity()
