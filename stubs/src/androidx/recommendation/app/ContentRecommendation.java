// Stand-in for AndroidX androidx.recommendation (ContentRecommendation), written for this app: only the members it calls.
package androidx.recommendation.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * A content recommendation for the TV home screen, posted as a notification. Holds the values the
 * app sets; the getters for values it never sets return their unset defaults.
 */
public final class ContentRecommendation {

    public static final int INTENT_TYPE_ACTIVITY = 1;
    /** Any type other than activity or service is sent as a broadcast. */
    private static final int INTENT_TYPE_BROADCAST = 2;
    public static final int INTENT_TYPE_SERVICE = 3;

    /** Status written for a recommendation whose content is ready to play. */
    private static final int STATUS_READY = 0;

    private final String title;
    private final String text;
    private final Bitmap contentImage;
    private final int badgeIconId;
    private final String[] genres;
    private final String[] contentTypes;
    private final long runningTime;
    private final int contentIntentType;
    private final Intent contentIntent;
    private final int contentIntentRequestCode;
    private final Bundle contentIntentOptions;

    private ContentRecommendation(Builder b) {
        title = b.title;
        text = b.text;
        contentImage = b.contentImage;
        badgeIconId = b.badgeIconId;
        genres = b.genres;
        contentTypes = b.contentTypes;
        runningTime = b.runningTime;
        contentIntentType = b.contentIntentType;
        contentIntent = b.contentIntent;
        contentIntentRequestCode = b.contentIntentRequestCode;
        contentIntentOptions = b.contentIntentOptions;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    /** Never set by this app. */
    public String getSourceName() {
        return null;
    }

    public Bitmap getContentImage() {
        return contentImage;
    }

    public int getBadgeImageResourceId() {
        return badgeIconId;
    }

    /** Never set by this app. */
    public String getBackgroundImageUri() {
        return null;
    }

    /** Never set by this app: Notification.COLOR_DEFAULT. */
    public int getColor() {
        return Notification.COLOR_DEFAULT;
    }

    /** Never set by this app. */
    public String getGroup() {
        return null;
    }

    /** Never set by this app. */
    public String getSortKey() {
        return null;
    }

    /** Never set by this app: no progress. */
    public int getProgressMax() {
        return 0;
    }

    /** Never set by this app: no progress. */
    public int getProgressValue() {
        return 0;
    }

    /** Never set by this app. */
    public boolean isAutoDismiss() {
        return false;
    }

    public Intent getContentIntent() {
        return contentIntent;
    }

    /** Never set by this app: no dismiss intent. */
    public Intent getDismissIntent() {
        return null;
    }

    public String[] getContentTypes() {
        return contentTypes;
    }

    public String[] getGenres() {
        return genres;
    }

    /** Never set by this app. */
    public String getPricingType() {
        return null;
    }

    /** Never set by this app. */
    public String getPricingValue() {
        return null;
    }

    /** Never set by this app: ready. */
    public int getStatus() {
        return STATUS_READY;
    }

    /** Never set by this app. */
    public String getMaturityRating() {
        return null;
    }

    public long getRunningTime() {
        return runningTime;
    }

    /**
     * Builds the recommendation notification (category "recommendation") without a notification
     * channel, as used before API 26.
     */
    @SuppressWarnings("deprecation")
    public Notification getNotificationObject(Context context) {
        Notification.Builder builder = new Notification.Builder(context)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setContentTitle(title)
                .setContentText(text)
                .setLargeIcon(contentImage)
                .setSmallIcon(badgeIconId);
        if (contentIntent != null) {
            builder.setContentIntent(pendingIntent(context));
        }
        builder.extend(new RecommendationExtender()
                .setContentTypes(contentTypes)
                .setGenres(genres)
                .setStatus(getStatus())
                .setRunningTime(runningTime));
        return builder.build();
    }

    private PendingIntent pendingIntent(Context context) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        switch (contentIntentType) {
            case INTENT_TYPE_ACTIVITY:
                return PendingIntent.getActivity(context, contentIntentRequestCode, contentIntent,
                        flags, contentIntentOptions);
            case INTENT_TYPE_SERVICE:
                return PendingIntent.getService(context, contentIntentRequestCode, contentIntent,
                        flags);
            default:
                return PendingIntent.getBroadcast(context, contentIntentRequestCode, contentIntent,
                        flags);
        }
    }

    public static final class Builder {
        private String title;
        private String text;
        private Bitmap contentImage;
        private int badgeIconId;
        private String[] genres;
        private String[] contentTypes;
        private long runningTime = -1;
        private int contentIntentType = INTENT_TYPE_BROADCAST;
        private Intent contentIntent;
        private int contentIntentRequestCode;
        private Bundle contentIntentOptions;

        public Builder() {
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setContentImage(Bitmap image) {
            contentImage = image;
            return this;
        }

        /** The small icon of the notification; a later call replaces an earlier one. */
        public Builder setBadgeIcon(int iconResourceId) {
            badgeIconId = iconResourceId;
            return this;
        }

        public Builder setGenres(String[] genres) {
            this.genres = genres;
            return this;
        }

        public Builder setContentTypes(String[] types) {
            contentTypes = types;
            return this;
        }

        public Builder setRunningTime(long length) {
            runningTime = length;
            return this;
        }

        /**
         * The intent started when the recommendation is opened: intentType is INTENT_TYPE_ACTIVITY,
         * INTENT_TYPE_SERVICE or otherwise a broadcast; options only apply to activities.
         */
        public Builder setContentIntentData(int intentType, Intent intent, int requestCode,
                Bundle options) {
            contentIntentType = intentType;
            contentIntent = intent;
            contentIntentRequestCode = requestCode;
            contentIntentOptions = options;
            return this;
        }

        public ContentRecommendation build() {
            return new ContentRecommendation(this);
        }
    }
}
