// Stand-in for Firebase Authentication: an in-memory e-mail/password account list that starts
// with the demo accounts, keeps the signed-in user and answers with completed Tasks.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.DemoAccounts
import java.util.UUID

class FirebaseUser internal constructor(val uid: String, val email: String) {
    fun delete(): Task<Void> = FirebaseAuth.getInstance().delete(this)
}

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String)

    private val accounts = DemoAccounts.users.mapValuesTo(mutableMapOf()) { (email, doc) ->
        Account(FirebaseUser(doc["uid"] as String, email), DemoAccounts.PASSWORD)
    }

    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email.lowercase()]
        if (account == null || account.password != password) {
            return Tasks.forException(IllegalArgumentException("E-posta veya şifre hatalı"))
        }
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.lowercase()
        if (key in accounts) {
            return Tasks.forException(IllegalStateException("Bu e-posta adresi zaten kullanılıyor"))
        }
        // Any password is accepted here, unlike Firebase, which rejects passwords under six
        // characters.
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28), key)
        accounts[key] = Account(user, password)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    /** Removes the account; when it is the signed-in one, signs it out too. */
    @Synchronized
    internal fun delete(user: FirebaseUser): Task<Void> {
        accounts.remove(user.email)
        if (currentUser == user) currentUser = null
        return Tasks.forResult(null)
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance(): FirebaseAuth = instance
    }
}
