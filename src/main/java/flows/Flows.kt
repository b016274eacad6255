/*
 * Builds flows from loosely typed parts, chosen by caseId. Any id other than 0 gives a takeWhile
 * whose predicate result is cast to Boolean. transformBlock and withCompletion adapt two-argument
 * suspend functions into a collect body and an onCompletion action.
 */
package flows

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile

// Case 0 runs [first] before [second] is collected; case 3 takes from [first] while [second] holds.
@Suppress("UNCHECKED_CAST")
fun operator(caseId: Int, first: Any?, second: Any?): Flow<Any?> = when (caseId) {
    // The function receives the FlowCollector as its argument, so it can emit before any of
    // second's values.
    0 -> (second as Flow<Any?>).onStart { (first as suspend (Any?) -> Any?)(this) }
    else -> (first as Flow<Any?>).takeWhile { (second as suspend (Any?) -> Any?)(it) as Boolean }
}

fun transformBlock(flow: Flow<Any?>, step: suspend (FlowCollector<Any?>, Any?) -> Any?): suspend (FlowCollector<Any?>) -> Unit =
    { collector -> flow.collect { step(collector, it) } }

fun withCompletion(flow: Flow<Any?>, action: suspend (FlowCollector<Any?>, Throwable?) -> Any?): Flow<Any?> =
    flow.onCompletion { action(this, it) }
