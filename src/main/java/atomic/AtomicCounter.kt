/*
 * Wraps one AtomicInteger that starts at zero.
 */
package atomic

import java.util.concurrent.atomic.AtomicInteger

class AtomicCounter {
    val value = AtomicInteger()
}
