/*
 * Always throws IllegalStateException, and its Nothing type lets it end an expression.
 */
package checks

object Checks {
    fun illegalState(message: String): Nothing = throw IllegalStateException(message)
}
