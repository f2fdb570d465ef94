// Stand-in for AndroidX androidx.recommendation (RecommendationExtender), written for this app: only the members it calls.
package androidx.recommendation.app;

import android.app.Notification;
import android.os.Bundle;

/**
 * Puts a recommendation's content details into the notification extras, in the bundle the TV
 * launcher reads for recommendation notifications. Only values that were set are written.
 */
public final class RecommendationExtender implements Notification.Extender {

    private static final String EXTRA_CONTENT_INFO = "android.CONTENT_INFO_EXTENSIONS";
    private static final String KEY_CONTENT_TYPE = "android.contentType";
    private static final String KEY_CONTENT_GENRES = "android.contentGenre";
    private static final String KEY_PRICING_TYPE = "android.contentPricing.type";
    private static final String KEY_PRICING_VALUE = "android.contentPricing.value";
    private static final String KEY_STATUS = "android.contentStatus";
    private static final String KEY_MATURITY_RATING = "android.contentMaturity";
    private static final String KEY_RUNNING_TIME = "android.contentLength";

    private String[] contentTypes;
    private String[] genres;
    private String pricingType;
    private String pricingValue;
    private Integer status;
    private String maturityRating;
    private long runningTime = -1;

    public RecommendationExtender() {
    }

    public RecommendationExtender setContentTypes(String[] types) {
        contentTypes = types;
        return this;
    }

    public RecommendationExtender setGenres(String[] genres) {
        this.genres = genres;
        return this;
    }

    public RecommendationExtender setPricingInformation(String priceType, String priceValue) {
        pricingType = priceType;
        pricingValue = priceValue;
        return this;
    }

    public RecommendationExtender setStatus(int status) {
        this.status = status;
        return this;
    }

    public RecommendationExtender setMaturityRating(String maturityRating) {
        this.maturityRating = maturityRating;
        return this;
    }

    /** Negative values are treated as unset. */
    public RecommendationExtender setRunningTime(long length) {
        runningTime = length;
        return this;
    }

    @Override
    public Notification.Builder extend(Notification.Builder builder) {
        Bundle info = new Bundle();
        if (contentTypes != null) {
            info.putStringArray(KEY_CONTENT_TYPE, contentTypes);
        }
        if (genres != null) {
            info.putStringArray(KEY_CONTENT_GENRES, genres);
        }
        if (pricingType != null) {
            info.putString(KEY_PRICING_TYPE, pricingType);
        }
        if (pricingValue != null) {
            info.putString(KEY_PRICING_VALUE, pricingValue);
        }
        if (status != null) {
            info.putInt(KEY_STATUS, status);
        }
        if (maturityRating != null) {
            info.putString(KEY_MATURITY_RATING, maturityRating);
        }
        if (runningTime >= 0) {
            info.putLong(KEY_RUNNING_TIME, runningTime);
        }
        builder.getExtras().putBundle(EXTRA_CONTENT_INFO, info);
        return builder;
    }
}
