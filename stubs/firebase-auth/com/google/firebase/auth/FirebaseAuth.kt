// Stand-in for Firebase Auth's FirebaseAuth (com.google.firebase:firebase-auth is not available here):
// email accounts live in memory, unverified until the host follows the link that their verification
// email sent (stubs.firebaseauth.MailHost); only the members the app calls.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    private val accounts = mutableMapOf<String, FirebaseUser>()

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(accounts) {
        val key = email.trim().lowercase()
        // A taken email fails here with IllegalStateException, whereas Firebase fails with
        // FirebaseAuthUserCollisionException; this stub also accepts any password, where Firebase
        // rejects ones shorter than six characters.
        if (key in accounts) return Tasks.forException(IllegalStateException("The email address is already in use by another account."))
        val user = FirebaseUser(key, password)
        accounts[key] = user
        Tasks.forResult(AuthResult(user))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = synchronized(accounts) {
        val user = accounts[email.trim().lowercase()]
            ?: return Tasks.forException(IllegalStateException("There is no user record corresponding to this email."))
        if (user.password != password) return Tasks.forException(IllegalStateException("The password is invalid."))
        Tasks.forResult(AuthResult(user))
    }

    fun sendPasswordResetEmail(email: String): Task<Void> = synchronized(accounts) {
        if (email.trim().lowercase() !in accounts) return Tasks.forException(IllegalStateException("There is no user record corresponding to this email."))
        Tasks.forResult<Void>(null)
    }

    internal fun account(email: String): FirebaseUser? = synchronized(accounts) { accounts[email.trim().lowercase()] }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
