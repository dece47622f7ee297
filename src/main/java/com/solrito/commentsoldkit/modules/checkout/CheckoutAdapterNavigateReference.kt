package com.solrito.commentsoldkit.modules.checkout

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to CheckoutFragment.navigateToProduct with arity 3; both strings must track that
 * method's name and signature.
 */
internal class CheckoutAdapterNavigateReference(fragment: CheckoutFragment) :
    FunctionReferenceImpl(3, fragment, CheckoutFragment::class.java, "navigateToProduct", "navigateToProduct(ILjava/lang/String;Ljava/lang/String;)V", 0),
    Function3<Int, String?, String?, Unit> {
    override fun invoke(p1: Int, p2: String?, p3: String?) {
        (this.receiver as CheckoutFragment).navigateToProduct(p1, p2, p3)
    }
}
