/*
 * A suspend unit of work taking a Long, and a block that just runs its task.
 */
package work

fun interface WorkItem {
    suspend fun run(value: Long): Any?
}

class WorkBlock(val task: suspend () -> Any?, completion: Any?, val caseId: Int) : suspend () -> Any? {
    override suspend fun invoke(): Any? = task()
}
