/*
 * Connects the store, flows and snapshot state through small suspend adapters chosen by caseId.
 * SuspendAction either forwards a flow's values into an EventSink or drains the store writer's
 * queue. In the writer loop, each UpdateMessage is applied to the state that StoreBlock case 2
 * loads. The file and the cache change only when the result differs, and the message's ack is
 * completed with the new value or the failure. MutableValue records every assignment in the global
 * snapshot. ObserveBlock waits for Snapshots.advance to report applied writes before it reruns its
 * block.
 */
package app.coroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import snapshot.Snapshots
import store.DataState
import store.ErrorState
import store.FinalState
import store.State
import store.StoreBlock
import store.StoreWriter
import store.UpdateMessage

fun interface RunTarget {
    suspend fun run(scope: CoroutineScope): Any?
}

class Runner {
    suspend fun run(scope: CoroutineScope, target: RunTarget): Any? = target.run(scope)

    suspend fun run(block: suspend () -> Any?): Any? = block()
}

fun interface EventSink {
    suspend fun send(value: Any?)
}

/**
 * Each emitted value goes straight to sink.send, so a sink that suspends also holds back the flow.
 */
class SinkCollector(val sink: EventSink, val caseId: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = sink.send(value)
}

interface ValueSource {
    val value: Any?
}

interface ValueHolder {
    val value: Any?
}

interface MutableValueHolder : ValueHolder

// A value that tells the global snapshot of each write.
class MutableValue(value: Any?) : ValueSource, MutableValueHolder {
    /**
     * The value is stored before Snapshots.write runs, so observers that reread after an advance
     * see it. Equal values are recorded too, and readers such as ObserveBlock compare old and new
     * themselves.
     */
    override var value: Any? = value
        set(value) {
            field = value
            Snapshots.write(this)
        }
}

object StateFactory {
    fun create(value: Any?): MutableValueHolder = MutableValue(value)
}

fun interface ProgressSource {
    fun progress(): Float
}

// Case 0 collects a flow into a sink; case 7 is the store writer loop.
class SuspendAction(
    val first: Any?,
    val second: Any?,
    completion: Any?,
    val caseId: Int,
) : suspend (CoroutineScope) -> Unit {

    constructor(first: Any?, completion: Any?, caseId: Int) : this(first, null, completion, caseId)

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        // Any caseId other than 0 takes the writer loop, and first must then be a StoreWriter.
        when (caseId) {
            0 -> (first as Flow<Any?>).collect(SinkCollector(second as EventSink, 0))
            else -> {
                val writer = first as StoreWriter
                val store = writer.store
                do {
                    val message = writer.queue.receive() as UpdateMessage
                    // StoreBlock case 2 reads the file only when the cache is uninitialized or
                    // holds an error, so later messages transform the cached value.
                    val state = StoreBlock(store, null, 2).invoke(null) as State
                    if (state is ErrorState) {
                        message.ack.completeExceptionally(state.error)
                    } else {
                        try {
                            // A FinalState, or any state other than DataState, fails this cast,
                            // and the catch below hands that failure to the ack.
                            val current = (state as DataState).value
                            // The transform runs in the context carried by the message, not in the
                            // writer's context.
                            val next = withContext(message.context) { message.transform(current) }
                            // Results equal by equals skip both the file write and the cache
                            // update, but the ack still receives next.
                            if (next != current) {
                                // The same lock as the file watch's, so it can't put back an older read.
                                synchronized(store) {
                                    // Because the file is written first, a failed write leaves the
                                    // cache unchanged and the error goes to the ack.
                                    store.write(next)
                                    store.cache.flow.value = DataState(next)
                                }
                            }
                            message.ack.complete(next)
                        } catch (e: Throwable) {
                            message.ack.completeExceptionally(e)
                        }
                    }
                } while (writer.pending.value.decrementAndGet() != 0)
            }
        }
    }
}

// Case 1 is the take-while test of the store's read flow.
class SuspendStep(arity: Int, completion: Any?, val caseId: Int) : suspend (Any?) -> Any? {
    /**
     * True for every value except FinalState, so a takeWhile using it stops once the store's scope
     * has completed.
     */
    override suspend fun invoke(value: Any?): Any? = value !is FinalState
}

// Emits the block's value, then again after each applied snapshot in which it changed.
class ObserveBlock(val block: () -> Any?, completion: Any?) : suspend (FlowCollector<Any?>) -> Any? {
    override suspend fun invoke(collector: FlowCollector<Any?>): Any? {
        // Conflated, so several applies that happen before the loop rereads collapse into one
        // signal and one run of block.
        val applied = Channel<Unit>(Channel.CONFLATED)
        // The observer is registered before the first read, so an apply that lands between that
        // read and the loop still wakes the loop.
        val remove = Snapshots.observeApply { applied.trySend(Unit) }
        try {
            var last = block()
            collector.emit(last)
            for (signal in applied) {
                val next = block()
                // Only changes by equals are emitted, so an apply that touched other state emits
                // nothing.
                if (next != last) {
                    last = next
                    collector.emit(next)
                }
            }
        } finally {
            // This also runs on cancellation, so a cancelled collector leaves no observer behind
            // in Snapshots.
            remove()
        }
        return Unit
    }
}
