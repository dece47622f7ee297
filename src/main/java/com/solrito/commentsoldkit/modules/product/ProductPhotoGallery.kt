/*
 * Shows one product photo full screen. The product is read from CSTransitionHolderSingleton, which
 * FeedAdapter fills before opening a product, and the index comes from the intent.
 */
package com.solrito.commentsoldkit.modules.product

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.solrito.commentsoldkit.utils.CSTransitionHolderSingleton
import com.solrito.commentsoldkit.utils.load

/** The photo "clickedMediaPosition" of the product in CSTransitionHolderSingleton, full screen. */
class ProductPhotoGallery : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val photos = CSTransitionHolderSingleton.getInstance().product?.photos.orEmpty()
        val position = intent.getIntExtra("clickedMediaPosition", 0)
        val imageView = ImageView(this)
        setContentView(imageView)
        // A missing product, an empty photo list or an out-of-range index all load null instead of
        // throwing.
        imageView.load(photos.getOrNull(position)?.mediaURL)
    }
}
