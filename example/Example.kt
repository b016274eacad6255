/*
 * Runs a Store over a file in a new temporary directory. Two transforms each add one to the stored
 * Int, with null counting as 0, and then a flow takes the first value read back.
 */
package example

import app.coroutine.SuspendBlock
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import store.Store

// Keeps a counter in a file: two updates, then a read.
fun main() = runBlocking<Unit> {
    // The store gets a scope with its own Job, so cancelling that scope at the end leaves main's
    // runBlocking untouched.
    val scope = CoroutineScope(Job())
    val store = Store(File(Files.createTempDirectory("store").toFile(), "counter"), scope)
    repeat(2) {
        val value = coroutineScope { SuspendBlock(store) { ((it as Int?) ?: 0) + 1 }.invoke(this) }
        println("updated: $value")
    }
    println("read: " + flow<Any?> { SuspendBlock(store, 3).invoke(this) }.first())
    // Cancelling the Job makes the store set its cache to FinalState and close its writer queue.
    scope.cancel()
}
