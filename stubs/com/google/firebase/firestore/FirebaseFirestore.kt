// Stand-in for the Firestore client, which no registry here serves: a document is the properties
// file <root>/<collection>/<document>.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import java.io.File
import java.util.Properties

class FirebaseFirestore(private val root: File) {
    fun collection(name: String) = CollectionReference(File(root, name))
}

class CollectionReference(private val folder: File) {
    fun document(name: String) = DocumentReference(File(folder, name))
}

class DocumentReference(private val file: File) {
    // A missing file has no data; one that can't be read fails the task.
    fun get(): Task<DocumentSnapshot> = try {
        val properties = if (file.exists()) Properties().apply { file.inputStream().use { load(it) } } else null
        Task(DocumentSnapshot(properties?.stringPropertyNames()?.associateWith { properties.getProperty(it) }), null)
    } catch (e: Exception) {
        Task(null, e)
    }
}

class DocumentSnapshot(val data: Map<String, Any>?)
