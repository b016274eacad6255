package tasks

import app.coroutine.Runner
import kotlinx.coroutines.flow.FlowCollector
import store.DataState
import store.ErrorState
import store.State
import work.WorkItem

class TaskHolder(val runner: Runner)

class TaskBlock(val item: WorkItem, val value: Long, completion: Any?) : suspend () -> Any? {
    override suspend fun invoke(): Any? = item.run(value)
}

// Case 1 turns the store's states after [start] into values, and an error state into its error.
class TaskStep(val start: State, completion: Any?, val caseId: Int) : suspend (FlowCollector<Any?>, Any?) -> Any? {
    override suspend fun invoke(collector: FlowCollector<Any?>, value: Any?): Any? {
        // Compared by identity: the state present at start is skipped, but an equal later one is
        // emitted.
        if (value !== start) {
            // An error ends the flow with that error. Uninitialized and final states emit nothing.
            when (value) {
                is ErrorState -> throw value.error
                is DataState -> collector.emit(value.value)
            }
        }
        return Unit
    }
}
