/*
 * Binds a read-only list of CSMedia to rows: onCreateViewHolder inflates
 * item_secondary_offer_image as the row, onBindViewHolder loads each media URL and wires its tap,
 * and getItemCount follows the list size.
 */
package com.solrito.commentsoldkit.modules.checkout.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.entities.CSMedia
import com.solrito.commentsoldkit.utils.load

/** A product's photos in a row; a tap hands the photo to [onClick]. */
class SecondaryOfferImageViewRecyclerAdapter(
    private val photos: List<CSMedia>,
    private val onClick: (CSMedia) -> Unit
) : RecyclerView.Adapter<SecondaryOfferImageViewRecyclerAdapter.ImageViewHolder>() {

    class ImageViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    /**
     * The layout's root must be an ImageView; any other root makes this cast throw when the first
     * row is created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ImageViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_secondary_offer_image, parent, false) as ImageView
    )

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val media = photos[position]
        holder.imageView.load(media.mediaURL)
        /**
         * The listener is set on every bind, so a recycled row reports the photo it now shows.
         */
        holder.imageView.setOnClickListener { onClick(media) }
    }

    override fun getItemCount() = photos.size
}
