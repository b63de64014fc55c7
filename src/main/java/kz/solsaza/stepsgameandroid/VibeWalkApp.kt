/*
 * Builds the whole Compose interface from one VibeWalkUiState snapshot that the view model
 * publishes. VibeWalkApp resolves the theme, then routes to onboarding, sign-in or the main
 * screen, which picks an overlay or a bottom-tab screen by a fixed priority. Every screen reads
 * the same state and sends user actions back to VibeWalkViewModel, or to host callbacks for
 * permissions, Google sign-in, pedometer setup and sharing. Screens keep only small local drafts
 * in remember, and all texts go through t for the chosen language. Owned equipment is ordered by a
 * chain of comparators at the end of the file.
 */
package kz.solsaza.stepsgameandroid

import android.app.Activity
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Texts in the user's language; any language other than Ru gets the English text.
 */
fun VibeWalkUiState.t(ru: String, en: String): String =
    if (settings.language == AppLanguage.Ru) ru else en

/**
 * Root composable the host activity renders. Work that needs the activity, such as permission
 * prompts, Google sign-in, pedometer connection and sharing, arrives as callbacks, so every
 * composable below depends only on state, the view model and those lambdas.
 */
@Composable
fun VibeWalkApp(
    viewModel: VibeWalkViewModel,
    onRequestPostNotifications: () -> Unit,
    onRequestGoogleSignIn: () -> Unit,
    onConnectPedometer: () -> Unit,
    onShareAchievement: (Achievement, Uri?) -> Unit,
) {
    // collectAsState is called with no initial value, so uiState is a StateFlow. Each new state it
    // emits recomposes the tree below with that snapshot.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // The effect is keyed on the message text, so it runs again only when that value changes.
    // clearToast in turn lets an identical message shown later count as a fresh change. A null
    // message does nothing.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearToast()
        }
    }
    // Nothing left to close: the activity handles back itself.
    BackHandler {
        // navigateBack reports whether the view model consumed the press. When it did not, the
        // activity is finished. The safe cast yields null when the local context is not itself an
        // Activity, and the press then does nothing.
        if (!viewModel.navigateBack()) (context as? Activity)?.finish()
    }
    // System follows the device's dark mode, read on each composition, so a system switch
    // recomposes with the other scheme. Light and Dark ignore the device.
    val dark = when (state.settings.theme) {
        ThemePreference.System -> isSystemInDarkTheme()
        ThemePreference.Light -> false
        ThemePreference.Dark -> true
    }
    // The stock Material 3 light and dark schemes are used unchanged; no custom colours are
    // applied.
    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
        Surface(modifier = Modifier.fillMaxSize()) {
            // Branch order is the gate: onboarding is checked before authentication, so a
            // signed-in user whose onboarding flag is false still sees onboarding, and sign-in
            // appears only once onboarding is done.
            when {
                !state.settings.onboardingCompleted -> Onboarding(
                    state = state,
                    viewModel = viewModel,
                    onConnectPedometer = onConnectPedometer,
                    onRequestPostNotifications = onRequestPostNotifications,
                )
                !state.isAuthenticated -> SignIn(
                    state = state,
                    viewModel = viewModel,
                    onRequestGoogleSignIn = onRequestGoogleSignIn,
                )
                else -> MainScreen(
                    state = state,
                    viewModel = viewModel,
                    onConnectPedometer = onConnectPedometer,
                    onRequestPostNotifications = onRequestPostNotifications,
                    onShareAchievement = onShareAchievement,
                )
            }
        }
    }
}

/**
 * Scrolling column with 16dp padding and 8dp gaps that wraps every full screen. Helpers such as
 * CampaignDetail, Friends, FriendProfileScreen and EquipmentStore emit into a caller's Page, so
 * their items stack in that same column.
 */
@Composable
private fun Page(content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the padding lies inside the scrolled area and moves
    // with the content instead of staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

@Composable
private fun Heading(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleLarge,
    )
}

/**
 * Full-width button used for most actions. enabled defaults to true, and onClick is last so
 * callers can pass it as a trailing lambda.
 */
@Composable
private fun Action(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
    ) {
        Text(text)
    }
}

/**
 * Picture only: contentDescription is null, so accessibility services skip it. Size defaults to
 * 48dp.
 */
@Composable
private fun Pic(res: Int, size: Dp = 48.dp) {
    Image(
        painter = painterResource(res),
        contentDescription = null,
        modifier = Modifier.size(size),
    )
}

/**
 * Uses the lambda form of progress, so the indicator reads the ratio when it draws. The value is
 * passed through as given by callers such as goalRatio and progressRatio.
 */
@Composable
private fun Progress(ratio: Float) {
    LinearProgressIndicator(
        progress = { ratio },
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Generic list row. A null image draws no picture, a null onClick leaves the row unclickable, a
 * blank subtitle is hidden, and trailing holds content at the right edge, such as Delete or Equip
 * buttons.
 */
@Composable
private fun Item(
    image: Int?,
    title: String,
    subtitle: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: @Composable () -> Unit = {},
) {
    // The clickable modifier is added only when a handler exists, so rows without one show no
    // ripple and take no taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        image?.let { Pic(it, 40.dp) }
        // weight(1f) gives the text column all width the image and trailing content leave, which
        // pins the trailing content to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
            )
            // Empty or whitespace-only subtitles are skipped, so, for example, a notification with
            // a blank body shows its title alone.
            subtitle?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        trailing()
    }
}

/**
 * The whole row is the toggle target. The Switch gets a null onCheckedChange, so it only shows the
 * value, and a tap reaches onChange once, through the row.
 */
@Composable
private fun Toggle(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, onValueChange = onChange)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
        )
        Switch(
            checked = checked,
            onCheckedChange = null,
        )
    }
}

/**
 * Shows one step at a time by state.onboardingStep and ends with one shared button that calls
 * advanceOnboarding. The pedometer and notification buttons only call the host callbacks and do
 * not move to the next step.
 */
@Composable
private fun Onboarding(
    state: VibeWalkUiState,
    viewModel: VibeWalkViewModel,
    onConnectPedometer: () -> Unit,
    onRequestPostNotifications: () -> Unit,
) {
    Page {
        Pic(R.drawable.vw_vibe_walk_brand_current, 96.dp)
        when (state.onboardingStep) {
            OnboardingStep.Language -> {
                Heading(state.t("Выберите язык", "Choose language"))
                // One button per AppLanguage entry, with a check mark on the current one. Because
                // t reads settings.language, every text here switches as soon as the new setting
                // reaches state.
                AppLanguage.entries.forEach { language ->
                    OutlinedButton(
                        onClick = { viewModel.selectLanguage(language) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(if (state.settings.language == language) "✓ ${language.title}" else language.title)
                    }
                }
            }
            OnboardingStep.Walk -> {
                Heading(state.t("Гуляйте", "Walk"))
                Text(
                    text = state.t(
                        ru = "Каждый шаг двигает кампанию, квесты и достижения.",
                        en = "Every step moves your campaign, quests and achievements.",
                    ),
                )
            }
            OnboardingStep.Health -> {
                Heading("Health Connect")
                Text(
                    text = state.t(
                        ru = "Шагомер читает шаги, дистанцию, этажи и калории из Health Connect.",
                        en = "The pedometer reads steps, distance, floors and calories from Health Connect.",
                    ),
                )
                Action(
                    text = state.t("Подключить шагомер", "Connect pedometer"),
                    onClick = onConnectPedometer,
                )
            }
            OnboardingStep.Notifications -> {
                Heading(state.t("Уведомления", "Notifications"))
                Text(
                    text = state.t(
                        ru = "Сообщим о наградах и новых квестах.",
                        en = "We will tell you about rewards and new quests.",
                    ),
                )
                Action(
                    text = state.t("Разрешить уведомления", "Allow notifications"),
                    onClick = onRequestPostNotifications,
                )
            }
        }
        // Shown on every step. On Notifications it reads Start instead of Next, though it calls
        // the same advanceOnboarding.
        Action(
            text = if (state.onboardingStep == OnboardingStep.Notifications) {
                state.t("Начать", "Start")
            } else {
                state.t("Далее", "Next")
            },
            onClick = viewModel::advanceOnboarding,
        )
    }
}

/**
 * The email and password drafts live in the view model: each keystroke goes through
 * updateAuthEmail or updateAuthPassword, and the fields show the values that come back in state.
 */
@Composable
private fun SignIn(
    state: VibeWalkUiState,
    viewModel: VibeWalkViewModel,
    onRequestGoogleSignIn: () -> Unit,
) {
    Page {
        Pic(R.drawable.vw_vibe_walk_brand_current, 96.dp)
        Heading(state.t("Вход", "Sign in"))
        OutlinedTextField(
            value = state.authEmail,
            onValueChange = viewModel::updateAuthEmail,
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = state.authPassword,
            onValueChange = viewModel::updateAuthPassword,
            label = { Text(state.t("Пароль", "Password")) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        // authMessage is shown in the error colour whenever it is non-null, and nothing is shown
        // when it is null.
        state.authMessage?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Every auth action, Google included, is disabled while isAuthenticating is true, so none
        // of these buttons can start a second request while one is running.
        val idle = !state.isAuthenticating
        Action(
            text = state.t("Войти по email", "Sign in with email"),
            enabled = idle,
            onClick = viewModel::signInEmail,
        )
        Action(
            text = state.t("Зарегистрироваться", "Register"),
            enabled = idle,
            onClick = viewModel::registerEmail,
        )
        Action(
            text = state.t("Сбросить пароль", "Reset password"),
            enabled = idle,
            onClick = viewModel::resetPassword,
        )
        Action(
            text = state.t("Войти через Google", "Sign in with Google"),
            enabled = idle,
            onClick = onRequestGoogleSignIn,
        )
        // Dev sign-in exists only in builds where ALLOWS_DEV_AUTH is true; in others the button is
        // never composed.
        if (BuildConfig.ALLOWS_DEV_AUTH) {
            Action(
                text = state.t("Dev-вход", "Dev sign-in"),
                enabled = idle,
                onClick = viewModel::signInDev,
            )
        }
    }
}

/**
 * Main layout after sign-in: a bottom bar with every BottomTab, a content area chosen by priority,
 * and the delete-account dialog drawn on top when requested.
 */
@Composable
private fun MainScreen(
    state: VibeWalkUiState,
    viewModel: VibeWalkViewModel,
    onConnectPedometer: () -> Unit,
    onRequestPostNotifications: () -> Unit,
    onShareAchievement: (Achievement, Uri?) -> Unit,
) {
    Scaffold(
        bottomBar = {
            NavigationBar {
                // Labels come from each tab's titleRu and titleEn through t, and icons come from
                // tabIcon. Selecting a tab only calls selectTab, and the highlight follows
                // state.selectedTab.
                BottomTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = state.selectedTab == tab,
                        onClick = { viewModel.selectTab(tab) },
                        icon = {
                            Icon(
                                painter = painterResource(tabIcon(tab)),
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                            )
                        },
                        label = { Text(state.t(tab.titleRu, tab.titleEn)) },
                    )
                }
            }
        },
    ) { padding ->
        Box(modifier = Modifier.padding(padding)) {
            // Copied into a local so the non-null branch below can pass it on as an Achievement
            // without a null check.
            val achievement = state.selectedAchievement
            // Priority order: an open achievement beats help, help beats equipment, and those
            // three beat the tabs. So opening help on the Quests tab covers it while the bottom
            // bar stays. The else branch is reached only for BottomTab.Profile, since tabIcon
            // shows the enum has four entries.
            when {
                achievement != null -> AchievementDetail(
                    state = state,
                    achievement = achievement,
                    onShareAchievement = onShareAchievement,
                )
                state.showsHelp -> Help(state, viewModel)
                state.showsEquipment -> EquipmentScreen(state, viewModel)
                state.selectedTab == BottomTab.Today -> Today(
                    state = state,
                    viewModel = viewModel,
                    onConnectPedometer = onConnectPedometer,
                )
                state.selectedTab == BottomTab.Quests -> Quests(state, viewModel)
                state.selectedTab == BottomTab.Achievements -> Achievements(state, viewModel)
                else -> Profile(
                    state = state,
                    viewModel = viewModel,
                    onRequestPostNotifications = onRequestPostNotifications,
                )
            }
        }
    }
    // Composed outside the Scaffold so it floats over any tab. Tapping outside or Cancel calls
    // showDeleteConfirmation(false), and Delete is disabled while isDeletingAccount is true, so
    // one dialog sends at most one delete at a time.
    if (state.showsDeleteConfirmation) {
        AlertDialog(
            onDismissRequest = { viewModel.showDeleteConfirmation(false) },
            title = { Text(state.t("Удалить аккаунт?", "Delete account?")) },
            text = {
                Text(
                    text = state.t(
                        ru = "Прогресс будет удален без возможности восстановления.",
                        en = "Your progress will be deleted for good.",
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = viewModel::deleteAccount,
                    enabled = !state.isDeletingAccount,
                ) {
                    Text(state.t("Удалить", "Delete"))
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.showDeleteConfirmation(false) }) {
                    Text(state.t("Отмена", "Cancel"))
                }
            },
        )
    }
}

/**
 * The when has no else, so it is exhaustive over BottomTab. A new tab entry stops compiling until
 * it gets an icon here.
 */
private fun tabIcon(tab: BottomTab): Int = when (tab) {
    BottomTab.Today -> R.drawable.vw_vibe_walk_steps
    BottomTab.Quests -> R.drawable.vw_15_map
    BottomTab.Achievements -> R.drawable.vw_12_medal
    BottomTab.Profile -> R.drawable.vw_avatar_default
}

/**
 * Inline editor card holding its own draft text. remember has no key, so the draft is seeded from
 * initial once and later changes to initial are ignored while the card stays composed. onSave gets
 * the raw text, and parsing is the caller's job.
 */
@Composable
private fun Editor(
    state: VibeWalkUiState,
    title: String,
    initial: String,
    keyboardType: KeyboardType,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    Card {
        var value by remember { mutableStateOf(initial) }
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(title) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { onSave(value) }) {
                    Text(state.t("Сохранить", "Save"))
                }
                OutlinedButton(onClick = onDismiss) {
                    Text(state.t("Отмена", "Cancel"))
                }
            }
        }
    }
}

/**
 * Today tab: four metric tiles, daily goal progress, sync status and actions, the goal editor, and
 * the visible notifications, all from state.metrics, settings and bootstrap.
 */
@Composable
private fun Today(
    state: VibeWalkUiState,
    viewModel: VibeWalkViewModel,
    onConnectPedometer: () -> Unit,
) {
    Page {
        val metrics = state.metrics
        Text(state.bootstrap.heroThought)
        // Only the Steps tile has a handler, which opens the goal editor. Distance is metres
        // divided by 1000 with two decimals under Locale.US, so 1234 m shows as "1.23 km" with a
        // dot on any device locale.
        val tiles = listOf(
            MetricItem(
                title = state.t("Шаги", "Steps"),
                value = metrics.steps.toString(),
                icon = R.drawable.vw_vibe_walk_steps,
                onClick = { viewModel.showDailyGoalEditor(true) },
            ),
            MetricItem(
                title = state.t("Дистанция", "Distance"),
                value = String.format(java.util.Locale.US, "%.2f km", metrics.distanceMeters / 1000.0),
                icon = R.drawable.vw_15_map,
            ),
            MetricItem(
                title = state.t("Этажи", "Floors"),
                value = metrics.flights.toString(),
                icon = R.drawable.vw_quest_calendar,
            ),
            MetricItem(
                title = state.t("Калории", "Calories"),
                value = "${metrics.activeEnergyKcal} kcal",
                icon = R.drawable.vw_quest_clock,
            ),
        )
        // chunked(2) gives two rows of two. weight(1f) splits each row evenly, and a lone tile in
        // a last row would take the full width.
        tiles.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { item ->
                    Card(
                        modifier = Modifier
                            .weight(1f)
                            .then(item.onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier),
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Pic(item.icon, 32.dp)
                            Text(
                                text = item.title,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Text(
                                text = item.value,
                                style = MaterialTheme.typography.titleLarge,
                            )
                        }
                    }
                }
            }
        }
        // Goal text and bar read the same metrics.steps and goal, but the bar uses
        // metrics.goalRatio, not a ratio computed here.
        val goal = state.settings.dailyStepGoal
        Text(state.t("Цель: ${metrics.steps} / $goal", "Goal: ${metrics.steps} / $goal"))
        Progress(metrics.goalRatio)
        Text(
            text = when (state.syncStatus) {
                SyncStatus.Idle -> state.t("Синхронизировано", "Up to date")
                SyncStatus.Loading -> state.t("Загрузка…", "Loading…")
                SyncStatus.Syncing -> state.t("Синхронизация…", "Syncing…")
                SyncStatus.Offline -> state.t("Нет связи с сервером", "Offline")
                SyncStatus.Failed -> state.t("Синхронизация не удалась", "Sync failed")
            },
        )
        Action(
            text = state.t("Синхронизировать", "Sync now"),
            onClick = viewModel::syncNow,
        )
        Action(
            text = state.t("Обновить", "Refresh"),
            onClick = viewModel::refreshBootstrap,
        )
        // Any permission state other than Connected shows the connect button again, so a revoked
        // or never-granted permission can be reconnected from here.
        if (state.healthPermissionState != HealthPermissionState.Connected) {
            Action(
                text = state.t("Подключить шагомер", "Connect pedometer"),
                onClick = onConnectPedometer,
            )
        }
        // The editor replaces the Edit button while showsDailyGoalEditor is true. On save,
        // non-digits are dropped before parsing: "12 000" becomes 12000, while "abc" or a digit
        // string too large for Int gives null, and the current goal is sent again.
        if (state.showsDailyGoalEditor) {
            Editor(
                state = state,
                title = state.t("Дневная цель", "Daily goal"),
                initial = goal.toString(),
                keyboardType = KeyboardType.Number,
                onSave = { viewModel.updateDailyGoal(it.filter(Char::isDigit).toIntOrNull() ?: goal) },
                onDismiss = { viewModel.showDailyGoalEditor(false) },
            )
        } else {
            Action(state.t("Изменить цель", "Edit daily goal")) {
                viewModel.showDailyGoalEditor(true)
            }
        }
        // Only notifications returned by visibleNotifications are listed. The optional icon key
        // goes through drawableForAssetKey, and a blank body leaves the row with its title only.
        visibleNotifications(state.bootstrap.notifications).forEach { notification ->
            Item(
                image = drawableForAssetKey(notification.icon),
                title = notification.title,
                subtitle = notification.body,
            )
        }
    }
}

/**
 * Quests tab in three modes by priority: a selected campaign shows its detail, else a selected
 * group lists its campaigns, else the projected overview of active quests, featured rows, groups
 * and categories.
 */
@Composable
private fun Quests(state: VibeWalkUiState, viewModel: VibeWalkViewModel) {
    Page {
        val campaigns = state.bootstrap.campaigns
        val selected = state.selectedCampaign
        val groupId = state.selectedCampaignGroupId
        when {
            selected != null -> CampaignDetail(state, viewModel, selected)
            groupId != null -> {
                // The heading is the title of the first campaign whose id equals groupId, or empty
                // text when none matches. The list itself comes from campaignsForGroup.
                Heading(campaigns.firstOrNull { it.id == groupId }?.title.orEmpty())
                CampaignProjectionService.campaignsForGroup(campaigns, groupId).forEach {
                    CategoryRow(it, viewModel)
                }
            }
            else -> {
                // remember is keyed on bootstrap, so the projection is rebuilt only when a
                // different bootstrap value arrives, not on tab changes or other state updates.
                val projection = remember(state.bootstrap) {
                    CampaignProjectionService.makeProjection(campaigns, state.bootstrap.activeCampaign?.id)
                }
                // Daily and weekly quest sections appear only when the projection has an active
                // campaign. Featured, groups and campaigns always follow.
                projection.activeCampaign?.let { active ->
                    Heading(active.title)
                    Text(
                        text = state.t("Ежедневные квесты", "Daily quests"),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    projection.activeDailyQuests.forEach { QuestRow(it.quest) }
                    Text(
                        text = state.t("Недельные квесты", "Weekly quests"),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    projection.activeWeeklyQuests.forEach { QuestRow(it.quest) }
                }
                Heading(state.t("Рекомендуем", "Featured"))
                projection.featuredCampaignRows.forEach { CategoryRow(it, viewModel) }
                Heading(state.t("Группы", "Groups"))
                // Group rows show their campaign count as the subtitle and open the group by
                // row.id, which then drives the groupId branch above.
                projection.campaignGroupRows.forEach { row ->
                    Item(
                        image = drawableForAssetKey(row.group.iconAssetKey),
                        title = row.group.title,
                        subtitle = row.campaignCount.toString(),
                        onClick = { viewModel.showCampaignGroup(row.id) },
                    )
                }
                Heading(state.t("Кампании", "Campaigns"))
                projection.categoryRows.forEach { CategoryRow(it, viewModel) }
            }
        }
    }
}

/**
 * Row plus bar for one campaign, with a subtitle such as "3/10" from completedCount and
 * totalCount. A tap passes the campaign to showCampaign.
 */
@Composable
private fun CategoryRow(row: CampaignCategoryRow, viewModel: VibeWalkViewModel) {
    Column {
        Item(
            image = drawableForAssetKey(row.campaign.iconAssetKey),
            title = row.campaign.title,
            subtitle = "${row.completedCount}/${row.totalCount}",
            onClick = { viewModel.showCampaign(row.campaign) },
        )
        Progress(row.progressRatio)
    }
}

/**
 * The remaining text, when present, goes on a second subtitle line under the criteria. A null
 * remainingText adds nothing.
 */
@Composable
private fun QuestRow(quest: Quest) {
    Column {
        Item(
            image = R.drawable.vw_quest_clock,
            title = quest.title,
            subtitle = quest.criteriaText + (quest.remainingText?.let { "\n$it" } ?: ""),
        )
        Progress(quest.progressRatio)
    }
}

/**
 * Emits into the Quests Page column. The status branch order matters: active and unlocked shows a
 * label, then unlocked offers Select, then a currency unlock shows the balance and price, and
 * anything else reads as locked.
 */
@Composable
private fun CampaignDetail(state: VibeWalkUiState, viewModel: VibeWalkViewModel, campaign: Campaign) {
    Pic(drawableForAssetKey(campaign.iconAssetKey), 96.dp)
    Heading(campaign.title)
    Text(campaign.description)
    // Author text appears only when hasDisplayContent is true, joining whichever of name and
    // description are non-null with a newline.
    campaign.author?.takeIf { it.hasDisplayContent }?.let { author ->
        Text(
            text = listOfNotNull(author.name, author.description).joinToString("\n"),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Text("${campaign.completedAchievementCount}/${campaign.totalAchievementCount}")
    Progress(campaign.progressRatio)
    when {
        // Both checks are needed: an active campaign that is not unlocked falls through to the
        // unlock or locked branches.
        state.bootstrap.activeCampaign?.id == campaign.id && campaign.isUnlocked -> {
            Text(state.t("Активная кампания", "Active campaign"))
        }
        campaign.isUnlocked -> {
            Action(state.t("Выбрать кампанию", "Select campaign")) {
                viewModel.selectCampaign(campaign)
            }
        }
        campaign.canUnlockWithCurrency -> {
            Text(state.t("Баланс: ", "Balance: ") + state.bootstrap.wallet.softCurrencyBalance)
            // A missing softPrice is shown as 0 in the button label, in both languages.
            Action(state.t("Открыть за ${campaign.softPrice ?: 0}", "Unlock for ${campaign.softPrice ?: 0}")) {
                viewModel.unlockCampaign(campaign)
            }
        }
        else -> Text(state.t("Кампания закрыта", "Campaign locked"))
    }
    campaign.achievements.forEach { AchievementRow(it, viewModel) }
}

/**
 * The icon is a medal once completed, else the category picture. A tap calls selectAchievement,
 * and MainScreen shows AchievementDetail whenever state.selectedAchievement is non-null.
 */
@Composable
private fun AchievementRow(achievement: Achievement, viewModel: VibeWalkViewModel) {
    Column {
        Item(
            image = if (achievement.isCompleted) R.drawable.vw_12_medal else R.drawable.vw_passive_achievement_category,
            title = achievement.title,
            subtitle = "${achievement.criteriaText} · ${achievement.points}",
            onClick = { viewModel.selectAchievement(achievement) },
        )
        Progress(achievement.progressRatio)
    }
}

/**
 * Same bootstrap-keyed projection as Quests. Shows one earned section when selectedEarnedSectionId
 * matches an id, else the points total and the section list.
 */
@Composable
private fun Achievements(state: VibeWalkUiState, viewModel: VibeWalkViewModel) {
    Page {
        val projection = remember(state.bootstrap) {
            CampaignProjectionService.makeProjection(state.bootstrap.campaigns, state.bootstrap.activeCampaign?.id)
        }
        // An id that no longer matches any section, for instance after a new bootstrap, yields
        // null and falls back to the overview rather than an empty page.
        val section = projection.earnedAchievementSections.firstOrNull { it.id == state.selectedEarnedSectionId }
        if (section != null) {
            Heading(section.campaign.title)
            section.achievements.forEach { AchievementRow(it.achievement, viewModel) }
        } else {
            Heading(state.t("Заработанные достижения", "Earned achievements"))
            Item(
                image = R.drawable.vw_earned_achievement_points_badge,
                title = state.t("Очки", "Points"),
                subtitle = projection.totalPoints.toString(),
            )
            projection.earnedAchievementSections.forEach { earned ->
                Item(
                    image = drawableForAssetKey(earned.campaign.iconAssetKey),
                    title = earned.campaign.title,
                    subtitle = if (earned.hidesTotalCount) {
                        earned.earnedCount.toString()
                    } else {
                        "${earned.earnedCount}/${earned.totalCount}"
                    },
                    onClick = { viewModel.showEarnedSection(earned.id) },
                )
            }
        }
    }
}

/**
 * The chosen photo is local state, so it is lost when the detail leaves composition. GetContent
 * returns null on cancel, so cancelling after an earlier pick clears the photo. Share passes
 * whatever photo is current, possibly null.
 */
@Composable
private fun AchievementDetail(
    state: VibeWalkUiState,
    achievement: Achievement,
    onShareAchievement: (Achievement, Uri?) -> Unit,
) {
    Page {
        var photo by remember { mutableStateOf<Uri?>(null) }
        val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { photo = it }
        Pic(R.drawable.vw_earned_achievement_points_badge, 96.dp)
        Heading(achievement.title)
        Text(achievement.description)
        Text(achievement.criteriaText)
        Text(state.t("Очки: ${achievement.points}", "Points: ${achievement.points}"))
        // Nothing is shown when earnedDateText returns an empty string, for example when there is
        // no completion date.
        earnedDateText(achievement.completedAt).takeIf { it.isNotEmpty() }?.let { Text(it) }
        // The value pair and bar appear only while the achievement is incomplete.
        if (!achievement.isCompleted) {
            Text("${achievement.currentValue} / ${achievement.targetValue}")
            Progress(achievement.progressRatio)
        }
        Action(
            text = if (photo == null) {
                state.t("Выбрать фото", "Choose photo")
            } else {
                state.t("Фото выбрано", "Photo chosen")
            },
            onClick = { picker.launch("image/*") },
        )
        Action(state.t("Поделиться", "Share")) { onShareAchievement(achievement, photo) }
    }
}

/**
 * Profile tab. An open friend profile has first priority, then profileRoute. Character and plain
 * routes that share a screen, such as CharacterName and Name, render the same content. Any route
 * not listed falls to the settings overview.
 */
@Composable
private fun Profile(
    state: VibeWalkUiState,
    viewModel: VibeWalkViewModel,
    onRequestPostNotifications: () -> Unit,
) {
    Page {
        val profile = state.bootstrap.profile
        val friend = state.friendProfile
        when {
            friend != null -> FriendProfileScreen(state, viewModel, friend)
            state.profileRoute == ProfileRoute.Character -> {
                Pic(drawableForAssetKey(profile.avatarAssetKey), 120.dp)
                Heading(profile.displayName)
                profile.title?.let { Text(it) }
                Text(
                    text = state.t("Шаги за всё время: ", "Lifetime steps: ") +
                        state.bootstrap.lifetimeStats.steps,
                )
                Action(state.t("Изменить имя", "Change name")) {
                    viewModel.showProfileRoute(ProfileRoute.CharacterName)
                }
                Action(state.t("Выбрать аватар", "Choose avatar")) {
                    viewModel.showProfileRoute(ProfileRoute.CharacterAvatar)
                }
                Action(state.t("Выбрать титул", "Choose title")) {
                    viewModel.showProfileRoute(ProfileRoute.CharacterTitle)
                }
                Action(state.t("Друзья (${profile.friendCount})", "Friends (${profile.friendCount})")) {
                    viewModel.showProfileRoute(ProfileRoute.CharacterFriends)
                }
                Action(state.t("Экипировка", "Equipment")) { viewModel.showEquipment(true) }
            }
            state.profileRoute == ProfileRoute.CharacterName || state.profileRoute == ProfileRoute.Name -> {
                // The draft is seeded once from displayName, and each edit is passed through
                // sanitizePlayerNameDraft before it is stored, so the field shows only the
                // sanitized text. Save sends the draft as it stands.
                var name by remember { mutableStateOf(profile.displayName) }
                Heading(state.t("Имя", "Name"))
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = Validation.sanitizePlayerNameDraft(it) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
                Action(state.t("Сохранить имя", "Save name")) { viewModel.saveDisplayName(name) }
            }
            state.profileRoute == ProfileRoute.CharacterAvatar || state.profileRoute == ProfileRoute.Avatar -> {
                state.bootstrap.avatarCatalog.sections(state.settings.language).forEach { section ->
                    Heading(section.title)
                    section.avatars.forEach { avatar ->
                        val selected = avatar.isSelected || avatar.assetKey == profile.avatarAssetKey
                        Item(
                            image = drawableForAssetKey(avatar.assetKey),
                            title = avatar.name ?: avatar.assetKey,
                            subtitle = if (selected) "✓" else null,
                            onClick = { viewModel.selectAvatar(avatar) },
                        )
                    }
                }
            }
            state.profileRoute == ProfileRoute.CharacterTitle || state.profileRoute == ProfileRoute.Title -> {
                Heading(state.t("Титул", "Title"))
                // The No title row passes null to selectPlayerTitle. The catalog rows pass their
                // id and carry a check mark when isSelected.
                Item(
                    image = null,
                    title = state.t("Без титула", "No title"),
                    subtitle = null,
                    onClick = { viewModel.selectPlayerTitle(null) },
                )
                profile.availableTitles.forEach { title ->
                    Item(
                        image = null,
                        title = (if (title.isSelected) "✓ " else "") + title.name,
                        subtitle = title.description,
                        onClick = { viewModel.selectPlayerTitle(title.id) },
                    )
                }
            }
            state.profileRoute == ProfileRoute.CharacterFriends || state.profileRoute == ProfileRoute.Friends -> {
                Friends(state, viewModel)
            }
            else -> {
                // The subtitle falls back to the email when the profile has no title.
                Item(
                    image = drawableForAssetKey(profile.avatarAssetKey),
                    title = profile.displayName,
                    subtitle = profile.title ?: profile.email,
                )
                Action(state.t("Персонаж", "Character")) { viewModel.showProfileRoute(ProfileRoute.Character) }
                Action(state.t("Друзья", "Friends")) { viewModel.showProfileRoute(ProfileRoute.Friends) }
                Action(state.t("Экипировка", "Equipment")) { viewModel.showEquipment(true) }
                Text(
                    text = state.t("Язык", "Language"),
                    style = MaterialTheme.typography.titleMedium,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppLanguage.entries.forEach { language ->
                        OutlinedButton(onClick = { viewModel.selectLanguage(language) }) {
                            Text(if (state.settings.language == language) "✓ ${language.title}" else language.title)
                        }
                    }
                }
                Text(
                    text = state.t("Тема", "Theme"),
                    style = MaterialTheme.typography.titleMedium,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    ThemePreference.entries.forEach { theme ->
                        val title = state.t(theme.titleRu, theme.titleEn)
                        OutlinedButton(onClick = { viewModel.selectTheme(theme) }) {
                            Text(if (state.settings.theme == theme) "✓ $title" else title)
                        }
                    }
                }
                // Switching on asks the host for the notification permission and does not set the
                // flag here. Switching off calls setNotificationsEnabled(false) directly.
                Toggle(
                    text = state.t("Уведомления", "Notifications"),
                    checked = state.settings.notificationsEnabled,
                ) { enabled ->
                    if (enabled) onRequestPostNotifications() else viewModel.setNotificationsEnabled(false)
                }
                Toggle(
                    text = state.t("Публичный профиль", "Public profile"),
                    checked = state.settings.isPublicProfile,
                    onChange = viewModel::updatePublicProfile,
                )
                // Shown only when ALLOWS_API_BASE_URL_SETTINGS is set. The editor starts empty
                // when no override exists, and the raw text goes to updateApiBaseUrl.
                if (BuildConfig.ALLOWS_API_BASE_URL_SETTINGS) {
                    if (state.showsApiBaseUrlEditor) {
                        Editor(
                            state = state,
                            title = "API URL",
                            initial = state.settings.apiBaseUrlOverride.orEmpty(),
                            keyboardType = KeyboardType.Uri,
                            onSave = viewModel::updateApiBaseUrl,
                            onDismiss = { viewModel.showApiBaseUrlEditor(false) },
                        )
                    } else {
                        Action("API URL") { viewModel.showApiBaseUrlEditor(true) }
                    }
                }
                Action(state.t("Помощь", "Help")) { viewModel.showHelp(true) }
                Action(
                    text = state.t("Выйти", "Sign out"),
                    onClick = viewModel::signOut,
                )
                // Only opens the confirmation dialog. The delete itself runs from that dialog in
                // MainScreen.
                OutlinedButton(
                    onClick = { viewModel.showDeleteConfirmation(true) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(state.t("Удалить аккаунт", "Delete account"))
                }
            }
        }
    }
}

/**
 * Emits into the Profile Page column. The friend ID draft is local and reset when this leaves
 * composition, and addFriend gets the text exactly as typed.
 */
@Composable
private fun Friends(state: VibeWalkUiState, viewModel: VibeWalkViewModel) {
    val clipboard = LocalClipboardManager.current
    var code by remember { mutableStateOf("") }
    Heading(state.t("Друзья", "Friends"))
    // Without a friendCode the own ID line and Copy button are omitted. Copy writes the code to
    // the clipboard before the view model shows its toast.
    state.bootstrap.profile.friendCode?.let { friendCode ->
        Text(state.t("Ваш ID: ", "Your ID: ") + friendCode)
        Action(state.t("Скопировать ID", "Copy code")) {
            clipboard.setText(AnnotatedString(friendCode))
            viewModel.showFriendCodeCopiedToast()
        }
    }
    OutlinedTextField(
        value = code,
        onValueChange = { code = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(state.t("ID друга", "Friend ID")) },
        singleLine = true,
    )
    // Add is disabled while isLoadingFriends is true. Refresh stays enabled.
    Action(
        text = state.t("Добавить друга", "Add friend"),
        enabled = !state.isLoadingFriends,
    ) {
        viewModel.addFriend(code)
    }
    Action(
        text = state.t("Обновить", "Refresh"),
        onClick = viewModel::refreshFriendsScreen,
    )
    // Subtitles join the title name and points with " · ", so a friend without a title shows only
    // the points. Row taps and the trailing Delete both use friendshipId, and Delete runs with no
    // confirmation.
    state.friends.forEach { friend ->
        Item(
            image = drawableForAssetKey(friend.avatar?.assetKey),
            title = friend.displayName.orEmpty(),
            subtitle = listOfNotNull(friend.selectedTitle?.name, "${friend.achievementPoints}").joinToString(" · "),
            onClick = { viewModel.openFriendProfile(friend.friendshipId) },
        ) {
            TextButton(onClick = { viewModel.deleteFriend(friend.friendshipId) }) {
                Text(state.t("Удалить", "Delete"))
            }
        }
    }
}

/**
 * Emits into the Profile Page column while friendProfile is non-null. Missing avatar, name or
 * title values fall back to the default drawable, empty text or no line.
 */
@Composable
private fun FriendProfileScreen(state: VibeWalkUiState, viewModel: VibeWalkViewModel, friend: FriendProfile) {
    Pic(drawableForAssetKey(friend.user.avatar?.assetKey), 120.dp)
    Heading(friend.user.displayName.orEmpty())
    friend.user.selectedTitle?.name?.let { Text(it) }
    Text(state.t("Очки: ", "Points: ") + friend.user.achievementPoints)
    Text(state.t("Шаги за всё время: ", "Lifetime steps: ") + friend.lifetimeStats.steps)
    // Equipped items take their picture from the slot kind's default drawable, not from the item.
    friend.equipment.equippedItems().forEach {
        Item(
            image = EquipmentSlotKind.fromRawValue(it.item.slot).defaultDrawable,
            title = it.item.name,
            subtitle = it.item.rarity,
        )
    }
    // A null totalCount is shown as 0, so "2/0" is possible; hidesTotalCount shows only the earned
    // count.
    friend.earnedAchievementSections.forEach { section ->
        Item(
            image = drawableForAssetKey(section.iconAssetKey),
            title = section.title,
            subtitle = if (section.hidesTotalCount) {
                "${section.earnedCount}"
            } else {
                "${section.earnedCount}/${section.totalCount ?: 0}"
            },
        )
    }
    friend.recentAchievements.forEach {
        Item(
            image = R.drawable.vw_12_medal,
            title = it.title.orEmpty(),
            subtitle = it.description,
        )
    }
    Action(
        text = state.t("Обновить", "Refresh"),
        onClick = viewModel::refreshFriendsScreen,
    )
    Action(state.t("Удалить друга", "Delete friend")) { viewModel.deleteFriend(friend.friendshipId) }
    // Back calls closeFriendProfile; Profile leaves this screen once state.friendProfile becomes
    // null.
    Action(
        text = state.t("Назад", "Back"),
        onClick = viewModel::closeFriendProfile,
    )
}

/**
 * Equipment overlay in three modes by priority: the store, a managed slot or collection list of
 * owned items, or the overview of slot tiles and collections. The balance line stays on top in all
 * three.
 */
@Composable
private fun EquipmentScreen(state: VibeWalkUiState, viewModel: VibeWalkViewModel) {
    Page {
        val equipment = state.bootstrap.equipment
        val managedSlot = state.equipmentManagementSlot
        val managedCollection = state.equipmentManagementCollectionAlias
        Text(state.t("Баланс: ", "Balance: ") + state.bootstrap.wallet.softCurrencyBalance)
        when {
            state.showsEquipmentStore -> EquipmentStore(state, viewModel)
            // When both are set, the slot filter wins and the collection alias is ignored.
            managedSlot != null || managedCollection != null -> {
                val owned = equipment.inventory
                    .filter {
                        if (managedSlot != null) {
                            it.item.slot == managedSlot
                        } else {
                            it.item.collection?.alias == managedCollection
                        }
                    }
                    .sortedWith(
                        comparator = ThenByNameComparator(
                            baseComparator = ThenByRarityComparator(
                                baseComparator = EquippedFirstComparator(equipment),
                                model = viewModel,
                            ),
                        ),
                    )
                // The heading is the slot's category title, else the first owned item's collection
                // name, and empty when the filtered list is empty.
                Heading(
                    text = managedSlot?.let { EquipmentSlotKind.fromRawValue(it).categoryTitle(state) }
                        ?: owned.firstOrNull()?.item?.collection?.name.orEmpty(),
                )
                if (owned.isEmpty()) Text(state.t("Пока нет вещей", "No items yet"))
                owned.forEach { entry ->
                    val slot = entry.item.slot
                    val equipped = equipment.isEquipped(entry)
                    Item(
                        image = EquipmentSlotKind.fromRawValue(slot).defaultDrawable,
                        title = entry.item.name,
                        subtitle = entry.item.rarity,
                    ) {
                        // Tapping an equipped item sends null for its slot, to unequip it.
                        // Otherwise it sends the entry's userEquipmentItemId. The button is
                        // disabled while isEquippingEquipmentSlot reports that slot busy.
                        TextButton(
                            onClick = {
                                viewModel.equipEquipment(slot, if (equipped) null else entry.userEquipmentItemId)
                            },
                            enabled = !viewModel.isEquippingEquipmentSlot(slot),
                        ) {
                            Text(if (equipped) state.t("Снять", "Unequip") else state.t("Надеть", "Equip"))
                        }
                    }
                }
            }
            else -> {
                Heading(state.t("Экипировка", "Equipment"))
                Pic(R.drawable.vw_equipment_center_hero, 120.dp)
                // One tile per slot kind, in rows of two. Each shows the equipped item's name for
                // its slot, or a dash when none.
                EquipmentSlotKind.entries.map { slot ->
                    EquipmentCategoryTileModel(
                        slot = slot,
                        title = slot.categoryTitle(state),
                        imageRes = slot.defaultDrawable,
                    ) {
                        viewModel.selectEquipmentManagementSlot(slot.rawValue)
                    }
                }.chunked(2).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        row.forEach { tile ->
                            Card(
                                modifier = Modifier
                                    .weight(1f)
                                    .clickable(onClick = tile.onClick),
                            ) {
                                Column(modifier = Modifier.padding(12.dp)) {
                                    tile.imageRes?.let { Pic(it) }
                                    Text(
                                        text = tile.title,
                                        style = MaterialTheme.typography.titleMedium,
                                    )
                                    Text(
                                        text = viewModel.equippedEquipmentItem(tile.slot.rawValue)?.item?.name
                                            ?: "—",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                    }
                }
                // Collections come only from owned items, so one with nothing owned is not listed.
                // distinctBy keeps the first entry for each alias.
                equipment.inventory.mapNotNull { it.item.collection }.distinctBy { it.alias }.forEach { collection ->
                    Item(
                        image = null,
                        title = collection.name,
                        subtitle = collection.description,
                        onClick = { viewModel.selectEquipmentManagementCollection(collection.alias) },
                    )
                }
                Action(state.t("Магазин", "Store")) { viewModel.showEquipmentStore(true) }
            }
        }
    }
}

/**
 * Store listing whose mode comes from state. The special sets alias is checked first, then any
 * other alias, then a slot, and with neither it lists every slot plus a Sets button.
 */
@Composable
private fun EquipmentStore(state: VibeWalkUiState, viewModel: VibeWalkViewModel) {
    val equipment = state.bootstrap.equipment
    val storeSlot = state.equipmentStoreSlot
    val alias = state.equipmentStoreCollectionAlias
    Heading(state.t("Магазин", "Store"))
    when {
        alias == EQUIPMENT_STORE_SETS_ALIAS -> equipment.storeCollections.forEach { collection ->
            Item(
                image = null,
                title = collection.name,
                subtitle = collection.description,
                onClick = { viewModel.selectEquipmentStoreCollection(collection.alias) },
            )
        }
        // An alias matching no store collection lists nothing.
        alias != null -> equipment.storeCollections.firstOrNull { it.alias == alias }?.items.orEmpty().forEach {
            StoreItem(state, viewModel, it)
        }
        storeSlot != null -> equipment.storeItems.filter { it.slot == storeSlot }.forEach {
            StoreItem(state, viewModel, it)
        }
        else -> {
            EquipmentSlotKind.entries.forEach { slot ->
                Item(
                    image = slot.defaultDrawable,
                    title = slot.categoryTitle(state),
                    subtitle = null,
                    onClick = { viewModel.selectEquipmentStoreSlot(slot.rawValue) },
                )
            }
            Action(state.t("Наборы", "Sets")) {
                viewModel.selectEquipmentStoreCollection(EQUIPMENT_STORE_SETS_ALIAS)
            }
        }
    }
}

/**
 * Ownership means any inventory entry with the same item id. Owned items show a label, purchasable
 * ones a Buy button priced at softPrice or 0, and all others no trailing content.
 */
@Composable
private fun StoreItem(state: VibeWalkUiState, viewModel: VibeWalkViewModel, item: EquipmentItem) {
    val owned = state.bootstrap.equipment.inventory.any { it.item.id == item.id }
    Item(
        image = EquipmentSlotKind.fromRawValue(item.slot).defaultDrawable,
        title = item.name,
        subtitle = listOfNotNull(item.rarity, item.description).joinToString(" · "),
    ) {
        when {
            owned -> Text(state.t("Есть", "Owned"))
            item.canPurchaseWithCurrency -> TextButton(onClick = { viewModel.purchaseEquipmentItem(item.id) }) {
                Text(state.t("Купить за ${item.softPrice ?: 0}", "Buy for ${item.softPrice ?: 0}"))
            }
        }
    }
}

/**
 * Sections are rebuilt from state on each composition, so a language switch changes the help text
 * at once. Close calls showHelp(false).
 */
@Composable
private fun Help(state: VibeWalkUiState, viewModel: VibeWalkViewModel) {
    Page {
        helpSections(state).forEach { section ->
            Heading(section.title)
            section.entries.forEach { entry ->
                Item(entry.image, entry.title)
                entry.bodies.forEach { Text(it) }
            }
        }
        Action(state.t("Закрыть", "Close")) { viewModel.showHelp(false) }
    }
}

/**
 * Fixed help content; state is read only to pick each text's language.
 */
private fun helpSections(state: VibeWalkUiState): List<HelpSection> = listOf(
    HelpSection(
        title = state.t("Как играть", "How to play"),
        entries = listOf(
            HelpEntry(
                title = state.t("Шаги и цель", "Steps and goal"),
                image = R.drawable.vw_vibe_walk_steps,
                bodies = listOf(
                    state.t(
                        ru = "Шаги, дистанция, этажи и калории приходят из Health Connect.",
                        en = "Steps, distance, floors and calories come from Health Connect.",
                    ),
                    state.t(
                        ru = "Нажмите «Синхронизировать», чтобы отправить их в игру.",
                        en = "Tap Sync now to send them to the game.",
                    ),
                ),
            ),
            HelpEntry(
                title = state.t("Кампании и квесты", "Campaigns and quests"),
                image = R.drawable.vw_15_map,
                bodies = listOf(
                    state.t(
                        ru = "Выберите кампанию: её ежедневные и недельные квесты идут от ваших шагов.",
                        en = "Select a campaign: its daily and weekly quests follow your steps.",
                    ),
                ),
            ),
            HelpEntry(
                title = state.t("Очки достижений", "Achievement points"),
                image = R.drawable.vw_12_medal,
                bodies = listOf(
                    state.t(
                        ru = "За достижения начисляются очки; ими можно поделиться.",
                        en = "Achievements give points, and you can share them.",
                    ),
                ),
            ),
            HelpEntry(
                title = state.t("Вещи и магазин", "Items and store"),
                image = R.drawable.vw_equipment_center_hero,
                bodies = listOf(
                    state.t(
                        ru = "Надевайте вещи и покупайте новые в магазине.",
                        en = "Equip items and buy new ones in the store.",
                    ),
                ),
            ),
        ),
    ),
)

/**
 * Private to this file; onClick stays null unless a handler is passed.
 */
private data class MetricItem(
    val title: String,
    val value: String,
    val icon: Int,
    val onClick: (() -> Unit)? = null
)

/**
 * imageRes defaults to null, so a tile can be built without any image.
 */
private class EquipmentCategoryTileModel(
    val slot: EquipmentSlotKind,
    val title: String,
    val imageRes: Int? = null,
    val onClick: () -> Unit
)

/**
 * Holds the Equipment value given at construction and asks isEquipped on every comparison. Two
 * equipped or two unequipped items compare equal, which leaves their order to the wrapping
 * comparators.
 */
private class EquippedFirstComparator(private val equipment: Equipment) : Comparator<UserEquipmentItem> {
    /**
     * Arguments are swapped so equipped items (true) sort before unequipped ones.
     */
    override fun compare(a: UserEquipmentItem, b: UserEquipmentItem): Int =
        compareValues(equipment.isEquipped(b), equipment.isEquipped(a))
}

/**
 * Wraps another comparator and uses the item name only for ties, with String natural order, which
 * is case-sensitive, so "Zed" sorts before "axe".
 */
private class ThenByNameComparator(
    private val baseComparator: Comparator<UserEquipmentItem>
) : Comparator<UserEquipmentItem> {
    override fun compare(a: UserEquipmentItem, b: UserEquipmentItem): Int {
        val previousCompare = baseComparator.compare(a, b)
        // The name only breaks ties when the base comparator reports equality.
        if (previousCompare != 0) return previousCompare
        return compareValues(a.item.name, b.item.name)
    }
}

/**
 * Asks the view model for each item's rarity rank on every tied comparison. With rank 3 for a and
 * 1 for b, compareValues(1, 3) is negative, so a sorts before b.
 */
private class ThenByRarityComparator(
    private val baseComparator: Comparator<UserEquipmentItem>,
    private val model: VibeWalkViewModel
) : Comparator<UserEquipmentItem> {
    override fun compare(a: UserEquipmentItem, b: UserEquipmentItem): Int {
        val previousCompare = baseComparator.compare(a, b)
        if (previousCompare != 0) return previousCompare
        // Operands are swapped so a higher rarity rank sorts first; equal ranks return zero.
        return compareValues(model.equipmentRarityRank(b.item.rarity), model.equipmentRarityRank(a.item.rarity))
    }
}
