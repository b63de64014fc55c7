package kz.solsaza.stepsgameandroid

import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import org.json.JSONObject
import org.robolectric.util.ReflectionHelpers

/**
 * The host's part for push: on a phone Google Play services hands this device's messaging token to
 * firebase-messaging, which keeps it in its own cache and answers getToken() from there. The cache's
 * handle is static, so it would outlive the last test's preferences: it is dropped to be read again.
 */
object PushHost {
    fun deviceToken(token: String) {
        val app = FirebaseApp.getInstance()
        val context = app.applicationContext
        File(ContextCompat.getNoBackupFilesDir(context), "com.google.android.gms.appid-no-backup").createNewFile()
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toString()
        val cached = JSONObject().put("token", token).put("appVersion", version).put("timestamp", System.currentTimeMillis())
        context.getSharedPreferences("com.google.android.gms.appid", 0).edit()
            .putString("|T|${app.options.gcmSenderId}|*", cached.toString()).commit()
        ReflectionHelpers.callStaticMethod<Unit>(FirebaseMessaging::class.java, "clearStoreForTest")
    }
}
