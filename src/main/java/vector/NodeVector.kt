package vector

import ui.UiNode

class NodeVector(var content: Array<UiNode?>) {
    var size = 0

    fun add(node: UiNode) {
        if (size == content.size) {
            content = content.copyOf(size * 2)
        }
        content[size++] = node
    }
}
