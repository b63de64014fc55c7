// Stands in for the device's Health Connect service ("healthconnect" system service, Android 14+),
// which Robolectric lacks: getSystemService gets a HealthConnectManager, records inserted through it
// are kept in memory per application and aggregate reads sum them over the requested time range.
package stubs.healthconnect

import android.app.SystemServiceRegistry
import android.content.Context
import android.health.connect.AggregateRecordsRequest
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthConnectManager
import android.health.connect.HealthServicesInitializer
import android.health.connect.InsertRecordsResponse
import android.health.connect.LocalTimeRangeFilter
import android.health.connect.TimeInstantRangeFilter
import android.health.connect.TimeRangeFilter
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord
import android.health.connect.datatypes.AggregationType
import android.health.connect.datatypes.DistanceRecord
import android.health.connect.datatypes.FloorsClimbedRecord
import android.health.connect.datatypes.IntervalRecord
import android.health.connect.datatypes.Record
import android.health.connect.datatypes.StepsRecord
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.os.OutcomeReceiver
import java.time.Instant
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.Executor
import kotlin.math.roundToLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Registers the "healthconnect" service without the binder Robolectric cannot serve. */
@Implements(value = HealthServicesInitializer::class, minSdk = 34, isInAndroidSdk = false)
class ShadowHealthServicesInitializer {
    companion object {
        @JvmStatic
        @Implementation
        fun registerServiceWrappers() {
            SystemServiceRegistry.registerContextAwareService(
                Context.HEALTHCONNECT_SERVICE,
                HealthConnectManager::class.java,
                SystemServiceRegistry.ContextAwareServiceProducerWithoutBinder { context ->
                    ReflectionHelpers.callConstructor(
                        HealthConnectManager::class.java,
                        ClassParameter.from(Context::class.java, context),
                        ClassParameter.from(IHealthConnectService::class.java, null),
                    )
                },
            )
        }
    }
}

@Implements(value = HealthConnectManager::class, minSdk = 34)
class ShadowHealthConnectManager {
    @RealObject
    private lateinit var manager: HealthConnectManager

    private val context: Context get() = ReflectionHelpers.getField(manager, "mContext")

    private fun store(): MutableList<Record> = stores.getOrPut(context.applicationContext) { mutableListOf() }

    /**
     * Health Connect fails an insert through the callback when the app lacks write permission for
     * a record type; this stub stores the records without any permission check.
     */
    @Implementation
    fun insertRecords(
        records: List<Record>,
        executor: Executor,
        callback: OutcomeReceiver<InsertRecordsResponse, HealthConnectException>,
    ) {
        records.forEach { it.metadata.setId(UUID.randomUUID().toString()) }
        synchronized(stores) { store().addAll(records) }
        executor.execute { callback.onResult(InsertRecordsResponse(records)) }
    }

    /**
     * Health Connect checks read permission and aggregates data written by every permitted app;
     * this stub does no check and sums only the records this application inserted.
     */
    @Implementation
    fun <T> aggregate(
        request: AggregateRecordsRequest<T>,
        executor: Executor,
        callback: OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>,
    ) {
        val stored = synchronized(stores) { store().toList() }
        val results = HashMap<Int, AggregateResult<*>>()
        for (type in request.aggregationTypes) {
            // Only SUM aggregations get a result here; Health Connect also computes the other
            // kinds, such as minimum, maximum and average, which this stub leaves out of the
            // response.
            if (type.aggregateOperationType != AggregationType.SUM) continue
            // Interval records count in proportion to their overlap with the range.
            val parts = stored.filter { it.recordType in type.applicableRecordTypeIds }
                .mapNotNull { record -> value(record)?.let { v -> share(record as IntervalRecord, request.timeRangeFilter)?.let { v * it } } }
            if (parts.isEmpty()) continue
            val sum = parts.sum()
            val result: Any = when (type.aggregateResultClass) {
                java.lang.Long::class.java -> sum.roundToLong()
                Length::class.java -> Length.fromMeters(sum)
                Energy::class.java -> Energy.fromCalories(sum)
                else -> sum
            }
            results[type.aggregationTypeIdentifier] = AggregateResult(result).setDataOrigins(listOf(context.packageName))
        }
        executor.execute { callback.onResult(AggregateRecordsResponse(results)) }
    }

    private fun value(record: Record): Double? = when (record) {
        is StepsRecord -> record.count.toDouble()
        is DistanceRecord -> record.distance.inMeters
        is FloorsClimbedRecord -> record.floors
        is ActiveCaloriesBurnedRecord -> record.energy.inCalories
        else -> null
    }

    private fun share(record: IntervalRecord, filter: TimeRangeFilter): Double? {
        val (from, to) = when (filter) {
            is LocalTimeRangeFilter -> filter.startTime?.toInstant(record.startZoneOffset) to filter.endTime?.toInstant(record.startZoneOffset)
            is TimeInstantRangeFilter -> filter.startTime to filter.endTime
            else -> null to null
        }
        val start = maxOf(record.startTime, from ?: Instant.MIN)
        val end = minOf(record.endTime, to ?: Instant.MAX)
        val length = record.endTime.toEpochMilli() - record.startTime.toEpochMilli()
        return when {
            length == 0L -> if (start == record.startTime && record.startTime < (to ?: Instant.MAX)) 1.0 else null
            start < end -> (end.toEpochMilli() - start.toEpochMilli()).toDouble() / length
            else -> null
        }
    }

    companion object {
        private val stores = WeakHashMap<Context, MutableList<Record>>()
    }
}
