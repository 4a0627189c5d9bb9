/*
 * Maps PUBLIC.RECEIVERS for Querydsl SQL queries: audio and video switches as Boolean paths, the
 * same Byte picture settings and firmware ids as QHubs, and a Long ID. That ID is the primary key
 * and also references DEVICES.ID, so a receiver row extends one device row, and the common device
 * fields come from joining on equal ids.
 */
package com.telravia.vitex.data;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.NumberPath;

/**
 * QReceivers is a Querydsl query type for QReceivers
 */
public class QReceivers extends com.mysema.query.sql.RelationalPathBase<QReceivers> {

    private static final long serialVersionUID = 515875929;

    public static final QReceivers receivers = new QReceivers("RECEIVERS");

    /**
     * A BooleanPath is itself a predicate, so it can be passed to where() as it is, or negated
     * with not().
     */
    public final BooleanPath audioEnabled = createBoolean("AUDIO_ENABLED");

    /**
     * Byte path; values bound against it and the other Byte settings must fit in -128 to 127.
     */
    public final NumberPath<Byte> blueSkew = createNumber("BLUE_SKEW", Byte.class);

    public final NumberPath<Byte> brightness = createNumber("BRIGHTNESS", Byte.class);

    public final NumberPath<Byte> firmwareAppendId = createNumber("FIRMWARE_APPEND_ID", Byte.class);

    public final NumberPath<Byte> firmwareEndId = createNumber("FIRMWARE_END_ID", Byte.class);

    public final NumberPath<Byte> greenSkew = createNumber("GREEN_SKEW", Byte.class);

    public final NumberPath<Long> id = createNumber("ID", Long.class);

    public final NumberPath<Byte> redSkew = createNumber("RED_SKEW", Byte.class);

    public final NumberPath<Byte> sharpness = createNumber("SHARPNESS", Byte.class);

    public final BooleanPath videoEnabled = createBoolean("VIDEO_ENABLED");

    public final com.mysema.query.sql.PrimaryKey<QReceivers> constraintC = createPrimaryKey(id);

    /**
     * Shares the device id; QDevices holds the inverse _constraintCf.
     */
    public final com.mysema.query.sql.ForeignKey<QDevices> constraintCf = createForeignKey(id, "ID");

    public QReceivers(String variable) {
        super(QReceivers.class, PathMetadataFactory.forVariable(variable), "PUBLIC", "RECEIVERS");
    }

    public QReceivers(Path<? extends QReceivers> path) {
        super(path.getType(), path.getMetadata(), "PUBLIC", "RECEIVERS");
    }

    public QReceivers(PathMetadata<?> metadata) {
        super(QReceivers.class, metadata, "PUBLIC", "RECEIVERS");
    }

}
