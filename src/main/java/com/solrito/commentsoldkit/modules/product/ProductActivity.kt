/*
 * Opens a product page from an intent that carries the product id and a source label. onCreate
 * asks the server for that id through CSServiceManager. The screen title, name and price come from
 * the first product returned. On failure, the error message is shown where the price would be.
 */
package com.solrito.commentsoldkit.modules.product

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.databinding.ActivityProductBinding
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.utils.doubleToPriceFormatString
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/** A product's page: its picture, name and price, loaded from the server by the id it is opened with. */
@AndroidEntryPoint(AppCompatActivity::class)
class ProductActivity : Hilt_ProductActivity() {

    @Inject
    lateinit var service: CSService

    @Inject
    lateinit var serviceManager: CSServiceManager

    private lateinit var binding: ActivityProductBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must run first, because the Hilt base injects service and serviceManager
        // there and both are used just below.
        super.onCreate(savedInstanceState)
        binding = ActivityProductBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // An intent without EXTRA_ID requests the id "" through orEmpty rather than passing null.
        serviceManager.makeRequest(false, service.getProductId(intent.getStringExtra(EXTRA_ID).orEmpty()),
            object : CSCallback<List<CSProduct>?> {
                override fun onSuccess(obj: List<CSProduct>?) {
                    // A null or empty result leaves the page blank, and any products after the
                    // first are ignored.
                    obj?.firstOrNull()?.let { product ->
                        title = product.productName
                        binding.productName.text = product.productName
                        binding.productPrice.text = product.minPrice.doubleToPriceFormatString()
                    }
                }

                override fun onError(t: Throwable) {
                    // The price view doubles as the error view, and a throwable without a message
                    // leaves it empty.
                    binding.productPrice.text = t.message
                }
            })
    }

    companion object {
        const val EXTRA_ID = "productId"
        const val EXTRA_LOCATION = "location"

        /**
         * position is accepted but not put in the intent, so only the id and the source travel to
         * the screen.
         */
        fun newInstance(context: Context?, productId: String, source: String, position: Int): Intent =
            Intent(context, ProductActivity::class.java)
                .putExtra(EXTRA_ID, productId)
                .putExtra(EXTRA_LOCATION, source)

        /**
         * name and size are dropped, and -1 is passed as the position, which the other overload
         * ignores anyway.
         */
        fun newInstance(activity: Activity, id: String, name: String?, size: String?, location: String): Intent =
            newInstance(activity, id, location, -1)
    }
}
