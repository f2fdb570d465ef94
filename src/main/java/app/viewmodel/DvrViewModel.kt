/*
 * Loads DVR recordings through the player component's dvrRepository on the io scheduler and
 * handles results on the main thread. It exposes three LiveData streams: DvrItems grouped by
 * program title, a list of program types used as filters, and a storage map with the quota and the
 * used amount. Reading dvrItems starts a fetch while no list exists yet. Deleting an episode edits
 * the grouped items in place, drops a type once no item of that type is left, refreshes storage
 * and removes the recording from GuideRepository. Rx subscriptions go into the inherited
 * disposables.
 */
package app.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import android.app.Application
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obsatec.tv.kuali.R
import app.guide.postValueSafely
import io.reactivex.functions.Consumer
import com.obsatec.streaming.BaseApplication
import com.obsatec.streaming.model.DvrEpisode
import com.obsatec.streaming.model.DvrItem
import com.obsatec.streaming.model.DvrProgramsResponse
import com.obsatec.streaming.model.ErrorEvent
import com.obsatec.streaming.model.RecordResponse
import com.obsatec.streaming.model.RecordingState
import guide.GuideRepository
import io.reactivex.Single

class DvrViewModel : StreamingViewModel() {

    companion object {
        private val TAG = DvrViewModel::class.simpleName
    }

    private val dvrItemsLiveData by lazy {
        MutableLiveData<ArrayList<DvrItem>>()
    }

    private val programTypesLiveData by lazy {
        MutableLiveData<ArrayList<String>>()
    }

    private val storageLiveData by lazy {
        MutableLiveData<HashMap<String, Long>>()
    }

    fun deleteEpisode(dvrItem: DvrItem, episode: DvrEpisode) {
        // The episode must have an episodeId; applyDeleteResult handles the response and onError
        // handles failures.
        val call: Single<RecordResponse>? = BaseApplication.instance.playerComponent
            ?.dvrRepository
            ?.deleteRecording(episode.episodeId!!)
            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())

        val disposable: Disposable? = call?.subscribe(
            Consumer { response -> applyDeleteResult(response, dvrItem, episode) },
            Consumer { e -> onError(e) })

        disposable!!.addTo(disposables)
    }

    /**
     * This only seeds an empty list; applyDvrPrograms fills in the real entries after a fetch.
     */
    val programTypes: LiveData<ArrayList<String>> get() {
        if (programTypesLiveData.value == null) {
            programTypesLiveData.postValueSafely(ArrayList())
        }
        return programTypesLiveData
    }

    /**
     * Each read starts a fetch while the value is still null.
     */
    val dvrItems: LiveData<ArrayList<DvrItem>> get() {
        if (dvrItemsLiveData.value == null) {
            fetchPrograms()
        }
        return dvrItemsLiveData
    }

    /**
     * This stays without a value until a fetch or delete response supplies the quota and used
     * figures.
     */
    val storage: LiveData<HashMap<String, Long>> get() {
        return storageLiveData
    }

    /**
     * Edits the current items and types in place, then reposts them so that observers see the
     * change.
     */
    private fun applyDeleteResult(response: RecordResponse, item: DvrItem, episode: DvrEpisode) {
        if (response.success) {
            item.episodes!!.remove(episode)
            if (item.episodes!!.isEmpty()) {
                // Once an item has no episodes it is dropped; if no remaining item shares its
                // programType, that type is also removed from the filter list.
                dvrItemsLiveData.value?.remove(item)
                val dvrItemsCopy = dvrItemsLiveData.value?.filter { it.programType == item.programType }
                if (dvrItemsCopy == null || dvrItemsCopy.isEmpty()) {
                    programTypesLiveData.value?.remove(item.programType)
                    programTypesLiveData.postValueSafely(programTypesLiveData.value)
                }
            } else {
                dvrItemsLiveData.value?.let { it[dvrItemsLiveData.value!!.indexOf(item)] = item }
            }

            // The delete response also carries the updated storage, so the storage stream is
            // refreshed without another fetch.
            updateStorage(response.storage.quota, response.storage.used)
            dvrItemsLiveData.postValueSafely(dvrItemsLiveData.value)

            // Remove the recording from the guide repository
            GuideRepository.getInstance(BaseApplication.instance).deleteRecording(episode.dvrProgram!!.channelId!!, episode.dvrProgram!!.startTime!!)
        } else {
            // On failure nothing is removed, and the server's errorCode and msg go to the event
            // bus.
            Log.e(TAG, "Response false ${response.errorCode}")
            reportError(ErrorEvent(response.errorCode, response.msg))
        }
    }

    /**
     * Recorded and scheduled programs are walked as one list, recorded first. Each program becomes
     * a DvrEpisode, which is added to the DvrItem with the same title, or to a new item if none
     * exists yet.
     */
    private fun applyDvrPrograms(response: DvrProgramsResponse?) {
        Log.d(TAG, "DvrPrograms response is $response")
        if (response == null) return

        val newItems = ArrayList<DvrItem>()
        var hasScheduled: Boolean = false
        var hasRecorded: Boolean = false

        val programs = response.recordedPrograms.recordedPrograms + response.recordedPrograms.scheduledPrograms
        programTypesLiveData.postValueSafely(ArrayList())
        for (program in programs) {
            // The rating is the "rating" field of the first qualityRating entry, or 0 when the
            // array is missing or empty.
            val rating =
                if (program.qualityRating == null || program.qualityRating!!.size() <= 0) 0F else program.qualityRating!![0]?.asJsonObject?.get("rating")?.asFloat!!
            val episode = DvrEpisode(
                program,
                program.id,
                program.episodeTitle,
                program.episodeNumber,
                program.seasonNumber,
                program.description,
                program.longDescription,
                program.posterUrl,
                program.duration,
                rating,
                program.progress,
                program.recordingState
            )
            // Episodes are grouped into one item per program title
            val item = newItems.find { it.programTitle == program.title }
            if (item == null) {
                // The first program with a given title sets the item's poster, channel, start time
                // and other details, with genres joined by ", ". Later episodes only extend its
                // episode list.
                newItems.add(DvrItem(
                    program.title,
                    program.posterUrl,
                    program.type,
                    program.channelId,
                    program.startTime,
                    if (program.broadcastGenre == null) null else TextUtils.join(", ", program.broadcastGenre),
                    program.contentRating,
                    program.contentRatingJson,
                    rating,
                    program.duration,
                    program.iconUrl,
                    program.description,
                    arrayListOf(episode),
                    program.seriesId,
                    episode.scheduled
                ))
            } else {
                item.episodes!!.add(episode)

                // The episodes are sorted again by episode title after each addition.
                if (item.episodes!!.count() > 1)
                    item.episodes!!.sortWith(EpisodeTitleComparator())

                // An item becomes SCHEDULED as soon as any of its episodes is scheduled, and later
                // episodes never reset it.
                if (episode.scheduled == RecordingState.SCHEDULED)
                    item.scheduled = (RecordingState.SCHEDULED)
            }
            // Each type appears only once in the filter list.
            if (program.type != null && !programTypesLiveData.value!!.contains(program.type)) {
                programTypesLiveData.value!!.add(program.type!!)
            }
            // Any state other than SCHEDULED counts as recorded.
            if (program.recordingState == RecordingState.SCHEDULED) {
                hasScheduled = true
            } else {
                hasRecorded = true
            }
        }
        // Types are sorted first, then the fixed entries are put in front. With both kinds present
        // and types Series and Movie, the list ends as All, Recorded, Scheduled, Movie, Series,
        // because Recorded is inserted at index 1 after Scheduled.
        programTypesLiveData.value!!.sort()
        programTypesLiveData.value!!.add(0, getApplication<Application>().resources.getString(R.string.source_all))
        if (hasScheduled) {
            programTypesLiveData.value!!.add(1, getApplication<Application>().resources.getString(R.string.scheduled))
        }
        if (hasRecorded) {
            programTypesLiveData.value!!.add(1, getApplication<Application>().resources.getString(R.string.recorded))
        }
        programTypesLiveData.postValueSafely(programTypesLiveData.value)

        updateStorage(response.storage.quota, response.storage.used)

        // Items are ordered by program title.
        if (newItems.count() > 1)
            newItems.sortWith(ProgramTitleComparator())
        dvrItemsLiveData.postValueSafely(newItems)
    }


    /**
     * Every failed call, whatever the throwable, is reported with the same fixed code.
     */
    private fun onError(e: Throwable?) {
        Log.e(TAG, "Error making a call: $e")
        reportError(ErrorEvent(9000))
    }

    private fun fetchPrograms() {
        val call: Single<DvrProgramsResponse>? = BaseApplication.instance.playerComponent
                ?.dvrRepository
                ?.getDvrPrograms()
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())

        val disposable: Disposable? = call?.subscribe(
                Consumer { response -> applyDvrPrograms(response) },
                Consumer { e -> onError(e) })

        // Nothing is subscribed when the player component or repository is absent.
        disposable?.let { it.addTo(disposables) }
    }

    /**
     * Observers read the values under the keys "total" and "used".
     */
    private fun updateStorage(total: Long, used: Long) {
        storageLiveData.postValueSafely(hashMapOf("total" to total, "used" to used))
    }

    /**
     * Replaces the item list without fetching; programTypes and storage are left as they are.
     */
    fun setDvrItems(list: ArrayList<DvrItem>?) {
        dvrItemsLiveData.postValueSafely(list)
    }

    /**
     * compareValues puts a null title before any non-null one; the episode comparator below does
     * the same.
     */
    class ProgramTitleComparator: Comparator<DvrItem> {
        override fun compare(o1: DvrItem?, o2: DvrItem?): Int {
            return compareValues(o1?.programTitle, o2?.programTitle)
        }
    }
    class EpisodeTitleComparator: Comparator<DvrEpisode> {
        override fun compare(o1: DvrEpisode?, o2: DvrEpisode?): Int {
            return compareValues(o1?.episodeTitle, o2?.episodeTitle)
        }
    }

}
