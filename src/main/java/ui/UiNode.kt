package ui

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import layout.LayoutNode

object SnapshotSignal {
    val pending = AtomicBoolean()
    val channel = Channel<Unit>(Channel.CONFLATED)
}

// A node of a layout node's chain; [parent] is towards the head, [child] towards the tail.
open class UiNode(val kindSet: Int) {
    var parent: UiNode? = null
    var child: UiNode? = null
    var isAttached = false
    var layoutNode: LayoutNode? = null
    /**
     * Always the node itself.
     */
    val node: UiNode get() = this
    /**
     * This node's kinds OR'd with those of every node toward the tail.
     */
    val aggregateChildKindSet: Int get() = kindSet or (child?.aggregateChildKindSet ?: 0)
}
