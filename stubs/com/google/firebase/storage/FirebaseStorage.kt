// Stand-in for Firebase Storage: uploaded bytes are kept as files under the temp directory, and
// the download URL is their file: URI, which MediaPlayer can play.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File

class StorageReference internal constructor(private val file: File) {
    fun child(path: String): StorageReference = StorageReference(File(file, path))

    fun putBytes(bytes: ByteArray): Task<StorageReference> = try {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        Tasks.forResult(this)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file))
        else Tasks.forException(IllegalStateException("Nesne bulunamadı: ${file.path}"))
}

class FirebaseStorage private constructor() {
    val reference = StorageReference(File(System.getProperty("java.io.tmpdir"), "firebase-storage"))

    companion object {
        private val instance = FirebaseStorage()

        fun getInstance(): FirebaseStorage = instance
    }
}
