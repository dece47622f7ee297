package com.solrito.commentsoldkit.modules.product

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** A product's page: its name, and the size the shopper came with. */
class ProductActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(EXTRA_NAME)
        setContentView(TextView(this).apply {
            setPadding(48, 48, 48, 48)
            text = listOfNotNull(intent.getStringExtra(EXTRA_NAME), intent.getStringExtra(EXTRA_SIZE)).joinToString("\n")
        })
    }

    companion object {
        const val EXTRA_ID = "productId"
        const val EXTRA_NAME = "productName"
        const val EXTRA_SIZE = "size"
        const val EXTRA_LOCATION = "location"

        fun newInstance(activity: Activity, id: String, name: String?, size: String?, location: String): Intent =
            Intent(activity as Context, ProductActivity::class.java)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_SIZE, size)
                .putExtra(EXTRA_LOCATION, location)
    }
}
