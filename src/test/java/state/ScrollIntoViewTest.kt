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

    private fun holder(): ViewHolderNode {
        val parent = object : FrameLayout(RuntimeEnvironment.getApplication()) {
            override fun requestChildRectangleOnScreen(child: View, rectangle: Rect, immediate: Boolean): Boolean {
                requests.add(Rect(rectangle) to immediate)
                return true
            }
        }
        val view = View(parent.context)
        parent.addView(view)
        return ViewHolderNode(0x80000, view)
    }

    private fun scroll(requester: ScrollIntoViewNode, parent: LayoutNode?, vararg before: UiNode) = runBlocking {
        LayoutNode(parent, Geometry.offset(6f, 15f), Geometry.intSize(100, 40), *before, requester)
        ActionLambda(requester, 5).invoke(this)
    }

    @Test
    fun asksTheHolderOfAParentLayoutNode() {
        val root = LayoutNode(null, Geometry.offset(4f, 5f), Geometry.intSize(200, 200), holder())
        scroll(ScrollIntoViewNode(0), root)
        assertEquals(listOf(Rect(10, 20, 110, 60) to false), requests)
    }

    @Test
    fun findsTheHolderAmongDelegates() {
        val delegates = UiNode(0x80000).also { it.child = holder() }
        scroll(ScrollIntoViewNode(0), null, DelegatingNode(0x80000, delegates))
        assertEquals(listOf(Rect(6, 15, 106, 55) to false), requests)
    }

    @Test
    fun asksNothingWhenDetachedOrWithoutHolder() {
        holder()
        runBlocking { ActionLambda(ScrollIntoViewNode(0), 5).invoke(this) }
        scroll(ScrollIntoViewNode(0), null, UiNode(0x80000))
        assertEquals(emptyList<Pair<Rect, Boolean>>(), requests)
    }
}
