/*
 * Exposes the game backend's HTTP API as suspend functions. Each public method picks a path, an
 * HTTP method and a serializable body, then passes them to request, which decodes a typed
 * response, or to requestEmpty, which discards it. Both switch to the IO dispatcher and call
 * execute, which does one blocking OkHttp call. execute adds version and client headers, adds a
 * bearer token when given, and turns any non-success status into an IOException. The login methods
 * turn their auth response into an AuthSession paired with a BootstrapSnapshot through toSession.
 */
package kz.solsaza.stepsgameandroid

import java.io.IOException
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The one built-in API address; a non-blank apiBaseUrlOverride in the settings wins over it. */
const val DEFAULT_API_BASE_URL = BuildConfig.BACKEND_BASE_URL

/**
 * baseUrlProvider is read again on every request, so a changed URL override applies to the next
 * call without building a new client.
 */
class BackendApiClient(
    private val baseUrlProvider: () -> String,
    private val client: OkHttpClient = OkHttpClient()
) {
    suspend fun devLogin(language: AppLanguage): Pair<AuthSession, BootstrapSnapshot> {
        val response = request<AuthResponseDto, DevAuthBody>(
            "auth/dev",
            "POST",
            DevAuthBody(language.code, "\u0422\u0435\u0441\u0442\u043e\u0432\u044b\u0439 \u0433\u0435\u0440\u043e\u0439"),
            token = null
        )
        // An empty fallback email is passed, so the session's email is the profile email when the
        // server sends one and empty otherwise.
        return response.toSession("development", fallbackEmail = "", language = language)
    }

    suspend fun googleLogin(
        idToken: String,
        email: String?,
        displayName: String?,
        providerUserId: String?,
        language: AppLanguage
    ): Pair<AuthSession, BootstrapSnapshot> {
        val response = request<AuthResponseDto, FirebaseAuthBody>(
            "auth/google",
            "POST",
            FirebaseAuthBody(idToken, language.code),
            token = null
        )
        val (session, snapshot) = response.toSession("google", fallbackEmail = email, language = language)
        // The server profile name is kept unless it is blank, in which case the name from Google
        // is used. The provider "google" set by toSession is replaced with
        // "google:<providerUserId>", or "google:unknown" when the id is null.
        return session.copy(
            displayName = snapshot.profile.displayName.takeIf { it.isNotBlank() } ?: displayName,
            provider = "google:${providerUserId ?: "unknown"}"
        ) to snapshot
    }

    suspend fun firebaseEmailLogin(
        idToken: String,
        email: String,
        language: AppLanguage
    ): Pair<AuthSession, BootstrapSnapshot> {
        val response = request<AuthResponseDto, FirebaseAuthBody>(
            "auth/firebase-email",
            "POST",
            FirebaseAuthBody(idToken, language.code),
            token = null
        )
        return response.toSession("firebase_email", fallbackEmail = email, language = language)
    }

    suspend fun emailLogin(email: String, password: String, language: AppLanguage): Pair<AuthSession, BootstrapSnapshot> {
        val response = request<AuthResponseDto, EmailLoginBody>(
            "auth/email/login",
            "POST",
            EmailLoginBody(email, password, language.code),
            token = null
        )
        return response.toSession("email", fallbackEmail = email, language = language)
    }

    /**
     * The password is sent twice, as both the password and its confirmation. No session is
     * returned, and the response body is discarded.
     */
    suspend fun emailRegister(email: String, password: String, language: AppLanguage) {
        requestEmpty(
            "auth/email/register",
            "POST",
            EmailRegisterBody(email, password, password, language.code),
            token = null
        )
    }

    suspend fun resetPassword(email: String, language: AppLanguage) {
        requestEmpty("auth/password/forgot", "POST", EmailBody(email, language.code), token = null)
    }

    suspend fun fetchBootstrap(session: AuthSession, language: AppLanguage): BootstrapSnapshot {
        // The device's zone id is sent with the bootstrap request and goes through urlEncode,
        // because ids such as Europe/Berlin contain a slash.
        val timeZone = ZoneId.systemDefault().id
        val dto = request<BootstrapDto, Unit>(
            "bootstrap?locale=${language.code}&timeZone=${timeZone.urlEncode()}",
            "GET",
            body = null,
            token = session.token,
            language = language
        )
        return dto.toSnapshot(language)
    }

    suspend fun sync(
        session: AuthSession,
        metrics: TodayMetrics,
        language: AppLanguage,
        operations: List<CampaignOperationDto> = emptyList(),
        dailyActivity: List<DailyActivityDto>? = null,
        activitySegments: List<ActivitySegmentDto> = emptyList(),
        source: String = "manual"
    ): BootstrapSnapshot {
        // When dailyActivity is null, only today's metrics are sent, as a single entry. An
        // explicit empty list is sent as it is and is not replaced.
        val dto = request<BootstrapDto, SyncBody>(
            "sync",
            "POST",
            SyncBody(
                locale = language.code,
                activitySegments = activitySegments,
                source = source,
                dailyActivity = dailyActivity ?: listOf(metrics.toDailyActivityDto()),
                operations = operations
            ),
            token = session.token,
            language = language
        )
        return dto.toSnapshot(language)
    }

    suspend fun updateSettings(session: AuthSession, settings: UserSettings, fields: Map<String, Any?>): BootstrapSnapshot {
        // The map starts with locale and timeZone, then putAll adds the caller's fields. A field
        // with the same key overwrites those defaults, and linkedMapOf keeps insertion order.
        requestEmpty(
            "me/settings",
            "PATCH",
            SettingsPatchBody(linkedMapOf<String, Any?>("locale" to settings.language.code, "timeZone" to ZoneId.systemDefault().id).also { it.putAll(fields) }),
            token = session.token,
            language = settings.language
        )
        // The PATCH response is ignored and a second GET fetches the snapshot. If that GET fails,
        // the exception is thrown even though the PATCH has already succeeded.
        return fetchBootstrap(session, settings.language)
    }

    suspend fun fetchFriends(session: AuthSession, language: AppLanguage): FriendListDto {
        return request<FriendListDto, Unit>("me/friends?locale=${language.code}", "GET", null, session.token, language)
    }

    suspend fun addFriend(session: AuthSession, language: AppLanguage, friendCode: String): FriendListDto {
        // Both type arguments are inferred: the response type comes from the return type and the
        // body type from the map, which is Map<String, String>.
        return request("me/friends?locale=${language.code}", "POST", mapOf("friendCode" to friendCode), session.token, language)
    }

    suspend fun deleteFriend(session: AuthSession, language: AppLanguage, friendshipId: Int): FriendListDto {
        // A DELETE with a null body goes out with no request body, by the rule in execute.
        return request<FriendListDto, Unit>("me/friends/$friendshipId?locale=${language.code}", "DELETE", body = null, token = session.token, language = language)
    }

    suspend fun fetchFriendProfile(session: AuthSession, language: AppLanguage, friendshipId: Int): FriendProfile {
        return request<FriendProfile, Unit>("me/friends/$friendshipId?locale=${language.code}", "GET", body = null, token = session.token, language = language)
    }

    suspend fun unlockCampaignWithCurrency(session: AuthSession, campaignId: String, language: AppLanguage): BootstrapSnapshot {
        val dto = request<BootstrapDto, Map<String, String>>(
            "campaigns/$campaignId/unlock-with-currency",
            "POST",
            mapOf("locale" to language.code),
            token = session.token,
            language = language
        )
        return dto.toSnapshot(language)
    }

    suspend fun equipEquipmentSlot(
        session: AuthSession,
        slot: String,
        userEquipmentItemId: Int?,
        language: AppLanguage
    ): BootstrapSnapshot {
        val dto = request<BootstrapDto, EquipEquipmentSlotBody>(
            "me/equipment/slots/$slot",
            "PATCH",
            EquipEquipmentSlotBody(userEquipmentItemId, language.code),
            token = session.token,
            language = language
        )
        return dto.toSnapshot(language)
    }

    suspend fun purchaseEquipmentItemWithCurrency(session: AuthSession, itemId: Int, language: AppLanguage): BootstrapSnapshot {
        val dto = request<BootstrapDto, Map<String, String>>(
            "equipment-items/$itemId/purchase-with-currency",
            "POST",
            mapOf("locale" to language.code),
            token = session.token,
            language = language
        )
        return dto.toSnapshot(language)
    }

    suspend fun registerPushToken(session: AuthSession, settings: UserSettings, fcmToken: String) {
        // The platform, environment, package name and permission state are fixed strings; only the
        // token and locale vary.
        requestEmpty(
            "me/push-tokens",
            "POST",
            PushTokenBody("android", "prod", "kz.solsaza.stepsgameandroid", fcmToken, "authorized", settings.language.code),
            token = session.token,
            language = settings.language
        )
    }

    suspend fun revokePushToken(session: AuthSession, fcmToken: String, language: AppLanguage) {
        requestEmpty("me/push-tokens/revoke", "POST", PushTokenRevokeBody("android", fcmToken), token = session.token, language = language)
    }

    suspend fun logout(session: AuthSession) {
        // A non-null empty map is passed, so the map is encoded as a JSON body instead of an empty
        // byte array.
        requestEmpty("logout", "POST", emptyMap<String, String>(), token = session.token)
    }

    suspend fun deleteAccount(session: AuthSession) {
        // An empty path resolves to the base URL plus a trailing slash, and with a null body the
        // DELETE has no request body.
        requestEmpty("", "DELETE", body = null, token = session.token)
    }

    /**
     * The user id is the profile id with a "backend:" prefix, so profile id 42 becomes
     * "backend:42". An email sent by the server takes precedence over fallbackEmail.
     */
    private fun AuthResponseDto.toSession(provider: String, fallbackEmail: String?, language: AppLanguage): Pair<AuthSession, BootstrapSnapshot> {
        val snapshot = bootstrap.toSnapshot(language)
        return AuthSession(
            userId = "backend:${snapshot.profile.id}",
            displayName = snapshot.profile.displayName,
            email = snapshot.profile.email ?: fallbackEmail,
            token = token,
            provider = provider
        ) to snapshot
    }

    /**
     * Response is reified so decodeFromString can pick its deserializer at each call site. The
     * language defaults to Ru, so calls that pass no language (the login, register and reset
     * calls, logout and deleteAccount) send Ru in Accept-Language. For the login, register and
     * reset calls, the chosen locale still travels in the body.
     */
    private suspend inline fun <reified Response, reified Body : Any> request(
        path: String,
        method: String,
        body: Body?,
        token: String?,
        language: AppLanguage = AppLanguage.Ru
    ): Response = withContext(Dispatchers.IO) {
        val rawText = execute(path, method, body, token, language)
        networkJson.decodeFromString<Response>(rawText)
    }

    /**
     * Same path as request, but the returned text is dropped, so only the status code matters.
     */
    private suspend fun requestEmpty(path: String, method: String, body: Any?, token: String?, language: AppLanguage = AppLanguage.Ru) {
        withContext(Dispatchers.IO) {
            execute(path, method, body, token, language)
        }
    }

    /**
     * A blocking call, safe to make only off the main thread; request and requestEmpty make it
     * inside Dispatchers.IO.
     */
    @PublishedApi
    internal fun execute(path: String, method: String, body: Any?, token: String?, language: AppLanguage): String {
        val base = baseUrlProvider().trimEnd('/')
        val url = "$base/${path.trimStart('/')}"
        // GET and body-less DELETE go without a request body; other methods send JSON, empty if there is no body
        val requestBody = if (method == "GET" || (method == "DELETE" && body == null)) {
            null
        } else {
            // For POST, PATCH and non-null DELETE, a null body becomes a zero-byte JSON body,
            // because OkHttp rejects a null body for POST and PATCH.
            body?.let { it.encodeBody().toRequestBody("application/json".toMediaType()) }
                ?: ByteArray(0).toRequestBody("application/json".toMediaType())
        }
        val request = Request.Builder()
            .url(url)
            .method(method, requestBody)
            .addHeader("Accept", "application/json")
            .addHeader("Accept-Language", language.code)
            .addHeader("X-Steps-Api-Version", API_VERSION.toString())
            .addHeader("X-Steps-Bootstrap-Version", BOOTSTRAP_VERSION.toString())
            .addHeader("X-Steps-Client", "android")
            .addHeader("X-Steps-App-Environment", AppEnvironment)
        // The Authorization header is added only when a token is given; calls with a null token go
        // out without one.
        token?.let { request.addHeader("Authorization", "Bearer $it") }

        // use closes the response even when the error branch throws.
        client.newCall(request.build()).execute().use { response ->
            val raw = response.body.string()
            if (!response.isSuccessful) {
                // The error body is parsed as ServerErrorDto for its display message. If parsing
                // fails, the message falls back to the status, for example "HTTP 503".
                val errorMessage = runCatching { networkJson.decodeFromString<ServerErrorDto>(raw).displayMessage }.getOrNull()
                throw IOException(errorMessage ?: "HTTP ${response.code}")
            }
            // A blank success body is replaced with "{}", so requestEmpty has nothing to handle
            // and request decodes an empty object instead of failing on empty text.
            return raw.ifBlank { "{}" }
        }
    }

    private companion object {
        /**
         * Sent as the X-Steps-App-Environment header on every request.
         */
        const val AppEnvironment = "prod"
    }
}
