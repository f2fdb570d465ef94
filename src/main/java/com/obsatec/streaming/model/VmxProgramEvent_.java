/*
 * Describes the VmxProgramEvent entity to ObjectBox: twenty-six stored properties covering
 * channel, timing, text, rating, episode and recording flags, with pk as the id. The descriptors
 * are created once at class load, and the EntityInfo methods return them unchanged. Unlike
 * VmxProgramEventResponse_, channelId here is a plain long with no RelationInfo, so no to-one link
 * to a channel is declared.
 */
package com.obsatec.streaming.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity [VmxProgramEvent]. Can be used for QueryBuilder and for referencing DB names.
 */
public final class VmxProgramEvent_ implements EntityInfo<VmxProgramEvent> {

  public static final String __DB_NAME = "VmxProgramEvent";

  public static final int __ENTITY_ID = 5;

  public static final String __ENTITY_NAME = "VmxProgramEvent";

  public static final Class<VmxProgramEvent> __ENTITY_CLASS = VmxProgramEvent.class;

  public static final CursorFactory<VmxProgramEvent> __CURSOR_FACTORY = new VmxProgramEventCursor.Factory();
  
  static final VmxProgramEventIdGetter __ID_GETTER = new VmxProgramEventIdGetter();

  /**
   * This must come before every Property field, since each one is constructed with __INSTANCE.
   * Statics initialize in textual order, so a later instance would be passed as null.
   */
  public final static VmxProgramEvent_ __INSTANCE = new VmxProgramEvent_();

  /**
   * The second argument is the position in __ALL_PROPERTIES and the third is the model property
   * id, which here does not follow position. For example, channelNumber sits at 0 with id 26 and
   * contentRatingJson at 11 with id 30. Reordering the list changes positions only, since the ids
   * are separate values.
   */
  public static final Property<VmxProgramEvent> channelNumber = new Property<>(__INSTANCE, 0, 26, int.class, "channelNumber");

  public static final Property<VmxProgramEvent> channelId = new Property<>(__INSTANCE, 1, 22, long.class, "channelId");

  public static final Property<VmxProgramEvent> iconUrl = new Property<>(__INSTANCE, 2, 3, String.class, "iconUrl");

  public static final Property<VmxProgramEvent> startTime = new Property<>(__INSTANCE, 3, 4, long.class, "startTime");

  public static final Property<VmxProgramEvent> endTime = new Property<>(__INSTANCE, 4, 5, long.class, "endTime");

  public static final Property<VmxProgramEvent> programId = new Property<>(__INSTANCE, 5, 6, String.class, "programId");

  public static final Property<VmxProgramEvent> title = new Property<>(__INSTANCE, 6, 7, String.class, "title");

  public static final Property<VmxProgramEvent> description = new Property<>(__INSTANCE, 7, 8, String.class, "description");

  public static final Property<VmxProgramEvent> longDescription = new Property<>(__INSTANCE, 8, 9, String.class, "longDescription");

  public static final Property<VmxProgramEvent> broadcastGenre = new Property<>(__INSTANCE, 9, 10, String.class, "broadcastGenre");

  public static final Property<VmxProgramEvent> contentRating = new Property<>(__INSTANCE, 10, 11, String.class, "contentRating");

  public static final Property<VmxProgramEvent> contentRatingJson = new Property<>(__INSTANCE, 11, 30, String.class, "contentRatingJson");

  public static final Property<VmxProgramEvent> qualityRating = new Property<>(__INSTANCE, 12, 32, String.class, "qualityRating");

  public static final Property<VmxProgramEvent> type = new Property<>(__INSTANCE, 13, 13, String.class, "type");

  public static final Property<VmxProgramEvent> seasonNumber = new Property<>(__INSTANCE, 14, 14, String.class, "seasonNumber");

  public static final Property<VmxProgramEvent> episodeNumber = new Property<>(__INSTANCE, 15, 15, String.class, "episodeNumber");

  public static final Property<VmxProgramEvent> episodeTitle = new Property<>(__INSTANCE, 16, 16, String.class, "episodeTitle");

  public static final Property<VmxProgramEvent> yearOfRelease = new Property<>(__INSTANCE, 17, 17, String.class, "yearOfRelease");

  public static final Property<VmxProgramEvent> graphic = new Property<>(__INSTANCE, 18, 18, String.class, "graphic");

  public static final Property<VmxProgramEvent> recordingProhibited = new Property<>(__INSTANCE, 19, 19, boolean.class, "recordingProhibited");

  public static final Property<VmxProgramEvent> hasLookback = new Property<>(__INSTANCE, 20, 20, boolean.class, "hasLookback");

  public static final Property<VmxProgramEvent> hasDvr = new Property<>(__INSTANCE, 21, 21, boolean.class, "hasDvr");

  /**
   * length is an int while the start and end times are longs, and nothing here ties length to
   * endTime minus startTime.
   */
  public static final Property<VmxProgramEvent> length = new Property<>(__INSTANCE, 22, 23, int.class, "length");

  public static final Property<VmxProgramEvent> originalStartTime = new Property<>(__INSTANCE, 23, 24, long.class, "originalStartTime");

  public static final Property<VmxProgramEvent> originalEndTime = new Property<>(__INSTANCE, 24, 25, long.class, "originalEndTime");

  /**
   * This is the only property built with the id flag, so pk, not any field named id, is the key
   * that the id getter reads through getPk.
   */
  public static final Property<VmxProgramEvent> pk = new Property<>(__INSTANCE, 25, 27, long.class, "pk", true, "pk");

  /**
   * The entries follow the ordinals 0 to 25 in order. The array sits below all twenty-six fields
   * so that none is still null when it is built.
   */
  @SuppressWarnings("unchecked")
  public static final Property<VmxProgramEvent>[] __ALL_PROPERTIES = new Property[]{
      channelNumber,
      channelId,
      iconUrl,
      startTime,
      endTime,
      programId,
      title,
      description,
      longDescription,
      broadcastGenre,
      contentRating,
      contentRatingJson,
      qualityRating,
      type,
      seasonNumber,
      episodeNumber,
      episodeTitle,
      yearOfRelease,
      graphic,
      recordingProhibited,
      hasLookback,
      hasDvr,
      length,
      originalStartTime,
      originalEndTime,
      pk
  };

  public static final Property<VmxProgramEvent> __ID_PROPERTY = pk;

    @Override
    public Property<VmxProgramEvent>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<VmxProgramEvent>getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<VmxProgramEvent> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<VmxProgramEvent> getCursorFactory() {
        return __CURSOR_FACTORY;
    }
  
    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

  @Override
  public String getEntityName() {
    return __ENTITY_NAME;
  }
  
    @Override
    public String getDbName() {
        return __DB_NAME;
    }
  
    @Override
    public Class<VmxProgramEvent> getEntityClass() {
        return __ENTITY_CLASS;
    }

  /**
   * ObjectBox calls this to get each object's key, which is taken from pk rather than from an id
   * field.
   */
  static final class VmxProgramEventIdGetter implements IdGetter<VmxProgramEvent> {

      @Override
      public long getId(VmxProgramEvent object) {
          return object.getPk();
      }
  }

}
