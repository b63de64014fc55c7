/*
 * Hosts the Compose UI and connects it to Android services: notification and Health Connect
 * permission requests, Google sign-in, Health Connect settings, and sharing achievements. The root
 * composable registers activity-result launchers whose results go to the shared view model, and
 * hands the UI callbacks that start those launchers. On first composition and on every resume it
 * refreshes Health Connect availability and requests a sync. Sharing draws a 1080x1920 story image
 * on a canvas, writes it to the cache as a PNG, and shares it through a FileProvider URI. If any
 * step fails, it shares plain text instead.
 */
package kz.solsaza.stepsgameandroid

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlin.math.max

class MainActivity : ComponentActivity() {
    /**
     * Delegated through viewModels(), so the same instance survives configuration changes and the
     * root composable receives it.
     */
    private val viewModel: VibeWalkViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            VibeWalkAndroidRoot(viewModel = viewModel)
        }
    }
}

@Composable
private fun VibeWalkAndroidRoot(viewModel: VibeWalkViewModel) {
    val context = LocalContext.current
    // The user's answer is stored directly; a denial turns notifications off in the view model.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        viewModel.setNotificationsEnabled(granted)
    }
    // The request uses the full permission set, but a sync starts only when every read permission
    // is among those granted.
    val healthPermissionLauncher = rememberLauncherForActivityResult(
        contract = PermissionController.createRequestPermissionResultContract(),
    ) { granted ->
        viewModel.refreshHealthConnectAvailability(
            context = context,
            syncIfConnected = granted.containsAll(HealthConnectRepository.readPermissions),
        )
    }
    val googleSignInLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val signInTask = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        // getResult throws ApiException on failure, and a missing ID token is turned into an
        // exception, so every failure reaches one error report.
        try {
            val account = signInTask.getResult(ApiException::class.java)
            val idToken = account.idToken
                ?: throw IllegalStateException("Google ID token is missing")
            viewModel.signInGoogle(
                idToken = idToken,
                email = account.email,
                displayName = account.displayName,
                accountId = account.id,
            )
        } catch (error: Throwable) {
            viewModel.reportAuthError(googleSignInErrorMessage(error))
        }
    }

    // Keyed on Unit, so it runs once when this composable enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refreshHealthConnectAvailability(context, true)
        BackgroundSyncScheduler.schedule(context)
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner and context, so the observer is registered again if either
    // changes; removing it in onDispose stops later resumes from calling into a discarded
    // composition.
    DisposableEffect(lifecycleOwner, context) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // On the first start this runs as well as the LaunchedEffect refresh above, so
                // availability may be checked twice.
                viewModel.refreshHealthConnectAvailability(context, true)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    VibeWalkApp(
        viewModel = viewModel,
        onRequestPostNotifications = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                viewModel.setNotificationsEnabled(true)
            }
        },
        onRequestGoogleSignIn = {
            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
            val intent = GoogleSignIn.getClient(context, options).signInIntent
            googleSignInLauncher.launch(intent)
        },
        onConnectPedometer = {
            runCatching {
                // If launching the request throws, the user is sent to Health Connect settings
                // instead.
                healthPermissionLauncher.launch(HealthConnectRepository.permissions)
            }.onFailure {
                openHealthSettings(context)
            }
        },
        onShareAchievement = { achievement, backgroundPhotoUri ->
            runCatching {
                // Any exception here, including a failed photo read or file write, leads to the
                // text-only share below.
                shareAchievementStory(
                    context = context,
                    achievement = achievement,
                    backgroundPhotoUri = backgroundPhotoUri,
                )
            }.onFailure {
                // Image sharing failed, fall back to plain text
                val shareIntent = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, "${achievement.title}\n${achievement.description}")
                context.startActivity(Intent.createChooser(shareIntent, "VibeWalk"))
            }
        },
    )
}

/**
 * Prefers the Health Connect settings screen and falls back to the store listing if no activity
 * handles the settings intent. A failure in the fallback is kept inside the Result and not
 * rethrown.
 */
private fun openHealthSettings(context: Context) {
    // From API 34 the settings screen is opened with the platform action; older versions use the
    // androidx action.
    val healthConnectAction = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        "android.health.connect.action.HEALTH_HOME_SETTINGS"
    } else {
        "androidx.health.ACTION_HEALTH_CONNECT_SETTINGS"
    }
    val settingsIntent = Intent(healthConnectAction)
    val playStoreIntent = Intent(
        Intent.ACTION_VIEW,
        Uri.parse("market://details?id=com.google.android.apps.healthdata"),
    )
    // If the settings screen can't be opened, send the user to the store listing
    runCatching { context.startActivity(settingsIntent) }
        .recoverCatching { context.startActivity(playStoreIntent) }
}

private fun shareAchievementStory(
    context: Context,
    achievement: Achievement,
    backgroundPhotoUri: Uri?,
) {
    val bitmap = renderAchievementStory(
        context = context,
        achievement = achievement,
        backgroundPhotoUri = backgroundPhotoUri,
    )
    // The same file name is reused, so each share overwrites the previous image.
    val directory = File(context.cacheDir, "achievement-shares").apply { mkdirs() }
    val file = File(directory, "vibewalk-achievement.png")
    file.outputStream().use { output ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
    }

    // The authority must match the FileProvider declared in the manifest, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val shareIntent = Intent(Intent.ACTION_SEND)
        .setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(shareIntent, "VibeWalk"))
}

/**
 * Draws a full-screen background, then a translucent rounded card near the bottom holding the
 * title, points badge, description, earned date and app name. Positions are fixed pixel offsets
 * from the card.
 */
private fun renderAchievementStory(
    context: Context,
    achievement: Achievement,
    backgroundPhotoUri: Uri?,
): Bitmap {
    val width = 1080
    val height = 1920
    val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(result)

    val source = decodeShareBackground(context, backgroundPhotoUri)
    drawCenterCrop(canvas, source, RectF(0f, 0f, width.toFloat(), height.toFloat()))

    // With height 1920 the card spans x 56..1024 and y 1480..1805, so it is 968 px wide and 325 px
    // tall.
    val card = RectF(56f, height - 440f, width - 56f, height - 115f)
    val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(148, 0, 0, 0)
    }
    canvas.drawRoundRect(card, 44f, 44f, cardPaint)

    val cardStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        color = Color.argb(46, 255, 255, 255)
    }
    canvas.drawRoundRect(card, 44f, 44f, cardStroke)

    drawWrappedText(
        canvas = canvas,
        text = achievement.title,
        x = card.left + 34f,
        y = card.top + 34f,
        width = (card.width() - 68f).toInt(),
        textSize = 44f,
        color = Color.WHITE,
        typeface = Typeface.DEFAULT_BOLD,
        maxLines = 2,
    )

    val badgeBitmap = BitmapFactory.decodeResource(
        context.resources,
        R.drawable.vw_earned_achievement_points_badge,
    )
    // Gives a 104x104 badge at x 90..194, y 1616..1720.
    val badgeRect = RectF(
        card.left + 34f,
        card.top + 136f,
        card.left + 138f,
        card.top + 240f,
    )
    canvas.drawBitmap(badgeBitmap, null, badgeRect, Paint(Paint.ANTI_ALIAS_FLAG))
    drawWrappedText(
        canvas = canvas,
        text = achievement.points.toString(),
        x = badgeRect.left + 23f,
        y = badgeRect.top + 35f,
        width = (badgeRect.width() - 46f).toInt(),
        textSize = 34f,
        color = Color.rgb(219, 168, 73),
        typeface = Typeface.DEFAULT_BOLD,
        alignment = Layout.Alignment.ALIGN_CENTER,
        maxLines = 1,
    )

    // Falls back to the criteria text when the description is blank.
    val body = achievement.description.ifBlank { achievement.criteriaText }
    drawWrappedText(
        canvas = canvas,
        text = body,
        x = badgeRect.right + 26f,
        y = card.top + 140f,
        width = (card.right - badgeRect.right - 60f).toInt(),
        textSize = 30f,
        color = Color.argb(214, 255, 255, 255),
        maxLines = 3,
    )

    drawWrappedText(
        canvas = canvas,
        text = earnedDateText(achievement.completedAt),
        x = card.left + 34f,
        y = card.bottom - 64f,
        width = (card.width() - 260f).toInt(),
        textSize = 25f,
        color = Color.argb(188, 255, 255, 255),
        typeface = Typeface.DEFAULT_BOLD,
        maxLines = 1,
    )
    drawWrappedText(
        canvas = canvas,
        text = "VibeWalk",
        x = card.right - 210f,
        y = card.bottom - 66f,
        width = 176,
        textSize = 29f,
        color = Color.WHITE,
        typeface = Typeface.DEFAULT_BOLD,
        alignment = Layout.Alignment.ALIGN_OPPOSITE,
        maxLines = 1,
    )

    return result
}

/**
 * Uses the chosen photo when it can be opened and decoded; if the stream or the decoded bitmap is
 * null, the bundled brand image is used. Exceptions from opening the URI propagate to the caller.
 */
private fun decodeShareBackground(context: Context, photoUri: Uri?): Bitmap {
    if (photoUri != null) {
        val selectedPhoto = context.contentResolver.openInputStream(photoUri)?.use { input ->
            BitmapFactory.decodeStream(input)
        }
        if (selectedPhoto != null) return selectedPhoto
    }
    return BitmapFactory.decodeResource(context.resources, R.drawable.vw_vibe_walk_brand_current)
}

private fun drawCenterCrop(canvas: Canvas, bitmap: Bitmap, dest: RectF) {
    // Takes the larger ratio so the image covers dest completely and the overflow is cropped
    // evenly. A 3000x2000 photo into 1080x1920 gives scale max(0.36, 0.96) = 0.96, size 2880x1920,
    // and left -900, so 900 px are cut from each side.
    val scale = max(dest.width() / bitmap.width, dest.height() / bitmap.height)
    val scaledWidth = bitmap.width * scale
    val scaledHeight = bitmap.height * scale
    val left = dest.left + (dest.width() - scaledWidth) / 2f
    val top = dest.top + (dest.height() - scaledHeight) / 2f
    val target = RectF(left, top, left + scaledWidth, top + scaledHeight)
    canvas.drawBitmap(bitmap, null, target, Paint(Paint.ANTI_ALIAS_FLAG))
}

/**
 * Lays out text as a StaticLayout of the given width with its top-left corner at (x, y). Text
 * beyond maxLines is cut and ends with an ellipsis.
 */
private fun drawWrappedText(
    canvas: Canvas,
    text: String,
    x: Float,
    y: Float,
    width: Int,
    textSize: Float,
    color: Int,
    typeface: Typeface = Typeface.DEFAULT,
    alignment: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL,
    maxLines: Int,
) {
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        this.textSize = textSize
        this.typeface = typeface
    }
    val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
        .setAlignment(alignment)
        .setMaxLines(maxLines)
        .setEllipsize(TextUtils.TruncateAt.END)
        .build()
    // save/restore undoes the translation, so later drawing keeps the canvas's original origin.
    canvas.save()
    canvas.translate(x, y)
    layout.draw(canvas)
    canvas.restore()
}

/**
 * Keeps only the part before 'T' of an ISO timestamp and formats that date with the full month
 * name for the device locale. Null or blank input gives an empty string, and text that does not
 * parse is returned unchanged.
 */
internal fun earnedDateText(value: String?): String {
    val raw = value?.substringBefore('T')?.takeIf { it.isNotBlank() } ?: return ""
    return runCatching {
        val date = LocalDate.parse(raw)
        date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.getDefault()))
    }.getOrDefault(raw)
}

private fun googleSignInErrorMessage(error: Throwable): String {
    // Errors that are not ApiException have no status code and use the fallback branch.
    val status = (error as? ApiException)?.statusCode
    // Three status codes get fixed Russian messages; any other error shows its localized message,
    // or a generic English one if that is null.
    return when (status) {
        7 -> "Нет связи с Google Sign-In. Проверьте интернет и Google Play Services."
        10 -> "Google Sign-In не настроен для этой подписи APK. Добавьте SHA-1 текущей debug/release подписи в Firebase для com.example.stepsgameandroid и обновите google-services.json."
        16 -> "Вход через Google отменен."
        else -> error.localizedMessage ?: "Google Sign-In failed"
    }
}
