/*
 * Converts a float Rect to an android Rect, and toInt truncates each edge toward zero.
 */
package graphics

import geometry.Rect

object RectConverter {
    fun toAndroidRect(rect: Rect) =
        android.graphics.Rect(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt())
}
