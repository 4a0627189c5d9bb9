/*
 * Maps PUBLIC.DISPATCHERS for Querydsl SQL queries. Its ID is both the primary key and a foreign
 * key to DEVICES.ID, so each dispatcher row extends one device row. A second key, EDID_ID, points
 * at a device row too, possibly a different one.
 */
package com.telravia.vitex.data;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.NumberPath;

/**
 * QDispatchers is a Querydsl query type for QDispatchers
 */
public class QDispatchers extends com.mysema.query.sql.RelationalPathBase<QDispatchers> {

    private static final long serialVersionUID = 709058913;

    public static final QDispatchers dispatchers = new QDispatchers("DISPATCHERS");

    public final NumberPath<Long> edidId = createNumber("EDID_ID", Long.class);

    /**
     * Firmware ids are Byte paths, as in QHubs and QReceivers.
     */
    public final NumberPath<Byte> firmwareAppendId = createNumber("FIRMWARE_APPEND_ID", Byte.class);

    public final NumberPath<Byte> firmwareEndId = createNumber("FIRMWARE_END_ID", Byte.class);

    public final NumberPath<Long> id = createNumber("ID", Long.class);

    public final com.mysema.query.sql.PrimaryKey<QDispatchers> constraintB = createPrimaryKey(id);

    /**
     * When one query joins through both this key and constraintBf, use two QDevices instances with
     * different variables, because each join needs its own alias.
     */
    public final com.mysema.query.sql.ForeignKey<QDevices> constraintBfd = createForeignKey(edidId, "ID");

    /**
     * ID doubles as the reference to DEVICES.ID.
     */
    public final com.mysema.query.sql.ForeignKey<QDevices> constraintBf = createForeignKey(id, "ID");

    public QDispatchers(String variable) {
        super(QDispatchers.class, PathMetadataFactory.forVariable(variable), "PUBLIC", "DISPATCHERS");
    }

    public QDispatchers(Path<? extends QDispatchers> path) {
        super(path.getType(), path.getMetadata(), "PUBLIC", "DISPATCHERS");
    }

    public QDispatchers(PathMetadata<?> metadata) {
        super(QDispatchers.class, metadata, "PUBLIC", "DISPATCHERS");
    }

}
