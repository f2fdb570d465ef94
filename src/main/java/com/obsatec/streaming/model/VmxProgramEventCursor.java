/*
 * Writes a VmxProgramEvent into the store, keyed by its pk property. put reads the entity through
 * its getters and feeds the values to the native cursor in five collect calls: strings four at a
 * time first, then the numeric and boolean values. Only the last call's result is used, and it is
 * written back with setPk. Property IDs come from the Property fields in VmxProgramEvent_, so they
 * follow the schema numbers in MyObjectBox, and Factory lets the store create this cursor for a
 * transaction.
 */
package com.obsatec.streaming.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;

import io.objectbox.internal.CursorFactory;

/**
 * {@link Cursor} implementation for {@link VmxProgramEvent}.
 */
public final class VmxProgramEventCursor extends Cursor<VmxProgramEvent> {
    private static final VmxProgramEvent_.VmxProgramEventIdGetter ID_GETTER = VmxProgramEvent_.__ID_GETTER;

    /**
     * Each ID is read once from VmxProgramEvent_ when the class loads. Local names in put such as
     * __id30 follow the schema numbers in MyObjectBox, where contentRatingJson is 30.
     */
    private static final int __ID_channelNumber = VmxProgramEvent_.channelNumber.id;
    private static final int __ID_channelId = VmxProgramEvent_.channelId.id;
    private static final int __ID_iconUrl = VmxProgramEvent_.iconUrl.id;
    private static final int __ID_startTime = VmxProgramEvent_.startTime.id;
    private static final int __ID_endTime = VmxProgramEvent_.endTime.id;
    private static final int __ID_programId = VmxProgramEvent_.programId.id;
    private static final int __ID_title = VmxProgramEvent_.title.id;
    private static final int __ID_description = VmxProgramEvent_.description.id;
    private static final int __ID_longDescription = VmxProgramEvent_.longDescription.id;
    private static final int __ID_broadcastGenre = VmxProgramEvent_.broadcastGenre.id;
    private static final int __ID_contentRating = VmxProgramEvent_.contentRating.id;
    private static final int __ID_contentRatingJson = VmxProgramEvent_.contentRatingJson.id;
    private static final int __ID_qualityRating = VmxProgramEvent_.qualityRating.id;
    private static final int __ID_type = VmxProgramEvent_.type.id;
    private static final int __ID_seasonNumber = VmxProgramEvent_.seasonNumber.id;
    private static final int __ID_episodeNumber = VmxProgramEvent_.episodeNumber.id;
    private static final int __ID_episodeTitle = VmxProgramEvent_.episodeTitle.id;
    private static final int __ID_yearOfRelease = VmxProgramEvent_.yearOfRelease.id;
    private static final int __ID_graphic = VmxProgramEvent_.graphic.id;
    private static final int __ID_recordingProhibited = VmxProgramEvent_.recordingProhibited.id;
    private static final int __ID_hasLookback = VmxProgramEvent_.hasLookback.id;
    private static final int __ID_hasDvr = VmxProgramEvent_.hasDvr.id;
    private static final int __ID_length = VmxProgramEvent_.length.id;
    private static final int __ID_originalStartTime = VmxProgramEvent_.originalStartTime.id;
    private static final int __ID_originalEndTime = VmxProgramEvent_.originalEndTime.id;

    public VmxProgramEventCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, VmxProgramEvent_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(VmxProgramEvent entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(VmxProgramEvent entity) {
        // A null String is given ID 0 so its slot is skipped; every string property is checked
        // this way.
        String iconUrl = entity.getIconUrl();
        int __id3 = iconUrl != null ? __ID_iconUrl : 0;
        String programId = entity.getProgramId();
        int __id6 = programId != null ? __ID_programId : 0;
        String title = entity.getTitle();
        int __id7 = title != null ? __ID_title : 0;
        String description = entity.getDescription();
        int __id8 = description != null ? __ID_description : 0;

        // Passed 1 to begin the record; the later string batches pass 0 because they only add to
        // it.
        collect400000(cursor, 0, 1, __id3, iconUrl, __id6, programId, __id7, title, __id8, description);

        String longDescription = entity.getLongDescription();
        int __id9 = longDescription != null ? __ID_longDescription : 0;
        String broadcastGenre = entity.getBroadcastGenre();
        int __id10 = broadcastGenre != null ? __ID_broadcastGenre : 0;
        String contentRating = entity.getContentRating();
        int __id11 = contentRating != null ? __ID_contentRating : 0;
        String contentRatingJson = entity.getContentRatingJson();
        int __id30 = contentRatingJson != null ? __ID_contentRatingJson : 0;

        collect400000(cursor, 0, 0, __id9, longDescription, __id10, broadcastGenre, __id11, contentRating, __id30, contentRatingJson);

        String qualityRating = entity.getQualityRating();
        int __id32 = qualityRating != null ? __ID_qualityRating : 0;
        String type = entity.getType();
        int __id13 = type != null ? __ID_type : 0;
        String seasonNumber = entity.getSeasonNumber();
        int __id14 = seasonNumber != null ? __ID_seasonNumber : 0;
        String episodeNumber = entity.getEpisodeNumber();
        int __id15 = episodeNumber != null ? __ID_episodeNumber : 0;
        collect400000(cursor, 0, 0, __id32, qualityRating, __id13, type, __id14, seasonNumber, __id15, episodeNumber);

        String episodeTitle = entity.getEpisodeTitle();
        int __id16 = episodeTitle != null ? __ID_episodeTitle : 0;
        String yearOfRelease = entity.getYearOfRelease();
        int __id17 = yearOfRelease != null ? __ID_yearOfRelease : 0;
        String graphic = entity.getGraphic();
        int __id18 = graphic != null ? __ID_graphic : 0;

        // This call carries the last three strings and is passed 0, so the record is still open
        // and its return value is ignored. channelId, startTime, endTime, channelNumber and length
        // are sent with their fixed IDs and no null check, and recordingProhibited is turned into
        // 1 or 0.
        collect313311(cursor, 0, 0, __id16, episodeTitle, __id17, yearOfRelease, __id18, graphic, 0, null,
                __ID_channelId, entity.getChannelId(),
                __ID_startTime, entity.getStartTime(), __ID_endTime, entity.getEndTime(),
                __ID_channelNumber, entity.getChannelNumber(),
                __ID_length, entity.getLength(),
                __ID_recordingProhibited, entity.getRecordingProhibited() ? 1 : 0,
                0, 0, 0, 0);

        // The final call passes 2 to complete the record, with the entity's pk as key. Its slots
        // take the remaining two longs and two booleans, so hasLookback and hasDvr go here while
        // recordingProhibited went in the call above.
        long pk = collect004000(cursor, entity.getPk(), 2,
                __ID_originalStartTime, entity.getOriginalStartTime(),
                __ID_originalEndTime, entity.getOriginalEndTime(),
                __ID_hasLookback, entity.getHasLookback() ? 1 : 0,
                __ID_hasDvr, entity.getHasDvr() ? 1 : 0);
        // Writing the returned key back gives an entity put with pk 0 the value the store
        // assigned.
        entity.setPk(pk);
        return pk;
    }

    static final class Factory implements CursorFactory<VmxProgramEvent> {
        @Override
        public Cursor<VmxProgramEvent> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new VmxProgramEventCursor(tx, cursor, boxStore);
        }
    }
}
