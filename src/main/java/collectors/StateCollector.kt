package collectors

import app.coroutine.EventSink
import app.coroutine.MutableValue
import kotlinx.coroutines.flow.FlowCollector
import transition.TransitionState

// Keeps each state of the transition in [target] and sends it on.
class StateCollector(
    val sink: EventSink,
    val transitionState: TransitionState,
    val target: MutableValue,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Stored before sending, so the target already holds the value while the send suspends.
        target.value = value
        sink.send(value)
    }
}
