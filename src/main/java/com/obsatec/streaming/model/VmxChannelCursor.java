/*
 * Writes a VmxChannel into the store through the native cursor handle. The static property IDs are
 * copied from the Property fields in VmxChannel_. put splits the entity's values across two
 * collect calls and writes the store-assigned ID back into the entity, and the nested Factory lets
 * the store create this cursor for a transaction.
 */
package com.obsatec.streaming.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import io.objectbox.internal.CursorFactory;

/**
 * {@link Cursor} implementation for {@link VmxChannel}.
 */
public final class VmxChannelCursor extends Cursor<VmxChannel> {
    private static final VmxChannel_.VmxChannelIdGetter ID_GETTER = VmxChannel_.__ID_GETTER;

    private static final int __ID_name = VmxChannel_.name.id;
    private static final int __ID_number = VmxChannel_.number.id;
    private static final int __ID_iconUrl = VmxChannel_.iconUrl.id;
    private static final int __ID_posterUrl = VmxChannel_.posterUrl.id;
    private static final int __ID_videoSrc = VmxChannel_.videoSrc.id;
    private static final int __ID_videoType = VmxChannel_.videoType.id;
    private static final int __ID_drmScheme = VmxChannel_.drmScheme.id;
    private static final int __ID_streamId = VmxChannel_.streamId.id;
    private static final int __ID_strategy = VmxChannel_.strategy.id;
    private static final int __ID_duration = VmxChannel_.duration.id;
    private static final int __ID_channelUri = VmxChannel_.channelUri.id;
    private static final int __ID_segmentSize = VmxChannel_.segmentSize.id;
    private static final int __ID_mimeType = VmxChannel_.mimeType.id;

    public VmxChannelCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, VmxChannel_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(VmxChannel entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(VmxChannel entity) {
        // A null String gets property ID 0, so its slot is skipped and nothing is written for it;
        // a non-null one uses the ID from VmxChannel_.
        String name = entity.getName();
        int __id1 = name != null ? __ID_name : 0;
        String iconUrl = entity.getIconUrl();
        int __id3 = iconUrl != null ? __ID_iconUrl : 0;
        String posterUrl = entity.getPosterUrl();
        int __id4 = posterUrl != null ? __ID_posterUrl : 0;
        String videoSrc = entity.getVideoSrc();
        int __id5 = videoSrc != null ? __ID_videoSrc : 0;

        // This first call carries four of the seven strings and is passed 1 to start the record.
        // It returns nothing because the record is not complete yet.
        collect400000(cursor, 0, 1, __id1, name, __id3, iconUrl, __id4, posterUrl, __id5, videoSrc);

        String drmScheme = entity.getDrmScheme();
        int __id6 = drmScheme != null ? __ID_drmScheme : 0;
        String channelUri = entity.getChannelUri();
        int __id7 = channelUri != null ? __ID_channelUri : 0;
        String mimeType = entity.getMimeType();
        int __id8 = mimeType != null ? __ID_mimeType : 0;
        // For the boxed Long and Integer values, both the ID and the value are zeroed when null.
        // For example, a null strategy is sent as ID 0 with value 0, so it is not stored as 0.
        Long duration = entity.getDuration();
        int __id11 = duration != null ? __ID_duration : 0;
        Integer number = entity.getNumber();
        int __id2 = number != null ? __ID_number : 0;
        Integer videoType = entity.getVideoType();
        int __id9 = videoType != null ? __ID_videoType : 0;
        Integer streamId = entity.getStreamId();
        int __id13 = streamId != null ? __ID_streamId : 0;
        Integer strategy = entity.getStrategy();
        int __id14 = strategy != null ? __ID_strategy : 0;

        // The final call ends the record with 2, passes the entity's current ID as key and fills
        // the unused slots with 0 IDs. segmentSize is sent with its fixed ID and no null check.
        long id = collect313311(cursor, entity.getId(), 2,
                __id6, drmScheme, __id7, channelUri, __id8, mimeType, 0, null,
                __id11, duration != null ? duration : 0,
                __ID_segmentSize, entity.getSegmentSize(),
                __id2, number != null ? number : 0,
                __id9, videoType != null ? videoType : 0,
                __id13, streamId != null ? streamId : 0,
                __id14, strategy != null ? strategy : 0,
                0, 0, 0, 0);
        // Writing the returned ID back lets a caller that put an entity with ID 0 read the ID the
        // store assigned.
        entity.setId(id);
        return id;
    }

    static final class Factory implements CursorFactory<VmxChannel> {
        @Override
        public Cursor<VmxChannel> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new VmxChannelCursor(tx, cursor, boxStore);
        }
    }
}
