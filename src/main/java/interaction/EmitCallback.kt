/*
 * A single-method callback with no arguments and no result, usable as a lambda.
 */
package interaction

fun interface EmitCallback {
    fun onEmitted()
}
