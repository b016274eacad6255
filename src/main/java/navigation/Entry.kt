/*
 * A data class, so two entries with the same route are equal.
 */
package navigation

data class Entry(val route: String)
