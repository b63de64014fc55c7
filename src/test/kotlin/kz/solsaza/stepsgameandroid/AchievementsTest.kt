/*
 * Checks how an earned achievement is shared. A photo is picked through a GET_CONTENT result, then
 * Share opens a chooser wrapping an ACTION_SEND intent. If the picked file cannot be read, the
 * share falls back to plain text. With a readable photo, a 1080×1920 PNG story is written to the
 * cache and shared through the FileProvider URI.
 */
package kz.solsaza.stepsgameandroid

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AchievementsTest : AppTest() {
    /**
     * The test feeds the pick result back to the activity itself. After a first pick the button
     * reads "Photo chosen", so the second pick passes that label.
     */
    private fun pickPhoto(uri: Uri, button: String = "Choose photo") {
        click(button)
        val request = shadowOf(compose.activity).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
    }

    /**
     * The chooser's EXTRA_INTENT holds the real ACTION_SEND intent, which is returned for the type
     * and extra checks.
     */
    private fun sharedIntent(): Intent {
        click("Share")
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.also { assertEquals(Intent.ACTION_SEND, it.action) }
    }

    @Test
    fun earnedAchievementSharesPngStoryOrFallsBackToText() {
        signInDev()
        compose.onNodeWithText("Achievements").performClick()
        click("City Streets")
        // Clicking the campaign card selects earned section "10" in the view model.
        assertEquals("10", state.selectedEarnedSectionId)
        click("First Kilometre")
        // This URI points at a file that is never created, so the share has no image and must use
        // text/plain.
        pickPhoto(Uri.fromFile(File(compose.activity.cacheDir, "missing.png")))
        val text = sharedIntent()
        assertEquals("text/plain", text.type)
        assertEquals("First Kilometre\nWalk 1,500 steps in this campaign.", text.getStringExtra(Intent.EXTRA_TEXT))

        val photo = File(compose.activity.cacheDir, "photo.png")
        // A 40×40 solid red bitmap lets the test check that the photo appears in the story by the
        // colour of one pixel.
        photo.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        pickPhoto(Uri.fromFile(photo), "Photo chosen")
        val send = sharedIntent()
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://kz.solsaza.stepsgameandroid.fileprovider/achievement_shares/vibewalk-achievement.png", uri.toString())
        val story = File(compose.activity.cacheDir, "achievement-shares/vibewalk-achievement.png").inputStream().use { BitmapFactory.decodeStream(it) }
        // The story is 1080×1920 even though the photo is 40×40, so its size comes from the share
        // code, not from the photo. The red pixel at (10, 10) shows the photo was drawn there.
        assertEquals(1080 to 1920, story.width to story.height)
        assertEquals(Color.RED, story.getPixel(10, 10))
    }
}
