/*
 * Builds layout nodes that link their UiNode chain and can map a local offset to root coordinates
 * by adding up ancestor positions. NodeUtils gets a node's LayoutNode or coordinator and pops a
 * NodeVector stack.
 */
package layout

import chain.NodeChain
import geometry.Geometry
import ui.UiNode
import vector.NodeVector

class DelegatingNode(kindSet: Int, val delegate: UiNode?) : UiNode(kindSet)

// A node placed at [position] from its parent, with [size] as a packed int size; [chain] runs head to tail.
class LayoutNode(private val parent: LayoutNode?, val position: Long, val size: Long, vararg chain: UiNode) {
    /**
     * chain.first() throws on an empty vararg, so every LayoutNode needs at least one node.
     */
    val nodes = NodeChain(chain.first(), chain.last())
    val coordinator = Coordinator(this)

    init {
        chain.forEachIndexed { index, node ->
            node.parent = chain.getOrNull(index - 1)
            node.child = chain.getOrNull(index + 1)
            node.layoutNode = this
            node.isAttached = true
        }
    }

    fun parent(): LayoutNode? = parent
}

class Coordinator(val layoutNode: LayoutNode) {
    val size: Long get() = layoutNode.size

    fun tailNode(): UiNode = layoutNode.nodes.tail

    /**
     * The node's own position counts as well. For example, offset (1, 2) in a node at (6, 15)
     * whose parent sits at (4, 5) gives (11, 22).
     */
    fun localToRoot(offset: Long): Long {
        var x = Geometry.x(offset)
        var y = Geometry.y(offset)
        var node: LayoutNode? = layoutNode
        while (node != null) {
            x += Geometry.x(node.position)
            y += Geometry.y(node.position)
            node = node.parent()
        }
        return Geometry.offset(x, y)
    }
}

object NodeUtils {
    /**
     * Throws NullPointerException for a node that was never placed in a LayoutNode.
     */
    fun requireLayoutNode(node: UiNode): LayoutNode = node.node.layoutNode!!

    fun requireCoordinator(node: UiNode, kind: Int): Coordinator = requireLayoutNode(node).coordinator

    /**
     * size is decremented before the read, so the most recently added node comes out first; a null
     * or empty stack gives null.
     */
    fun pop(stack: NodeVector?): UiNode? =
        if (stack == null || stack.size == 0) null else stack.content[--stack.size]
}
