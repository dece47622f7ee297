/*
 * Holds the change-payment screen's state and mirrors its payment choice under the DEFAULT_SOURCE
 * storage key, where "notSet" stands for no choice and reads back as null. loadPaymentMethods puts
 * the stored choice into state at once, then fetches the cards and repairs a choice that no longer
 * matches them. The reducer objects below are state-to-state functions handed to setState.
 */
package com.solrito.commentsoldkit.modules.checkout

import android.app.Application
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.api.CSCallback
import com.solrito.commentsoldkit.api.CSService
import com.solrito.commentsoldkit.api.CSServiceManager
import com.solrito.commentsoldkit.entities.CSCard
import com.solrito.commentsoldkit.modules.base.BasePaymentViewModel
import com.solrito.commentsoldkit.services.data.DataStorage
import com.solrito.commentsoldkit.utils.CSSettingsManager
import com.solrito.commentsoldkit.utils.Event
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

data class CardChangeState(
    /** The stored DEFAULT_SOURCE: a card id, "PAYPAL", "KLARNA" or "SEZZLE"; null when none. */
    val paymentSource: String? = null,
    val cards: List<CSCard> = emptyList(),
    val isLoading: Boolean = false,
    val error: Event<String>? = null
)

/** Lists the shopper's cards and keeps the chosen payment source (ChangePaymentInfoFragment). */
@HiltViewModel
class CardChangeViewModel @Inject constructor(
    internal val settingsManager: CSSettingsManager,
    private val service: CSService,
    private val serviceManager: CSServiceManager,
    private val dataStorage: DataStorage,
    application: Application
) : BasePaymentViewModel<CardChangeState>(CardChangeState(), application, service, settingsManager) {

    fun loadPaymentMethods() {
        // Filled from storage before the request, so the state carries the stored choice before
        // any card arrives.
        setState { it.copy(isLoading = true, paymentSource = storedSource()) }
        serviceManager.makeRequest(false, listCardCall, object : CSCallback<List<CSCard>?> {
            override fun onSuccess(cards: List<CSCard>?) {
                setState { it.copy(cards = cards.orEmpty(), isLoading = false) }
                val source = currentState.paymentSource
                // Re-picks when nothing is stored, or when the stored value is neither a wallet
                // name nor an id among the returned cards. For example, stored "42" with cards "7"
                // (flagged default) and "8" becomes "7".
                if (source == null || (source !in listOf("PAYPAL", "KLARNA", "SEZZLE") && cards.orEmpty().none { it.cardID == source })) {
                    selectDefaultPayment(cards)
                }
            }

            override fun onError(t: Throwable?) {
                // A failed card fetch stops loading and leaves the cards and the choice as they
                // were.
                setState(CardRequestErrorState(t))
            }
        })
    }

    fun selectPaymentSource(source: String) {
        // Stored before state so the choice outlives this view model, because the screen closes
        // right after.
        dataStorage.setString("DEFAULT_SOURCE", source)
        setState { it.copy(paymentSource = source) }
    }

    fun deleteCard(card: CSCard) {
        setState { it.copy(isLoading = true) }
        // The outcome reaches state through DeleteCardCallback, which is given this card and this
        // view model.
        serviceManager.makeRequest(true, service.deleteCard(card.cardID), DeleteCardCallback(card, this))
    }

    /** The card flagged default, else none. */
    override fun selectDefaultPayment(cards: List<CSCard>?) {
        // With a null list, an empty one or no card flagged default, "notSet" is stored and the
        // state's choice becomes null.
        val source = cards?.firstOrNull { it.isDefault }?.cardID ?: "notSet"
        dataStorage.setString("DEFAULT_SOURCE", source)
        setState { it.copy(paymentSource = source.takeIf { source != "notSet" }) }
    }

    private fun storedSource(): String? =
        dataStorage.getString("DEFAULT_SOURCE", "notSet").takeIf { it != "notSet" }
}

internal object CardSelectionClearedState : (CardChangeState) -> CardChangeState {
    override fun invoke(currentState: CardChangeState) = currentState.copy(paymentSource = null)
}

internal class CardDeleteFailedState(private val vm: CardChangeViewModel) : (CardChangeState) -> CardChangeState {
    override fun invoke(currentState: CardChangeState) =
        currentState.copy(isLoading = false, error = Event(vm.getStringForResource(R.string.card_delete_failed)))
}

/**
 * The error event is null when the throwable or its message is null, so the screen stops loading
 * without a dialog.
 */
internal class CardRequestErrorState(private val ex: Throwable?) : (CardChangeState) -> CardChangeState {
    override fun invoke(currentState: CardChangeState) =
        currentState.copy(isLoading = false, error = ex?.localizedMessage?.let { Event(it) })
}
