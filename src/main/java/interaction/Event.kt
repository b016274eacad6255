/*
 * Carries interactions as Event values through an EventSource's shared flow to a node whose
 * pressed flag follows them. In InteractionCollector, each value replaces the press in progress,
 * and any non-press event clears it.
 */
package interaction

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import ui.UiNode

interface Event

class PressEvent : Event

class EventSource {
    /**
     * Up to 16 values are buffered for slow collectors before emit suspends. With no collector and
     * no replay, emitted values are dropped.
     */
    val interactions = MutableSharedFlow<Event>(extraBufferCapacity = 16)

    suspend fun emit(event: Event) = interactions.emit(event)
}

class InteractionNode(val source: EventSource) {
    var pressed = false
}

// Case 0: [first] holds the press in progress, and the node is pressed while there is one.
class InteractionCollector(
    val first: Ref.ObjectRef<Any?>,
    val second: Ref.ObjectRef<Any?>,
    val third: Ref.ObjectRef<Any?>,
    val node: InteractionNode,
    val caseId: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        first.element = value as? PressEvent
        node.pressed = first.element != null
    }
}

class ScrollIntoViewNode(kindSet: Int) : UiNode(kindSet)
