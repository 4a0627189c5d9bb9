/*
 * Maps the PUBLIC.DEVICE_CHILDREN table for Querydsl SQL queries, pairing a device id with a child
 * port id as typed Long paths. Its two foreign keys point to DEVICES.ID and PORTS.ID, so joins to
 * QDevices and QPorts can be built from these key objects instead of written by hand.
 */
package com.telravia.vitex.data;

import com.mysema.query.sql.ForeignKey;
import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.NumberPath;

/**
 * QDeviceChildren is a Querydsl query type for QDeviceChildren
 */
public class QDeviceChildren extends com.mysema.query.sql.RelationalPathBase<QDeviceChildren> {

    private static final long serialVersionUID = -993162336;

    /**
     * Shared default instance whose alias is the table name itself; create another instance with
     * its own variable when the table appears twice in one query.
     */
    public static final QDeviceChildren deviceChildren = new QDeviceChildren("DEVICE_CHILDREN");

    public final NumberPath<Long> childPortId = createNumber("CHILD_PORT_ID", Long.class);

    public final NumberPath<Long> deviceId = createNumber("DEVICE_ID", Long.class);

    /**
     * Declares that CHILD_PORT_ID refers to the ID column of PORTS; QPorts holds the matching
     * inverse key.
     */
    public final ForeignKey<QPorts> constraint77 = createForeignKey(childPortId, "ID");

    public final ForeignKey<QDevices> constraint7 = createForeignKey(deviceId, "ID");

    /**
     * The variable becomes the SQL alias, while schema and table stay PUBLIC.DEVICE_CHILDREN.
     */
    public QDeviceChildren(String variable) {
        super(QDeviceChildren.class, PathMetadataFactory.forVariable(variable), "PUBLIC", "DEVICE_CHILDREN");
    }

    public QDeviceChildren(Path<? extends QDeviceChildren> path) {
        super(path.getType(), path.getMetadata(), "PUBLIC", "DEVICE_CHILDREN");
    }

    public QDeviceChildren(PathMetadata<?> metadata) {
        super(QDeviceChildren.class, metadata, "PUBLIC", "DEVICE_CHILDREN");
    }

}
