/*
 * Serializable sync request that carries activity, segments and campaign operations together with
 * locale, source and time zone.
 */
package kz.solsaza.stepsgameandroid

import java.time.ZoneId
import kotlinx.serialization.Serializable

@Serializable
data class SyncBody(
    val locale: String,
    val timeZone: String? = ZoneId.systemDefault().id,
    val source: String,
    val responseMode: String? = null,
    val dailyActivity: List<DailyActivityDto>,
    val activitySegments: List<ActivitySegmentDto>,
    val operations: List<CampaignOperationDto>,
)
