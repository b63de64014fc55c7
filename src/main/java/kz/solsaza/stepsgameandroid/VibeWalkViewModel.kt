/*
 * Holds the app's entire screen state in one MutableStateFlow of VibeWalkUiState and exposes it
 * read-only. Every user action changes that state through copy-based updates. The session,
 * settings and sync timestamps are read from local stores at construction, and a bootstrap cache
 * keyed by user and language is read there too; all of these are written back as actions succeed.
 * Server work runs in viewModelScope coroutines wrapped in runCatching, so exceptions become toast
 * or auth messages. Most successful responses are a BootstrapSnapshot that replaces the displayed
 * one and is cached. Equipping, purchasing and campaign switching first push Health Connect
 * activity through a full sync and only then perform the action.
 */
package kz.solsaza.stepsgameandroid

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * The store view's alias for the list of sets, shared by navigateBack and the store screen.
 */
internal const val EQUIPMENT_STORE_SETS_ALIAS = "__equipment_store_sets__"

/**
 * Extends AndroidViewModel so the stores, Health Connect calls and sync paths can use the
 * application context instead of an Activity.
 */
class VibeWalkViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the persisted AuthSession. It is read once in init, written by runAuth and cleared
     * synchronously by signOut, before any server logout starts.
     */
    private val sessionStore = AndroidSessionStore(application)
    /**
     * Every local settings change goes through updateSettingsLocal, which writes to this store
     * before publishing the new settings into the state.
     */
    private val settingsStore = AndroidSettingsStore(application)
    /**
     * Keeps two timestamps per user id: when activity tracking started and when the last Health
     * Connect sync succeeded. Both are passed to dailyActivitySince on every sync path in this
     * class.
     */
    private val activitySyncStore = AndroidActivitySyncStateStore(application)
    /**
     * Snapshots are stored per user id and language. Switching language can therefore show that
     * language's cached snapshot at once, before the server answers.
     */
    private val cacheStore = BootstrapCacheStore(application)
    private val healthConnect = HealthConnectRepository()
    /**
     * Used only by the email sign-in, email registration and password-reset paths; the dev and
     * Google paths go straight to backend.
     */
    private val firebaseAuth = FirebaseAuth.getInstance()

    // A non-blank override from the settings wins over the built-in API address.
    private val backend = BackendApiClient(baseUrlProvider = {
        _uiState.value.settings.apiBaseUrlOverride.takeUnless { it.isNullOrBlank() } ?: DEFAULT_API_BASE_URL
    })
    /**
     * Receives the same backend instance, so token registration goes through the client whose base
     * URL follows the settings override.
     */
    private val pushTokenRegistrar = AndroidPushTokenRegistrar(application, backend)

    /**
     * Declared before the init block, so it already exists when init reads and updates it. The
     * backend URL lambda above reads it only when a request runs.
     */
    private val _uiState = MutableStateFlow(VibeWalkUiState())
    val uiState: StateFlow<VibeWalkUiState> = _uiState.asStateFlow()

    /**
     * Loads settings before the session, because the cache lookup and the first metrics snapshot
     * both need the saved language and daily goal.
     */
    init {
        val settings = settingsStore.loadSettings()
        val session = sessionStore.loadSession()
        if (session != null) {
            // For a restored session, makes sure a tracking start is recorded for that user,
            // passing the store's default restored start as the candidate value.
            activitySyncStore.ensureActivityTrackingStartedAt(
                userId = session.userId,
                candidateStartMillis = activitySyncStore.defaultRestoredTrackingStartMillis(),
            )
        }
        // The cache is looked up under the saved language. With no session, or no cache entry, the
        // default bootstrap from VibeWalkUiState stays in place.
        val cached = session?.let { cacheStore.load(it.userId, settings.language) }
        // A restored session starts in Loading because refreshBootstrap runs next. Without a
        // session the status stays Idle and no network call is made.
        _uiState.update {
            it.copy(
                settings = settings,
                session = session,
                bootstrap = cached ?: it.bootstrap,
                metrics = healthConnect.localDailySnapshot(settings.dailyStepGoal),
                syncStatus = if (session == null) SyncStatus.Idle else SyncStatus.Loading,
            )
        }
        // Must run after the state update above: refreshBootstrap and the push registration read
        // the session from _uiState and would return early if it were still null.
        if (session != null) {
            refreshBootstrap()
            registerPushTokenIfAllowed(session, settings)
        }
    }

    /**
     * Reads the Health Connect permission state and today's snapshot, publishes both, and syncs
     * only when syncIfConnected is true and the permission is Connected. Any failure, from either
     * read, shows the permission as AvailableNeedsPermission and raises a toast.
     */
    fun refreshHealthConnectAvailability(
        context: Context,
        syncIfConnected: Boolean = false,
        showSuccessToastOnSync: Boolean = false,
    ) {
        // Only the application context is captured, so the launched coroutine does not hold on to
        // the Activity context it was given.
        val appContext = context.applicationContext
        viewModelScope.launch {
            runCatching {
                val permissionState = healthConnect.permissionState(appContext)
                // The goal is read inside the coroutine, so a goal changed just before this call
                // is already used for the snapshot.
                val goal = _uiState.value.settings.dailyStepGoal
                val localToday = healthConnect.dailySnapshot(
                    context = appContext,
                    goal = goal,
                    trackingStartedAtMillis = currentActivityTrackingStartedAtMillis(),
                )
                // Returning both values as a pair lets the success branch set permission state and
                // metrics in a single state update.
                permissionState to localToday
            }.onSuccess { (permissionState, localToday) ->
                _uiState.update {
                    it.copy(
                        healthPermissionState = permissionState,
                        metrics = localToday,
                    )
                }
                // Passes the freshly read localToday to syncMetrics directly, so the sync does not
                // depend on when the state update above becomes visible.
                if (syncIfConnected && permissionState == HealthPermissionState.Connected) {
                    syncMetrics(localToday, showSuccessToast = showSuccessToastOnSync)
                }
            }.onFailure { error ->
                _uiState.update {
                    // Permission is shown as needing a grant on any exception, including a failed
                    // snapshot read. The error's own text wins over the fixed message when it has
                    // one.
                    it.copy(
                        healthPermissionState = HealthPermissionState.AvailableNeedsPermission,
                        toastMessage = error.localizedMessage ?: l("Health Connect недоступен", "Health Connect unavailable"),
                    )
                }
            }
        }
    }

    fun completeOnboarding() {
        // Only sets the completion flag; the settings are saved locally and are not sent to the
        // server.
        updateSettingsLocal(_uiState.value.settings.copy(onboardingCompleted = true))
    }

    fun advanceOnboarding() {
        // Steps run Language → Walk → Health → Notifications. Calling this on Notifications yields
        // null, which completes onboarding instead of moving to another step.
        val next = when (_uiState.value.onboardingStep) {
            OnboardingStep.Language -> OnboardingStep.Walk
            OnboardingStep.Walk -> OnboardingStep.Health
            OnboardingStep.Health -> OnboardingStep.Notifications
            OnboardingStep.Notifications -> null
        }
        if (next == null) {
            completeOnboarding()
        } else {
            _uiState.update { it.copy(onboardingStep = next) }
        }
    }

    fun selectLanguage(language: AppLanguage) {
        // The local update must come first: refreshServerContentForLanguage reads the settings
        // from state and sends them with the new locale.
        updateSettingsLocal(_uiState.value.settings.copy(language = language))
        // Also swaps the displayed bootstrap to the new language's cache, or to an empty one, and
        // reloads from the server when signed in.
        refreshServerContentForLanguage(language)
    }

    fun selectTheme(theme: ThemePreference) {
        updateSettingsLocal(_uiState.value.settings.copy(theme = theme))
        // The patch is sent only with a session; its failure is ignored, and the theme stays
        // changed locally.
        patchSettingsIfAuthenticated(mapOf("theme" to theme.code))
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        // nextSettings is built before the local update and passed on, so the push registrar
        // receives settings that already carry the new flag.
        val nextSettings = _uiState.value.settings.copy(notificationsEnabled = enabled)
        val session = _uiState.value.session
        updateSettingsLocal(nextSettings)
        // Without a session the change is only stored locally. No token is registered or revoked
        // then.
        if (session != null) {
            viewModelScope.launch { applyNotificationsEnabled(enabled, session, nextSettings) }
        }
    }

    fun updateDailyGoal(goal: Int) {
        // The goal is normalized by Validation before it is stored, shown or sent, so all three
        // always hold the same value.
        val normalized = Validation.normalizeDailyGoal(goal)
        updateSettingsLocal(_uiState.value.settings.copy(dailyStepGoal = normalized))
        // Metrics get the new goal right away instead of waiting for the next Health Connect read.
        // The goal editor is closed in the same update.
        _uiState.update {
            it.copy(
                metrics = it.metrics.copy(goal = normalized),
                toastMessage = l("Цель обновлена", "Goal updated"),
                showsDailyGoalEditor = false,
            )
        }
        patchSettingsIfAuthenticated(mapOf("dailyStepGoal" to normalized))
    }

    fun updateApiBaseUrl(value: String) {
        // When the build disallows API URL settings, this is a silent no-op: no toast appears and
        // the editor is not closed.
        if (!BuildConfig.ALLOWS_API_BASE_URL_SETTINGS) return
        // Input is trimmed, and an empty result is stored as null, which makes backend fall back
        // to DEFAULT_API_BASE_URL. For example "  " stores null. The new URL applies from the next
        // request on.
        updateSettingsLocal(_uiState.value.settings.copy(apiBaseUrlOverride = value.trim().takeIf(String::isNotEmpty)))
        _uiState.update {
            it.copy(
                toastMessage = l("API URL обновлен", "API URL updated"),
                showsApiBaseUrlEditor = false,
            )
        }
    }

    fun updateAuthEmail(email: String) {
        // Editing the email clears any earlier auth message so a stale error does not stay on
        // screen.
        _uiState.update { it.copy(authEmail = email, authMessage = null) }
    }

    fun updateAuthPassword(password: String) {
        // Editing the password also clears the auth message, like the email field.
        _uiState.update { it.copy(authPassword = password, authMessage = null) }
    }

    fun signInDev() {
        // Gated by a build flag; in builds without it nothing happens and no message is shown.
        if (!BuildConfig.ALLOWS_DEV_AUTH) return
        runAuth {
            backend.devLogin(_uiState.value.settings.language)
        }
    }

    fun signInGoogle(
        idToken: String,
        email: String?,
        displayName: String?,
        accountId: String?
    ) {
        // runAuth owns the isAuthenticating flag, session persistence and error display for this
        // login path.
        runAuth {
            backend.googleLogin(idToken, email, displayName, accountId, language = _uiState.value.settings.language)
        }
    }

    fun signInEmail() {
        val state = _uiState.value
        // Checks the raw password length and the email for blank. For example a 5-character
        // password is rejected here without any Firebase call.
        if (state.authEmail.isBlank() || state.authPassword.length < 6) {
            _uiState.update { it.copy(authMessage = l("Введите email и пароль от 6 символов", "Enter email and a 6+ character password")) }
            return
        }
        runAuth {
            // The email is trimmed before being sent; the password is sent exactly as typed.
            val firebaseUser = firebaseAuth.signInWithEmailAndPassword(state.authEmail.trim(), state.authPassword)
                .await()
                .user
                ?: throw IllegalStateException(l("Firebase пользователь не найден", "Firebase user is missing"))
            // Unverified accounts get a fresh verification email and are rejected.
            if (!firebaseUser.isEmailVerified) {
                firebaseUser.sendEmailVerification().await()
                throw IllegalStateException(l("Подтвердите email. Мы отправили письмо еще раз.", "Verify your email. We sent another email."))
            }
            // getIdToken(false) does not force a refresh, so Firebase may return its cached,
            // still-valid token.
            val token = firebaseUser.getIdToken(false).await().token
                ?: throw IllegalStateException(l("Firebase token не получен", "Firebase token is missing"))
            // Falls back to the trimmed typed email if the Firebase user reports no email. The
            // language comes from the state captured when the method was called.
            backend.firebaseEmailLogin(token, firebaseUser.email ?: state.authEmail.trim(), language = state.settings.language)
        }
    }

    /**
     * Only creates the Firebase account and sends the verification email. No session is created,
     * so the user must verify and then go through signInEmail.
     */
    fun registerEmail() {
        val state = _uiState.value
        // Uses the same rules as signInEmail: a non-blank email and a password of at least 6
        // characters.
        if (state.authEmail.isBlank() || state.authPassword.length < 6) {
            _uiState.update { it.copy(authMessage = l("Введите email и пароль от 6 символов", "Enter email and a 6+ character password")) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isAuthenticating = true, authMessage = null) }
            runCatching {
                val result = firebaseAuth.createUserWithEmailAndPassword(state.authEmail.trim(), state.authPassword).await()
                result.user?.sendEmailVerification()?.await()
            }
                .onSuccess {
                    _uiState.update {
                        it.copy(
                            isAuthenticating = false,
                            authMessage = l("Письмо подтверждения отправлено", "Verification email sent")
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isAuthenticating = false,
                            authMessage = error.localizedMessage
                        )
                    }
                }
        }
    }

    fun resetPassword() {
        val email = _uiState.value.authEmail
        // The blank check runs on the untrimmed email, so a value of only spaces is rejected like
        // an empty one.
        if (email.isBlank()) {
            _uiState.update { it.copy(authMessage = l("Введите email", "Enter email")) }
            return
        }
        viewModelScope.launch {
            // Clears any toast so only the auth message reports the outcome of the reset request.
            _uiState.update { it.copy(toastMessage = null, isAuthenticating = true, authMessage = null) }
            runCatching { firebaseAuth.sendPasswordResetEmail(email.trim()).await() }
                .onSuccess { _uiState.update { s -> s.copy(toastMessage = null, isAuthenticating = false, authMessage = l("Инструкция отправлена на email", "Reset instructions sent")) } }
                .onFailure { error -> _uiState.update { it.copy(toastMessage = null, isAuthenticating = false, authMessage = error.localizedMessage) } }
        }
    }
    /**
     * Needs a session; without one it returns before touching syncStatus.
     */
    fun refreshBootstrap() {
        val session = _uiState.value.session ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(syncStatus = SyncStatus.Loading) }
            // The language is read when the request starts, so a language change made earlier
            // already applies to this fetch.
            runCatching { backend.fetchBootstrap(session, _uiState.value.settings.language) }
                .onSuccess { snapshot ->
                    saveBootstrapCache(session, snapshot)
                    _uiState.update { it.copy(bootstrap = snapshot, syncStatus = SyncStatus.Idle) }
                }
                .onFailure { error ->
                    _uiState.update { it.copy(syncStatus = SyncStatus.Offline, toastMessage = error.localizedMessage ?: l("Нет связи с сервером", "Server unavailable")) }
                }
        }
    }
    /**
     * Sends the metrics currently held in state, not a fresh Health Connect read, and asks for a
     * success toast.
     */
    fun syncNow() {
        syncMetrics(_uiState.value.metrics, showSuccessToast = true)
    }

    private fun syncMetrics(metrics: TodayMetrics, showSuccessToast: Boolean) {
        // Without a session this returns before setting Syncing, so the status is left untouched.
        val session = _uiState.value.session
            ?: return

        val appContext = getApplication<Application>().applicationContext

        viewModelScope.launch {
            _uiState.update {
                it.copy(syncStatus = SyncStatus.Syncing)
            }

            runCatching {
                // Inside runCatching, so an exception from the activity store counts as a failed
                // sync, like a network error.
                val trackingStartedAt = activityTrackingStartedAtMillis(session)

                // fallbackToday is the same metrics value that is sent, and the last successful
                // sync time is loaded per user.
                backend.sync(
                    session = session,
                    metrics = metrics,
                    language = _uiState.value.settings.language,
                    dailyActivity = healthConnect.dailyActivitySince(
                        context = appContext,
                        fallbackToday = metrics,
                        trackingStartedAtMillis = trackingStartedAt,
                        lastSuccessfulSyncAtMillis = activitySyncStore.loadLastSuccessfulHealthSyncAt(session.userId),
                    ),
                    activitySegments = healthConnect.recentActivitySegments(
                        context = appContext,
                        trackingStartedAtMillis = trackingStartedAt,
                    ),
                )
            }.onSuccess { snapshot ->
                activitySyncStore.saveLastSuccessfulHealthSyncAt(
                    userId = session.userId,
                )
                // The last-sync timestamp is saved first, then the cache, then the state, and only
                // after the backend sync returned without an exception.
                saveBootstrapCache(session, snapshot)
                _uiState.update {
                    it.copy(
                        bootstrap = snapshot,
                        syncStatus = SyncStatus.Idle,
                        toastMessage = if (showSuccessToast) l("Синхронизировано", "Synced") else it.toastMessage,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    // Failed, not Offline: refreshBootstrap uses Offline for its own failure.
                    it.copy(
                        syncStatus = SyncStatus.Failed,
                        toastMessage = error.localizedMessage ?: l("Синхронизация не удалась", "Sync failed"),
                    )
                }
            }
        }
    }

    /**
     * Switching tabs closes every overlay, selection, profile route and equipment view.
     * friendProfile and showsDailyGoalEditor are not in this list and keep their values.
     */
    fun selectTab(tab: BottomTab) {
        _uiState.update {
            it.copy(
                selectedTab = tab,
                selectedAchievement = null,
                showsHelp = false,
                profileRoute = null,
                showsEquipment = false,
                showsEquipmentStore = false,
                equipmentStoreCollectionAlias = null,
                equipmentStoreSlot = null,
                equipmentManagementSlot = null,
                equipmentManagementCollectionAlias = null,
                selectedEquipmentSlot = null,
                selectedCampaign = null,
                selectedCampaignGroupId = null,
                selectedEarnedSectionId = null,
            )
        }
    }

    /**
     * Closes the innermost open layer, one per call, following the order of the when branches. It
     * returns true when something was closed and false when nothing is left. For example, with
     * both an achievement and the equipment screen open, the first call clears only the
     * achievement.
     */
    fun navigateBack(): Boolean {
        val state = _uiState.value
        return when {
            state.selectedAchievement != null -> {
                _uiState.update { it.copy(selectedAchievement = null) }
                true
            }
            state.selectedEquipmentSlot != null -> {
                _uiState.update { it.copy(selectedEquipmentSlot = null) }
                true
            }
            state.equipmentManagementCollectionAlias != null -> {
                _uiState.update { it.copy(equipmentManagementCollectionAlias = null) }
                true
            }
            // Example: with a collection "x" open in the store, back sets the alias to the
            // set-list value; the next back sets it to null. Later calls then fall through to
            // equipmentStoreSlot and showsEquipmentStore.
            state.equipmentStoreCollectionAlias != null -> {
                // From a collection go back to the set list; from the set list close the store view.
                _uiState.update {
                    it.copy(
                        equipmentStoreCollectionAlias = if (state.equipmentStoreCollectionAlias == EQUIPMENT_STORE_SETS_ALIAS) {
                            null
                        } else {
                            EQUIPMENT_STORE_SETS_ALIAS
                        },
                    )
                }
                true
            }
            state.equipmentStoreSlot != null -> {
                _uiState.update { it.copy(equipmentStoreSlot = null) }
                true
            }
            state.showsEquipmentStore -> {
                _uiState.update { it.copy(showsEquipmentStore = false) }
                true
            }
            state.equipmentManagementSlot != null -> {
                _uiState.update { it.copy(equipmentManagementSlot = null) }
                true
            }
            state.showsEquipment -> {
                _uiState.update { it.copy(showsEquipment = false) }
                true
            }
            state.showsHelp -> {
                _uiState.update { it.copy(showsHelp = false) }
                true
            }
            state.friendProfile != null -> {
                _uiState.update { it.copy(friendProfile = null) }
                true
            }
            // The Character sub-routes step back to Character and every other route closes. For
            // example CharacterName → Character → null takes two back presses.
            state.profileRoute != null -> {
                _uiState.update {
                    it.copy(
                        profileRoute = when (state.profileRoute) {
                            ProfileRoute.CharacterName,
                            ProfileRoute.CharacterTitle,
                            ProfileRoute.CharacterAvatar,
                            ProfileRoute.CharacterFriends,
                            -> ProfileRoute.Character
                            else -> null
                        },
                    )
                }
                true
            }
            state.selectedCampaign != null -> {
                _uiState.update { it.copy(selectedCampaign = null) }
                true
            }
            state.selectedCampaignGroupId != null -> {
                _uiState.update { it.copy(selectedCampaignGroupId = null) }
                true
            }
            state.selectedEarnedSectionId != null -> {
                _uiState.update { it.copy(selectedEarnedSectionId = null) }
                true
            }
            // The last layer: any other tab goes back to Today. On Today with nothing open the
            // result is false.
            state.selectedTab != BottomTab.Today -> {
                _uiState.update { it.copy(selectedTab = BottomTab.Today) }
                true
            }
            else -> false
        }
    }

    fun showCampaign(campaign: Campaign?) {
        // Passing null closes both the campaign and its group; a non-null campaign keeps the
        // current group. navigateBack, by contrast, clears only the campaign.
        _uiState.update { it.copy(selectedCampaign = campaign, selectedCampaignGroupId = if (campaign == null) null else it.selectedCampaignGroupId) }
    }


    fun showCampaignGroup(groupId: String?) {
        // Opening a group, or clearing it with null, always closes any selected campaign.
        _uiState.update { it.copy(selectedCampaign = null, selectedCampaignGroupId = groupId) }
    }

    fun showEarnedSection(sectionId: String?) {
        _uiState.update { it.copy(selectedEarnedSectionId = sectionId) }
    }

    // Opening or closing the equipment screen resets the store and every slot/collection selection.
    fun showEquipment(show: Boolean) {
        _uiState.update {
            it.copy(
                showsEquipment = show,
                showsEquipmentStore = false,
                selectedEquipmentSlot = null,
                equipmentManagementSlot = null,
                equipmentManagementCollectionAlias = null,
                equipmentStoreSlot = null,
                equipmentStoreCollectionAlias = null,
            )
        }
    }

    fun showEquipmentForSlot(slot: String) {
        // Opens the equipment screen directly on the management view of one slot and clears all
        // store and collection state.
        _uiState.update {
            it.copy(
                showsEquipment = true,
                showsEquipmentStore = false,
                selectedEquipmentSlot = null,
                equipmentManagementSlot = slot,
                equipmentManagementCollectionAlias = null,
                equipmentStoreSlot = null,
                equipmentStoreCollectionAlias = null,
            )
        }
    }

    fun showEquipmentStore(show: Boolean) {
        // Leaves showsEquipment and equipmentManagementSlot as they are, so closing the store
        // returns to the management view that was open before.
        _uiState.update {
            it.copy(
                showsEquipmentStore = show,
                selectedEquipmentSlot = null,
                equipmentManagementCollectionAlias = null,
                equipmentStoreSlot = null,
                equipmentStoreCollectionAlias = null,
            )
        }
    }

    fun selectEquipmentSlot(slot: String?) {
        _uiState.update { it.copy(selectedEquipmentSlot = slot) }
    }

    fun selectEquipmentManagementSlot(slot: String?) {
        // A management slot and a management collection are mutually exclusive: selecting one
        // clears the other. The same holds for the store pair below.
        _uiState.update { it.copy(equipmentManagementSlot = slot, equipmentManagementCollectionAlias = null) }
    }

    fun selectEquipmentManagementCollection(alias: String?) {
        _uiState.update { it.copy(equipmentManagementSlot = null, equipmentManagementCollectionAlias = alias) }
    }

    fun selectEquipmentStoreSlot(slot: String?) {
        _uiState.update { it.copy(equipmentStoreSlot = slot, equipmentStoreCollectionAlias = null) }
    }

    fun selectEquipmentStoreCollection(alias: String?) {
        _uiState.update { it.copy(equipmentStoreSlot = null, equipmentStoreCollectionAlias = alias) }
    }

    /**
     * Reads only the currently displayed bootstrap; no request is made.
     */
    fun equippedEquipmentItem(slot: String): UserEquipmentItem? =
        _uiState.value.bootstrap.equipment.equippedItem(slot)

    fun ownedEquipmentItems(slot: String): List<UserEquipmentItem> {
        val equipment = _uiState.value.bootstrap.equipment
        // Sorted equipped first, then newest acquiredAt, then name ascending. For example an
        // equipped item comes before a newer unequipped one, and two items with the same
        // acquiredAt are ordered by name.
        return equipment.inventory
            .filter { it.item.slot == slot }
            .sortedWith(
                compareByDescending<UserEquipmentItem> { equipment.isEquipped(it) }
                    .thenByDescending { it.acquiredAt }
                    .thenBy { it.item.name }
            )
    }

    /**
     * True while an equip request for this slot is in flight; the slot is added and removed by
     * equipEquipment.
     */
    fun isEquippingEquipmentSlot(slot: String): Boolean =
        slot in _uiState.value.equippingEquipmentSlots


    // Syncs the latest health activity first, then equips the item in the given slot.
    fun equipEquipment(slot: String, userEquipmentItemId: Int?) {
        val session = _uiState.value.session ?: run {
            _uiState.update { it.copy(toastMessage = l("Войдите в аккаунт, чтобы менять экипировку.", "Sign in to change equipment.")) }
            return
        }
        // A repeat tap on the same slot is ignored silently. A different slot is stopped by the
        // check below, because the first request has already set Syncing.
        if (slot in _uiState.value.equippingEquipmentSlots) return
        // Blocked while a sync or bootstrap load runs, so two flows do not write bootstrap and
        // syncStatus at the same time.
        if (_uiState.value.syncStatus == SyncStatus.Syncing || _uiState.value.syncStatus == SyncStatus.Loading) {
            _uiState.update { it.copy(toastMessage = l("Дождитесь окончания текущей синхронизации, чтобы менять экипировку.", "Wait for the current sync to finish before changing equipment.")) }
            return
        }
        val appContext = getApplication<Application>().applicationContext
        viewModelScope.launch {
            // Marks the slot busy and sets Syncing in one update, so both guards above are in
            // effect before the request starts.
            _uiState.update {
                it.copy(
                    equippingEquipmentSlots = it.equippingEquipmentSlots + slot,
                    syncStatus = SyncStatus.Syncing,
                )
            }
            // The sync's snapshot is not kept: the block returns the equip response. If equipping
            // fails after a successful sync, the saved last-sync time stays updated.
            runCatching {
                val trackingStartedAt = activityTrackingStartedAtMillis(session)
                // Metrics and language are read from state when the coroutine runs, not when the
                // method was called.
                backend.sync(
                    session,
                    _uiState.value.metrics,
                    _uiState.value.settings.language,
                    dailyActivity = healthConnect.dailyActivitySince(
                        context = appContext,
                        fallbackToday = _uiState.value.metrics,
                        trackingStartedAtMillis = trackingStartedAt,
                        lastSuccessfulSyncAtMillis = activitySyncStore.loadLastSuccessfulHealthSyncAt(
                            session.userId,
                        ),
                    ),
                    activitySegments = healthConnect.recentActivitySegments(
                        context = appContext,
                        trackingStartedAtMillis = trackingStartedAt,
                    ),
                )
                // Recorded only after sync returned without an exception and before the equip
                // call, so a failed sync leaves the previous timestamp.
                activitySyncStore.saveLastSuccessfulHealthSyncAt(session.userId)
                backend.equipEquipmentSlot(session, slot, userEquipmentItemId, _uiState.value.settings.language)
            }.onSuccess { snapshot ->
                saveBootstrapCache(session, snapshot)
                _uiState.update {
                    it.copy(
                        bootstrap = snapshot,
                        equippingEquipmentSlots = it.equippingEquipmentSlots - slot,
                        syncStatus = SyncStatus.Idle,
                        toastMessage = l("Экипировка обновлена.", "Equipment updated."),
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        equippingEquipmentSlots = it.equippingEquipmentSlots - slot,
                        syncStatus = SyncStatus.Failed,
                        toastMessage = error.localizedMessage ?: l("Не удалось обновить экипировку", "Could not update equipment"),
                    )
                }
            }
        }
    }


    /**
     * Follows the same sync-then-act pattern as equipEquipment. The only duplicate guard is the
     * syncStatus check below; there is no per-item lock.
     */
    fun purchaseEquipmentItem(itemId: Int) {
        val currentSession = _uiState.value.session
        if (currentSession == null) {
            _uiState.update { it.copy(toastMessage = l("\u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0432 \u0430\u043a\u043a\u0430\u0443\u043d\u0442, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u043a\u0443\u043f\u0430\u0442\u044c \u0432\u0435\u0449\u0438.", "Sign in to buy equipment.")) }
            return
        }
        if (_uiState.value.syncStatus == SyncStatus.Syncing || _uiState.value.syncStatus == SyncStatus.Loading) {
            _uiState.update { it.copy(toastMessage = l("\u0414\u043e\u0436\u0434\u0438\u0442\u0435\u0441\u044c \u043e\u043a\u043e\u043d\u0447\u0430\u043d\u0438\u044f \u0442\u0435\u043a\u0443\u0449\u0435\u0439 \u0441\u0438\u043d\u0445\u0440\u043e\u043d\u0438\u0437\u0430\u0446\u0438\u0438, \u0447\u0442\u043e\u0431\u044b \u043a\u0443\u043f\u0438\u0442\u044c \u0432\u0435\u0449\u044c.", "Wait for the current sync to finish before buying equipment.")) }
            return
        }
        val appContext = getApplication<Application>().applicationContext
        viewModelScope.launch {
            // Setting Syncing makes the guard above reject further purchases until this request
            // ends.
            _uiState.update { it.copy(syncStatus = SyncStatus.Syncing) }
            runCatching {
                // Push the latest activity to the backend first, then make the purchase.
                val startedAtMillis = activityTrackingStartedAtMillis(currentSession)
                backend.sync(
                    session = currentSession,
                    metrics = _uiState.value.metrics,
                    language = _uiState.value.settings.language,
                    dailyActivity = healthConnect.dailyActivitySince(
                        context = appContext,
                        fallbackToday = _uiState.value.metrics,
                        trackingStartedAtMillis = startedAtMillis,
                        lastSuccessfulSyncAtMillis = activitySyncStore.loadLastSuccessfulHealthSyncAt(currentSession.userId),
                    ),
                    activitySegments = healthConnect.recentActivitySegments(
                        context = appContext,
                        trackingStartedAtMillis = startedAtMillis,
                    ),
                )
                // Saved after the sync and before the purchase, so a failed purchase still keeps
                // the advanced sync time.
                activitySyncStore.saveLastSuccessfulHealthSyncAt(currentSession.userId)
                // The purchase response is the snapshot the success branch stores and caches.
                backend.purchaseEquipmentItemWithCurrency(
                    session = currentSession,
                    itemId = itemId,
                    language = _uiState.value.settings.language,
                )
            }.onSuccess { snapshot ->
                saveBootstrapCache(currentSession, snapshot)
                // The success notice goes through toastMessage too, so the UI shows it like an
                // error text.
                _uiState.update {
                    it.copy(
                        bootstrap = snapshot,
                        syncStatus = SyncStatus.Idle,
                        toastMessage = l("\u0412\u0435\u0449\u044c \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0430 \u0432 \u0438\u043d\u0432\u0435\u043d\u0442\u0430\u0440\u044c.", "Item added to inventory."),
                    )
                }
            }.onFailure { exception ->
                _uiState.update {
                    it.copy(
                        syncStatus = SyncStatus.Failed,
                        toastMessage = exception.localizedMessage ?: l("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043a\u0443\u043f\u0438\u0442\u044c \u0432\u0435\u0449\u044c", "Could not buy equipment"),
                    )
                }
            }
        }
    }

    fun showProfileRoute(route: ProfileRoute) {
        // Changing route always drops the selected friend. Only the two friends routes refetch the
        // list.
        _uiState.update { it.copy(profileRoute = route, friendProfile = null) }
        // A route change to any other route does not touch the friends list already held in state.
        if (route == ProfileRoute.Friends || route == ProfileRoute.CharacterFriends) loadFriends()
    }

    /**
     * Replaces the friends list and patches the friend code and count into the displayed profile
     * without replacing the rest of the bootstrap. A null friendCount falls back to the list size,
     * so three friends with a null count show 3.
     */
    fun loadFriends() {
        val session = _uiState.value.session ?: return
        val language = _uiState.value.settings.language
        viewModelScope.launch {
            // isLoadingFriends is shared with addFriend and loadFriendProfile, so whichever
            // request finishes first clears it.
            _uiState.update { it.copy(isLoadingFriends = true) }
            runCatching { backend.fetchFriends(session, language) }
                .onSuccess { response ->
                    _uiState.update {
                        it.copy(
                            bootstrap = it.bootstrap.copy(profile = it.bootstrap.profile.copy(friendCode = response.friendCode, friendCount = response.friendCount ?: response.friends.size)),
                            friends = response.friends,
                            isLoadingFriends = false,
                        )
                    }
                }
                .onFailure { exception ->
                    _uiState.update {
                        it.copy(
                            isLoadingFriends = false,
                            toastMessage = exception.localizedMessage ?: l("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0434\u0440\u0443\u0437\u0435\u0439", "Could not load friends"),
                        )
                    }
                }
        }
    }


    /**
     * Reloads the open friend profile in place if there is one, otherwise the friend list.
     */
    fun refreshFriendsScreen() {
        val selectedFriendshipId = _uiState.value.friendProfile?.friendshipId
        if (selectedFriendshipId == null) {
            loadFriends()
        } else {
            loadFriendProfile(selectedFriendshipId, clearExisting = false)
        }
    }

    fun addFriend(friendCode: String) {
        // Without a session the call returns silently, with no toast.
        val session = _uiState.value.session ?: return
        val language = _uiState.value.settings.language
        // The code is trimmed and upper-cased with Locale.ROOT, so " ab12 " becomes "AB12"
        // whatever the device locale.
        val code = friendCode.trim().uppercase(Locale.ROOT)
        if (code.isBlank()) {
            _uiState.update { it.copy(toastMessage = l("Введите ID друга", "Enter a friend ID")) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoadingFriends = true) }
            runCatching { backend.addFriend(session, language, code) }.onSuccess { response ->
                _uiState.update { current ->
                    current.copy(
                        bootstrap = current.bootstrap.copy(
                            profile = current.bootstrap.profile.copy(
                                friendCode = response.friendCode,
                                friendCount = response.friendCount ?: response.friends.size,
                            ),
                        ),
                        friends = response.friends,
                        toastMessage = l("Друг добавлен", "Friend added"),
                        isLoadingFriends = false,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        toastMessage = error.localizedMessage ?: l("Не удалось добавить друга", "Could not add friend"),
                        isLoadingFriends = false,
                    )
                }
            }
        }
    }

    fun deleteFriend(friendshipId: Int) {
        val session = _uiState.value.session ?: return
        val language = _uiState.value.settings.language
        viewModelScope.launch {
            // Success also clears friendProfile, because an open profile may belong to the
            // friendship just removed. No isLoadingFriends flag is set for this request.
            runCatching { backend.deleteFriend(session, language, friendshipId) }.onSuccess { response ->
                _uiState.update { current ->
                    current.copy(
                        bootstrap = current.bootstrap.copy(
                            profile = current.bootstrap.profile.copy(
                                friendCode = response.friendCode,
                                friendCount = response.friendCount ?: response.friends.size,
                            ),
                        ),
                        friends = response.friends,
                        friendProfile = null,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(toastMessage = error.localizedMessage ?: l("Не удалось удалить друга", "Could not remove friend"))
                }
            }
        }
    }

    fun openFriendProfile(friendshipId: Int) {
        // Clears the currently shown profile first, so a previous friend's data is not shown while
        // the new one loads.
        loadFriendProfile(friendshipId, clearExisting = true)
    }

    // With clearExisting false the currently shown profile stays visible while it reloads.
    private fun loadFriendProfile(friendshipId: Int, clearExisting: Boolean) {
        // Without a session the call returns silently, leaving friendProfile unchanged.
        val session = _uiState.value.session ?: return
        val language = _uiState.value.settings.language
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    friendProfile = if (clearExisting) null else it.friendProfile,
                    isLoadingFriends = true,
                )
            }
            runCatching { backend.fetchFriendProfile(session, language, friendshipId) }.onSuccess { profile ->
                _uiState.update { it.copy(friendProfile = profile, isLoadingFriends = false) }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        toastMessage = error.localizedMessage ?: l("Не удалось загрузить профиль", "Could not load profile"),
                        isLoadingFriends = false,
                    )
                }
            }
        }
    }

    /**
     * Only closes the profile view; the friends list is kept.
     */
    fun closeFriendProfile() {
        _uiState.update { it.copy(friendProfile = null) }
    }


    /**
     * Unlike selectCampaign, this sends no activity sync first. Success clears selectedCampaign;
     * on failure the toast may be null when the error has no localized message.
     */
    fun unlockCampaign(campaign: Campaign) {
        val session = _uiState.value.session ?: return

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    syncStatus = SyncStatus.Syncing,
                )
            }
            runCatching {
                backend.unlockCampaignWithCurrency(session, campaign.id, _uiState.value.settings.language)
            }.onSuccess { snapshot ->
                saveBootstrapCache(session, snapshot)
                _uiState.update {
                    it.copy(
                        bootstrap = snapshot,
                        syncStatus = SyncStatus.Idle,
                        selectedCampaign = null,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        syncStatus = SyncStatus.Failed,
                        toastMessage = error.localizedMessage,
                    )
                }
            }
        }
    }

    fun selectCampaign(campaign: Campaign) {
        val session = _uiState.value.session ?: return
        // The unlocked check uses the Campaign object passed in, not a fresh copy from the
        // bootstrap.
        if (!campaign.isUnlocked) {
            _uiState.update {
                it.copy(
                    toastMessage = l("Сначала откройте кампанию", "Unlock the campaign first"),
                )
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    syncStatus = SyncStatus.Syncing,
                )
            }
            // The campaign switch is sent in a full sync together with the latest Health Connect activity.
            runCatching {
                // The context is fetched inside runCatching, so it is read when the coroutine
                // runs.
                val appContext = getApplication<Application>().applicationContext
                val trackingStartedAt = activityTrackingStartedAtMillis(session)
                backend.sync(
                    session = session,
                    metrics = _uiState.value.metrics,
                    language = _uiState.value.settings.language,
                    operations = listOf(createCampaignSwitchOperation(campaign.id)),
                    dailyActivity = healthConnect.dailyActivitySince(
                        context = appContext,
                        fallbackToday = _uiState.value.metrics,
                        trackingStartedAtMillis = trackingStartedAt,
                        lastSuccessfulSyncAtMillis = activitySyncStore.loadLastSuccessfulHealthSyncAt(session.userId),
                    ),
                    activitySegments = healthConnect.recentActivitySegments(
                        context = appContext,
                        trackingStartedAtMillis = trackingStartedAt,
                    ),
                )
            }.onSuccess { snapshot ->
                activitySyncStore.saveLastSuccessfulHealthSyncAt(session.userId)
                // The cache and state update follow the saved last-sync time, the same order as
                // syncMetrics.
                saveBootstrapCache(session, snapshot)
                // The detail view is refreshed from the new snapshot. If the campaign is missing
                // from it, this is null and the detail closes.
                val selectedCampaign = snapshot.campaigns.firstOrNull { it.id == campaign.id }
                _uiState.update {
                    it.copy(
                        bootstrap = snapshot,
                        syncStatus = SyncStatus.Idle,
                        toastMessage = l("Кампания выбрана", "Campaign selected"),
                        selectedCampaign = selectedCampaign,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        syncStatus = SyncStatus.Failed,
                        toastMessage = error.localizedMessage ?: l("Не удалось выбрать кампанию", "Could not select campaign"),
                    )
                }
                // After a failure this re-reads Health Connect and syncs again if it is connected.
                // That follow-up sync carries no campaign operation, so the switch is not retried.
                refreshHealthConnectAvailability(
                    getApplication<Application>().applicationContext,
                    true,
                )
            }
        }
    }

    fun selectAchievement(achievement: Achievement?) {
        _uiState.update { it.copy(selectedAchievement = achievement) }
    }

    fun showHelp(show: Boolean) {
        _uiState.update { it.copy(showsHelp = show) }
    }

    fun showDailyGoalEditor(show: Boolean) {
        _uiState.update { it.copy(showsDailyGoalEditor = show) }
    }

    fun showApiBaseUrlEditor(show: Boolean) {
        _uiState.update { it.copy(showsApiBaseUrlEditor = show) }
    }

    fun showDeleteConfirmation(show: Boolean) {
        _uiState.update { it.copy(showsDeleteConfirmation = show) }
    }

    fun updatePublicProfile(enabled: Boolean) {
        // The local update comes first so patchSettingsIfAuthenticated sends settings that already
        // carry the new flag.
        updateSettingsLocal(_uiState.value.settings.copy(isPublicProfile = enabled))
        patchSettingsIfAuthenticated(mapOf("isPublicProfile" to enabled))
    }

    fun saveDisplayName(name: String) {
        // The name is normalized before validation, and the normalized form is what gets sent.
        val normalized = Validation.normalizePlayerName(name)
        if (!Validation.isValidPlayerName(normalized)) {
            _uiState.update { it.copy(toastMessage = l("Имя должно быть от 1 до 30 букв.", "Name must be 1 to 30 letters.")) }
            return
        }
        // Validation runs before the session check, so an invalid name gets a toast even when
        // signed out; a valid one without a session does nothing.
        val session = _uiState.value.session ?: return
        // The new name is sent only to the server, not kept in local settings; it shows up through
        // the returned bootstrap.
        val settings = _uiState.value.settings
        viewModelScope.launch {
            _uiState.update { it.copy(isSavingSettings = true, toastMessage = null) }
            runCatching {
                backend.updateSettings(
                    session = session,
                    settings = settings,
                    fields = mapOf("displayName" to normalized)
                )
            }.onSuccess { snapshot ->
                saveBootstrapCache(session, snapshot)
                _uiState.update { it.copy(bootstrap = snapshot, toastMessage = l("Имя обновлено", "Name updated"), isSavingSettings = false) }
            }.onFailure { error ->
                _uiState.update { it.copy(isSavingSettings = false, toastMessage = error.localizedMessage ?: l("Не удалось сохранить имя", "Could not save name")) }
            }
        }
    }

    fun selectAvatar(avatar: PlayerAvatarOption) {
        val session = _uiState.value.session ?: return
        val bootstrap = _uiState.value.bootstrap
        val currentProfile = bootstrap.profile
        // An avatar with a backend id is a no-op when that id is already the profile's.
        if (avatar.backendId != null && avatar.backendId == currentProfile.avatarId) { // Same catalog avatar.
            return
        }
        // Without a backend id, the avatar is matched by asset key and image URL.
        if (avatar.backendId == null && avatar.assetKey == currentProfile.avatarAssetKey && avatar.imageUrl == currentProfile.avatarImageUrl) {
            return
        }
        // A linked map keeps insertion order: avatarAssetKey always comes first, then avatarId
        // when the option has one.
        val overrides = linkedMapOf<String, Any>("avatarAssetKey" to avatar.assetKey)
        avatar.backendId?.let { overrides["avatarId"] = it }
        val settings = _uiState.value.settings
        viewModelScope.launch {
            _uiState.update { it.copy(isSavingSettings = true, toastMessage = null) }
            runCatching {
                backend.updateSettings(session = session, settings = settings, fields = overrides)
            }.onSuccess { snapshot ->
                saveBootstrapCache(session, snapshot)
                _uiState.update { it.copy(bootstrap = snapshot, toastMessage = l("Аватар обновлен", "Avatar updated"), isSavingSettings = false) }
            }.onFailure { error ->
                _uiState.update { it.copy(isSavingSettings = false, toastMessage = error.localizedMessage ?: l("Не удалось сохранить аватар", "Could not save avatar")) }
            }
        }
    }

    fun selectPlayerTitle(titleId: Int?) {
        val session = _uiState.value.session ?: return
        val settings = _uiState.value.settings
        viewModelScope.launch {
            _uiState.update { it.copy(isSavingSettings = true, toastMessage = null) }
            runCatching {
                backend.updateSettings(
                    session = session,
                    settings = settings,
                    fields = mapOf("selectedPlayerTitleId" to titleId)
                )
            }.onSuccess { snapshot ->
                saveBootstrapCache(session, snapshot)
                _uiState.update { it.copy(bootstrap = snapshot, toastMessage = l("Титул обновлен", "Title updated"), isSavingSettings = false) }
            }.onFailure { error ->
                _uiState.update { it.copy(isSavingSettings = false, toastMessage = error.localizedMessage ?: l("Не удалось сохранить титул", "Could not save title")) }
            }
        }
    }


    /**
     * The session and settings are captured before the state reset, because the server-side
     * cleanup below needs them after the state is gone.
     */
    fun signOut() {
        val signedInSession = _uiState.value.session
        val settingsSnapshot = _uiState.value.settings
        // The stored session is cleared synchronously, so a restart after this point starts signed
        // out even if the logout request never completes.
        sessionStore.clearSession()
        _uiState.update {
            // A fresh state keeps only the settings, with onboardingCompleted forced true. This
            // flag is set only in the state; the settings store is not written here.
            VibeWalkUiState(settings = it.settings.copy(onboardingCompleted = true))
        }
        if (signedInSession != null) {
            // Token revocation and logout run after the local reset, and their failures are not
            // reported.
            viewModelScope.launch { signOutSession(settingsSnapshot, signedInSession) }
        }
    }

    /**
     * On success it signs out, which replaces the whole state. On failure it clears the spinner
     * and the confirmation and shows a toast.
     */
    fun deleteAccount() {
        val session = _uiState.value.session ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isDeletingAccount = true) }
            val result = runCatching { backend.deleteAccount(session) }
            // signOut replaces the whole state, which also clears isDeletingAccount.
            if (result.isSuccess) {
                signOut()
            }
            // Runs only on failure, because exceptionOrNull is null for a successful result.
            result.exceptionOrNull()?.let { error ->
                _uiState.update {
                    it.copy(
                        isDeletingAccount = false,
                        showsDeleteConfirmation = false,
                        toastMessage = error.localizedMessage
                            ?: l("Не удалось удалить аккаунт", "Could not delete account"),
                    )
                }
            }
        }
    }

    fun clearToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }

    fun showFriendCodeCopiedToast() {
        _uiState.update {
            it.copy(
                toastMessage = l(
                    "ID скопирован, перешлите его другу.",
                    "ID copied. Send it to a friend.",
                ),
            )
        }
    }

    /**
     * Lets a caller show an auth failure from outside these flows, and also clears the
     * authenticating flag.
     */
    fun reportAuthError(message: String) {
        _uiState.update {
            it.copy(
                isAuthenticating = false,
                authMessage = message,
            )
        }
    }

    /**
     * Shared by the dev and Google logins and by signInEmail. On success the order matters: the
     * session is stored and placed in state before the Health Connect refresh. The sync that
     * refresh may trigger returns early without a session in state.
     */
    private fun runAuth(block: suspend () -> Pair<AuthSession, BootstrapSnapshot>) {
        viewModelScope.launch {
            _uiState.update { it.copy(isAuthenticating = true, authMessage = null) }
            val result = runCatching { block() }
            result.onSuccess { (session, bootstrap) ->
                sessionStore.saveSession(session)
                // Called without a candidate value, unlike init and
                // activityTrackingStartedAtMillis; the store then decides the start on its own.
                activitySyncStore.ensureActivityTrackingStartedAt(session.userId)
                saveBootstrapCache(session, bootstrap)
                _uiState.update {
                    it.copy(
                        isAuthenticating = false,
                        session = session,
                        bootstrap = bootstrap,
                        authPassword = "",
                        syncStatus = SyncStatus.Idle,
                    )
                }
                val context = getApplication<Application>().applicationContext
                // true is syncIfConnected, so a first sync runs right after login when Health
                // Connect permission is granted.
                refreshHealthConnectAvailability(context, true)
                // Reads settings from state again, after the update above, rather than from a copy
                // captured earlier.
                registerPushTokenIfAllowed(session, _uiState.value.settings)
            }
            result.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isAuthenticating = false,
                        authMessage = error.localizedMessage
                            ?: l("Войти не удалось", "Sign in failed"),
                    )
                }
            }
        }
    }

    /**
     * Callers update the local settings first, so the settings read here already include the
     * change being patched. A failed patch is ignored, and the local change stays.
     */
    private fun patchSettingsIfAuthenticated(fields: Map<String, Any?>) {
        val session = _uiState.value.session ?: return
        val settings = _uiState.value.settings
        viewModelScope.launch {
            runCatching {
                backend.updateSettings(session, settings, fields)
            }.onSuccess { bootstrap ->
                saveBootstrapCache(session, bootstrap)
                _uiState.update { it.copy(bootstrap = bootstrap) }
            }
        }
    }


    /**
     * While the new language loads, shows that language's cached snapshot or an empty
     * BootstrapSnapshot, never content in the old language.
     */
    private fun refreshServerContentForLanguage(language: AppLanguage) {
        val session = _uiState.value.session ?: return
        val settings = _uiState.value.settings
        viewModelScope.launch {
            // The cache is read inside the coroutine, on whatever dispatcher viewModelScope uses.
            val cached = cacheStore.load(session.userId, language)
            _uiState.update { it.copy(bootstrap = cached ?: BootstrapSnapshot(), syncStatus = SyncStatus.Loading) }
            runCatching {
                // Settings are sent together with a locale field carrying the new language code.
                backend.updateSettings(session, settings, mapOf("locale" to language.code))
            }.onSuccess { snapshot ->
                saveBootstrapCache(session, language, snapshot)
                _uiState.update {
                    it.copy(
                        bootstrap = snapshot,
                        syncStatus = SyncStatus.Idle,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        syncStatus = SyncStatus.Failed,
                        toastMessage = error.localizedMessage
                            ?: l("Не удалось обновить язык контента", "Could not update content language"),
                    )
                }
            }
        }
    }

    /**
     * Takes the language from state at the moment of saving, not from when the request started.
     */
    private fun saveBootstrapCache(session: AuthSession, snapshot: BootstrapSnapshot) {
        saveBootstrapCache(session, _uiState.value.settings.language, snapshot)
    }

    private fun saveBootstrapCache(session: AuthSession, language: AppLanguage, snapshot: BootstrapSnapshot) {
        cacheStore.save(session.userId, language, snapshot)
    }

    /**
     * Without a session this returns the store's default restored start; with one it ensures and
     * returns that user's start.
     */
    private fun currentActivityTrackingStartedAtMillis(): Long? {
        val session = _uiState.value.session ?: return activitySyncStore.defaultRestoredTrackingStartMillis()
        return activityTrackingStartedAtMillis(session)
    }

    /**
     * Ensures a start exists for this user, with the default restored start as the candidate, and
     * returns the resulting value.
     */
    private fun activityTrackingStartedAtMillis(session: AuthSession): Long {
        return activitySyncStore.ensureActivityTrackingStartedAt(
            session.userId,
            activitySyncStore.defaultRestoredTrackingStartMillis(),
        )
    }

    private fun updateSettingsLocal(settings: UserSettings) {
        // Writes to disk before publishing, so the saved settings are never behind what the state
        // shows.
        settingsStore.saveSettings(settings)
        _uiState.update { it.copy(settings = settings) }
    }

    private fun registerPushTokenIfAllowed(session: AuthSession, settings: UserSettings) {
        // Skipped when notifications are disabled; any failure while registering is swallowed
        // without a toast.
        if (!settings.notificationsEnabled) return
        viewModelScope.launch {
            runCatching {
                pushTokenRegistrar.registerCurrentTokenIfAllowed(session, settings)
            }
        }
    }

    private fun l(ru: String, en: String): String {
        // The language is read when this is called, so messages built inside coroutines follow the
        // language at completion time. Every language other than Ru gets the English text.
        return if (_uiState.value.settings.language == AppLanguage.Ru) ru else en
    }

    /**
     * Matches exact strings only, so any other value, including a different letter case, ranks 1.
     */
    fun equipmentRarityRank(rarity: String): Int {
        return when (rarity) {
            "legendary" -> 3
            "epic" -> 4
            "rare" -> 2
            else -> 1
        }
    }

    private suspend fun signOutSession(
        settings: UserSettings,
        session: AuthSession
    ) {
        // The token is revoked only if notifications were enabled in the captured settings, and
        // before logout, while the session should still be valid on the server.
        if (settings.notificationsEnabled) {
            runCatching {
                pushTokenRegistrar.revokeCurrentTokenIfPossible(session, settings.language)
            }
        }

        // Wrapped separately, so a failed revocation does not prevent the logout request.
        runCatching {
            backend.logout(session)
        }
    }

    /**
     * Registers or revokes the push token to match the new flag. On failure only a toast is shown;
     * the local setting stays as it was changed.
     */
    private suspend fun applyNotificationsEnabled(
        enabled: Boolean,
        session: AuthSession,
        settings: UserSettings
    ) {
        runCatching {
            if (enabled) {
                pushTokenRegistrar.registerCurrentTokenIfAllowed(session, settings)
            } else {
                pushTokenRegistrar.revokeCurrentTokenIfPossible(session, settings.language)
            }
        }.onFailure { error ->
            _uiState.update {
                it.copy(
                    toastMessage = error.localizedMessage
                        ?: l("Не удалось обновить push-токен", "Could not update push token")
                )
            }
        }
    }
}
