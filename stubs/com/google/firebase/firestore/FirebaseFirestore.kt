// Stand-in for Cloud Firestore, which no registry serves here: documents by path, kept in memory.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseFirestore private constructor() {
    private val documents = sortedMapOf<String, Map<String, Any?>>()

    fun collection(path: String) = CollectionReference(this, path)

    fun document(path: String) = DocumentReference(this, path)

    /**
     * Each task here is already complete when returned, while Firestore completes its tasks later.
     */
    internal fun <T> run(block: MutableMap<String, Map<String, Any?>>.() -> T): Task<T> =
        synchronized(documents) { runCatching { documents.block() } }
            .fold({ Tasks.forResult(it) }, { Tasks.forException(it as Exception) })

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(app: FirebaseApp) = instance
    }
}

class CollectionReference internal constructor(private val store: FirebaseFirestore, val path: String) {
    fun document(id: String = UUID.randomUUID().toString().take(20)) = DocumentReference(store, "$path/$id")

    fun get(): Task<QuerySnapshot> = store.run {
        QuerySnapshot(filterKeys { it.substringBeforeLast('/') == path }.map { (key, data) -> DocumentSnapshot(key.substringAfterLast('/'), data) })
    }
}

class DocumentReference internal constructor(private val store: FirebaseFirestore, val path: String) {
    val id get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(store, "$path/$name")

    fun get(): Task<DocumentSnapshot> = store.run { DocumentSnapshot(id, this[path]) }

    fun set(data: Map<String, Any?>): Task<Void?> = store.run { put(path, data.toMap()); null }

    fun update(data: Map<String, Any?>): Task<Void?> = store.run {
        put(path, (this[path] ?: throw Exception("No document at $path")) + data); null
    }

    fun delete(): Task<Void?> = store.run { remove(path); null }
}

class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {
    fun get(field: String) = data?.get(field)

    /**
     * A field holding a non-string gives null here, whereas Firestore's getString throws.
     */
    fun getString(field: String) = get(field) as? String
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)
