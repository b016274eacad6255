/*
 * Tracks writes in one global snapshot. write adds the state to a modified set and sends a
 * conflated signal when it flips the pending flag. advance takes and clears that set and, if it
 * held anything, runs every apply observer.
 */
package snapshot

import java.util.concurrent.CopyOnWriteArrayList
import ui.SnapshotSignal

class GlobalSnapshot {
    var modified: MutableSet<Any>? = null
}

// Writes gather in the global snapshot until an advance applies them and tells the observers.
object Snapshots {
    val lock = Any()
    val global = GlobalSnapshot()
    private val applyObservers = CopyOnWriteArrayList<() -> Unit>()

    fun write(state: Any) {
        synchronized(lock) {
            (global.modified ?: HashSet<Any>().also { global.modified = it }).add(state)
        }
        if (SnapshotSignal.pending.compareAndSet(false, true)) {
            SnapshotSignal.channel.trySend(Unit)
        }
    }

    fun advance() {
        val modified = synchronized(lock) {
            global.modified.also { global.modified = null }
        }
        // Observers run outside the lock after the set has been taken, so any writes they make go
        // into the next round.
        if (!modified.isNullOrEmpty()) {
            applyObservers.forEach { it() }
        }
    }

    fun observeApply(observer: () -> Unit): () -> Unit {
        applyObservers.add(observer)
        return { applyObservers.remove(observer) }
    }
}
