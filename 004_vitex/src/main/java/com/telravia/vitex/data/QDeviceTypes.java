/*
 * Maps PUBLIC.DEVICE_TYPES, a lookup of a Byte id and a name, for Querydsl SQL queries. ID is the
 * primary key, and devices point here through their TYPE_ID column, declared here as an inverse
 * key.
 */
package com.telravia.vitex.data;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

/**
 * QDeviceTypes is a Querydsl query type for QDeviceTypes
 */
public class QDeviceTypes extends com.mysema.query.sql.RelationalPathBase<QDeviceTypes> {

    private static final long serialVersionUID = -1909787016;

    public static final QDeviceTypes deviceTypes = new QDeviceTypes("DEVICE_TYPES");

    /**
     * Byte-typed, so any value bound against this path must fit in -128 to 127.
     */
    public final NumberPath<Byte> id = createNumber("ID", Byte.class);

    public final StringPath name = createString("NAME");

    public final com.mysema.query.sql.PrimaryKey<QDeviceTypes> constraint9 = createPrimaryKey(id);

    /**
     * Inverse key: DEVICES.TYPE_ID references this ID, mirroring constraint87 on QDevices.
     */
    public final com.mysema.query.sql.ForeignKey<QDevices> _constraint87 = createInvForeignKey(id, "TYPE_ID");

    public QDeviceTypes(String variable) {
        super(QDeviceTypes.class, PathMetadataFactory.forVariable(variable), "PUBLIC", "DEVICE_TYPES");
    }

    public QDeviceTypes(Path<? extends QDeviceTypes> path) {
        super(path.getType(), path.getMetadata(), "PUBLIC", "DEVICE_TYPES");
    }

    public QDeviceTypes(PathMetadata<?> metadata) {
        super(QDeviceTypes.class, metadata, "PUBLIC", "DEVICE_TYPES");
    }

}
