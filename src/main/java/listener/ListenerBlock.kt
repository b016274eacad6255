package listener

import java.io.File
import kotlinx.coroutines.channels.ProducerScope

// Case 3 signals a change of the watched file.
class ListenerBlock(val caseId: Int, val file: File, val scope: ProducerScope<Any?>) : (String?) -> Unit {
    override fun invoke(name: String?) {
        // Event names are relative to the directory, so events for other files in it are ignored.
        if (name == file.name) {
            scope.trySend(Unit)
        }
    }
}
