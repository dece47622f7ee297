package com.solrito.commentsoldkit.modules.checkout

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.solrito.commentsoldkit.R
import dagger.hilt.android.AndroidEntryPoint

/** Hosts the nav_bag graph, starting at the bag; the extra "coming_from" says who opened it. */
@AndroidEntryPoint(AppCompatActivity::class)
class CheckoutActivity : Hilt_CheckoutActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The graph and its start screen come from this layout; nothing else is set up here.
        setContentView(R.layout.activity_checkout)
    }
}
