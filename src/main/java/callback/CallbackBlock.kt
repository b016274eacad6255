/*
 * Runs one of two synchronous callbacks, chosen by caseId. One removes a file listener from the
 * shared DirectoryObserver map. The other returns a TransitionState's current state. Any id other
 * than 5 takes the transition branch.
 */
package callback

import store.DirectoryObserver
import store.ObserverRegistration
import transition.TransitionState

// Case 5 removes a file listener, the last one stopping its observer; case 9 reads a transition state.
class CallbackBlock<R>(val caseId: Int, val target: Any?) : () -> R {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): R = when (caseId) {
        5 -> {
            val registration = target as ObserverRegistration
            // Holding DirectoryObserver.lock keeps the removal of the last listener and the
            // removal of its map entry in one step.
            synchronized(DirectoryObserver.lock) {
                val observer = DirectoryObserver.observers[registration.key]
                if (observer != null) {
                    observer.listeners.remove(registration.listener)
                    if (observer.listeners.isEmpty()) {
                        observer.stopWatching()
                        DirectoryObserver.observers.remove(registration.key)
                    }
                }
            }
            Unit
        }

        else -> (target as TransitionState).currentState
    } as R
}
