package com.solrito.commentsoldkit.api

import com.solrito.commentsoldkit.entities.CSAddress
import com.solrito.commentsoldkit.entities.CSAppConfig
import com.solrito.commentsoldkit.entities.CSBalance
import com.solrito.commentsoldkit.entities.CSCard
import com.solrito.commentsoldkit.entities.CSCartCount
import com.solrito.commentsoldkit.entities.CSCategory
import com.solrito.commentsoldkit.entities.CSCheckoutCompletedSummary
import com.solrito.commentsoldkit.entities.CSCollectionInfo
import com.solrito.commentsoldkit.entities.CSDefaultResponse
import com.solrito.commentsoldkit.entities.CSDropShipCart
import com.solrito.commentsoldkit.entities.CSEmail
import com.solrito.commentsoldkit.entities.CSFavorites
import com.solrito.commentsoldkit.entities.CSFeaturedMenuHolder
import com.solrito.commentsoldkit.entities.CSKlarnaToken
import com.solrito.commentsoldkit.entities.CSLegacyCart
import com.solrito.commentsoldkit.entities.CSLinkFacebook
import com.solrito.commentsoldkit.entities.CSLiveComment
import com.solrito.commentsoldkit.entities.CSLiveProductEvent
import com.solrito.commentsoldkit.entities.CSLiveReplay
import com.solrito.commentsoldkit.entities.CSLiveSale
import com.solrito.commentsoldkit.entities.CSLiveSaleStream
import com.solrito.commentsoldkit.entities.CSMenu
import com.solrito.commentsoldkit.entities.CSPayPalToken
import com.solrito.commentsoldkit.entities.CSPostCoupon
import com.solrito.commentsoldkit.entities.CSPostDeviceInfo
import com.solrito.commentsoldkit.entities.CSPostFavorites
import com.solrito.commentsoldkit.entities.CSPostItem
import com.solrito.commentsoldkit.entities.CSPostKlarnaComplete
import com.solrito.commentsoldkit.entities.CSPostPayPal
import com.solrito.commentsoldkit.entities.CSPostProfile
import com.solrito.commentsoldkit.entities.CSPostStripeCard
import com.solrito.commentsoldkit.entities.CSProduct
import com.solrito.commentsoldkit.entities.CSProfile
import com.solrito.commentsoldkit.entities.CSSearchResult
import com.solrito.commentsoldkit.entities.CSSecondaryOfferResponse
import com.solrito.commentsoldkit.entities.CSSezzleApprovalLink
import com.solrito.commentsoldkit.entities.CSStatus
import com.solrito.commentsoldkit.entities.CSStatusJWT
import com.solrito.commentsoldkit.entities.CSStoriesAccount
import com.solrito.commentsoldkit.entities.CSUserStatus
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The shop's REST API, relative to the server_url setting. Bodies and answers are JSON whose keys
 * are the entities' property names; a query parameter given null is left out. Calls that need a
 * signed-in (or guest) customer carry "Authorization: Bearer <jwt>" (see CSServiceManager). A
 * failed call answers a non-2xx status with {"message": "..."}.
 */
interface CSService {

    // region app

    @GET("app-config")
    fun getAppConfig(): Call<CSAppConfig>

    /**
     * deviceToken is non-null, so it is always in the query.
     */
    @GET("user/status")
    fun getUserStatus(@Query("deviceToken") deviceToken: String): Call<CSUserStatus>

    /**
     * Call<Void>: the answer body is not read, and onSuccess receives null.
     */
    @POST("device-info")
    fun postDeviceInfo(@Body deviceInfo: CSPostDeviceInfo): Call<Void>

    /** Links a Facebook login to the customer; the answer carries the customer's jwt. */
    @POST("user/facebook")
    fun linkFacebook(@Query("accessToken") accessToken: String): Call<CSLinkFacebook>

    /** Drops the device's guest token and answers a new one. */
    @DELETE("guest-token")
    fun deleteGuestToken(@Query("deviceToken") deviceToken: String): Call<CSStatusJWT>

    // endregion

    // region catalogue

    /**
     * Products matching the query, sizes ([areaId]: comma-separated, "" for all) and stock, from
     * position [skip]; [groupId] "0" is the whole shop.
     */
    @GET("products/search")
    fun searchProducts(
        @Query("searchQuery") searchQuery: String? = null,
        @Query("groupId") groupId: String = "0",
        @Query("areaId") areaId: String = "",
        @Query("stockFilterOn") stockFilterOn: Boolean = false,
        @Query("skip") skip: Int = 0
    ): Call<CSSearchResult>

    /** The product (as a list of one; empty when unknown). */
    @GET("products/{productId}")
    fun getProductId(@Path("productId") productId: String): Call<List<CSProduct>>

    /** A shop menu; "" is the root menu. */
    @GET("menu")
    fun getMenu(@Query("id") id: String): Call<CSMenu>

    /**
     * Answers the tabs held in CSFeaturedMenuHolder.featuredItems.
     */
    @GET("featured-menu")
    fun getFeaturedMenu(): Call<CSFeaturedMenuHolder>

    /**
     * The account comes from the "stories-account" path.
     */
    @GET("stories-account")
    fun getInstagramAccount(): Call<CSStoriesAccount>

    @GET("categories/{id}")
    fun getCategory(@Path("id") id: String): Call<CSCategory>

    /** Products of a category after the product [lastPostId] (0: first page). */
    @GET("categories/{categoryId}/products")
    fun getProductsCategoryIDs(
        @Path("categoryId") categoryId: String,
        @Query("sizeFilter") sizeFilter: String?,
        @Query("inStock") inStock: Boolean,
        @Query("lastPostId") lastPostId: Int = 0
    ): Call<CSSearchResult>

    /** A collection's title, by id or slug. */
    @GET("collections/{idOrSlug}")
    fun getCollectionInfo(@Path("idOrSlug") idOrSlug: String): Call<CSCollectionInfo>

    /**
     * Paged like getProductsCategoryIDs: lastPostId 0 is the first page, and a null sizeFilter is
     * left out of the query.
     */
    @GET("collections/{collectionId}/products")
    fun getProductsCollectionId(
        @Path("collectionId") collectionId: String,
        @Query("sizeFilter") sizeFilter: String?,
        @Query("inStock") inStock: Boolean,
        @Query("lastPostId") lastPostId: Int = 0
    ): Call<CSSearchResult>

    /**
     * The same listing as getProductsCollectionId, addressed by slug instead of id.
     */
    @GET("collections/slug/{slug}/products")
    fun getProductsCollectionSlug(
        @Path("slug") slug: String,
        @Query("sizeFilter") sizeFilter: String?,
        @Query("inStock") inStock: Boolean,
        @Query("lastPostId") lastPostId: Int = 0
    ): Call<CSSearchResult>

    // endregion

    // region favourites

    /** The ids of every favourite product. */
    @GET("favorites/ids")
    fun getAllFavorites(): Call<List<Int>>

    /** A page of favourites older than the favourite [lastFavoriteId] (0: newest page). */
    @GET("favorites")
    fun getFavorites(@Query("lastFavoriteId") lastFavoriteId: Int): Call<CSFavorites>

    /**
     * The body goes through the app's single Gson, with keys taken from CSPostFavorites' names.
     */
    @POST("favorites")
    fun addFavoriteProduct(@Body favorite: CSPostFavorites): Call<CSStatus>

    /**
     * Removes by product id, not by the favoriteID cursor of CSFeedProduct.
     */
    @DELETE("favorites/{productId}")
    fun removeFavoriteProduct(@Path("productId") productId: String): Call<CSStatus>

    // endregion

    // region live

    @GET("live/stream")
    fun getLiveSaleStream(): Call<CSLiveSaleStream>

    /** Replays, newest first, after the event [startAfterEventId] ("": first page). */
    @GET("live/replays")
    fun getLiveReplays(@Query("startAfter") startAfterEventId: String): Call<List<CSLiveReplay>>

    // endregion

    // region profile

    @GET("profile")
    fun getUserProfile(): Call<CSProfile>

    /**
     * Answers a CSStatus; a rejected update arrives as a CSServiceException.
     */
    @POST("profile")
    fun updateUserProfile(@Body profile: CSPostProfile): Call<CSStatus>

    /** Answers emailExist: whether a customer already has this email. */
    @POST("profile/email-exists")
    fun validateEmailExists(@Body email: CSEmail): Call<CSStatus>

    /** Sets the customer's shipping address (the one carts ship to). */
    @POST("profile/address")
    fun updateAddress(@Body address: CSAddress): Call<CSStatus>

    /**
     * Every CSBalance property has a default, so a missing "balance" key reads as 0.0.
     */
    @GET("balance")
    fun getBalance(): Call<CSBalance>

    /**
     * Each card's cardID is the value checkout/card takes as source.
     */
    @GET("cards")
    fun listCards(): Call<List<CSCard>>

    /**
     * cardId is a CSCard.cardID.
     */
    @DELETE("cards/{cardId}")
    fun deleteCard(@Path("cardId") cardId: String): Call<CSStatus>

    // endregion

    // region cart

    /** The cart as one shipment. */
    @GET("cart")
    fun getLegacyCart(): Call<CSLegacyCart>

    /** The cart split into shipments. */
    @GET("cart/dropship")
    fun getCart(): Call<CSDropShipCart>

    /**
     * A missing "count" key reads as 0.
     */
    @GET("cart/count")
    fun getCartCount(): Call<CSCartCount>

    /**
     * Adds the item described by the CSPostItem body.
     */
    @POST("cart/items")
    fun addItemToCart(@Body item: CSPostItem): Call<CSStatus>

    /**
     * Unlike the other cart calls, this one answers a CSDefaultResponse.
     */
    @DELETE("cart/items/{cartId}")
    fun deleteItemFromCart(@Path("cartId") cartId: String): Call<CSDefaultResponse>

    /**
     * Applies the coupon in the body; removeCoupon takes it off again.
     */
    @POST("cart/coupon")
    fun addCoupon(@Body coupon: CSPostCoupon): Call<CSStatus>

    /**
     * Takes no argument: it removes whatever coupon the cart holds.
     */
    @DELETE("cart/coupon")
    fun removeCoupon(): Call<CSStatus>

    /** Applies the store credit to the cart. */
    @POST("cart/balance")
    fun postBalanceToCart(): Call<CSStatus>

    /**
     * Undoes postBalanceToCart.
     */
    @DELETE("cart/balance")
    fun clearBalanceFromCart(): Call<CSStatus>

    // endregion

    // region checkout

    @GET("checkout/secondary-offers")
    fun getSecondaryOffers(): Call<CSSecondaryOfferResponse>

    /** Pays the cart with the card [source] (a cardID). */
    @POST("checkout/card")
    fun checkout(
        @Query("source") source: String,
        @Query("orderNotes") orderNotes: String?,
        @Query("amount") amount: Double,
        @Query("fenbenorToken") fenbenorToken: String?
    ): Call<CSCheckoutCompletedSummary>

    /** Pays the cart with a card, with or without a secondary offer. */
    @POST("checkout/stripe")
    fun stripeCheckout(@Body card: CSPostStripeCard): Call<CSCheckoutCompletedSummary>

    /**
     * Answers the token used by the PayPal checkout.
     */
    @GET("checkout/paypal/token")
    fun getPayPalToken(): Call<CSPayPalToken>

    /**
     * Answers the same order summary as the other checkout calls.
     */
    @POST("checkout/paypal")
    fun paypalCheckout(@Body payPal: CSPostPayPal): Call<CSCheckoutCompletedSummary>

    /**
     * Retrofit writes a Double query value with toString, e.g. 25.5 as "25.5" and ten million as
     * "1.0E7".
     */
    @GET("checkout/klarna/intent")
    fun getKlarnaPaymentIntent(@Query("totalAmount") totalAmount: Double): Call<CSKlarnaToken>

    /**
     * Answers the same order summary as the other checkout calls.
     */
    @POST("checkout/klarna")
    fun completeKlarnaPayment(@Body klarna: CSPostKlarnaComplete): Call<CSCheckoutCompletedSummary>

    /**
     * totalAmount is formatted like getKlarnaPaymentIntent's: 25.5 goes out as "25.5".
     */
    @GET("checkout/sezzle/link")
    fun getSezzleApprovalLink(@Query("totalAmount") totalAmount: Double): Call<CSSezzleApprovalLink>

    /**
     * paymentReference is always sent; a null orderNotes is left out of the query.
     */
    @POST("checkout/sezzle")
    fun getSezzlePaymentComplete(
        @Query("paymentReference") paymentReference: String,
        @Query("orderNotes") orderNotes: String?
    ): Call<CSCheckoutCompletedSummary>

    // endregion

    // region live sale

    /** The live sale on air: stream link, seconds on air, watchers; isLive false once it ended. */
    @GET("live/sale")
    fun getLiveSale(): Call<CSLiveSale>

    /** A replay of the live sale [eventId], as a live sale that is not live. */
    @GET("live/replays/{eventId}/sale")
    fun getLiveReplaySale(@Path("eventId") eventId: Int): Call<CSLiveSale>

    /** The products featured up to [second] of the stream, each once, the one on show now last. */
    @GET("live/{streamId}/products")
    fun getLiveSaleProducts(
        @Path("streamId") streamId: Int,
        @Query("second") second: Long
    ): Call<List<CSLiveProductEvent>>

    /** The comments made after second [from] up to second [to] of the stream, oldest first. */
    @GET("live/{streamId}/comments")
    fun getLiveSaleComments(
        @Path("streamId") streamId: Int,
        @Query("from") from: Long,
        @Query("to") to: Long
    ): Call<List<CSLiveComment>>

    // endregion
}
