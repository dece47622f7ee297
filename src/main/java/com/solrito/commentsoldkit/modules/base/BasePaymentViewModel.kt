package com.solrito.commentsoldkit.modules.base

import android.app.Application
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.entities.CSCard
import com.solrito.commentsoldkit.entities.CSCheckoutCompletedSummary
import com.solrito.commentsoldkit.utils.CSSettingsManager
import retrofit2.Call

/** A view model that lists the shopper's cards and pays by card. */
abstract class BasePaymentViewModel<S>(
    initialState: S,
    application: Application,
    private val service: CSService,
    settingsManager: CSSettingsManager
) : BaseViewModel<S>(initialState, application) {

    /** A new call on each read: a call runs once. */
    val listCardCall: Call<List<CSCard>>
        get() = service.listCards()

    /**
     * Returns an unstarted call; each invocation builds a new one, since a Retrofit call can run
     * only once. [fenbenorToken] may be null.
     */
    fun getCheckoutCall(source: String, orderNotes: String?, amount: Double, fenbenorToken: String?): Call<CSCheckoutCompletedSummary> =
        service.checkout(source, orderNotes, amount, fenbenorToken)

    /** Chooses the payment source from [cards] (null when they could not be loaded). */
    abstract fun selectDefaultPayment(cards: List<CSCard>?)
}
