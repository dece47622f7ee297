package com.solrito.commentsoldkit.modules.checkout

import androidx.appcompat.widget.AppCompatImageView
import com.solrito.commentsoldkit.entities.CSOrder
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to CheckoutFragment.onDeleteClicked; arity 2 and the JVM signature string must
 * match that method or reflection on this reference will disagree with the call.
 */
internal class CheckoutAdapterDeleteReference(fragment: CheckoutFragment) :
    FunctionReferenceImpl(2, fragment, CheckoutFragment::class.java, "onDeleteClicked", "onDeleteClicked(Lcom/solrito/commentsoldkit/entities/CSOrder;Landroidx/appcompat/widget/AppCompatImageView;)V", 0),
    Function2<CSOrder, AppCompatImageView, Unit> {
    /**
     * Forwards straight to the fragment held as receiver, so the fragment must outlive whoever
     * keeps this callback.
     */
    override fun invoke(p1: CSOrder, p2: AppCompatImageView) {
        (this.receiver as CheckoutFragment).onDeleteClicked(p1, p2)
    }
}
