/*
 * Uses Robolectric to check that a ScrollIntoViewNode's request reaches the View of a holder node.
 * The request must carry the requester's rectangle in root coordinates. Each holder's View sits in
 * a FrameLayout that records every request with its immediate flag.
 */
package state

import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import geometry.Geometry
import interaction.ScrollIntoViewNode
import kotlinx.coroutines.runBlocking
import layout.DelegatingNode
import layout.LayoutNode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import platform.ViewHolderNode
import ui.UiNode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(sdk = [34])
class ScrollIntoViewTest {
    private val requests = mutableListOf<Pair<Rect, Boolean>>()

    // The View's parent records each rectangle it is asked to show.
    private fun holder(): ViewHolderNode {
        val parent = object : FrameLayout(RuntimeEnvironment.getApplication()) {
            // Returning the list's add result supplies the Boolean that the override needs.
            override fun requestChildRectangleOnScreen(child: View, rectangle: Rect, immediate: Boolean) =
                requests.add(Rect(rectangle) to immediate)
        }
        // The View is added to the recording parent, so a rectangle request from it reaches that
        // parent.
        return ViewHolderNode(0x80000, View(parent.context).also(parent::addView))
    }

    // A 100x40 requester at (6, 15) in [parent], after [before] in its chain.
    private fun scroll(parent: LayoutNode?, vararg before: UiNode) = runBlocking<Unit> {
        val requester = ScrollIntoViewNode(0)
        // The requester is placed at the tail of the chain, after the given nodes.
        LayoutNode(parent, Geometry.offset(6f, 15f), Geometry.intSize(100, 40), *before, requester)
        ActionLambda(requester, 5).invoke(this)
    }

    @Test
    fun asksTheNearestHolderOnlyFromAnAttachedRequester() {
        // A requester that is in no LayoutNode must send nothing.
        runBlocking { ActionLambda(ScrollIntoViewNode(0), 5).invoke(this) }
        // A node with the holder's kind bits but no View must not produce a request either.
        scroll(null, UiNode(0x80000))
        assertEquals(emptyList<Any>(), requests)
        // With the holder in the parent LayoutNode at (4, 5), the 100x40 rectangle at (6, 15)
        // becomes (10, 20) to (110, 60).
        scroll(LayoutNode(null, Geometry.offset(4f, 5f), Geometry.intSize(200, 200), holder()))
        // Here the holder is reached through a delegating node in the same chain, so there is no
        // parent offset and the rectangle stays (6, 15) to (106, 55).
        scroll(null, DelegatingNode(0x80000, UiNode(0x80000).also { it.child = holder() }))
        // Both requests must ask for scrolling that is not immediate.
        assertEquals(listOf(Rect(10, 20, 110, 60) to false, Rect(6, 15, 106, 55) to false), requests)
    }
}
