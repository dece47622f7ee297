/*
 * Suspends while collecting the timer flow, setting the activity's watchDuration to each emitted
 * value plus one.
 */
package com.solrito.commentsoldkit.modules.livesale.views.activities

import kotlinx.coroutines.flow.Flow

internal suspend fun LiveSaleActivity.collectWatchDuration(timer: Flow<Int>) {
    timer.collect { watchDuration = it + 1 }
}
