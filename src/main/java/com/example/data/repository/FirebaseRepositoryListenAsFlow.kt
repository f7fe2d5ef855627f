package com.example.data.repository

import com.google.firebase.firestore.ListenerRegistration
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Bridges a callback listener into a cold flow; each collector starts its own listener
 * registration.
 */
public fun <T> FirebaseRepository.listenAsFlow(listen: (onEvent: (T) -> Unit) -> ListenerRegistration): Flow<T> {
    return callbackFlow<T> {
        // Forward every listener event into the flow until it is closed
        val registration = listen { snapshot ->
            trySend(snapshot)
        }
        // Keeps the flow open until collection is cancelled, then removes the listener so it stops
        // firing.
        awaitClose { registration.remove() }
    }
}
