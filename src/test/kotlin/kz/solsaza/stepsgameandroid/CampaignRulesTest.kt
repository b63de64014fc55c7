/*
 * Checks the pure mapping from backend DTOs to the app's campaign models, with no Android needed.
 * It covers bootstrap snapshot fallbacks, the conversion of an item into an achievement or a
 * quest, and the target, remaining and criteria texts of conditions in English and Russian. It
 * also covers JSON decoding of conditions and the rows that CampaignProjectionService derives for
 * the tabs.
 */
package kz.solsaza.stepsgameandroid

import kotlinx.serialization.decodeFromString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CampaignRulesTest {
    private val en = AppLanguage.En
    /**
     * Builds an item titled "t<id>"; by default it is a category achievement worth 0 points with
     * no completion date.
     */
    private fun item(id: Int, type: String = "category_achievement", points: Int = 0, done: String? = null, conditions: CampaignConditionsDto? = null) =
        CampaignItemDto(id, type, points, title = "t$id", completedAt = done, conditions = conditions)

    @Test
    fun snapshotFallsBackForMissingSections() {
        // A completely empty bootstrap still yields a usable snapshot whose profile id is
        // "backend".
        assertEquals(BootstrapSnapshot(profile = PlayerProfile(id = "backend")), BootstrapDto().toSnapshot())
        val dto = BootstrapDto(
            user = UserDto(id = 5, displayName = " ", avatarId = 2, avatarAssetKey = "avatar_basic_01", locale = "en"),
            heroThought = HeroThoughtDto("h", " "),
            categories = listOf(
                CampaignDto(1, title = "A", achievements = listOf(item(11, conditions = CampaignConditionsDto(stepsInDay = 8000)))),
                CampaignDto(2, title = "B", isActive = true),
            ),
            latestCompletions = listOf(CompletionDto(11), CompletionDto(11, "2024-01-02"), CompletionDto(11, "2024-01-01")),
        )
        val snapshot = dto.toSnapshot()
        // The blank display name and the locale do not reach the profile; only the id and the flat
        // avatar fields are kept.
        assertEquals(PlayerProfile(id = "5", avatarId = 2, avatarAssetKey = "avatar_basic_01"), snapshot.profile)
        // A hero thought with a blank part is replaced by the default snapshot's hero thought.
        assertEquals(BootstrapSnapshot().heroThought, snapshot.heroThought)
        // With no activeCategoryId on the user, the campaign flagged isActive supplies the active
        // id.
        assertEquals("2", snapshot.activeCampaignId)
        assertEquals(listOf(false, true), snapshot.campaigns.map { it.isActive })
        val achievement = snapshot.campaigns[0].achievements.single()
        // Of the three completions for item 11, the one dated "2024-01-02" wins over "2024-01-01"
        // and over the entry with no date.
        assertEquals("2024-01-02", achievement.completedAt)
        // Numbers are grouped with a space, so 8000 becomes "8 000" in both languages.
        assertEquals("8 000 steps in day", achievement.criteriaText)
        assertEquals("8 000 шагов за день", dto.toSnapshot(AppLanguage.Ru).campaigns[0].achievements[0].criteriaText)
        // The user's activeCategoryId overrides the isActive flag, and the nested avatar object
        // overrides the flat avatar fields.
        val user = dto.user!!.copy(activeCategoryId = 1, avatar = AvatarDto(9, "a", "k", imageUrl = "u"))
        val own = dto.copy(user = user).toSnapshot()
        assertEquals("1", own.activeCampaignId)
        assertEquals(Triple(9, "k", "u"), Triple(own.profile.avatarId, own.profile.avatarAssetKey, own.profile.avatarImageUrl))
        // When campaigns is set it is used instead of categories, and with no active flag and no
        // user choice the active id stays null.
        val listed = dto.copy(campaigns = listOf(CampaignDto(3, title = "C"))).toSnapshot()
        assertEquals(listOf("3"), listed.campaigns.map { it.id })
        assertNull(listed.activeCampaignId)
    }

    @Test
    fun itemBecomesAchievementOrQuest() {
        val bare = item(1, done = null, conditions = CampaignConditionsDto(stepsInDay = 10000)).copy(shortDescription = "short")
        // With no completedAt on the item, the passed latestCompletedAt "L" marks it completed.
        // The remaining value still equals the 10000 target, yet the ratio is forced to 1.
        val inferred = bare.toAchievement(latestCompletedAt = "L", language = en)
        assertEquals(listOf(true, true), listOf(inferred.isCompleted, inferred.isRequiredForLegendary))
        assertEquals(listOf("L", "short", "10 000 steps", "10 000 steps in day"), listOf(inferred.completedAt, inferred.description, inferred.remainingText, inferred.criteriaText))
        assertEquals(listOf(10000, 10000), listOf(inferred.targetValue, inferred.remainingValue))
        assertEquals(1f, inferred.progressRatio)
        // A hidden passive achievement given no latest date is open, is not required for
        // legendary, and has a ratio of 0.
        val open = bare.copy(type = "hidden_passive_achievement").toAchievement()
        assertEquals(listOf(false, false), listOf(open.isCompleted, open.isRequiredForLegendary))
        assertEquals(0f, open.progressRatio)
        assertFalse(bare.copy(isRequiredForLegendary = false).toAchievement().isRequiredForLegendary)
        // Progress wins over the item: completedAt becomes "P" instead of "I", and the target is
        // 8000 rather than the condition's 10000. The criteria text is built from that 8000. The
        // blank text is not used, so the remaining text is formed from 4000.
        val progress = CampaignItemProgressDto(4000, 8000, 4000, " ", 0.5, completedAt = "P", completionCount = 2, completedPeriodKeys = listOf("w1"))
        val tracked = bare.copy(completedAt = "I", progress = progress).toAchievement(language = en)
        assertEquals(listOf(false, "P", 8000, "4 000 steps", "8 000 steps in day", 0.5f), listOf(tracked.isCompleted, tracked.completedAt, tracked.targetValue, tracked.remainingText, tracked.criteriaText, tracked.progressRatio))
        // A quest without progress is not completed even though completedAt is set; the count and
        // period keys come from the item.
        val quest = bare.copy(type = "weekly_quest", completedAt = "I", completionCount = 3, completedPeriodKeys = listOf("w0")).toQuest(true)
        assertEquals(listOf(false, 3, listOf("w0")), listOf(quest.isCompleted, quest.completionCount, quest.completedPeriodKeys))
        // With progress present, completion, count 2 and keys ["w1"] come from the progress
        // instead.
        val trackedQuest = bare.copy(progress = progress.copy(isCompleted = true)).toQuest(false)
        assertEquals(listOf(true, 2, listOf("w1")), listOf(trackedQuest.isCompleted, trackedQuest.completionCount, trackedQuest.completedPeriodKeys))
        // Empty conditions make the criteria fall back to the description "D", with a target of 0.
        val plain = CampaignItemDto(2, "daily_quest", title = "Q", description = "D", conditions = CampaignConditionsDto()).toQuest(false)
        assertEquals(listOf("D", 0), listOf(plain.criteriaText, plain.targetValue))
    }

    @Test
    fun conditionTargetMetricAndCriteria() {
        // Formats criteria using the condition's own target and "fallback" as the default text.
        fun criteria(c: CampaignConditionsDto, language: AppLanguage = en) = c.criteriaText(c.targetValue(), "fallback", language)
        // The daily step target is chosen over the weekly one.
        assertEquals(8000, CampaignConditionsDto(stepsInDay = 8000, stepsInWeek = 50000).targetValue())
        // For a step range, the target is its upper bound, 5000.
        assertEquals(5000, CampaignConditionsDto(stepsInDayBetween = StepRangeConditionDto(2000, 5000)).targetValue())
        // The target is the day count 3, not the 8000 steps per day.
        assertEquals(3, CampaignConditionsDto(daysInWeekWithAtLeastSteps = DaysInWeekConditionDto(3, 8000)).targetValue())
        // Empty top-level fields fall through to the nested raw conditions.
        assertEquals(7, CampaignConditionsDto(raw = CampaignConditionsDto(stepsInWeek = 7)).targetValue())
        assertEquals(0, CampaignConditionsDto().targetValue())
        val mixed = CampaignConditionsDto(totalActiveCaloriesInCategory = 500, stepsInDay = 8000)
        // Calories in the category outrank daily steps when both are set.
        assertEquals(500, mixed.targetValue())
        // The unit follows the chosen metric: kcal for calories, floors for stairs, days for the
        // day count, and a bare number when no condition is set. The raw calories case gives kcal
        // too.
        assertEquals(
            listOf("1 500 kcal", "1 500 kcal", "1 500 floors", "1 500 days", "1 500", "1 500 kcal"),
            listOf(
                mixed, CampaignConditionsDto(activeCaloriesInWeek = 1), CampaignConditionsDto(totalStairsEquivalentInCategory = 1),
                CampaignConditionsDto(daysInWeekWithAtLeastSteps = DaysInWeekConditionDto(1, 1)), CampaignConditionsDto(),
                CampaignConditionsDto(raw = CampaignConditionsDto(activeCaloriesInDay = 1)),
            ).map { it.remainingText(1500, en) },
        )
        assertEquals("300 kcal in campaign", criteria(CampaignConditionsDto(totalActiveCaloriesInCategory = 300)))
        assertEquals("50 000 steps in week", criteria(CampaignConditionsDto(stepsInWeek = 50000)))
        assertEquals("3 days with 8 000 steps", criteria(CampaignConditionsDto(daysInWeekWithAtLeastSteps = DaysInWeekConditionDto(3, 8000))))
        assertEquals("Меньше 5 000 шагов", criteria(CampaignConditionsDto(stepsInDayLessThan = 5000), AppLanguage.Ru))
        assertEquals("Between 2 000 steps and 5 000 steps", criteria(CampaignConditionsDto(stepsInDayBetween = StepRangeConditionDto(2000, 5000))))
        assertEquals("3 000 steps before 09:00", criteria(CampaignConditionsDto(stepsBeforeLocalTime = TimedStepsConditionDto("09:00", 3000))))
        assertEquals("3 000 шагов после 18:00", criteria(CampaignConditionsDto(stepsAfterLocalTime = TimedStepsConditionDto("18:00", 3000)), AppLanguage.Ru))
        assertEquals("7 000 steps in week", criteria(CampaignConditionsDto(raw = CampaignConditionsDto(stepsInWeek = 7000))))
        assertEquals("8 000 steps in day", criteria(CampaignConditionsDto(stepsInDay = 8000)))
        assertEquals("fallback", criteria(CampaignConditionsDto()))
        // networkJson accepts snake_case ("steps_in_week") and camelCase ("stepsInDayBetween")
        // keys in the same object, and maps min/max onto the range.
        val decoded = networkJson.decodeFromString<CampaignItemDto>(
            """{"id":1,"type":"daily_quest","title":"q","conditions":{"steps_in_week":7,"stepsInDayBetween":{"min":1,"max":9}}}""",
        ).conditions
        assertEquals(CampaignConditionsDto(stepsInWeek = 7, stepsInDayBetween = StepRangeConditionDto(1, 9)), decoded)
    }

    @Test
    fun projectionBuildsActiveFeaturedGroupAndEarnedRows() {
        // The group has kind campaign_group, and campaigns 1, 2 and 4 point to it through parentId
        // 10.
        val group = CampaignDto(10, kind = "campaign_group", title = "G").toCampaign(null)
        // Two achievements are earned (11 in January, 13 in March) and 12 is still open.
        val first = CampaignDto(1, parentId = 10, title = "1", achievements = listOf(item(11, points = 5, done = "2024-01-01"), item(12, points = 7), item(13, points = 1, done = "2024-03-01"))).toCampaign("3")
        val second = CampaignDto(2, parentId = 10, title = "2").toCampaign("3")
        val active = CampaignDto(3, title = "3", items = listOf(item(31, "daily_quest"), item(32, "weekly_quest"))).toCampaign("3")
        val fixed = CampaignDto(4, isSelectable = false, parentId = 10, title = "4", achievements = listOf(item(41, points = 10, done = "2024-02-01"))).toCampaign("3")
        val all = listOf(group, active, first, second, fixed)
        val projection = CampaignProjectionService.makeProjection(all, "3")
        assertEquals(active, projection.activeCampaign)
        // The group and the unselectable campaign 4 are left out of the category rows.
        assertEquals(listOf("3", "1", "2"), projection.categoryRows.map { it.id })
        assertEquals(listOf("3", "1"), projection.featuredCampaignRows.map { it.id })
        // The group counts only its selectable children 1 and 2, matching campaignsForGroup below.
        assertEquals(listOf("10" to 2), projection.campaignGroupRows.map { it.id to it.campaignCount })
        assertEquals(listOf("31", "32"), (projection.activeDailyQuests + projection.activeWeeklyQuests).map { it.id })
        // Earned achievements are ordered newest first by completion date: March, February,
        // January.
        assertEquals(listOf("13", "41", "11"), projection.earnedAchievements.map { it.id })
        // Sections are built per campaign that has earned items; totalCount counts every
        // achievement in the campaign, so campaign 1 has 3.
        assertEquals(listOf("1" to 3, "4" to 1), projection.earnedAchievementSections.map { it.id to it.totalCount })
        assertEquals(listOf("13", "11"), projection.earnedAchievementSections[0].achievements.map { it.id })
        // Points add up only from earned items, 5 + 1 + 10 = 16; item 12's 7 points are left out.
        assertEquals(16, projection.totalPoints)
        // Naming the unselectable campaign 4 as active gives no active campaign, so the active
        // quests and achievements are empty.
        val unselectable = CampaignProjectionService.makeProjection(all, "4")
        assertNull(unselectable.activeCampaign)
        assertTrue(unselectable.activeDailyQuests.isEmpty() && unselectable.activeAchievements.isEmpty())
        assertEquals(listOf("1", "2"), unselectable.featuredCampaignRows.map { it.id })
        assertEquals(listOf("1", "2"), CampaignProjectionService.campaignsForGroup(all, "10").map { it.id })
    }
}
