package state

import app.coroutine.MutableValueHolder
import app.coroutine.StateFactory
import app.coroutine.ValueHolder
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

class StateCollector(
    val items: List<Any?>,
    initialValue: Any?,
    val config: CollectorConfig,
    scope: ClientProvider,
    val collector: (Any?) -> Unit,
    owner: StateOwner
) : ValueHolder {

    val state: MutableValueHolder = StateFactory.create(initialValue)
    var initial: Boolean = true

    override val value: Any? get() = state.value

    suspend fun collect() {
        try {
            // Every entry must be a non-null StateItem.
            for (item in items) {
                item as StateItem
            }
        } finally {
            // Always report the current value, also when the loop failed or was cancelled.
            val isActive = coroutineContext.isActive
            // Cleared before the callback, so the collector already sees the holder as no longer
            // initial.
            initial = false
            collector(CollectResult(state.value, isActive))
        }
    }
}
