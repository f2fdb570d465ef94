/*
 * Holds the metadata the store needs to map VmxChannel objects: the schema name and entity number,
 * one Property per stored field, the ID property, the cursor factory and the ID getter.
 * VmxChannelCursor reads its property IDs from the static Property fields. The EntityInfo methods
 * hand these same singletons to the store when MyObjectBox registers __INSTANCE.
 */
package com.obsatec.streaming.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;

import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "VmxChannel".
 */
public final class VmxChannel_ implements EntityInfo<VmxChannel> {
    public static final Class<VmxChannel> __ENTITY_CLASS = VmxChannel.class;
    public static final String __DB_NAME = "VmxChannel";
    public static final int __ENTITY_ID = 1;
    public static final String __ENTITY_NAME = "VmxChannel";
    public static final CursorFactory<VmxChannel> __CURSOR_FACTORY = new VmxChannelCursor.Factory();
    static final VmxChannelIdGetter __ID_GETTER = new VmxChannelIdGetter();
    /**
     * Declared before the Property fields because each of them is built with __INSTANCE. Static
     * fields initialize in textual order, so moving this below them would hand them null.
     */
    public static final VmxChannel_ __INSTANCE = new VmxChannel_();

    /**
     * The second argument is the property's position in __ALL_PROPERTIES and the third is its
     * schema number. For example, name is at position 1 with number 2, matching property("name",
     * 9).id(2, …) in MyObjectBox. The trailing true and "id" mark this as the ID property.
     */
    public static final Property<VmxChannel> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<VmxChannel> name = new Property<>(__INSTANCE, 1, 2, String.class, "name");

    public static final Property<VmxChannel> number = new Property<>(__INSTANCE, 2, 3, Integer.class, "number");

    public static final Property<VmxChannel> iconUrl = new Property<>(__INSTANCE, 3, 4, String.class, "iconUrl");

    public static final Property<VmxChannel> posterUrl = new Property<>(__INSTANCE, 4, 5, String.class, "posterUrl");

    public static final Property<VmxChannel> videoSrc = new Property<>(__INSTANCE, 5, 6, String.class, "videoSrc");

    public static final Property<VmxChannel> videoType = new Property<>(__INSTANCE, 6, 7, Integer.class, "videoType");

    public static final Property<VmxChannel> drmScheme = new Property<>(__INSTANCE, 7, 8, String.class, "drmScheme");

    public static final Property<VmxChannel> streamId = new Property<>(__INSTANCE, 8, 9, Integer.class, "streamId");

    public static final Property<VmxChannel> strategy = new Property<>(__INSTANCE, 9, 10, Integer.class, "strategy");

    /**
     * duration and the Integer properties use wrapper classes so they can hold null, which the
     * cursor checks for; segmentSize uses primitive long.
     */
    public static final Property<VmxChannel> duration = new Property<>(__INSTANCE, 10, 11, Long.class, "duration");

    public static final Property<VmxChannel> channelUri = new Property<>(__INSTANCE, 11, 12, String.class, "channelUri");

    public static final Property<VmxChannel> segmentSize = new Property<>(__INSTANCE, 12, 13, long.class, "segmentSize");

    public static final Property<VmxChannel> mimeType = new Property<>(__INSTANCE, 13, 14, String.class, "mimeType");

    /**
     * Listed in position order 0 to 13, so each property sits at the index given as its second
     * constructor argument.
     */
    @SuppressWarnings("unchecked")
    public static final Property<VmxChannel>[] __ALL_PROPERTIES = new Property[]{
            id,

            name,
            number,
            iconUrl,
            posterUrl,
            videoSrc,
            videoType,
            drmScheme,
            streamId,
            strategy,
            duration,
            channelUri,
            segmentSize,
            mimeType
    };

    public static final Property<VmxChannel> __ID_PROPERTY = id;

    @Override
    public Property<VmxChannel>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Property<VmxChannel> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public CursorFactory<VmxChannel> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Override
    public IdGetter<VmxChannel> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Class<VmxChannel> getEntityClass() {
        return __ENTITY_CLASS;
    }

    /**
     * Must match the entity number used in MyObjectBox.
     */
    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    /**
     * Returns __DB_NAME, which holds the same string as __ENTITY_NAME.
     */
    @Override
    public String getEntityName() {
        return __DB_NAME;
    }

    /**
     * Used by VmxChannelCursor.getId through __ID_GETTER.
     */
    static final class VmxChannelIdGetter implements IdGetter<VmxChannel> {
        @Override
        public long getId(VmxChannel object) {
            return object.getId();
        }
    }
}
