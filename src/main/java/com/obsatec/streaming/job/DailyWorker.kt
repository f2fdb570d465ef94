package com.obsatec.streaming.job

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import sync.GuideSync

class DailyWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    override fun doWork(): Result {
        return runGuideUpdate()
    }

    private fun runGuideUpdate(): Result {
        Log.d(TAG, "Update guide data task in progress")
        // The worker's outcome is whatever GuideSync.update returns, so success, retry or failure is
        // decided there.
        return GuideSync.update()
    }

    companion object {
        val TAG = DailyWorker::class.simpleName
    }
}
