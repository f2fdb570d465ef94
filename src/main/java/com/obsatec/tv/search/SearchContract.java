/*
 * Builds the channel content URI and its two cursor MIME types from one authority. That authority
 * is the same literal that ChannelProvider assigns in onCreate and answers getType with.
 */
package com.obsatec.tv.search;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class SearchContract {
    private static final Uri authorityUri =
            Uri.parse("content://com.obsatec.tv.kuali");

    public static final class ChannelContract implements BaseColumns {
        public static final Uri channelUri = authorityUri.buildUpon().appendPath("channel").build();
        /**
         * The cursor directory or item base type, then a vendor subtype named after the authority.
         */
        public static final String dirMimeType = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + authorityUri.getAuthority() + ".channel";
        /**
         * For example, this gives vnd.android.cursor.item/vnd.com.obsatec.tv.kuali.channel, and
         * dirMimeType differs only in its dir base type.
         */
        public static final String itemMimeType = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd." + authorityUri.getAuthority() + ".channel";
    }
}
