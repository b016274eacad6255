/*
 * An array-backed stack: add pushes at size, and NodeUtils.pop removes from the top.
 */
package vector

import ui.UiNode

class NodeVector(val content: Array<UiNode?>) {
    var size = 0

    fun add(node: UiNode) {
        content[size++] = node
    }
}
