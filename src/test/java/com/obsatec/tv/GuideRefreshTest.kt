package com.obsatec.tv

import android.util.Log
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Alone in its class: WorkManager is made once a process, and each test class runs in a process of its own. */
@RunWith(RobolectricTestRunner::class)
class GuideRefreshTest : PlayerScreenTest() {


    @Test
    fun theGuidesDailyRefreshIsScheduledAndRuns() {
        Harness.openPlayer()
        Harness.waitFor("the daily refresh's run", 30) {
            ShadowLog.getLogsForTag("WM-WorkerWrapper").any { it.type >= Log.INFO && it.msg.contains("SUCCESS") && it.msg.contains("DailyWorker") }
        }
        val daily = WorkManager.getInstance(Harness.app).getWorkInfosForUniqueWork("guide-daily").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, daily.state)
    }
}
