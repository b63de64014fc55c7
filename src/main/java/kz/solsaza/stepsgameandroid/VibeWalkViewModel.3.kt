package kz.solsaza.stepsgameandroid

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class VibeWalkViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("steps_game", Application.MODE_PRIVATE)
    private val backend = BackendApiClient(application)
    private val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Settings are read from prefs once, at construction. A stored blank backendUrl falls back to
     * DefaultBackendUrl, and language always starts as EN whatever was saved.
     */
    private val _uiState = MutableStateFlow(
        VibeWalkUiState(
            settings = UserSettings(
                systemSensorEnabled = prefs.getBoolean("systemSensorEnabled", false),
                backendUrl = prefs.getString("backendUrl", DefaultBackendUrl).orEmpty().ifBlank { DefaultBackendUrl },
                tracksWalk = prefs.getBoolean("trackWalk", true),
                tracksRun = prefs.getBoolean("trackRun", true),
                tracksBike = prefs.getBoolean("trackBike", true),
                language = AppLanguage.EN,
                friendsMapEnabled = prefs.getBoolean("friendsMapEnabled", true),
                shareSkipUntilMillis = prefs.getLong("shareSkipUntilMillis", 0L)
            )
        )
    )

    fun signInGoogle(
        idToken: String,
        email: String?,
        displayName: String?,
        providerUserId: String?
    ) {
        runAuth {
            backend.googleLogin(idToken, email, displayName, providerUserId, language = _uiState.value.settings.language)
        }
    }

    fun signInEmail() {
        // The state is captured once, so edits to the email or password fields during sign-in do
        // not change the request.
        val state = _uiState.value
        // Checked locally before any network call: blank email or a password under 6 characters.
        // Email is checked untrimmed but sent trimmed.
        if (state.authEmail.isBlank() || state.authPassword.length < 6) {
            _uiState.update { it.copy(authError = l("Введите email и пароль от 6 символов", "Enter email and a 6+ character password")) }
            return
        }
        runAuth {
            val firebaseUser = firebaseAuth.signInWithEmailAndPassword(state.authEmail.trim(), state.authPassword)
                .await()
                .user
                ?: throw IllegalStateException(l("Firebase пользователь не найден", "Firebase user is missing"))
            // Unverified accounts get a fresh verification email and are rejected.
            if (!firebaseUser.isEmailVerified) {
                firebaseUser.sendEmailVerification().await()
                throw IllegalStateException(l("Подтвердите email. Мы отправили письмо еще раз.", "Verify your email. We sent another email."))
            }
            // false reuses the cached ID token unless it has expired, so no extra refresh round
            // trip.
            val token = firebaseUser.getIdToken(false).await().token
                ?: throw IllegalStateException(l("Firebase token не получен", "Firebase token is missing"))
            // Falls back to the typed email when the Firebase user has none.
            backend.firebaseEmailLogin(token, firebaseUser.email ?: state.authEmail.trim(), language = state.settings.language)
        }
    }

    fun registerEmail() {
        val state = _uiState.value
        if (state.authEmail.isBlank() || state.authPassword.length < 6) {
            _uiState.update { it.copy(authError = l("Введите email и пароль от 6 символов", "Enter email and a 6+ character password")) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isAuthenticating = true, authError = null) }
            runCatching {
                val result = firebaseAuth.createUserWithEmailAndPassword(state.authEmail.trim(), state.authPassword).await()
                // Registration never logs into the backend; the user must verify, then sign in.
                result.user?.sendEmailVerification()?.await()
            }
                .onSuccess {
                    _uiState.update {
                        it.copy(
                            isAuthenticating = false,
                            authError = l("Письмо подтверждения отправлено", "Verification email sent")
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isAuthenticating = false,
                            authError = error.localizedMessage
                        )
                    }
                }
        }
    }

}
