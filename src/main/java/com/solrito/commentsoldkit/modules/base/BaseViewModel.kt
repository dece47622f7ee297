package com.solrito.commentsoldkit.modules.base

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds a screen's state and publishes each new one on [state]; [setState] may be called from any
 * thread.
 */
abstract class BaseViewModel<S>(initialState: S, application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(initialState)

    val state: StateFlow<S> = _state

    val currentState: S
        get() = _state.value

    fun setState(reducer: (S) -> S) {
        // update retries the reducer until its compare-and-set wins, so the reducer may run more
        // than once and must have no side effects.
        _state.update(reducer)
    }

    fun getStringForResource(@StringRes id: Int): String = getApplication<Application>().getString(id)
}
