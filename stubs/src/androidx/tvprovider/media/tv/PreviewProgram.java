// Stand-in for AndroidX androidx.tvprovider (PreviewProgram), written for this app: only the members it calls.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContentRating;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;

/** A preview program row; only the columns that were set (or read) are held. */
public final class PreviewProgram {

    private static final long INVALID_ID = -1;

    private final ContentValues values;

    private PreviewProgram(ContentValues values) {
        this.values = values;
    }

    /** The row id, or -1 when it was neither set nor read. */
    public long getId() {
        Long id = values.getAsLong(BaseColumns._ID);
        return id == null ? INVALID_ID : id;
    }

    /** The row for TvContract.PreviewPrograms; includes _id when one was set. */
    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    /** Reads every column of the cursor's current row. */
    public static PreviewProgram fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        // This stub copies every column of the row under its own name, typed by the cursor's
        // reported field type, and null cells become explicit nulls. AndroidX instead looks up
        // only the program columns it knows and fills typed fields from them. So an unknown or
        // extra column here ends up in toContentValues() and is written back on update.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(column, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(column, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    values.put(column, cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(column, cursor.getBlob(i));
                    break;
                default:
                    values.putNull(column);
                    break;
            }
        }
        return new PreviewProgram(values);
    }

    public static final class Builder {
        private final ContentValues values = new ContentValues();

        public Builder() {
        }

        public Builder setId(long id) {
            values.put(BaseColumns._ID, id);
            return this;
        }

        public Builder setChannelId(long channelId) {
            values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        /** One of the PreviewProgramColumns TYPE_* values. */
        public Builder setType(int type) {
            values.put(TvContract.PreviewPrograms.COLUMN_TYPE, type);
            return this;
        }

        public Builder setWeight(int weight) {
            values.put(TvContract.PreviewPrograms.COLUMN_WEIGHT, weight);
            return this;
        }

        public Builder setTitle(String title) {
            values.put(TvContract.PreviewPrograms.COLUMN_TITLE, title);
            return this;
        }

        public Builder setDescription(String description) {
            values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        /** A single genre, stored in the canonical genre column in TvContract's encoding. */
        public Builder setGenre(String genre) {
            values.put(TvContract.PreviewPrograms.COLUMN_CANONICAL_GENRE,
                    genre == null ? null : TvContract.Programs.Genres.encode(genre));
            return this;
        }

        public Builder setEpisodeNumber(int episodeNumber) {
            values.put(TvContract.PreviewPrograms.COLUMN_EPISODE_DISPLAY_NUMBER,
                    String.valueOf(episodeNumber));
            return this;
        }

        public Builder setEpisodeTitle(String episodeTitle) {
            values.put(TvContract.PreviewPrograms.COLUMN_EPISODE_TITLE, episodeTitle);
            return this;
        }

        public Builder setSeasonNumber(int seasonNumber) {
            values.put(TvContract.PreviewPrograms.COLUMN_SEASON_DISPLAY_NUMBER,
                    String.valueOf(seasonNumber));
            return this;
        }

        /** Stored as the flattened ratings joined by commas. */
        public Builder setContentRatings(TvContentRating[] contentRatings) {
            String flat = null;
            if (contentRatings != null) {
                StringBuilder sb = new StringBuilder();
                for (TvContentRating rating : contentRatings) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(rating.flattenToString());
                }
                flat = sb.toString();
            }
            values.put(TvContract.PreviewPrograms.COLUMN_CONTENT_RATING, flat);
            return this;
        }

        public Builder setLogoUri(Uri logoUri) {
            return putUri(TvContract.PreviewPrograms.COLUMN_LOGO_URI, logoUri);
        }

        public Builder setIntentUri(Uri intentUri) {
            return putUri(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intentUri);
        }

        public Builder setPosterArtUri(Uri posterArtUri) {
            return putUri(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, posterArtUri);
        }

        /** One of the PreviewProgramColumns ASPECT_RATIO_* values. */
        public Builder setPosterArtAspectRatio(int ratio) {
            values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
            return this;
        }

        public PreviewProgram build() {
            return new PreviewProgram(new ContentValues(values));
        }

        private Builder putUri(String column, Uri uri) {
            values.put(column, uri == null ? null : uri.toString());
            return this;
        }
    }
}
