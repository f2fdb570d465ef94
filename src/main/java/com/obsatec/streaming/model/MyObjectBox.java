/*
 * Describes the stored schema of three entities and produces the builder a caller uses to open the
 * store. builder serializes the model through getModel, whose helpers each add one entity with its
 * number, its properties and their numbers, then registers the matching EntityInfo singletons.
 * Entity numbers must agree with the __ENTITY_ID constants in the info classes, and property
 * numbers with the Property fields that the cursors read their write IDs from.
 */
package com.obsatec.streaming.model;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {
    public static BoxStoreBuilder builder() {
        // The model bytes are built before any entity is registered, and every entity registered
        // here needs a schema entry built in getModel.
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(VmxChannel_.__INSTANCE);
        builder.entity(VmxProgramEvent_.__INSTANCE);
        builder.entity(VmxProgramEventResponse_.__INSTANCE);
        return builder;
    }

    // Serialized model of all entities, handed to the store builder.
    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // This pair repeats the one passed to entity.id in buildEntityVmxProgramEvent, so change
        // both together.
        modelBuilder.lastEntityId(5, 5895063910497040949L);
        // Index numbers come from their own counter, separate from entity and property numbers.
        modelBuilder.lastIndexId(2, 8533208480766951240L);
        // No relation numbers are in use; the to-one link from VmxProgramEventResponse is declared
        // as a property below, not as a standalone relation.
        modelBuilder.lastRelationId(0, 0L);
        buildEntityVmxChannel(modelBuilder);
        buildEntityVmxProgramEvent(modelBuilder);
        buildEntityVmxProgramEventResponse(modelBuilder);
        return modelBuilder.build();
    }

    private static void buildEntityVmxChannel(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entity = modelBuilder.entity("VmxChannel");
        // The pair passed to lastPropertyId is the same as mimeType's pair below; keep the two identical.
        entity.id(1, 405641012664401361L).lastPropertyId(14, 2521266632826287807L);
        entity.flags(1);

        // The second argument matches the Java type VmxChannel_ declares for each property: 6 for
        // every long or Long, 9 for every String and 5 for every Integer. Flag 1 appears only on
        // the key properties, this one and VmxProgramEventResponse's id.
        entity.property("id", 6).id(1, 5950670499049776258L).flags(1);

        entity.property("name", 9).id(2, 77638993594468637L);

        // Flag 2 appears on exactly the properties VmxChannel_ types as Integer or Long (number,
        // videoType, streamId, strategy, duration); segmentSize, a primitive long, has none.
        entity.property("number", 5).id(3, 2621169277492085136L).flags(2);

        entity.property("iconUrl", 9).id(4, 3684058857502454553L);

        entity.property("posterUrl", 9).id(5, 4896366947689624173L);

        entity.property("videoSrc", 9).id(6, 3045258366968899084L);

        entity.property("videoType", 5).id(7, 4430156020232531325L).flags(2);

        entity.property("drmScheme", 9).id(8, 2072296779587313698L);

        entity.property("streamId", 5).id(9, 3219725777960517753L).flags(2);

        entity.property("strategy", 5).id(10, 8693131931717461098L).flags(2);

        entity.property("duration", 6).id(11, 6851045885593081240L).flags(2);

        entity.property("channelUri", 9).id(12, 3427589558687929368L);

        entity.property("segmentSize", 6).id(13, 6359716478097518167L);

        entity.property("mimeType", 9).id(14, 2521266632826287807L);

        entity.entityDone();
    }

    private static void buildEntityVmxProgramEvent(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entity = modelBuilder.entity("VmxProgramEvent");
        // Property numbers here are neither contiguous nor in order. Keep each name bound to its
        // number, since VmxProgramEvent_ and the cursor use them. The lastPropertyId pair matches
        // qualityRating's pair.
        entity.id(5, 5895063910497040949L).lastPropertyId(32, 540331679946451568L);

        // Numbers 1, 2, 12, 28, 29 and 31 are used by no property here, while lastPropertyId holds
        // 32, the highest in use.
        entity.property("channelNumber", 5).id(26, 3678031451995380544L);

        entity.property("channelId", 6).id(22, 5908599902333675573L);

        entity.property("iconUrl", 9).id(3, 6273328017714492426L);

        entity.property("startTime", 6).id(4, 9157947434244060989L);

        entity.property("endTime", 6).id(5, 724962650307392857L);

        entity.property("programId", 9).id(6, 1506446169931320122L);

        entity.property("title", 9).id(7, 6259691883446725490L);

        entity.property("description", 9).id(8, 3419349209452800487L);

        entity.property("longDescription", 9).id(9, 1164994815613966285L);

        entity.property("broadcastGenre", 9).id(10, 6819546214494657485L);

        entity.property("contentRating", 9).id(11, 1805486318274799336L);

        entity.property("contentRatingJson", 9).id(30, 6958200837105748715L);

        entity.property("qualityRating", 9).id(32, 540331679946451568L);

        entity.property("type", 9).id(13, 1581369866634699053L);

        entity.property("seasonNumber", 9).id(14, 1456855904400415095L);

        entity.property("episodeNumber", 9).id(15, 1770558192236877422L);

        entity.property("episodeTitle", 9).id(16, 5635046456005935762L);

        entity.property("yearOfRelease", 9).id(17, 6492186021806790847L);

        entity.property("graphic", 9).id(18, 1619062962480562929L);

        // recordingProhibited, hasLookback and hasDvr take type 1, and the cursor writes each of
        // them as 1 or 0 from a boolean.
        entity.property("recordingProhibited", 1).id(19, 5240991763099834863L);

        entity.property("hasLookback", 1).id(20, 840897551032666994L);

        entity.property("hasDvr", 1).id(21, 1613379103648677460L);

        entity.property("length", 5).id(23, 1412874322601583613L);

        entity.property("originalStartTime", 6).id(24, 241548178373670169L);

        entity.property("originalEndTime", 6).id(25, 196307780585500611L);

        // This entity's key is pk, not id. Unlike the other two entities, it has no entity.flags call.
        entity.property("pk", 6).id(27, 5232703492200777131L).flags(129);

        entity.entityDone();
    }

    private static void buildEntityVmxProgramEventResponse(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entity = modelBuilder.entity("VmxProgramEventResponse");
        // The lastPropertyId pair matches time's pair below.
        entity.id(3, 1235955981627096085L).lastPropertyId(5, 6327361909737514035L);
        entity.flags(1);

        entity.property("id", 6).id(1, 7975591873182373181L).flags(1);

        entity.property("success", 1).id(2, 2264539957521859062L);

        entity.property("errorCode", 5).id(3, 8229477307750097533L);

        // channelId links to the VmxChannel entity built above, which it names by entity name. It
        // is the only property here with type 11 and the only one given an index, index number 1.
        entity.property("channelId", "VmxChannel", 11).id(4, 1803337065825431729L).flags(520).indexId(1, 1017521452377623640L);

        entity.property("time", 6).id(5, 6327361909737514035L);

        entity.entityDone();
    }
}
