/*
 * Keeps one serializable value in a file and mirrors it in a StateFlow cache. Updates travel as
 * UpdateMessages through the writer's unlimited queue to the writer loop. That loop reads,
 * transforms, writes the file and sets the cache while holding the store's lock. StoreBlock case 2
 * fills the cache from the file on demand. Its other case launches a watch with the first
 * collector, which rereads the file each time the watch flow emits, and CompletionBlock cancels
 * the watch when the last collector leaves. When the store's scope completes, the cache becomes
 * FinalState and the queue closes.
 */
package store

import app.coroutine.SuspendBlock
import atomic.AtomicCounter
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardWatchEventKinds
import java.nio.file.ClosedWatchServiceException
import java.nio.file.WatchService
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

/**
 * The cache states are: Uninitialized before the first read, Data holding the value, Error holding
 * a read failure, and Final once the scope has completed.
 */
sealed class State

data class DataState(val value: Any?) : State()

object UninitializedState : State()

class ErrorState(val error: Throwable) : State()

object FinalState : State()

class StoreWorker {
    fun context(): CoroutineContext = Dispatchers.IO
}

class StateCache {
    val flow = MutableStateFlow<State>(UninitializedState)

    fun current(): State = flow.value
}

class StoreWriter(val store: Store) {
    /**
     * Unlimited, so queuing an update never suspends the sender.
     */
    val queue = Channel<Any?>(Channel.UNLIMITED)
    /**
     * Counts messages not yet handled. The writer loop decrements it once per message and stops
     * when it reaches zero.
     */
    val pending = AtomicCounter()
    val scope = store.scope
}

// A value kept in a file with Java serialization.
class Store(val file: File, val scope: CoroutineScope) {
    val worker = StoreWorker()
    val cache = StateCache()
    val writer = StoreWriter(this)
    val collectors = AtomicInteger()
    var watch: Job? = null

    init {
        // A scope without a Job gets no hook. Otherwise, closing the queue with the cause makes a
        // waiting writer loop's receive throw, which ends the loop.
        scope.coroutineContext[Job]?.invokeOnCompletion { cause ->
            cache.flow.value = FinalState
            writer.queue.close(cause)
        }
    }

    // A missing file holds null.
    fun read(): State = try {
        // Any exception, such as a corrupt stream or a missing class, becomes an ErrorState
        // instead of being thrown.
        DataState(if (file.exists()) ObjectInputStream(file.inputStream()).use { it.readObject() } else null)
    } catch (e: Exception) {
        ErrorState(e)
    }

    // Written beside the file and moved over it, so a reader never sees half a file.
    fun write(value: Any?) {
        // The temporary file is created in the same directory so the move stays on one file
        // system, which ATOMIC_MOVE requires. If the move fails, the old file is left as it was.
        val temporary = File.createTempFile(file.name, ".tmp", file.parentFile)
        ObjectOutputStream(temporary.outputStream()).use { it.writeObject(value) }
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE)
    }
}

class UpdateMessage(
    val transform: suspend (Any?) -> Any?,
    val ack: CompletableDeferred<Any?>,
    val lastState: State,
    val context: CoroutineContext,
)

// Case 2 reads the file into an empty cache; case 0 starts the file watch with the first collector.
class StoreBlock(val store: Store, completion: Any?, val caseId: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(value: Any?): Any? {
        if (caseId == 2) {
            val state = store.cache.current()
            if (state is UninitializedState || state is ErrorState) {
                // compareAndSet compares against the state just seen, so if another thread changed
                // the cache in between, its value wins and this read is discarded.
                store.cache.flow.compareAndSet(state, store.read())
            }
            return store.cache.current()
        }
        // getAndIncrement returns the old count, so only the collector that takes it from 0 to 1
        // launches the watch. For example, counts 0, 1 and 2 launch it once.
        if (store.collectors.getAndIncrement() == 0) {
            store.watch = store.scope.launch(store.worker.context()) {
                channelFlow<Any?> { SuspendBlock(store.file, 5).invoke(this) }.collect {
                    // The state flow drops a value equal to the one it holds.
                    synchronized(store) {
                        // A failed reread stores an ErrorState, which the writer's next pass
                        // replaces by reading the file again.
                        store.cache.flow.value = store.read()
                    }
                }
            }
        }
        return Unit
    }
}

class CompletionBlock(val store: Store, completion: Any?) : suspend (FlowCollector<Any?>, Throwable?) -> Any? {
    override suspend fun invoke(collector: FlowCollector<Any?>, cause: Throwable?): Any? {
        // Pairs with StoreBlock's increment. The collector that brings the count to zero cancels
        // the watch, if one was started.
        if (store.collectors.decrementAndGet() == 0) {
            store.watch?.cancel()
        }
        return Unit
    }
}

/**
 * Each collect calls the block afresh with that collector.
 */
class BlockFlow(val block: suspend (FlowCollector<Any?>) -> Any?) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        block(collector)
    }
}

// One watch service a directory, shared by all the listeners of files in it.
class DirectoryObserver(val path: String) {
    val listeners: MutableList<(String?) -> Unit> = CopyOnWriteArrayList()
    private var service: WatchService? = null

    fun startWatching() {
        val service = FileSystems.getDefault().newWatchService()
        this.service = service
        Paths.get(path).register(
            service,
            StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_MODIFY,
            StandardWatchEventKinds.ENTRY_DELETE,
        )
        // A daemon thread, so it does not keep the JVM alive. It blocks in take and ends when
        // close makes take throw ClosedWatchServiceException.
        thread(isDaemon = true) {
            try {
                while (true) {
                    val key = service.take()
                    for (event in key.pollEvents()) {
                        // context() is the entry's name relative to the watched directory, which
                        // lets a listener compare it with its own file's name.
                        listeners.forEach { it(event.context()?.toString()) }
                    }
                    // Without reset, the key reports no further events and take would wait
                    // forever.
                    key.reset()
                }
            } catch (e: ClosedWatchServiceException) {
            }
        }
    }

    fun stopWatching() {
        service?.close()
    }

    companion object {
        val lock = Any()
        /**
         * Keyed by a string and guarded by lock. CallbackBlock removes an entry when its last
         * listener goes.
         */
        val observers: MutableMap<String, DirectoryObserver> = HashMap()
    }
}

class ObserverRegistration(val key: String, val listener: (String?) -> Unit)
