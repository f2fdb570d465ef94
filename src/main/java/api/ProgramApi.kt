/*
 * Declares the backend's live calls for Retrofit, each as an HTTP verb and path with its body,
 * query, path or header parameters. Calls return an RxJava Single or Observable, which runs when
 * subscribed, or a Retrofit Call, which the caller runs itself, as
 * ChannelRepository.fetchPreferred does with execute. Live and DVR playback each have start,
 * continue and license calls. Lookback has only a start call, and it answers with the DVR start
 * response.
 */
package api

import com.obsatec.streaming.model.DvrGetLicensePostBody
import com.obsatec.streaming.model.DvrPlayContinuePostBody
import com.obsatec.streaming.model.DvrPlayContinueResponse
import com.obsatec.streaming.model.DvrPlayStartPostBody
import com.obsatec.streaming.model.DvrPlayStartResponse
import com.obsatec.streaming.model.DvrProgramsResponse
import com.obsatec.streaming.model.LanguagesResponse
import com.obsatec.streaming.model.LookbackPlayStartPostBody
import com.obsatec.streaming.model.PlayContinuePostBody
import com.obsatec.streaming.model.PlayContinueResponse
import com.obsatec.streaming.model.PlayGetLicensePostBody
import com.obsatec.streaming.model.PlayGetLicenseResponse
import com.obsatec.streaming.model.PlayStartPostBody
import com.obsatec.streaming.model.PlayStartResponse
import com.obsatec.streaming.model.PreferredChannelsResponse
import com.obsatec.streaming.model.ProgramDetailsResponse
import com.obsatec.streaming.model.RecordResponse
import com.obsatec.streaming.model.ScheduleRecordingPostBody
import com.obsatec.streaming.model.SearchResponse
import com.obsatec.streaming.model.SessionPostBody
import com.obsatec.streaming.model.SessionResponse
import com.obsatec.streaming.model.VmxBaseResponse
import com.obsatec.streaming.model.VmxChannelsResponse
import com.obsatec.streaming.model.VmxProgramEventResponse
import io.reactivex.Observable
import io.reactivex.Single
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The live backend's calls, relative to "<backend>/live/". Calls that act for the signed-in user carry the
 * session token in the Authorization header.
 */
interface ProgramApi {
    /**
     * Carries no Authorization header, unlike the account calls below.
     */
    @POST("session")
    fun createSession(@Body body: SessionPostBody): Single<SessionResponse>

    @GET("channels")
    fun getChannels(): Single<VmxChannelsResponse>

    /**
     * This is a Call, not a Single, so fetchPreferred runs it synchronously on the caller's
     * thread.
     */
    @GET("channels/preferred")
    fun getPreferredChannels(@Query("limit") limit: Int): Call<PreferredChannelsResponse>

    /** Adds the channel to the account's preferred channels, or removes it when it is one already. */
    @POST("channels/preferred/{channelId}")
    fun togglePreferredChannel(@Path("channelId") channelId: Long, @Header("Authorization") token: String): Single<VmxBaseResponse>

    /**
     * Uses the same path as getProgramDetailsAt but sends no start_time query, and answers as an
     * Observable.
     */
    @GET("channels/{channelId}/program")
    fun getProgramDetails(@Path("channelId") channelId: Long): Observable<ProgramDetailsResponse>

    @GET("channels/{channelId}/program")
    fun getProgramDetailsAt(@Path("channelId") channelId: Long, @Query("start_time") startTime: Long): Single<ProgramDetailsResponse>

    /**
     * start and end go out as query values that bound the events asked for.
     */
    @GET("channels/{channelId}/events")
    fun getProgramEvents(@Path("channelId") channelId: Long, @Query("start") start: Long, @Query("end") end: Long): Single<VmxProgramEventResponse>

    @GET("languages")
    fun getLanguages(): Single<LanguagesResponse>

    @POST("play/start")
    fun playStart(@Body body: PlayStartPostBody): Single<PlayStartResponse>

    @POST("play/continue")
    fun playContinue(@Body body: PlayContinuePostBody): Single<PlayContinueResponse>

    /**
     * A Call that answers PlayGetLicenseResponse, the same type that dvrGetLicense gives.
     */
    @POST("play/license")
    fun playGetLicense(@Body body: PlayGetLicensePostBody): Call<PlayGetLicenseResponse>

    /**
     * Answers DvrPlayStartResponse, the same type that dvrPlayStart gives.
     */
    @POST("lookback/start")
    fun lookbackStart(@Body body: LookbackPlayStartPostBody): Single<DvrPlayStartResponse>

    @POST("dvr/start")
    fun dvrPlayStart(@Body body: DvrPlayStartPostBody): Single<DvrPlayStartResponse>

    @POST("dvr/continue")
    fun dvrPlayContinue(@Body body: DvrPlayContinuePostBody): Single<DvrPlayContinueResponse>

    @POST("dvr/license")
    fun dvrGetLicense(@Body body: DvrGetLicensePostBody): Call<PlayGetLicenseResponse>

    /**
     * Sent without an Authorization header, unlike scheduleRecording and deleteRecording.
     */
    @GET("recordings")
    fun getDvrPrograms(): Single<DvrProgramsResponse>

    /**
     * The token goes into Authorization as given, and no prefix is added here.
     */
    @POST("recordings")
    fun scheduleRecording(@Body body: ScheduleRecordingPostBody, @Header("Authorization") token: String): Single<RecordResponse>

    /** Removes the recording (or cancels the scheduled one) with this id. */
    @DELETE("recordings/{recordingId}")
    fun deleteRecording(@Path("recordingId") recordingId: String, @Header("Authorization") token: String): Single<RecordResponse>

    /**
     * seriesId and seasonNumber fill the path: for example, series "s1" and season 2 give
     * series/s1/seasons/2.
     */
    @POST("series/{seriesId}/seasons/{seasonNumber}")
    fun recordSeason(@Path("seriesId") seriesId: String, @Path("seasonNumber") seasonNumber: Int, @Header("Authorization") token: String): Single<VmxBaseResponse>

    /**
     * Retrofit repeats the query parameter once for each array element: ["news", "sport"] gives
     * ?query=news&query=sport.
     */
    @GET("search")
    fun search(@Query("query") args: Array<String>, @Header("Authorization") token: String): Call<SearchResponse>
}
