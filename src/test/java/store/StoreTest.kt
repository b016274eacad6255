package store

import app.coroutine.SuspendBlock
import java.io.IOException
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import repository.*
import state.ActionLambda

class StoreTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val scope = CoroutineScope(Job())

    private fun store() = Store(folder.root.resolve("value"), scope)

    private suspend fun update(store: Store, transform: suspend (Any?) -> Any?) =
        coroutineScope { SuspendBlock(store, transform).invoke(this) }

    private fun read(store: Store) = flow<Any?> { SuspendBlock(store, 3).invoke(this) }

    @Test
    fun updatesInOrderAndKeepsFailuresOut() = runBlocking<Unit> {
        val store = store()
        val results = (1..3).map { async { update(store) { (it as Int? ?: 0) + 1 } } }
        assertEquals(listOf(1, 2, 3), results.awaitAll())
        assertEquals("no", runCatching { update(store) { throw IOException("no") } }.exceptionOrNull()?.message)
        assertEquals(3, read(store()).first())
    }

    @Test
    fun readsTheValueThenEachUpdateOrAnError() = runBlocking<Unit> {
        val store = store()
        update(store) { "a" }
        val values = read(store).onEach {
            if (it == "a") launch { update(store) { "b" } }
            // Another store on the file writes "c", so only the file watch can bring it.
            if (it == "b") launch { update(store()) { "c" } }
        }.take(3).toList()
        assertEquals(listOf("a", "b", "c"), values)
        store.file.writeText("not serialized")
        assertTrue(runCatching { read(store()).first() }.exceptionOrNull() is IOException)
    }

    @Test
    fun listsItemsAndEndsWhenClosed() = runBlocking<Unit> {
        val store = store()
        val repository = ListRepository(ListSource(ListStore(store)))
        update(store) { ListSnapshot(listOf("a", "b")) }
        assertEquals(listOf("a", "b"), ActionLambda(repository, 1).invoke(this))
        scope.coroutineContext.job.cancelAndJoin()
        assertEquals(emptyList<Any?>(), ActionLambda(repository, 1).invoke(this))
        assertTrue(runCatching { update(store) { 1 } }.exceptionOrNull() is CancellationException)
    }

    @Test
    fun watchesOneFileWithOneObserverPerFolder() = runBlocking<Unit> {
        val file = folder.newFile("watched")
        val signals = Channel<Any?>(Channel.UNLIMITED)
        val watches = List(2) { launch(Dispatchers.IO) { channelFlow<Any?> { SuspendBlock(file, 5).invoke(this) }.collect(signals::send) } }
        repeat(2) { assertEquals(Unit, signals.receive()) }
        val key = folder.root.canonicalPath
        assertEquals(2, DirectoryObserver.observers.getValue(key).listeners.size)
        folder.newFile("other").writeText("x")
        delay(300)
        assertTrue(signals.isEmpty)
        file.writeText("x")
        assertEquals(Unit, withTimeout(5000) { signals.receive() })
        watches.forEach { it.cancelAndJoin() }
        assertNull(DirectoryObserver.observers[key])
    }
}
