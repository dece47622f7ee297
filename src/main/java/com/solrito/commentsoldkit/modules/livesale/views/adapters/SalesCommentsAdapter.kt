/*
 * Keeps a bounded, newest-first list of live comments and shows each one's name and text.
 * addComment inserts at the top and trims the oldest once the size passes maxItems, and reports
 * each change to RecyclerView separately. A tap on a comment with a product id walks the view's
 * context up to its activity and, if that activity provides the live sale view model, asks it to
 * load that product.
 */
package com.solrito.commentsoldkit.modules.livesale.views.adapters

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.databinding.ItemSalesCommentBinding
import com.solrito.commentsoldkit.entities.CSLiveComment
import com.solrito.commentsoldkit.modules.livesale.viewmodel.LiveSaleViewModelProvider

/**
 * The latest [maxItems] comments, newest at position 0. A comment about a product opens that
 * product when tapped.
 */
class SalesCommentsAdapter(private val maxItems: Int) : RecyclerView.Adapter<SalesCommentsAdapter.ViewHolder>() {

    private val comments = mutableListOf<CSLiveComment>()

    fun addComment(comment: CSLiveComment) {
        comments.add(0, comment)
        notifyItemInserted(0)
        // With maxItems 3 and three comments held, a fourth raises the size to 4, so the last one
        // is removed and reported at index 3, the size after removal, which is where it stood.
        // With maxItems 0, each added comment is removed again at once.
        if (comments.size > maxItems) {
            comments.removeAt(comments.lastIndex)
            notifyItemRemoved(comments.size)
        }
    }

    override fun getItemCount() = comments.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemSalesCommentBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(comments[position])
    }

    class ViewHolder(private val binding: ItemSalesCommentBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(comment: CSLiveComment) {
            binding.salesCommentName.text = comment.name
            binding.salesCommentText.text = comment.comment
            binding.root.setOnClickListener {
                // Tapping a comment that has no product id does nothing.
                comment.productID?.let { productId ->
                    (activity(it.context) as? LiveSaleViewModelProvider)?.provideLiveSaleViewModel()?.loadProductByIdentifier(productId)
                }
            }
        }

        /**
         * A view's context can be a wrapper around the activity, so base contexts are unwrapped
         * recursively until an Activity is found, or until a context that is not a wrapper ends
         * the search with null.
         */
        private fun activity(context: Context): Activity? = when (context) {
            is Activity -> context
            is ContextWrapper -> activity(context.baseContext)
            else -> null
        }
    }
}
