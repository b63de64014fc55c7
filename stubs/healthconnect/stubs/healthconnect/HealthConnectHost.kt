// Stands in for the device's Health Connect permission dialog (the host's part of the
// permission request): grants Health Connect permissions the way the device records them.
package stubs.healthconnect

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

object HealthConnectHost {
    /** Grants [permissions] (declared in the manifest) to the app, as the permission dialog would. */
    fun grant(context: Context, permissions: Collection<String>) {
        shadowOf(context.applicationContext as Application).grantPermissions(*permissions.toTypedArray())
        permissions.forEach { context.packageManager.grantRuntimePermission(context.packageName, it, Process.myUserHandle()) }
    }

    /** Answers the activity's pending permission request, granting those of it in [granted]. */
    fun answerPermissionRequest(activity: Activity, granted: Set<String>): Boolean {
        val request = shadowOf(activity).lastRequestedPermission ?: return false
        val asked = request.requestedPermissions
        grant(activity, asked.filter { it in granted })
        val results = asked.map { if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // The dialog closes, so the activity may ask again.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        activity.onRequestPermissionsResult(request.requestCode, asked, results.toIntArray())
        return true
    }
}
