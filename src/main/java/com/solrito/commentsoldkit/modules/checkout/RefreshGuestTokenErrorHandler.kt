/*
 * After a failed guest-token refresh, sets the stored guest_jwt and DEFAULT_SOURCE to "notSet" and
 * then passes the error on.
 */
package com.solrito.commentsoldkit.modules.checkout

internal class RefreshGuestTokenErrorHandler(
    private val viewModel: BagViewModel,
    private val ex: Throwable?
) {
    fun run() {
        viewModel.dataStorage.setString("guest_jwt", "notSet")
        viewModel.dataStorage.setString("DEFAULT_SOURCE", "notSet")
        viewModel.handleOnError(ex)
    }
}
