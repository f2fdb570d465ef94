/*
 * Describes the VmxProgramEventResponse entity to ObjectBox: its names, its entity id, five stored
 * properties, an id getter, a cursor factory and a to-one link to VmxChannel. All the static
 * descriptors are built once when the class loads. The EntityInfo methods only return those same
 * objects, so the store and any query code share one set of property descriptors. Query code can
 * use the public Property fields, such as success or time, directly as query terms.
 */
package com.obsatec.streaming.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;
import io.objectbox.internal.ToOneGetter;
import io.objectbox.relation.RelationInfo;
import io.objectbox.relation.ToOne;

/**
 * Properties for entity [VmxProgramEventResponse]. Can be used for QueryBuilder and for referencing DB names.
 */
public final class VmxProgramEventResponse_ implements EntityInfo<VmxProgramEventResponse> {

  public static final String __DB_NAME = "VmxProgramEventResponse";

  /**
   * This is the entity's id in the model. VmxProgramEvent_ uses 5, so each entity keeps its own
   * number.
   */
  public static final int __ENTITY_ID = 3;

  public static final String __ENTITY_NAME = "VmxProgramEventResponse";

  public static final Class<VmxProgramEventResponse> __ENTITY_CLASS = VmxProgramEventResponse.class;

  public static final CursorFactory<VmxProgramEventResponse> __CURSOR_FACTORY = new VmxProgramEventResponseCursor.Factory();
  
  static final VmxProgramEventResponseIdGetter __ID_GETTER = new VmxProgramEventResponseIdGetter();

  /**
   * This must be created before the properties, because each Property constructor receives
   * __INSTANCE. Static fields initialize in textual order, so moving this line below them would
   * hand them null.
   */
  public final static VmxProgramEventResponse_ __INSTANCE = new VmxProgramEventResponse_();

  /**
   * The arguments are the owning entity, the position in __ALL_PROPERTIES, the property id in the
   * model, the Java type and the name. The extra true and name mark id as the entity's id property
   * under that database name.
   */
  public static final Property<VmxProgramEventResponse> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

  public static final Property<VmxProgramEventResponse> success = new Property<>(__INSTANCE, 1, 2, boolean.class, "success");

  public static final Property<VmxProgramEventResponse> errorCode = new Property<>(__INSTANCE, 2, 3, int.class, "errorCode");

  public static final Property<VmxProgramEventResponse> channelId = new Property<>(__INSTANCE, 3, 4, long.class, "channelId");

  public static final Property<VmxProgramEventResponse> time = new Property<>(__INSTANCE, 4, 5, long.class, "time");

  /**
   * The entries follow each property's second constructor argument, 0 to 4. The array must stay
   * below the fields it lists, or it would hold nulls.
   */
  @SuppressWarnings("unchecked")
  public static final Property<VmxProgramEventResponse>[] __ALL_PROPERTIES = new Property[]{
      id,
      success,
      errorCode,
      channelId,
      time
  };

  public static final Property<VmxProgramEventResponse> __ID_PROPERTY = id;

  /**
   * This ties channelId to VmxChannel, with the stored long as the target's id. The getter hands
   * ObjectBox the entity's channel field to read or fill.
   */
  public final static RelationInfo<VmxProgramEventResponse, VmxChannel> channel = new RelationInfo<>(__INSTANCE, VmxChannel_.__INSTANCE, channelId,
      new ToOneGetter<VmxProgramEventResponse, VmxChannel>() {
          @Override
          public ToOne<VmxChannel> getToOne(VmxProgramEventResponse entity) {
              return entity.channel;
          }
      });

    @Override
    public Property<VmxProgramEventResponse>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<VmxProgramEventResponse>getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<VmxProgramEventResponse> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<VmxProgramEventResponse> getCursorFactory() {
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
    public Class<VmxProgramEventResponse> getEntityClass() {
        return __ENTITY_CLASS;
    }

  static final class VmxProgramEventResponseIdGetter implements IdGetter<VmxProgramEventResponse> {

      @Override
      public long getId(VmxProgramEventResponse object) {
          return object.getId();
      }
  }

}
