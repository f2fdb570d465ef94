// Stand-in for AndroidX androidx.tvprovider (TvContractCompat), written for this app: only the members it calls.
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;

/** Thin layer over the platform's {@link TvContract}. */
public final class TvContractCompat {

    private TvContractCompat() {
    }

    /** Channel table. */
    public static final class Channels {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
        public static final String TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW;

        private Channels() {
        }
    }

    /** Preview program table. */
    public static final class PreviewPrograms {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;

        private PreviewPrograms() {
        }
    }

    /** Values of the preview program type and aspect ratio columns. */
    public interface PreviewProgramColumns {
        int TYPE_MOVIE = TvContract.PreviewPrograms.TYPE_MOVIE;
        int TYPE_TV_SERIES = TvContract.PreviewPrograms.TYPE_TV_SERIES;
        int TYPE_TV_SEASON = TvContract.PreviewPrograms.TYPE_TV_SEASON;
        int TYPE_TV_EPISODE = TvContract.PreviewPrograms.TYPE_TV_EPISODE;
        int TYPE_CHANNEL = TvContract.PreviewPrograms.TYPE_CHANNEL;

        int ASPECT_RATIO_16_9 = TvContract.PreviewPrograms.ASPECT_RATIO_16_9;
        int ASPECT_RATIO_1_1 = TvContract.PreviewPrograms.ASPECT_RATIO_1_1;
    }

    public static Uri buildPreviewProgramUri(long previewProgramId) {
        return TvContract.buildPreviewProgramUri(previewProgramId);
    }

    public static Uri buildPreviewProgramsUriForChannel(long channelId) {
        return TvContract.buildPreviewProgramsUriForChannel(channelId);
    }

    /**
     * Asks the system to show the preview channel on the home screen. The platform request exists
     * from API 26; earlier versions have no preview channels, so nothing is asked there.
     */
    public static void requestChannelBrowsable(Context context, long channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            TvContract.requestChannelBrowsable(context, channelId);
        }
    }
}
