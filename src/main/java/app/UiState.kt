package app

import kotlinx.coroutines.flow.MutableStateFlow

/** A mutable UI state that views collect. */
interface MutableUiState<T> : MutableStateFlow<T>

class UiStateHolder<T>(initial: T, private val state: MutableStateFlow<T> = MutableStateFlow(initial)) :
    MutableUiState<T>, MutableStateFlow<T> by state {

    /** Sets the state to [new] when it is [expected]; a null [expected] sets it whatever it was. */
    @Suppress("UNCHECKED_CAST")
    fun updateState(expected: Any?, new: T): Boolean =
        if (expected == null) {
            state.value = new
            true
        } else {
            state.compareAndSet(expected as T, new)
        }
}
