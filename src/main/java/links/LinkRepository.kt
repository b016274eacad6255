package links

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class LinkRepository(val firestore: Lazy<FirebaseFirestore>)

// Case 3 hands a task's result to the callback in [target]; case 2 resumes the continuation in [target] with a failure.
class TaskListener(val caseId: Int, val target: Any?) : OnSuccessListener<Any?>, OnFailureListener {
    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(result: Any?) = (target as (Any?) -> Unit)(result)

    @Suppress("UNCHECKED_CAST")
    override fun onFailure(exception: Exception) = (target as Continuation<Any?>).resumeWithException(exception)
}

// Case 3 resumes with the fields of a document.
class ContinuationCallback(val caseId: Int, val continuation: Continuation<Any?>) : (Any?) -> Unit {
    override fun invoke(value: Any?) = continuation.resume((value as DocumentSnapshot).data)
}
