package links

import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class LinkRepository(val firestore: Lazy<FirebaseFirestore>)

// Case 3 passes a result to a callback; case 2 resumes a continuation with the failure.
@Suppress("UNCHECKED_CAST")
class TaskListener(val caseId: Int, val target: Any?) : OnSuccessListener<Any?>, OnFailureListener {
    /**
     * Only the callback form may take a success, and only the continuation form a failure; the
     * other cast throws.
     */
    override fun onSuccess(result: Any?) = (target as (Any?) -> Unit)(result)

    override fun onFailure(exception: Exception) = (target as Continuation<Any?>).resumeWithException(exception)
}

// Case 3 resumes with the fields of a document.
class ContinuationCallback(val caseId: Int, val continuation: Continuation<Any?>) : (Any?) -> Unit {
    /**
     * data is null for a missing document, so the caller then resumes with null.
     */
    override fun invoke(value: Any?) = continuation.resume((value as DocumentSnapshot).data)
}
