// Stand-in for Cloud Firestore: an in-memory document store with the query, listener and
// transaction calls that FirebaseRepository makes. Writes answer with completed Tasks, and
// snapshot listeners fire at once and again whenever their result changes, until removed.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.DemoAccounts

fun interface ListenerRegistration {
    fun remove()
}

data class DocumentSnapshot internal constructor(val id: String, internal val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null
    fun getString(field: String): String? = data?.get(field) as? String
    fun getLong(field: String): Long? = (data?.get(field) as? Number)?.toLong()
    fun getDouble(field: String): Double? = (data?.get(field) as? Number)?.toDouble()
    fun getBoolean(field: String): Boolean? = data?.get(field) as? Boolean
}

data class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val order: Pair<String, Direction>? = null,
    private val max: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, path, filters + (field to value), order, max)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(firestore, path, filters, field to direction, max)

    fun limit(limit: Long): Query = Query(firestore, path, filters, order, limit)

    private fun run(): QuerySnapshot {
        var docs = firestore.documents(path).filter { doc -> filters.all { (f, v) -> doc.data!![f] == v } }
        if (order != null) {
            val (field, direction) = order
            // As in Firestore, ordering by a field leaves out the documents that lack it.
            docs = docs.filter { it.data!![field] != null }
                .sortedWith { a, b -> compareFieldValues(a.data!![field], b.data!![field]) }
            if (direction == Direction.DESCENDING) docs = docs.reversed()
        }
        if (max != null) docs = docs.take(max.toInt())
        return QuerySnapshot(docs)
    }

    fun addSnapshotListener(listener: (QuerySnapshot?, Exception?) -> Unit): ListenerRegistration =
        firestore.listen({ run() }, listener)

    /**
     * Unlike Firestore, which orders values of different types by type first, mixed values here
     * are compared by their strings.
     */
    private fun compareFieldValues(a: Any?, b: Any?): Int =
        if (a is Number && b is Number) a.toDouble().compareTo(b.toDouble())
        else a.toString().compareTo(b.toString())
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path) {

    fun document(): DocumentReference =
        document((1..20).map { ID_CHARS.random() }.joinToString(""))

    fun document(id: String): DocumentReference = DocumentReference(firestore, path, id)

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String,
    val id: String
) {
    internal fun snapshot(): DocumentSnapshot = DocumentSnapshot(id, firestore.read(path, id))

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Map<String, Any?>): Task<Void> {
        firestore.write(path, id, data.toMap())
        return Tasks.forResult(null)
    }

    fun update(fields: Map<String, Any?>): Task<Void> = try {
        applyUpdate(fields)
        Tasks.forResult(null)
    } catch (e: IllegalStateException) {
        Tasks.forException(e)
    }

    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))

    internal fun applyUpdate(fields: Map<String, Any?>) = synchronized(firestore) {
        // Like Firestore, an update never creates the document.
        val old = firestore.read(path, id) ?: throw IllegalStateException("NOT_FOUND: $path/$id yok")
        firestore.write(path, id, old + fields)
    }

    fun delete(): Task<Void> {
        firestore.write(path, id, null)
        return Tasks.forResult(null)
    }

    fun addSnapshotListener(listener: (DocumentSnapshot?, Exception?) -> Unit): ListenerRegistration =
        firestore.listen({ snapshot() }, listener)
}

class Transaction internal constructor() {
    internal val writes = mutableListOf<() -> Unit>()

    fun get(ref: DocumentReference): DocumentSnapshot = ref.snapshot()

    fun update(ref: DocumentReference, field: String, value: Any?): Transaction {
        writes += { ref.applyUpdate(mapOf(field to value)) }
        return this
    }
}

class FirebaseFirestore private constructor() {
    private val collections = mutableMapOf<String, LinkedHashMap<String, Map<String, Any?>>>()
    private val listeners = mutableListOf<() -> Unit>()

    init {
        DemoAccounts.users.values.forEach { write("users", it["uid"] as String, it) }
        write("agencies", DemoAccounts.agency["id"] as String, DemoAccounts.agency)
    }

    fun collection(path: String): CollectionReference = CollectionReference(this, path)

    /** Runs [function] under the store's lock; its writes land only if it returns. */
    fun <T> runTransaction(function: (Transaction) -> T): Task<T> = synchronized(this) {
        try {
            val tx = Transaction()
            val result = function(tx)
            tx.writes.forEach { it() }
            Tasks.forResult(result)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    internal fun read(path: String, id: String): Map<String, Any?>? = synchronized(this) {
        collections[path]?.get(id)
    }

    internal fun documents(path: String): List<DocumentSnapshot> = synchronized(this) {
        collections[path].orEmpty().map { (id, data) -> DocumentSnapshot(id, data) }
    }

    internal fun write(path: String, id: String, data: Map<String, Any?>?) = synchronized(this) {
        val docs = collections.getOrPut(path) { LinkedHashMap() }
        if (data == null) docs.remove(id) else docs[id] = data
        listeners.toList().forEach { if (it in listeners) it() }
    }

    internal fun <T> listen(current: () -> T, listener: (T?, Exception?) -> Unit): ListenerRegistration {
        var last: Any? = Unit
        val check = {
            val value = current()
            if (value != last) {
                last = value
                listener(value, null)
            }
        }
        // Unlike Firestore, which delivers snapshots asynchronously on the main thread, listeners
        // here run on the writing thread while the store's lock is held.
        synchronized(this) {
            listeners += check
            check()
        }
        return ListenerRegistration { synchronized(this) { listeners -= check } }
    }

    companion object {
        private val instance = FirebaseFirestore()

        fun getInstance(): FirebaseFirestore = instance
    }
}
