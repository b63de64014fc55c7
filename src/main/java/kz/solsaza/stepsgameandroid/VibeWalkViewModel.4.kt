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
    private val firebaseAuth: FirebaseAuth
    private val backend: BackendApiClient
    private val _uiState: MutableStateFlow<VibeWalkUiState>
    fun resetPassword() {
        val email = _uiState.value.authEmail
        if (email.isBlank()) {
            _uiState.update { it.copy(authMessage = l("Введите email", "Enter email")) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(toastMessage = null, loading = true, authMessage = null) }
            // The blank check already rejects whitespace-only input, so the trimmed email sent
            // here is never empty; on failure a null localizedMessage leaves authMessage null.
            runCatching { firebaseAuth.sendPasswordResetEmail(email.trim()).await() }
                .onSuccess { _uiState.update { s -> s.copy(toastMessage = null, loading = false, authMessage = l("Инструкция отправлена на email", "Reset instructions sent")) } }
                .onFailure { error -> _uiState.update { it.copy(toastMessage = null, loading = false, authMessage = error.localizedMessage) } }
        }
    }
    fun refreshBootstrap() {
        // Without a session this returns without touching syncStatus.
        val session = _uiState.value.session ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(syncStatus = SyncStatus.Loading) }
            // Session is captured before launch, but language is read when the coroutine runs.
            runCatching { backend.fetchBootstrap(session, _uiState.value.settings.language) }
                .onSuccess { snapshot ->
                    saveBootstrapCache(session, snapshot)
                    // The cache is written before the state update, so a persisted snapshot never
                    // lags the one shown.
                    _uiState.update { it.copy(snapshot = snapshot, syncStatus = SyncStatus.Idle) }
                }
                .onFailure { error ->
                    _uiState.update { it.copy(syncStatus = SyncStatus.Offline, error = error.localizedMessage ?: l("Нет связи с сервером", "Server unavailable")) }
                }
        }
    }
    fun syncNow() {
        // Sends the current metrics with a success toast requested.
        syncMetrics(_uiState.value.metrics, showSuccessToast = true)
    }
}
