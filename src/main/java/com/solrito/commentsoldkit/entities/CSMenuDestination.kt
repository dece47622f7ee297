package com.solrito.commentsoldkit.entities

import java.io.Serializable

/**
 * Where a menu item leads. Format of the raw value: "kind" or "kind/value", with kind one of
 * category/ID, collection/ID-OR-SLUG, menu/ID, product/ID, cms/SLUG, external/URL, feed, live,
 * search, checkout (e.g. "collection/summer-sale", "external/https://example.com/a"); anything
 * else, a missing value and every header give [Error].
 */
sealed class CSMenuDestination : Serializable {
    data class CMSPage(val slug: String) : CSMenuDestination()
    data class Product(val id: String) : CSMenuDestination()
    data class Category(val id: String) : CSMenuDestination()
    data class Collection(val id: String) : CSMenuDestination()
    data object Feed : CSMenuDestination()
    data object Live : CSMenuDestination()
    data class Menu(val id: String) : CSMenuDestination()
    data object Search : CSMenuDestination()
    data object Checkout : CSMenuDestination()
    data class ExternalPage(val url: String) : CSMenuDestination()
    data object Error : CSMenuDestination()

    companion object {
        fun parse(destination: String?, isHeader: Boolean = false): CSMenuDestination {
            // A header never navigates, whatever its raw destination holds.
            if (isHeader || destination == null) {
                return Error
            }
            val kind = destination.substringBefore('/')
            val value = destination.substringAfter('/', "")
            return when {
                // Value-less kinds match only without a value, so "feed/x" falls through to Error.
                kind == "feed" && value.isEmpty() -> Feed
                kind == "live" && value.isEmpty() -> Live
                kind == "search" && value.isEmpty() -> Search
                kind == "checkout" && value.isEmpty() -> Checkout
                // Must follow the value-less kinds: any other kind without a value, e.g.
                // "product/" or "cms", is Error.
                value.isEmpty() -> Error
                kind == "cms" -> CMSPage(value)
                kind == "product" -> Product(value)
                kind == "category" -> Category(value)
                kind == "collection" -> Collection(value)
                kind == "menu" -> Menu(value)
                kind == "external" -> ExternalPage(value)
                else -> Error
            }
        }
    }
}
