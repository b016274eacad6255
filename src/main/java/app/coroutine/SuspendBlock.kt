/*
 * SuspendBlock is a single suspend function whose behavior is picked by caseId each time it is
 * invoked; every case casts the captured first, second and third values and the receiver to the
 * types that case expects, so each constructor call has to pair a caseId with matching values. The
 * cases run a task, forward a flow into an event sink, read a store's first state and then its
 * updates, queue a store update and wait for its acknowledgement, and watch a file's parent
 * directory. Others collect transition changes, settle a seekable state, emit interaction events,
 * advance global snapshots, seek back one navigation entry, or re-emit a produced channel.
 */
package app.coroutine

import callback.CallbackBlock
import collectors.StateCollector
import flows.ChannelSource
import gesture.PressNode
import gesture.PressTiming
import interaction.EmitCallback
import interaction.Event
import interaction.EventSource
import interaction.PressEvent
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import listener.ListenerBlock
import navigation.Entry
import snapshot.Snapshots
import store.BlockFlow
import store.CompletionBlock
import store.DataState
import store.DirectoryObserver
import store.ErrorState
import store.FinalState
import store.ObserverRegistration
import store.State
import store.Store
import store.StoreBlock
import store.UninitializedState
import store.UpdateMessage
import tasks.TaskBlock
import tasks.TaskHolder
import tasks.TaskStep
import transition.Observers
import transition.SeekableState
import transition.TransitionState
import ui.SnapshotSignal
import work.WorkBlock
import work.WorkItem

/**
 * Suspending blocks for several callers; [caseId] picks the block and the
 * captured values it works on.
 */
class SuspendBlock private constructor(
    @JvmField val caseId: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
) : suspend (Any?) -> Any? {

    constructor(
        third: Any?,
        caseId: Int,
    ) : this(caseId, null, null, third)

    constructor(
        second: Any?,
        third: Any?,
        caseId: Int,
    ) : this(caseId, null, second, third)

    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        caseId: Int,
    ) : this(caseId, first, second, third)

    /**
     * This constructor always selects case 4, with the store as second and the update transform as
     * third.
     */
    constructor(
        store: Store,
        transform: suspend (Any?) -> Any?,
    ) : this(4, null, store, transform)

    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(receiver: Any?): Any? = when (caseId) {
        0 -> {
            val runner = second as Runner
            val target = third as RunTarget
            runner.run(receiver as CoroutineScope, target)
        }

        1 -> {
            val flow = third as Flow<Any?>
            val context = second as CoroutineContext
            val sink = receiver as EventSink

            // With EmptyCoroutineContext the flow is collected directly in the caller's context;
            // otherwise collection is handed to a SuspendAction that runs under withContext in the
            // given context.
            if (context == EmptyCoroutineContext) {
                flow.collect(SinkCollector(sink, 0))
            } else {
                withContext(context, SuspendAction(flow, sink, null, 0))
            }
            Unit
        }

        2 -> {
            val runner = (first as TaskHolder).runner
            val task = TaskBlock(second as WorkItem, third as Long, null)
            runner.run(WorkBlock(task, null, 1))
        }

        3 -> {
            val store = third as Store
            val collector = receiver as FlowCollector<Any?>

            // The starting state is read on the store worker's context before anything is emitted.
            val startState = withContext(
                store.worker.context(),
                StoreBlock(store, null, 2),
            ) as State
            // DataState emits its value first, UninitializedState and ErrorState throw, and
            // FinalState ends collection without emitting anything.
            when (startState) {
                is DataState -> collector.emit(startState.value)
                is UninitializedState -> throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                is ErrorState -> throw startState.error
                is FinalState -> return Unit
            }

            // After the first value, the cache flow is chained through two operators, transformed
            // with the starting state, wrapped with a store completion block, and re-emitted in
            // full.
            val stateFlow = store.cache.flow
            val started = flows.operator(0, StoreBlock(store, null, 0), stateFlow)
            val limited = flows.operator(3, started, SuspendStep(2, null, 1))
            val mapped = flows.transformBlock(limited, TaskStep(startState, null, 1))
            val updates = flows.withCompletion(BlockFlow(mapped), CompletionBlock(store, null))
            collector.emitAll(updates)
            Unit
        }

        4 -> {
            val store = second as Store
            val scope = receiver as CoroutineScope

            // The caller suspends on this deferred at the end of the case, and whatever completes
            // it becomes the case's result.
            val ack = CompletableDeferred<Any?>()
            // The message captures the cache state current at send time and the caller's context
            // alongside the transform and the acknowledgement.
            val update = UpdateMessage(
                third as suspend (Any?) -> Any?,
                ack,
                store.cache.current(),
                scope.coroutineContext,
            )

            val writer = store.writer
            // A closed queue rethrows its close cause, or a ClosedSendChannelException when it closed
            // without one; any other failed send, such as a full buffer, makes the check below
            // throw IllegalStateException.
            val sendResult = writer.queue.trySend(update)
            if (sendResult.isClosed) {
                throw sendResult.exceptionOrNull() ?: ClosedSendChannelException("Channel was closed normally")
            }
            check(sendResult.isSuccess)

            // The first pending message starts the writer loop
            if (writer.pending.value.getAndIncrement() == 0) {
                // The counter is 0 only for the first pending message, so only that send launches
                // the loop; while it is above zero, later sends just queue their message.
                writer.scope.launch(block = SuspendAction(writer, null, 7))
            }

            ack.await()
        }

        5 -> {
            val scope = receiver as ProducerScope<Any?>
            val file = third as File

            val listener = ListenerBlock(3, file, scope)
            // A file with no parent, such as a bare relative name, makes this throw
            // NullPointerException.
            val parentFile = file.parentFile!!
            // The canonical path is the key, so different spellings of the same directory share
            // one observer.
            val key = parentFile.canonicalFile.path

            // One shared observer per parent directory; it starts watching with its first listener
            synchronized(DirectoryObserver.lock) {
                val observers = DirectoryObserver.observers
                val observer = observers.getOrPut(key) {
                    DirectoryObserver(key)
                }

                observer.listeners.add(listener)
                // A size of 1 means this listener is the first one, so watching starts only once
                // per observer.
                if (observer.listeners.size == 1) {
                    observer.startWatching()
                }
            }

            val registration = ObserverRegistration(key, listener)
            // One Unit is sent at once, so collectors get an initial signal before any change;
            // awaitClose then suspends until the producer closes and runs CallbackBlock with the
            // registration.
            scope.send(Unit)
            scope.awaitClose(CallbackBlock(5, registration))
            Unit
        }

        6 -> {
            val transitionState = second as TransitionState
            val sink = receiver as EventSink

            // Changes of the transition state are collected into a StateCollector that holds the
            // sink, the state and the captured MutableValue.
            val changes = BlockFlow(ObserveBlock(CallbackBlock(9, transitionState), null))
            changes.collect(
                StateCollector(
                    sink,
                    transitionState,
                    third as MutableValue,
                ),
            )
            Unit
        }

        7 -> {
            val state = third as SeekableState
            Observers.observer.value.observe(state, Observers.onChange, state.readBlock)

            // Under the mutex the current state takes the target value and the pending
            // continuation is resumed with it and cleared, so one continuation is resumed at most
            // once.
            state.mutex.withLock {
                state.currentState = state.targetState.value
                state.pendingContinuation?.resume(state.targetState.value)
                state.pendingContinuation = null
            }
            Unit
        }

        8 -> {
            val press = second as PressEvent
            // If the coroutine is cancelled during the delay, neither the emit nor the pressEvent
            // assignment happens.
            delay(PressTiming.delayMillis)
            (first as EventSource).emit(press)
            (third as PressNode).pressEvent = press
            Unit
        }

        9 -> {
            val source = first as EventSource
            // A null callback in third skips the notification after the emit.
            source.emit(second as Event)

            (third as EmitCallback?)?.onEmitted()
            Unit
        }

        10 -> {
            (third as Channel<Unit>).consumeEach {
                SnapshotSignal.pending.set(false)
                // Only a non-null, non-empty modified set read under the snapshot lock leads to an
                // advance.
                val changed = synchronized(Snapshots.lock) {
                    val modified = Snapshots.global.modified
                    modified != null && modified.isNotEmpty()
                }
                if (changed) {
                    Snapshots.advance()
                }
            }
            Unit
        }

        11 -> {
            val entries: ValueSource = second as MutableValue

            // Seek towards the entry below the top of the stack
            if ((entries.value as List<*>).size > 1) {
                // For entries [A, B, C] the size is 3, so index 1 picks B, the entry below the top
                // C; lists of zero or one entry do nothing.
                val previous = (entries.value as List<*>)[(entries.value as List<*>).size - 2] as Entry
                val state = first as SeekableState
                // Progress is read from third at the moment of the seek.
                val progress = (third as ProgressSource).progress()
                state.seekTo(progress, previous)
            }
            Unit
        }

        else -> {
            // Every caseId other than 0 to 11 lands here; the channel is produced in the receiver
            // scope, and emitAll consumes it until it closes.
            val collector = second as FlowCollector<Any?>
            val channel = (third as ChannelSource).produceIn(receiver as CoroutineScope)
            collector.emitAll(channel)
            Unit
        }
    }
}
