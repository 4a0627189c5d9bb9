/*
 * Maps PUBLIC.DEVICES for Querydsl SQL queries; most other tables here refer to it. Each device
 * row has a Long ID primary key, a type taken from DEVICE_TYPES and a parent port in PORTS. The
 * inverse keys list the columns that refer back to DEVICES.ID: two from dispatchers, and one each
 * from hubs, displays, receivers and device children. Hubs, displays, receivers and dispatchers
 * use their own ID as that reference, so the subtype row for a device is found by joining on equal
 * ids.
 */
package com.telravia.vitex.data;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.SimplePath;
import com.mysema.query.types.path.StringPath;

/**
 * QDevices is a Querydsl query type for QDevices
 */
public class QDevices extends com.mysema.query.sql.RelationalPathBase<QDevices> {

    private static final long serialVersionUID = 433354258;

    public static final QDevices devices = new QDevices("DEVICES");

    public final StringPath deviceName = createString("DEVICE_NAME");

    public final StringPath firmwareVersion = createString("FIRMWARE_VERSION");

    public final NumberPath<Long> id = createNumber("ID", Long.class);

    /**
     * Held as java.sql.Timestamp, so predicates on it compare against Timestamp values.
     */
    public final DateTimePath<java.sql.Timestamp> lastRead = createDateTime("LAST_READ", java.sql.Timestamp.class);

    public final NumberPath<Long> parentPortId = createNumber("PARENT_PORT_ID", Long.class);

    /**
     * Raw bytes mapped through a SimplePath, which gives equality and null tests but no string or
     * numeric operators.
     */
    public final SimplePath<byte[]> path = createSimple("PATH", byte[].class);

    public final StringPath serverPort = createString("SERVER_PORT");

    public final NumberPath<Byte> typeId = createNumber("TYPE_ID", Byte.class);

    public final com.mysema.query.sql.PrimaryKey<QDevices> constraint8 = createPrimaryKey(id);

    /**
     * PARENT_PORT_ID refers to PORTS.ID; QPorts holds the inverse _constraint87c4.
     */
    public final com.mysema.query.sql.ForeignKey<QPorts> constraint87c4 = createForeignKey(parentPortId, "ID");

    public final com.mysema.query.sql.ForeignKey<QDeviceTypes> constraint87 = createForeignKey(typeId, "ID");

    /**
     * DISPATCHERS.EDID_ID references this ID; it is separate from the shared-id key below, and
     * both target QDispatchers, so a join must name the key it means.
     */
    public final com.mysema.query.sql.ForeignKey<QDispatchers> _constraintBfd = createInvForeignKey(id, "EDID_ID");

    public final com.mysema.query.sql.ForeignKey<QDispatchers> _constraintBf = createInvForeignKey(id, "ID");

    public final com.mysema.query.sql.ForeignKey<QHubs> _constraint22 = createInvForeignKey(id, "ID");

    public final com.mysema.query.sql.ForeignKey<QDisplays> _constraint3fa = createInvForeignKey(id, "ID");

    public final com.mysema.query.sql.ForeignKey<QReceivers> _constraintCf = createInvForeignKey(id, "ID");

    /**
     * DEVICE_CHILDREN.DEVICE_ID references this ID; join through it to list a device's child
     * ports.
     */
    public final com.mysema.query.sql.ForeignKey<QDeviceChildren> _constraint7 = createInvForeignKey(id, "DEVICE_ID");

    public QDevices(String variable) {
        super(QDevices.class, PathMetadataFactory.forVariable(variable), "PUBLIC", "DEVICES");
    }

    public QDevices(Path<? extends QDevices> path) {
        super(path.getType(), path.getMetadata(), "PUBLIC", "DEVICES");
    }

    public QDevices(PathMetadata<?> metadata) {
        super(QDevices.class, metadata, "PUBLIC", "DEVICES");
    }

}
