/*
 * Checks that signing in schedules a unique, hourly, periodic background sync, and that running
 * its worker by hand uploads Health Connect steps. The job is read back from WorkManager by its
 * unique name, and its tag and interval are checked. Then a 900-step record is written,
 * WorkerParameters are built from the live WorkManager configuration, and HealthSyncWorker.doWork
 * runs on an IO coroutine. Success is confirmed three ways: the worker result, the
 * "health_background" sync source seen by the backend, and a bootstrap refresh that shows the 900
 * steps.
 */
package kz.solsaza.stepsgameandroid

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.healthconnect.HealthConnectHost

class BackgroundSyncTest : AppTest() {
    @Test
    fun startSchedulesTheWorkerWhichSyncsHealthDataInTheBackground() {
        signInDev()
        val context = compose.activity.applicationContext
        // single() fails the test unless exactly one work info is registered under that unique
        // name.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("health_background_sync").get().single()
        assertTrue(HealthSyncWorker::class.java.name in work.tags)
        assertEquals(TimeUnit.HOURS.toMillis(1), work.periodicityInfo?.repeatIntervalMillis)

        HealthConnectHost.grant(context, HealthConnectRepository.permissions)
        val start = Instant.now()
        val offset = ZoneOffset.systemDefault().rules.getOffset(start)
        runBlocking { HealthConnectClient.getOrCreate(context).insertRecords(listOf(StepsRecord(start, offset, start.plusMillis(1), offset, 900, Metadata.manualEntry()))) }
        // The record ends 1 ms after start, so after this 20 ms pause the current time is past its
        // end.
        Thread.sleep(20)
        val manager = WorkManagerImpl.getInstance(context)
        val config = manager.configuration
        // The worker gets the app's own executor, coroutine context, task executor and worker
        // factory, and the work's tags. The two trailing updater callbacks throw, so any call into
        // them fails the run.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, work.tags, WorkerParameters.RuntimeExtras(), 0, 0, config.executor,
            config.workerCoroutineContext, manager.workTaskExecutor, config.workerFactory, { _, _, _ -> error("unused") }, { _, _, _ -> error("unused") },
        )
        @Suppress("OPT_IN_USAGE")
        val run = GlobalScope.async(Dispatchers.IO) { HealthSyncWorker(context, params).doWork() }
        // getCompleted below may only be called once the Deferred has finished, hence this wait.
        waitUntil { run.isCompleted }
        assertEquals(ListenableWorker.Result.success(), run.getCompleted())
        assertTrue("health_background" in backend.syncSources())
        viewModel.refreshBootstrap()
        waitUntil { state.syncStatus == SyncStatus.Idle && state.bootstrap.lifetimeStats.steps == 900 }
    }
}
