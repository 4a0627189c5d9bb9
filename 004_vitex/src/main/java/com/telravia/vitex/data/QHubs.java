/*
 * Maps PUBLIC.HUBS for Querydsl SQL queries: per-hub picture settings (brightness, sharpness, and
 * red, green and blue skew) and two firmware ids, all as Byte columns. The Long ID is both the
 * primary key and a reference to DEVICES.ID, so hub settings extend a device row and are read by
 * joining on equal ids.
 */
package com.telravia.vitex.data;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.NumberPath;

/**
 * QHubs is a Querydsl query type for QHubs
 */
public class QHubs extends com.mysema.query.sql.RelationalPathBase<QHubs> {

    private static final long serialVersionUID = -1806445303;

    public static final QHubs hubs = new QHubs("HUBS");

    /**
     * As a Byte path, values bound in predicates or updates must fit in -128 to 127; the same
     * holds for the other Byte columns here.
     */
    public final NumberPath<Byte> blueSkew = createNumber("BLUE_SKEW", Byte.class);

    public final NumberPath<Byte> brightness = createNumber("BRIGHTNESS", Byte.class);

    public final NumberPath<Byte> firmwareAppendId = createNumber("FIRMWARE_APPEND_ID", Byte.class);

    public final NumberPath<Byte> firmwareEndId = createNumber("FIRMWARE_END_ID", Byte.class);

    public final NumberPath<Byte> greenSkew = createNumber("GREEN_SKEW", Byte.class);

    public final NumberPath<Long> id = createNumber("ID", Long.class);

    public final NumberPath<Byte> redSkew = createNumber("RED_SKEW", Byte.class);

    public final NumberPath<Byte> sharpness = createNumber("SHARPNESS", Byte.class);

    public final com.mysema.query.sql.PrimaryKey<QHubs> constraint2 = createPrimaryKey(id);

    /**
     * Shares the device id; QDevices holds the inverse key _constraint22.
     */
    public final com.mysema.query.sql.ForeignKey<QDevices> constraint22 = createForeignKey(id, "ID");

    public QHubs(String variable) {
        super(QHubs.class, PathMetadataFactory.forVariable(variable), "PUBLIC", "HUBS");
    }

    public QHubs(Path<? extends QHubs> path) {
        super(path.getType(), path.getMetadata(), "PUBLIC", "HUBS");
    }

    public QHubs(PathMetadata<?> metadata) {
        super(QHubs.class, metadata, "PUBLIC", "HUBS");
    }

}
