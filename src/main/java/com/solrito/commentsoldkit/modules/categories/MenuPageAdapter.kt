/*
 * Lists the items of one menu level in a plain RecyclerView adapter whose list is replaced whole
 * through menuItems. Each bind sets the row's title, weight and click handling, and passes a tap
 * to onItemClick with the item's current position.
 */
package com.solrito.commentsoldkit.modules.categories

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.databinding.ItemMenuPageBinding
import com.solrito.commentsoldkit.entities.CSMenuItem

/** The items of one shop-menu level: headers in bold and not tappable, nested menus with "›". */
class MenuPageAdapter(
    private val onItemClick: (CSMenuItem, Int) -> Unit
) : RecyclerView.Adapter<MenuPageAdapter.MenuItemViewHolder>() {

    var menuItems: List<CSMenuItem> = emptyList()
        set(value) {
            field = value
            // Every assignment redraws all rows, with no diffing.
            notifyDataSetChanged()
        }

    class MenuItemViewHolder(val binding: ItemMenuPageBinding) : RecyclerView.ViewHolder(binding.root)

    override fun getItemCount(): Int = menuItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        MenuItemViewHolder(ItemMenuPageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: MenuItemViewHolder, position: Int) {
        val item = menuItems[position]
        holder.binding.itemMenuPageTitle.apply {
            // Nested items get their title formatted through screens_menu_nested.
            text = if (item.hasNesting) context.getString(R.string.screens_menu_nested, item.title) else item.title
            setTypeface(null, if (item.isHeader) Typeface.BOLD else Typeface.NORMAL)
            isClickable = !item.isHeader
            // Clears the listener as well as clickability, since a recycled row may still hold one
            // from a non-header item.
            if (item.isHeader) {
                setOnClickListener(null)
            } else {
                setOnClickListener { onItemClick(item, holder.bindingAdapterPosition) }
            }
        }
    }
}
