/*
 * Holds a fixed press delay and a node whose PressEvent stays null until it is set.
 */
package gesture

import interaction.PressEvent

object PressTiming {
    const val delayMillis = 100L
}

class PressNode {
    var pressEvent: PressEvent? = null
}
