/*
 * Puts a list repository on top of a Store. observe wraps a SuspendBlock in a BlockFlow and casts
 * each value to ListSnapshot or null, throwing on any other type.
 */
package repository

import app.coroutine.SuspendBlock
import java.io.Serializable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import store.BlockFlow
import store.Store

class ListRepository(val source: ListSource)

class ListSource(val store: ListStore)

class ListStore(val store: Store) {
    fun observe(): Flow<ListSnapshot?> = BlockFlow(SuspendBlock(store, 3)).map { it as ListSnapshot? }
}

class ListSnapshot(private val items: List<Any?>) : Serializable {
    fun items(): List<Any?> = items
}
