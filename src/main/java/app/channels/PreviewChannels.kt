/*
 * Publishes preferred channels to the TV home screen in one of two ways. The first is preview
 * programs in a single app-owned preview channel through the TV provider; the second is
 * recommendation notifications carrying Amazon extras. The home channel id lives in shared
 * preferences under home_channel, where -1 means none, and ensureHomeChannel creates the channel
 * on demand. The last recommended set is stored there as JSON under recommended_channel, so the
 * next sync can tell which entries went stale. updatePreviewProgram upserts one program,
 * removeStalePrograms deletes the others, notifyAfterDelay loads a poster with Glide and posts a
 * notification, and the alarm helpers schedule a repeating broadcast to the recommendation
 * receiver.
 */
package app.channels

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.media.tv.TvContentRating
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.annotation.DrawableRes
import androidx.recommendation.app.ContentRecommendation
import androidx.recommendation.app.RecommendationExtender
import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.ChannelLogoUtils
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import com.bumptech.glide.Glide
import com.obsatec.streaming.model.PreferredChannel
import com.obsatec.tv.activities.SplashActivity
import com.obsatec.tv.kuali.R
import com.obsatec.tv.recommendations.RecommendationReceiver
import com.google.gson.Gson
import app.guide.DeviceInfo
import com.bumptech.glide.request.RequestOptions
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * Holds no fields; every persisted value sits in the same preferences file,
 * "com.obsatec.tv.kuali".
 */
object PreviewChannels {

    /**
     * Skips the channel when channelId, sortOrder or type is null, because each is used below as a
     * required value. The program id is the channel id, and the weight is the negated sort order,
     * so sortOrder 3 gives weight -3 and lower sort orders get larger weights.
     */
    fun updatePreviewProgram(context: Context,previewChannelId: Long, prefChan: PreferredChannel) {
        if (prefChan.channelId == null || prefChan.sortOrder == null || prefChan.type == null) {
            return
        }

        val previewProgramBuilder = PreviewProgram.Builder()

        val tuneIntent = Intent("").apply {
            component =
                ComponentName(
                    context.getString(R.string.content_provider_authority),
                    "com.obsatec.tv.SplashActivityAlias"
                )
            action = "action_tune_to_channel"
            putExtra("player_activity_tune_to_channel_id", prefChan.channelId!!)
        }


        previewProgramBuilder
            .setChannelId(previewChannelId)
            .setId(prefChan.channelId!!)
            .setLogoUri(Uri.parse(prefChan.iconUrl))
            .setTitle(prefChan.title)
            .setDescription(prefChan.description)
            .setGenre(prefChan.genre)
            .setIntentUri(Uri.parse("tv://${context.getString(R.string.vm_tv_host)}/playback")
                .buildUpon()
                .appendPath(prefChan.channelId!!.toString())
                .build()
            )
            .setWeight(-prefChan.sortOrder!!)

        // Series types start as TYPE_TV_SERIES, become TYPE_TV_EPISODE when an episode number
        // exists, or become TYPE_TV_SEASON when only a season number exists. Film types map to
        // TYPE_MOVIE, and any other type stays TYPE_CHANNEL. Example: "Series" with episode 4 and
        // season 2 gives TYPE_TV_EPISODE with both numbers set.
        var programType = TvContractCompat.PreviewProgramColumns.TYPE_CHANNEL
        if (prefChan.type != null) {
            when (prefChan.type) {
                "Miniseries", "Series" -> {
                    programType = TvContractCompat.PreviewProgramColumns.TYPE_TV_SERIES
                    if (prefChan.episodeNumber != null) {
                        programType = TvContractCompat.PreviewProgramColumns.TYPE_TV_EPISODE
                        previewProgramBuilder.setEpisodeNumber(prefChan.episodeNumber!!)
                        previewProgramBuilder.setEpisodeTitle(prefChan.episodeTitle)
                    }
                    if (prefChan.seasonNumber != null) {
                        // An episode keeps its episode type
                        if (prefChan.episodeNumber == null) {
                            programType = TvContractCompat.PreviewProgramColumns.TYPE_TV_SEASON
                        }
                        previewProgramBuilder.setSeasonNumber(prefChan.seasonNumber!!)
                    }
                }
                "Feature Film", "Short Film", "TV Movie" -> {
                    programType = TvContractCompat.PreviewProgramColumns.TYPE_MOVIE
                }
            }
        }

        // Each rating string must be in TvContentRating's flattened form, since
        // unflattenFromString throws on a malformed one. Nothing here catches that exception.
        if (prefChan.rating != null) {
            previewProgramBuilder.setContentRatings(prefChan.rating!!.map { rating ->
                TvContentRating.unflattenFromString(rating)
            }.toTypedArray())
        }

        previewProgramBuilder.setType(programType)

        // The random aid query parameter gives the poster URI a new value on every call, even when
        // posterUrl is unchanged. Without a poster, the channel icon is used at a square aspect
        // ratio instead.
        if (prefChan.posterUrl != null) {
            previewProgramBuilder.setPosterArtUri(Uri.parse(prefChan.posterUrl).buildUpon()
                .appendQueryParameter("aid", UUID.randomUUID().toString()).build())
                .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9)
        } else {
            previewProgramBuilder.setPosterArtUri(Uri.parse(prefChan.iconUrl))
                .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_1_1)
        }

        // Look for an existing program
        val resolver: ContentResolver = context.contentResolver
        // Looks up the program under the channel id used as its program id. An existing row is
        // updated in place; otherwise a new program is inserted.
        resolver.query(
            TvContractCompat.buildPreviewProgramUri(prefChan.channelId!!),
            null, null, null, null
        ).use { programCursor ->
            if (programCursor != null && programCursor.moveToNext()) {
                // Update the existing program
                resolver.update(
                    TvContractCompat.buildPreviewProgramUri(prefChan.channelId!!),
                    previewProgramBuilder.build().toContentValues(), null, null
                )
            } else {
                // Create a new one
                context.contentResolver
                    .insert(
                        TvContractCompat.PreviewPrograms.CONTENT_URI,
                        previewProgramBuilder.build().toContentValues()
                    )
            }
        }
    }

    /**
     * Returns an empty set when nothing is stored or the stored string is empty. Otherwise it
     * deserializes the JSON written by saveRecommendedChannels, and malformed JSON makes Gson
     * throw.
     */
    fun getRecommendedChannels(context: Context): HashSet<PreferredChannel> {
        val sharedPref = context.getSharedPreferences("com.obsatec.tv.kuali", Context.MODE_PRIVATE)
        val recommendation = sharedPref.getString("recommended_channel", null)
        if (recommendation == null || recommendation.isEmpty()) {
            return HashSet()
        }
        return Gson().fromJson(recommendation,ChannelSetTypeToken().type)
    }

    /** Stores the channels recommended now, against which the next update finds the stale ones. */
    fun saveRecommendedChannels(context: Context, channels: Set<PreferredChannel>) {
        val sharedPref = context.getSharedPreferences("com.obsatec.tv.kuali", Context.MODE_PRIVATE)
        sharedPref.edit().putString("recommended_channel", Gson().toJson(channels)).apply()
    }

    /**
     * FLAG_NO_CREATE returns null instead of creating an intent. The result is true only while a
     * broadcast PendingIntent for RecommendationReceiver with request code 0 exists, such as the
     * one scheduleRecommendationUpdates creates.
     */
    fun isRecommendationScheduled(context: Context): Boolean {
        return PendingIntent.getBroadcast(
            context, 0, Intent(context, RecommendationReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE
        ) != null
    }

    /**
     * Returns -1 when the insert yields no URI. The logo and the browsable request only happen for
     * a real id.
     */
    private fun createPreviewChannel(context: Context): Long {
        val channelBuilder = Channel.Builder()

        val channelIntent = Intent(context, SplashActivity::class.java)

        // TYPE_PREVIEW makes this a home-screen row, and its app link intent points to
        // SplashActivity.
        channelBuilder.setType(TvContractCompat.Channels.TYPE_PREVIEW)
            .setDisplayName(context.getString(R.string.app_name))
            .setDescription("Demo Channel - ")
            .setAppLinkIntent(channelIntent)

        val channelUri = context.contentResolver
            .insert(TvContractCompat.Channels.CONTENT_URI, channelBuilder.build().toContentValues())

        val channelId: Long
        if (channelUri == null) {
            // The value for no home channel, so the next sync tries again
            channelId = -1
        } else {
            channelId = ContentUris.parseId(channelUri)

            setChannelLogo(context,channelId, R.mipmap.ic_launcher_round)

            // Runs only after the logo is stored, so the channel has its logo when the system is
            // asked to show it.
            TvContractCompat.requestChannelBrowsable(context, channelId)
        }
        return channelId
    }

    /**
     * Draws the drawable at its intrinsic size into a new ARGB_8888 bitmap. A drawable with no
     * intrinsic size reports -1, and createBitmap throws on a non-positive dimension.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * commit writes synchronously, unlike the apply used for the recommended set, so the id is
     * persisted before ensureHomeChannel returns.
     */
    private fun saveHomeChannelId(context: Context, id: Long) {
        val sharedPref = context.getSharedPreferences("com.obsatec.tv.kuali", Context.MODE_PRIVATE)
        with(sharedPref.edit()) {
            putLong("home_channel", id)
            commit()
        }
    }

    /**
     * Converts the icon resource to a bitmap and stores it as the channel's logo through the TV
     * provider.
     */
    private fun setChannelLogo(context: Context,channelId: Long, @DrawableRes iconRes: Int) {
        val bitmap = drawableToBitmap(context.getDrawable(iconRes)!!)
        ChannelLogoUtils.storeChannelLogo(context, channelId, bitmap)
    }

    /**
     * -1 means no id is stored, as after a failed insert. Any other stored value is reused as is.
     */
    fun ensureHomeChannel(context: Context) :Long {

        var homeChannelId = getHomeChannelId(context)
        if (homeChannelId == -1L) {
            homeChannelId = createPreviewChannel(context)
        }

        // Saves even when creation failed, writing -1 back so the next call tries to create the
        // channel again.
        saveHomeChannelId(context, homeChannelId)
        return homeChannelId
    }

    /**
     * Walks every program in the given channel and deletes each one whose id is not in
     * eligiblePrograms. ChannelSyncWorker passes the preferred channels' ids, which
     * updatePreviewProgram also uses as program ids. An empty list deletes every program, and a
     * null channelId throws at the !!.
     */
    fun removeStalePrograms(context: Context,channelId: Long?, eligiblePrograms: List<Long?>) {
        val resolver: ContentResolver = context.contentResolver
        resolver.query(
            TvContractCompat.buildPreviewProgramsUriForChannel(channelId!!),
            null, null, null, null
        ).use { programCursor ->
            while (programCursor != null && programCursor.moveToNext()) {
                val program =
                    PreviewProgram.fromCursor(programCursor)
                if (!eligiblePrograms.contains(program.id)) {
                    context.contentResolver
                        .delete(TvContractCompat.buildPreviewProgramUri(program.id), null, null)
                }
            }
        }
    }

    /**
     * Disables the alias component. DONT_KILL_APP keeps the running process
     * alive through the change.
     */
    fun disableLauncherAlias(context: Context) {

        // Targets the same alias component that updatePreviewProgram names in its tune intent.
        val packageManager: PackageManager = context.packageManager

        // Hide
        packageManager.setComponentEnabledSetting(
            ComponentName(
                context.getString(R.string.content_provider_authority),
                "com.obsatec.tv.SplashActivityAlias"
            ),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )

    }

    fun parseIdFromPath(uri: Uri, pathStringIndex: Int) = uri.pathSegments.takeIf {
        it.isNotEmpty() && it.size > pathStringIndex
    }?.get(pathStringIndex)?.toLong() ?: -1

    /**
     * Posts the channel as a recommendation notification whose id is the channel id, so a later
     * post for the same channel replaces the earlier one. channelId, startTime, endTime and live
     * must be non-null, or the !! operators throw. Running time is in seconds: start 0 and end
     * 5400000 ms give 5400.
     */
    fun postRecommendation(context: Context, bitmap: Bitmap, channel: PreferredChannel) {

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val requestCode = 10

        // Intent that opens the app on the channel's playback URI
        val intent = Intent(context, SplashActivity::class.java).apply {
            // The channel id travels both as the "channel" extra and as the last segment of the
            // playback URI.
            putExtra("channel",channel.channelId)
            data = Uri.parse("tv://${context.getString(R.string.vm_tv_host)}/playback").buildUpon()
                .appendPath(channel.channelId!!.toString())
                .build()
        }

        val genres: Array<String?> = arrayOf()
        val contentTypes: Array<String> = arrayOf("android.contentType.movie")

        val channelRecommendation = ContentRecommendation.Builder()
            .setContentImage(bitmap)
            .setContentIntentData(
                ContentRecommendation.INTENT_TYPE_ACTIVITY,
                intent, requestCode, Bundle() // No extras
            )
            .setText(channel.title)
            .setTitle(channel.title)
            .setBadgeIcon(R.mipmap.ic_launcher_round)
            .setBadgeIcon(R.drawable.ic_banner)
            .setGenres(genres)
            .setContentTypes(contentTypes)
            .setRunningTime((channel.endTime!! - channel.startTime!!) / 1000)
            .build()

        val notification: Notification?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = buildRecommendationNotification(
                context,
                channelRecommendation,
                requestCode,
                intent,
                Bundle(),
                ContentRecommendation.INTENT_TYPE_ACTIVITY         // Intent type - must match ContentRecommendation
            )
        } else {
            notification = channelRecommendation.getNotificationObject(context)
        }

        // The Amazon extras are written into the built notification's extras bundle and are
        // skipped if the notification is null. RANK is fixed at 1 and LIVE_CONTENT is 1 or 0 from
        // channel.live.
        notification?.extras?.putString("com.amazon.extra.DISPLAY_NAME", context.getString(R.string.app_name))

        notification?.extras?.putInt("com.amazon.extra.RANK", 1)

        notification?.extras?.putString("com.amazon.extra.LONG_DESCRIPTION", channel.description)

        notification?.extras?.putString("com.amazon.extra.PREVIEW_URL", channel.posterUrl)

        val hardwareLevels = ArrayList<String>()
        hardwareLevels.add("UHD")
        notification?.extras?.putInt("com.amazon.extra.LIVE_CONTENT", if (channel.live!!) 1 else 0)

        notification?.extras?.putString(
            "com.amazon.extra.CONTENT_RELEASE_DATE",
            channel.yearOfRelease.toString()
        )

        notification?.extras?.putLong("com.amazon.extra.CONTENT_START_TIME", channel.startTime!!)
        notification?.extras?.putLong("com.amazon.extra.CONTENT_END_TIME", channel.endTime!!)
        // The notification id is the channel id narrowed with toInt, which keeps only the low 32
        // bits of a larger id.
        notificationManager.notify(channel.channelId?.toInt()!!, notification)
    }

    /**
     * Blocks the calling thread for three seconds before posting, so it must not run on the main
     * thread; ChannelSyncWorker calls it once per channel from its own thread. Any exception,
     * including a failed poster load or an interruption, is swallowed here, so one channel's
     * failure does not stop the caller's loop.
     */
    fun notifyAfterDelay(context: Context, channel: PreferredChannel) {
        try {
            Thread.sleep(TimeUnit.SECONDS.toMillis(3))
            if (!DeviceInfo.isRecommendationNotificationDisabled()) {
                val bitmap: Bitmap = loadPosterBitmap(context, channel.posterUrl)
                postRecommendation(context,bitmap, channel)
            }
            System.gc()
        } catch (e: Exception) {
        }
    }

    /**
     * On Android TV devices only, sets a repeating RTC_WAKEUP alarm that starts now and fires
     * every 300000 ms (five minutes), broadcasting to RecommendationReceiver. The PendingIntent
     * uses request code 0, the one isRecommendationScheduled probes for, and an equal
     * PendingIntent makes a repeat call replace the earlier alarm.
     */
    fun scheduleRecommendationUpdates(context: Context) {
        val interval = 5 * 60 * 1000;

        val startTime = System.currentTimeMillis();
        if (DeviceInfo.hasAndroidTvFeature()) {

            val alarmManager: AlarmManager? =
                context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

            val recommendationIntent = Intent(context, RecommendationReceiver::class.java)
            val alarmIntent: PendingIntent = PendingIntent.getBroadcast(context, 0, recommendationIntent, 0)
            alarmManager?.setRepeating(AlarmManager.RTC_WAKEUP, startTime, interval.toLong(), alarmIntent)
        }
    }


    /**
     * Blocks until Glide returns the image center-cropped to 400 by 600 pixels, so it must run off
     * the main thread. get() throws ExecutionException when the load fails.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun loadPosterBitmap(context: Context, url: String?): Bitmap {
        return Glide.with(context)
            .asBitmap()
            .apply(RequestOptions().override(400, 600).centerCrop())
            .load(url)
            .submit()
            .get()
    }

    /**
     * Returns -1 when no home channel id is stored.
     */
    fun getHomeChannelId(context: Context) :Long {

        val sharedPref = context.getSharedPreferences("com.obsatec.tv.kuali", Context.MODE_PRIVATE)

        return sharedPref.getLong("home_channel", -1)
    }


    /**
     * Copies the recommendation's display fields onto a Notification.Builder tied to the
     * recommendation notification channel, and its recommendation-only fields through a
     * RecommendationExtender. The Builder constructor that takes a channel id needs API 26, which
     * postRecommendation checks before calling.
     */
    fun buildRecommendationNotification(
        context: Context,
        recommendation: ContentRecommendation,
        requestCode: Int,
        intent: Intent,
        bundle: Bundle,
        type: Int
    ): Notification {
        val builder: Notification.Builder =
            Notification.Builder(
                context,
                context.getString(R.string.notification_channel_recommendation_channel_id)
            )
        val extender: RecommendationExtender =
            RecommendationExtender()
        builder.setCategory(Notification.CATEGORY_RECOMMENDATION)
        builder.setContentTitle(recommendation.getTitle())
        builder.setContentText(recommendation.getText())
        builder.setContentInfo(recommendation.getSourceName())
        builder.setLargeIcon(recommendation.getContentImage())
        builder.setSmallIcon(recommendation.getBadgeImageResourceId())
        if (recommendation.getBackgroundImageUri() != null) {
            builder.getExtras()
                .putString(Notification.EXTRA_BACKGROUND_IMAGE_URI, recommendation.getBackgroundImageUri())
        }
        builder.setColor(recommendation.getColor())
        builder.setGroup(recommendation.getGroup())
        builder.setSortKey(recommendation.getSortKey())
        builder.setProgress(recommendation.getProgressMax(), recommendation.getProgressValue(), false)
        builder.setAutoCancel(recommendation.isAutoDismiss())
        // The recommendation's content intent is only checked for presence. The PendingIntent is
        // built from the passed intent, requestCode and type, picking getActivity, getService or
        // getBroadcast, and FLAG_UPDATE_CURRENT refreshes the extras of an existing matching
        // PendingIntent.
        if (recommendation.getContentIntent() != null) {
            var pendingIntent: PendingIntent? = null
            when (type) {
                ContentRecommendation.INTENT_TYPE_ACTIVITY -> pendingIntent =
                    PendingIntent.getActivity(
                        context,
                        requestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT,
                        bundle
                    )
                ContentRecommendation.INTENT_TYPE_SERVICE -> pendingIntent =
                    PendingIntent.getService(
                        context,
                        requestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                // Default: INTENT_TYPE_BROADCAST
                else -> pendingIntent =
                    PendingIntent.getBroadcast(
                        context,
                        requestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
            }
            builder.setContentIntent(pendingIntent)
        }
        // Mirrors the choice above for the delete intent. This branch runs only when the
        // recommendation carries a dismiss intent, and it still wraps the passed intent.
        if (recommendation.getDismissIntent() != null) {
            var pendingIntent: PendingIntent? = null
            when (type) {
                ContentRecommendation.INTENT_TYPE_ACTIVITY -> pendingIntent =
                    PendingIntent.getActivity(
                        context,
                        requestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT,
                        bundle
                    )
                ContentRecommendation.INTENT_TYPE_SERVICE -> pendingIntent =
                    PendingIntent.getService(
                        context,
                        requestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
                // Default: INTENT_TYPE_BROADCAST
                else -> pendingIntent =
                    PendingIntent.getBroadcast(
                        context,
                        requestCode,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    )
            }
            builder.setDeleteIntent(pendingIntent)
        }
        // The extender writes these values into the notification's extras when builder.extend
        // applies it, so they must all be set before that call.
        extender.setContentTypes(recommendation.getContentTypes())
        extender.setGenres(recommendation.getGenres())
        extender.setPricingInformation(recommendation.getPricingType(), recommendation.getPricingValue())
        extender.setStatus(recommendation.getStatus())
        extender.setMaturityRating(recommendation.getMaturityRating())
        extender.setRunningTime(recommendation.getRunningTime())
        builder.extend(extender)
        return builder.build()
    }
}
