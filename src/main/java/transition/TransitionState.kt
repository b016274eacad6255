/*
 * Keeps transition state in MutableValues so every change reaches the global snapshot.
 * SeekableState sets progress and target together under a mutex. StateObserver reruns its
 * registered checks after each applied snapshot and calls a scope's onChange when its block's
 * value changed. Observers uses that to copy the target into currentState.
 */
package transition

import app.coroutine.MutableValue
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import snapshot.Snapshots

open class TransitionState(initial: Any?) {
    private val current = MutableValue(initial)
    var currentState: Any? by current::value
}

fun interface PendingTarget {
    fun resume(value: Any?)
}

class SeekableState(initial: Any?) : TransitionState(initial) {
    val mutex = Mutex()
    val targetState = MutableValue(initial)
    var progress = 0f
    var pendingContinuation: PendingTarget? = null
    val readBlock: () -> Any? = { targetState.value }

    suspend fun seekTo(progress: Float, target: Any?) = mutex.withLock {
        this.progress = progress
        targetState.value = target
    }
}

object Observers {
    /**
     * lazy, so the apply observer is registered only on first use, and it then stays registered.
     */
    val observer = lazy { StateObserver() }
    val onChange: (SeekableState) -> Unit = { it.currentState = it.targetState.value }
}

// After each applied snapshot, calls a scope's onChange when its block's value changed.
class StateObserver {
    private val checks = ConcurrentHashMap<Any, () -> Unit>()

    init {
        Snapshots.observeApply { checks.values.forEach { it() } }
    }

    fun <T : Any> observe(scope: T, onChange: (T) -> Unit, block: () -> Any?) {
        var last = block()
        // One check per scope, so observing the same scope again replaces both its check and its
        // last value.
        checks[scope] = {
            val next = block()
            if (next != last) {
                last = next
                onChange(scope)
            }
        }
    }
}
