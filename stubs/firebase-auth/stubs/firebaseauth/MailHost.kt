// Stands in for the user's mail app (the host's part of email verification): follows the
// verification link that the Firebase Auth stand-in sent to an address.
package stubs.firebaseauth

import com.google.firebase.auth.FirebaseAuth

object MailHost {
    /** Follows the verification link sent to [email], which verifies the account; false if none was sent. */
    fun followVerificationLink(email: String): Boolean {
        val user = FirebaseAuth.getInstance().account(email)?.takeIf { it.verificationLinkSent } ?: return false
        user.isEmailVerified = true
        return true
    }
}
