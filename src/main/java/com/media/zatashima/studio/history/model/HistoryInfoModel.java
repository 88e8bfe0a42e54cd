/*
 * Builds the ObjectBox schema for the single HistoryInfo entity and returns a BoxStoreBuilder set
 * up with it. buildModelBytes records the last used entity, index and relation IDs, lets
 * defineHistoryInfoEntity add the entity and its 33 properties, and serializes the result.
 * createBoxStoreBuilder passes those bytes to a new builder and registers
 * HistoryInfoEntityInfo.INSTANCE. The property IDs here must match those in HistoryInfoEntityInfo
 * and HistoryInfoCursor.
 */
package com.media.zatashima.studio.history.model;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class HistoryInfoModel {
    private static void defineHistoryInfoEntity(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("HistoryInfo");
        // Entity ID 1 matches getEntityId in HistoryInfoEntityInfo. The last property ID, 109, is
        // higher than every ID declared below, the largest of which is 78.
        entityBuilder.id(1, 7809318406979106203L).lastPropertyId(109, 6800779482622853709L);
        entityBuilder.flags(1);
        // The number after each name is a type code that follows the Java type in this method: 6
        // only for the long index, 5 for every int, 7 for every float and 9 for every String.
        // Strings get no flags, every other non-ID property gets flags 4, and index alone gets
        // flags 1.
        entityBuilder.property("index", 6).id(21, 1913728641409704182L).flags(1);
        entityBuilder.property("type", 5).id(22, 4948877386002390797L).flags(4);
        entityBuilder.property("manageStr", 9).id(59, 2120001152636785572L);
        entityBuilder.property("degree", 7).id(2, 7859776559435618561L).flags(4);
        entityBuilder.property("cropTop", 7).id(3, 5582684063625824579L).flags(4);
        entityBuilder.property("cropRight", 7).id(4, 8973362146578817339L).flags(4);
        entityBuilder.property("cropBottom", 7).id(5, 2905713979037008612L).flags(4);
        entityBuilder.property("cropLeft", 7).id(6, 8095668044031147003L).flags(4);
        entityBuilder.property("isFlipH", 5).id(70, 3533034457281498792L).flags(4);
        entityBuilder.property("isFlipV", 5).id(71, 3922293281136246459L).flags(4);
        entityBuilder.property("brightness", 5).id(7, 3340095595265992808L).flags(4);
        entityBuilder.property("contrast", 5).id(8, 8775335322123545964L).flags(4);
        entityBuilder.property("exposure", 5).id(9, 1235475874162435088L).flags(4);
        entityBuilder.property("hue", 5).id(10, 6997619388817015655L).flags(4);
        entityBuilder.property("saturation", 5).id(11, 876040504755663141L).flags(4);
        entityBuilder.property("whiteBalance", 5).id(12, 4824600955359835736L).flags(4);
        entityBuilder.property("direction", 5).id(13, 6505381487903239373L).flags(4);
        entityBuilder.property("effectId", 5).id(14, 3402341400488245014L).flags(4);
        entityBuilder.property("effectStart", 5).id(23, 3321811382830569044L).flags(4);
        entityBuilder.property("effectEnd", 5).id(24, 3023678576737076848L).flags(4);
        entityBuilder.property("frameId", 5).id(15, 5955976098477597376L).flags(4);
        entityBuilder.property("frameStart", 5).id(25, 7626141077767043283L).flags(4);
        entityBuilder.property("frameEnd", 5).id(26, 7601774272660053625L).flags(4);
        entityBuilder.property("speed", 5).id(16, 5341340319793590548L).flags(4);
        entityBuilder.property("trimStart", 5).id(17, 487659880135701044L).flags(4);
        entityBuilder.property("trimEnd", 5).id(18, 5885815325548083583L).flags(4);
        entityBuilder.property("drawingStr", 9).id(67, 289894562255542542L);
        entityBuilder.property("drawingStart", 5).id(28, 75674037904426476L).flags(4);
        entityBuilder.property("drawingEnd", 5).id(29, 4000783277519808381L).flags(4);
        entityBuilder.property("eraserStr", 9).id(68, 2410172957516967675L);
        entityBuilder.property("eraserStart", 5).id(31, 2045166059966214558L).flags(4);
        entityBuilder.property("eraserEnd", 5).id(32, 1812509634968995422L).flags(4);
        entityBuilder.property("stickerStr", 9).id(78, 5101101474948935884L);
        entityBuilder.entityDone();

    }

    /**
     * Nothing is opened here; the caller builds the store from the returned builder.
     */
    public static BoxStoreBuilder createBoxStoreBuilder() {
        BoxStoreBuilder boxStoreBuilder = new BoxStoreBuilder(buildModelBytes());
        boxStoreBuilder.entity(HistoryInfoEntityInfo.INSTANCE);
        return boxStoreBuilder;
    }

    private static byte[] buildModelBytes() {
        ModelBuilder modelBuilder = new ModelBuilder();
        modelBuilder.lastEntityId(1, 7809318406979106203L);
        // Both are zero because no property here is indexed and the entity has no relations.
        modelBuilder.lastIndexId(0, 0);
        modelBuilder.lastRelationId(0, 0);
        defineHistoryInfoEntity(modelBuilder);
        return modelBuilder.build();
    }
}
