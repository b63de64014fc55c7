package kz.solsaza.stepsgameandroid

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

// Runs the raw call off the main thread and decodes the reply into the reified response type.
suspend inline fun <reified Response> BackendApiClient.request(
    path: String,
    method: String,
    body: Any?,
    token: String,
    language: AppLanguage
): Response = withContext(Dispatchers.IO) {
    val raw = execute(path, method, body, token, language)
    // A reply that doesn't fit Response makes decoding throw, and that exception reaches the
    // caller through withContext.
    networkJson.decodeFromString<Response>(raw)
}
