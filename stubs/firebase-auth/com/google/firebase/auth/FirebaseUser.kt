// Stand-in for Firebase Auth's FirebaseUser: an in-memory email account. Sending the verification
// email marks it verified, as if its link were followed; the ID token is "stub-firebase:<email>".
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(val email: String?, internal val password: String) {
    var isEmailVerified: Boolean = false
        private set

    fun sendEmailVerification(): Task<Void> {
        isEmailVerified = true
        return Tasks.forResult<Void>(null)
    }

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult("stub-firebase:$email"))
}
