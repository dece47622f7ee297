/*
 * A Gson-mapped menu holding its items in the order read.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * menuItems defaults to an empty, editable list.
 */
data class CSMenu(
    @SerializedName("menuItems")
    val menuItems: MutableList<CSMenuItem> = mutableListOf()
) : Serializable
