package com.obsatec.streaming.model;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.g_2;

/**
 * Declares the store model for VmxChannel, VmxProgramEvent and VmxProgramEventResponse. The
 * property numbers here must agree with the ids in the matching underscore classes and cursors.
 */
public class MyObjectBox {
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        // The three entities registered here are the same three that getModel builds into the
        // model.
        builder.entity(VmxChannel_.__INSTANCE);
        builder.entity(VmxProgramEvent_.__INSTANCE);
        builder.entity(VmxProgramEventResponse_.__INSTANCE);
        return builder;
    }

    // Serialized model of all entities, handed to the store builder.
    private static byte[] getModel() {
        g_2 modelBuilder = new g_2();
        // This pair repeats the one passed to entity.e in buildEntityVmxProgramEvent, so change
        // both together.
        modelBuilder.d(5, 5895063910497040949L);
        modelBuilder.e(2, 8533208480766951240L);
        modelBuilder.f(0, 0L);
        buildEntityVmxChannel(modelBuilder);
        buildEntityVmxProgramEvent(modelBuilder);
        buildEntityVmxProgramEventResponse(modelBuilder);
        return modelBuilder.a();
    }

    private static void buildEntityVmxChannel(g_2 modelBuilder) {
        g_2.a_2 entity = modelBuilder.c("VmxChannel");
        // The pair passed to f is the same as mimeType's pair below; keep the two identical.
        entity.e(1, 405641012664401361L).f(14, 2521266632826287807L);
        entity.d(1);

        // Property numbers 1 to 14 match the ids in VmxChannel_. Do not renumber them, because the
        // cursor writes values by those ids.
        entity.g("id", 6).d(1, 5950670499049776258L).c(1);

        entity.g("name", 9).d(2, 77638993594468637L);

        entity.g("number", 5).d(3, 2621169277492085136L).c(2);

        entity.g("iconUrl", 9).d(4, 3684058857502454553L);

        entity.g("posterUrl", 9).d(5, 4896366947689624173L);

        entity.g("videoSrc", 9).d(6, 3045258366968899084L);

        entity.g("videoType", 5).d(7, 4430156020232531325L).c(2);

        entity.g("drmScheme", 9).d(8, 2072296779587313698L);

        entity.g("streamId", 5).d(9, 3219725777960517753L).c(2);

        entity.g("strategy", 5).d(10, 8693131931717461098L).c(2);

        entity.g("duration", 6).d(11, 6851045885593081240L).c(2);

        entity.g("channelUri", 9).d(12, 3427589558687929368L);

        entity.g("segmentSize", 6).d(13, 6359716478097518167L);

        entity.g("mimeType", 9).d(14, 2521266632826287807L);

        entity.c();
    }

    private static void buildEntityVmxProgramEvent(g_2 modelBuilder) {
        g_2.a_2 entity = modelBuilder.c("VmxProgramEvent");
        // Property numbers here are neither contiguous nor in order. Keep each name bound to its
        // number, since VmxProgramEvent_ and the cursor use them. The f pair matches
        // qualityRating's pair.
        entity.e(5, 5895063910497040949L).f(32, 540331679946451568L);

        entity.g("channelNumber", 5).d(26, 3678031451995380544L);

        entity.g("channelId", 6).d(22, 5908599902333675573L);

        entity.g("iconUrl", 9).d(3, 6273328017714492426L);

        entity.g("startTime", 6).d(4, 9157947434244060989L);

        entity.g("endTime", 6).d(5, 724962650307392857L);

        entity.g("programId", 9).d(6, 1506446169931320122L);

        entity.g("title", 9).d(7, 6259691883446725490L);

        entity.g("description", 9).d(8, 3419349209452800487L);

        entity.g("longDescription", 9).d(9, 1164994815613966285L);

        entity.g("broadcastGenre", 9).d(10, 6819546214494657485L);

        entity.g("contentRating", 9).d(11, 1805486318274799336L);

        entity.g("contentRatingJson", 9).d(30, 6958200837105748715L);

        entity.g("qualityRating", 9).d(32, 540331679946451568L);

        entity.g("type", 9).d(13, 1581369866634699053L);

        entity.g("seasonNumber", 9).d(14, 1456855904400415095L);

        entity.g("episodeNumber", 9).d(15, 1770558192236877422L);

        entity.g("episodeTitle", 9).d(16, 5635046456005935762L);

        entity.g("yearOfRelease", 9).d(17, 6492186021806790847L);

        entity.g("graphic", 9).d(18, 1619062962480562929L);

        entity.g("recordingProhibited", 1).d(19, 5240991763099834863L);

        entity.g("hasLookback", 1).d(20, 840897551032666994L);

        entity.g("hasDvr", 1).d(21, 1613379103648677460L);

        entity.g("length", 5).d(23, 1412874322601583613L);

        entity.g("originalStartTime", 6).d(24, 241548178373670169L);

        entity.g("originalEndTime", 6).d(25, 196307780585500611L);

        // This entity's key is pk, not id. Unlike the other two entities, it has no entity.d call.
        entity.g("pk", 6).d(27, 5232703492200777131L).c(129);

        entity.c();
    }

    private static void buildEntityVmxProgramEventResponse(g_2 modelBuilder) {
        g_2.a_2 entity = modelBuilder.c("VmxProgramEventResponse");
        // The f pair matches time's pair below.
        entity.e(3, 1235955981627096085L).f(5, 6327361909737514035L);
        entity.d(1);

        entity.g("id", 6).d(1, 7975591873182373181L).c(1);

        entity.g("success", 1).d(2, 2264539957521859062L);

        entity.g("errorCode", 5).d(3, 8229477307750097533L);

        // channelId links to VmxChannel rather than being a plain field; the cursor writes the
        // target's id into it.
        entity.h("channelId", "VmxChannel", 11).d(4, 1803337065825431729L).c(520).e(1, 1017521452377623640L);

        entity.g("time", 6).d(5, 6327361909737514035L);

        entity.c();
    }
}
