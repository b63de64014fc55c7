// Stand-in for Firebase Auth's GetTokenResult: the ID token text.
package com.google.firebase.auth

class GetTokenResult internal constructor(val token: String?)
