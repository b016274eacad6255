/*
 * Turns one object into several suspend blocks, choosing the block by `kind` and casting `target`
 * to the type that block expects. Kind 0 runs a StateCollector, kind 1 reads the first list
 * snapshot from a repository, kinds 2 and 3 run pointer input and a node task, and kind 4 collects
 * interactions into three fresh refs. Kind 5 finds the nearest ancestor ViewHolderNode and asks
 * its view to bring the node's bounds on screen, and any other kind suspends until a document read
 * answers. A target of the wrong type fails at its cast, and no state survives between calls.
 */
package state

import chain.NodeChain
import checks.Checks
import foundation.NodeTask
import geometry.Geometry
import graphics.RectConverter
import interaction.InteractionCollector
import interaction.InteractionNode
import interaction.ScrollIntoViewNode
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull
import layout.Coordinator
import layout.DelegatingNode
import layout.LayoutNode
import layout.NodeUtils
import links.ContinuationCallback
import links.LinkRepository
import links.TaskListener
import platform.ViewHolderNode
import pointer.PointerInputNode
import repository.ListRepository
import ui.UiNode
import vector.NodeVector

// One suspend block per kind; `target` is the object the block works on.
class ActionLambda(
    val target: Any?,
    val kind: Int
) : suspend (CoroutineScope) -> Any? {

    /**
     * Kinds 0, 2, 3 and 5 return Unit, kind 1 returns a list, kind 4 returns what `collect`
     * returns, and the last branch returns whatever value resumes its continuation.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return when (kind) {
            0 -> {
                (target as StateCollector).collect()
                Unit
            }
            1 -> {
                val repository = target as ListRepository
                // firstOrNull stops collecting after the first emission, and if the flow completes
                // without one the snapshot is null and an empty list is returned instead.
                val snapshot = repository.source.store.observe().firstOrNull()
                snapshot?.items() ?: emptyList<Any?>()
            }
            2 -> {
                val node = target as PointerInputNode
                // The call runs with `node.handler` as the implicit receiver, so the handler's
                // members are in scope for `node.invoke()`.
                with(node.handler) { node.invoke() }
                Unit
            }
            3 -> {
                NodeTask.execute(target as NodeTask)
                Unit
            }
            4 -> {
                // The refs are created anew on each call and shared only with this collector, so
                // nothing carries over from an earlier run.
                val first = Ref.ObjectRef<Any?>()
                val second = Ref.ObjectRef<Any?>()
                val third = Ref.ObjectRef<Any?>()
                val node = target as InteractionNode
                val interactions = node.source.interactions
                interactions.collect(InteractionCollector(first, second, third, node, 0))
            }
            5 -> {
                val requester = target as ScrollIntoViewNode
                val attached = requester.node.isAttached
                if (attached) {
                    if (!attached) {
                        Checks.illegalState("visitAncestors called on an unattached node")
                    }
                    // Walk up the ancestors for the nearest view holder node.
                    var current: UiNode? = requester.node.parent
                    // The search starts at the requester's parent inside its own layout node, then
                    // climbs one layout node at a time, restarting from the tail of each parent's
                    // chain.
                    var layoutNode: LayoutNode? = NodeUtils.requireLayoutNode(requester)
                    var found: ViewHolderNode? = null
                    search@ while (layoutNode != null) {
                        // The aggregate mask lets a whole layout node be skipped when none of its
                        // nodes carries the 0x80000 bit.
                        if ((layoutNode.nodes.head.aggregateChildKindSet and 0x80000) != 0) {
                            while (current != null) {
                                if ((current.kindSet and 0x80000) != 0) {
                                    var candidate: UiNode? = current
                                    var stack: NodeVector? = null
                                    // Walks a node and its delegates depth first and stops at the
                                    // first ViewHolderNode it meets.
                                    while (candidate != null) {
                                        if (candidate is ViewHolderNode) {
                                            found = candidate
                                            break@search
                                        }
                                        if ((candidate.kindSet and 0x80000) != 0 && candidate is DelegatingNode) {
                                            var delegate: UiNode? = candidate.delegate
                                            var count = 0
                                            while (delegate != null) {
                                                if ((delegate.kindSet and 0x80000) != 0) {
                                                    count++
                                                    if (count == 1) {
                                                        candidate = delegate
                                                    } else {
                                                        if (stack == null) {
                                                            stack = NodeVector(arrayOfNulls<UiNode>(16))
                                                        }
                                                        if (candidate != null) {
                                                            stack.add(candidate)
                                                            candidate = null
                                                        }
                                                        stack.add(delegate)
                                                    }
                                                }
                                                delegate = delegate.child
                                            }
                                            if (count == 1) {
                                                continue
                                            }
                                        }
                                        // Reached when no single delegate was taken, so the next
                                        // candidate comes off the stack, and the inner walk ends
                                        // once that yields null.
                                        candidate = NodeUtils.pop(stack)
                                    }
                                }
                                current = current.parent
                            }
                        }
                        layoutNode = layoutNode.parent()
                        current = layoutNode?.nodes?.tail
                    }
                    val holder = found
                    if (holder != null) {
                        if (!requester.node.isAttached) {
                            Checks.illegalState("Cannot get LayoutCoordinates, Modifier.Node is not attached.")
                        }
                        val attachedCoordinator: Coordinator = NodeUtils.requireCoordinator(requester, 2)
                        if (!attachedCoordinator.tailNode().isAttached) {
                            Checks.illegalState("LayoutCoordinates is not attached.")
                        }
                        // Maps the node's local origin to root coordinates, and the size-based
                        // rect starting at zero is then shifted by this offset to give root
                        // bounds.
                        val offset = attachedCoordinator.localToRoot(0L)
                        val coordinator = if (attachedCoordinator.tailNode().isAttached) attachedCoordinator else null
                        val bounds = if (coordinator != null) {
                            Geometry.rect(0L, Geometry.toSize(coordinator.size))
                        } else {
                            null
                        }
                        val screenBounds = bounds?.translate(offset)
                        if (screenBounds != null) {
                            // Passing false as the immediate flag of View.requestRectangleOnScreen
                            // leaves the view free to scroll with animation.
                            holder.view.requestRectangleOnScreen(RectConverter.toAndroidRect(screenBounds), false)
                        }
                    }
                }
                Unit
            }
            else -> {
                val owner = target as LinkRepository
                // The coroutine stays suspended until one listener resumes it. The success
                // listener wraps the continuation in a ContinuationCallback, and the failure
                // listener receives it directly.
                suspendCoroutine<Any?> { continuation ->
                    val firestore = owner.firestore.value
                    // Reads the document "link" from the collection "link", and the returned task
                    // completes asynchronously.
                    val task = firestore.collection("link").document("link").get()
                    task.addOnSuccessListener(TaskListener(3, ContinuationCallback(3, continuation)))
                    task.addOnFailureListener(TaskListener(2, continuation))
                }
            }
        }
    }
}
