/*
 * A node holding a handler that runs with the node as its receiver.
 */
package pointer

fun interface PointerHandler {
    suspend fun PointerInputNode.invoke()
}

class PointerInputNode(val handler: PointerHandler)
