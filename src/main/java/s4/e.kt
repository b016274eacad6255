package s4

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.produceIn

class e(val flow: Flow<Any?>) {
    fun g(scope: CoroutineScope): ReceiveChannel<Any?> = flow.produceIn(scope)
}
