/*
 * Exercises the case-dispatched blocks against small fakes and checks each one by a visible
 * effect: values collected into lists, flags on nodes, resumed targets or counts of applies.
 * Snapshot tests call Snapshots.advance by hand, since apply observers run only there. Tests that
 * start collectors cancel them at the end so runBlocking can return.
 */
package app.coroutine

import com.google.firebase.firestore.FirebaseFirestore
import flows.ChannelSource
import foundation.NodeTask
import gesture.PressNode
import interaction.*
import java.io.File
import java.io.IOException
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import links.LinkRepository
import navigation.Entry
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import pointer.PointerInputNode
import snapshot.Snapshots
import state.*
import tasks.TaskHolder
import transition.*
import work.WorkItem

class JobsTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun collectsStateAlsoWhenAnItemIsWrong() = runBlocking<Unit> {
        val results = mutableListOf<Any?>()
        // One valid item and one String. The String must fail with ClassCastException, yet both
        // runs must still report CollectResult(7, true).
        for (item in listOf(StateItem(), "x")) {
            val collector = StateCollector(listOf(item), 7, CollectorConfig(), ClientProvider(), { results.add(it) }, StateOwner())
            val error = runCatching { ActionLambda(collector, 0).invoke(this) }.exceptionOrNull()
            assertEquals(item is String, error is ClassCastException)
        }
        assertEquals(listOf(CollectResult(7, true), CollectResult(7, true)), results)
    }

    @Test
    fun runsTargetsWorkAndNodeBlocks() = runBlocking<Unit> {
        // Inside the lambda, this is the runBlocking scope, so the target gives 42 only if it
        // receives that very scope.
        assertEquals(42, SuspendBlock(Runner(), RunTarget { if (it === this) 42 else 0 }, 0).invoke(this))
        // 21 doubled gives 42L, so the value must reach WorkItem.run unchanged.
        assertEquals(42L, SuspendBlock(TaskHolder(Runner()), WorkItem { it * 2 }, 21L, 2).invoke(null))
        val ran = mutableListOf<Any>()
        ActionLambda(NodeTask { ran.add("task") }, 3).invoke(this)
        val node = PointerInputNode { ran.add(this) }
        ActionLambda(node, 2).invoke(this)
        // The order shows that the task ran before the handler, and that the handler received its
        // node as receiver.
        assertEquals(listOf("task", node), ran)
    }

    @Test
    fun collectsFlowsAndChannels() = runBlocking<Unit> {
        val sent = mutableListOf<Any?>()
        // The same flow is collected with an empty context and with Default, and each run must
        // deliver 1 and 2 in order; the channel source then adds 3.
        for (context in listOf(EmptyCoroutineContext, Dispatchers.Default)) {
            SuspendBlock(context, flowOf(1, 2), 1).invoke(EventSink { sent.add(it) })
        }
        SuspendBlock(FlowCollector<Any?> { sent.add(it) }, ChannelSource(flowOf(3)), 12).invoke(this)
        assertEquals(listOf(1, 2, 1, 2, 3), sent)
    }

    @Test
    fun pressesEmitsAndFollowsInteractions() = runBlocking<Unit> {
        val node = InteractionNode(EventSource())
        val pressNode = PressNode()
        val press = PressEvent()
        var handled = false
        // UNDISPATCHED runs the collector at once until it first suspends, before the first event
        // is emitted.
        launch(start = CoroutineStart.UNDISPATCHED) { ActionLambda(node, 4).invoke(this) }
        SuspendBlock(node.source, press, pressNode, 8).invoke(null)
        // yield lets the collector handle the event before the check.
        yield()
        assertTrue(node.pressed && pressNode.pressEvent === press)
        // A non-press event must run the callback and clear pressed.
        SuspendBlock(node.source, object : Event {}, EmitCallback { handled = true }, 9).invoke(null)
        yield()
        assertTrue(handled && !node.pressed)
        // A null callback is allowed; a press cancelled during its delay is not stored.
        SuspendBlock(node.source, PressEvent(), null, 9).invoke(null)
        withTimeoutOrNull(50) { SuspendBlock(node.source, PressEvent(), pressNode, 8).invoke(null) }
        assertSame(press, pressNode.pressEvent)
        // Cancels the collector that is still running so runBlocking can finish.
        coroutineContext.cancelChildren()
    }

    @Test
    fun fetchesTheLink() {
        fun fetch(root: File) = runCatching {
            runBlocking { ActionLambda(LinkRepository(lazy { FirebaseFirestore(root) }), 6).invoke(this) }
        }
        val link = File(folder.newFolder("link"), "link")
        // One key=value line, which must come back as a one-entry map.
        link.writeText("url=https://example.org/a")
        assertEquals(mapOf("url" to "https://example.org/a"), fetch(folder.root).getOrThrow())
        // A root with no link file gives null, not an error.
        assertNull(fetch(folder.newFolder()).getOrThrow())
        link.delete()
        // A directory where the file used to be must make the fetch fail with IOException.
        link.mkdir()
        assertTrue(fetch(folder.root).exceptionOrNull() is IOException)
    }

    @Test
    fun sendsEachNewTransitionState() = runBlocking<Unit> {
        val transition = TransitionState("a")
        val target = MutableValue(null)
        val sent = Channel<Any?>(Channel.UNLIMITED)
        launch { SuspendBlock(transition, target, 6).invoke(EventSink { sent.send(it) }) }
        // The current state is sent first, with no advance needed.
        assertEquals("a", sent.receive())
        transition.currentState = "b"
        // The write to currentState reaches the collector only after advance applies it.
        Snapshots.advance()
        assertEquals("b", sent.receive())
        assertEquals("b", target.value)
        // A further advance with the state unchanged must send nothing, and yield gives the
        // collector a chance to run first.
        Snapshots.advance()
        yield()
        assertTrue(sent.isEmpty)
        coroutineContext.cancelChildren()
    }

    @Test
    fun snapsAndSeeksASeekableState() = runBlocking<Unit> {
        val state = SeekableState(Entry("a"))
        state.targetState.value = Entry("b")
        val resumed = mutableListOf<Any?>()
        state.pendingContinuation = PendingTarget { resumed.add(it) }
        // Run twice, yet resumed must hold Entry b only once.
        repeat(2) { SuspendBlock(state, 7).invoke(null) }
        assertEquals(listOf(Entry("b")), resumed)
        // With a single entry, the seek must leave progress at 0.
        SuspendBlock(state, MutableValue(listOf(Entry("c"))), ProgressSource { 0.5f }, 11).invoke(null)
        assertEquals(0f, state.progress)
        // Three entries at progress 0.5 must set target Entry d and progress 0.5, while
        // currentState changes only at the next advance.
        SuspendBlock(state, MutableValue(listOf(Entry("c"), Entry("d"), Entry("e"))), ProgressSource { 0.5f }, 11).invoke(null)
        assertEquals(Entry("d") to 0.5f, state.targetState.value to state.progress)
        assertEquals(Entry("b"), state.currentState)
        Snapshots.advance()
        assertEquals(Entry("d"), state.currentState)
    }

    @Test
    fun appliesOnlyWrittenChanges() = runBlocking<Unit> {
        var applied = 0
        // Snapshots is global, so the observer is removed at the end and does not count applies in
        // other tests.
        val remove = Snapshots.observeApply { applied++ }
        val signals = Channel<Unit>(2)
        // One write against two signals: applied must be 1, so the second round finds nothing to
        // apply.
        MutableValue(0).value = 1
        repeat(2) { signals.send(Unit) }
        signals.close()
        SuspendBlock(signals, 10).invoke(null)
        remove()
        assertEquals(1, applied)
    }
}
