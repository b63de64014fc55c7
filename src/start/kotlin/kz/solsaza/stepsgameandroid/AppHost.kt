package kz.solsaza.stepsgameandroid

import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric

/**
 * The host's part that Robolectric leaves out: Android creates the content providers that the
 * manifest declares (Firebase's and androidx.startup's initialisers) when the app's process starts.
 */
object AppHost {
    fun startProviders() {
        val context = ApplicationProvider.getApplicationContext<VibeWalkApplication>()
        val providers = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty()
        for (provider in providers.sortedByDescending { it.initOrder }) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }
    }
}
