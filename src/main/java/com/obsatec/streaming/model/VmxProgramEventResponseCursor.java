/*
 * Writes a VmxProgramEventResponse together with its link to a VmxChannel. put first stores a
 * pending channel target through a VmxChannel cursor, then writes all four values in one collect
 * call and records the assigned ID. Finally it attaches the store so the entity's relation can be
 * used afterwards.
 */
package com.obsatec.streaming.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.relation.ToOne;

import io.objectbox.internal.CursorFactory;

/**
 * {@link Cursor} implementation for {@link VmxProgramEventResponse}.
 */
public final class VmxProgramEventResponseCursor extends Cursor<VmxProgramEventResponse> {
    private static final VmxProgramEventResponse_.VmxProgramEventResponseIdGetter ID_GETTER = VmxProgramEventResponse_.__ID_GETTER;

    private static final int __ID_success = VmxProgramEventResponse_.success.id;
    private static final int __ID_errorCode = VmxProgramEventResponse_.errorCode.id;
    private static final int __ID_channelId = VmxProgramEventResponse_.channelId.id;
    private static final int __ID_time = VmxProgramEventResponse_.time.id;

    public VmxProgramEventResponseCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, VmxProgramEventResponse_.__INSTANCE, boxStore);
    }
    
    /**
     * Sets the entity's __boxStore field to this cursor's store; put calls it after setId.
     */
    private void attachEntity(VmxProgramEventResponse entity) {
        entity.__boxStore = boxStoreForEntities;
    }

    @Override
    public final long getId(VmxProgramEventResponse entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(VmxProgramEventResponse entity) {
        // Store a pending relation target before writing this entity
        ToOne<VmxChannel> channel = entity.channel;
        // Skipped when channel is null or has no target that needs writing. Otherwise the target
        // is put before this entity so it has an ID.
        if (channel != null && channel.internalRequiresPutTarget()) {
            Cursor<VmxChannel> targetCursor = getRelationTargetCursor(VmxChannel.class);
            try {
                channel.internalPutTarget(targetCursor);
            } finally {
                // Closed in finally so the target cursor is released even if putting the target
                // throws.
                targetCursor.close();
            }
        }


        // One call both starts and completes the record (3). There are no strings, so all four
        // string slots get ID 0, and success becomes 1 or 0.
        long id = collect313311(cursor, entity.getId(), 3,
                0, null, 0, null, 0, null, 0, null,
                __ID_time, entity.getTime(),
                __ID_channelId, entity.getChannelId(),
                __ID_errorCode, entity.getErrorCode(),
                __ID_success, entity.getSuccess() ? 1 : 0,
                0, 0, 0, 0, 0, 0, 0, 0);
        entity.setId(id);
       
        attachEntity(entity);
        return id;
    }

    static final class Factory implements CursorFactory<VmxProgramEventResponse> {
        @Override
        public Cursor<VmxProgramEventResponse> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new VmxProgramEventResponseCursor(tx, cursor, boxStore);
        }
    }
}
