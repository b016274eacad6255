/*
 * Wraps a suspend block, and execute runs it in the caller's coroutine.
 */
package foundation

class NodeTask(val block: suspend () -> Unit) {
    companion object {
        suspend fun execute(task: NodeTask) = task.block()
    }
}
