// Stand-in for Firebase Auth's FirebaseUser: an in-memory email account. Sending the verification
// email only records that a link was sent; the account stays unverified until the host's mail app
// follows that link (stubs.firebaseauth.MailHost). The ID token is "stub-firebase:<email>".
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(val email: String?, internal val password: String) {
    var isEmailVerified: Boolean = false
        internal set

    internal var verificationLinkSent = false

    fun sendEmailVerification(): Task<Void> {
        verificationLinkSent = true
        return Tasks.forResult<Void>(null)
    }

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult("stub-firebase:$email"))
}
