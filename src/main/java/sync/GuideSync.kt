package sync

import android.util.Log
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.guide.DeviceInfo
import app.repository.ChannelManager
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.job.DailyWorker
import com.obsatec.streaming.model.VmxProgramEventResponse
import guide.GuideRepository
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Keeps the guide's programme data: for every day of the guide range and every channel, the day's events
 * from the backend go into the ObjectBox store and, as a [com.obsatec.streaming.model.converter.GuideDay],
 * into [GuideRepository]'s days.
 */
object GuideSync {
    private val TAG = GuideSync::class.simpleName
    private val DAY_MS = TimeUnit.DAYS.toMillis(1)
    private var running: Disposable? = null

    /** Stops a download in progress, so that nothing it still fetches lands after an expiry purge. */
    @Synchronized
    fun cancelDownload() {
        running?.dispose()
        running = null
    }

    /** Downloads, in the background, the guide days not held yet, and keeps the daily refresh scheduled. */
    @Synchronized
    fun refresh() {
        scheduleDaily()
        if (running?.isDisposed == false) return
        // A failure is a result, so that a download stopped by cancelDownload ends quietly
        running = Single.fromCallable { runCatching { download(onlyMissing = true) } }
            .subscribeOn(Schedulers.io())
            .subscribe { result -> result.fold({ Log.d(TAG, "Guide data is up to date") }, { Log.e(TAG, "Guide download failed: $it") }) }
    }

    /** The daily refresh: downloads the whole range again, blocking. */
    fun update(): ListenableWorker.Result = try {
        download(onlyMissing = false)
        ListenableWorker.Result.success()
    } catch (e: Exception) {
        Log.e(TAG, "Guide update failed: $e")
        ListenableWorker.Result.retry()
    }

    /** Drops the stored guide and downloads it anew. */
    fun reloadGuideData() {
        GuideRepository.getInstance(BaseApplication.instance).deleteAll()
        refresh()
    }

    private fun scheduleDaily() {
        WorkManager.getInstance(BaseApplication.instance).enqueueUniquePeriodicWork(
            "guide-daily", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(DailyWorker::class.java, 1, TimeUnit.DAYS).build()
        )
    }

    private fun download(onlyMissing: Boolean) {
        val api = BaseApplication.instance.playerComponent?.programApi ?: return
        val channels = ChannelManager.getOrCreate().channels.value ?: return
        val repository = GuideRepository.getInstance(BaseApplication.instance)
        val held = repository.days.value.orEmpty().map { it.dayStart }
        var dayStart = DeviceInfo.getStartOfRangeMillis()
        while (dayStart < DeviceInfo.getEndOfRangeMillis()) {
            if (!onlyMissing || dayStart !in held) {
                val day = ArrayList<VmxProgramEventResponse>()
                for (channel in channels) {
                    val response = api.getProgramEvents(channel.id, dayStart, dayStart + DAY_MS).blockingGet()
                    response.channelId = channel.id
                    repository.saveEvents(response.events)
                    day.add(response)
                }
                repository.addDay(day, dayStart)
            }
            dayStart += DAY_MS
        }
    }
}
