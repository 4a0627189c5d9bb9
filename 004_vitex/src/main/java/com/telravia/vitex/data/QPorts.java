/*
 * Maps PUBLIC.PORTS, a port with a Long ID, a name and a Byte number, for Querydsl SQL queries.
 * Ports link devices to each other: DEVICES.PARENT_PORT_ID and DEVICE_CHILDREN.CHILD_PORT_ID both
 * reference PORTS.ID, declared here as inverse keys.
 */
package com.telravia.vitex.data;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

/**
 * QPorts is a Querydsl query type for QPorts
 */
public class QPorts extends com.mysema.query.sql.RelationalPathBase<QPorts> {

    private static final long serialVersionUID = -158004601;

    public static final QPorts ports = new QPorts("PORTS");

    public final NumberPath<Long> id = createNumber("ID", Long.class);

    public final StringPath name = createString("NAME");

    /**
     * Byte path, so port numbers bound against it must fit in -128 to 127.
     */
    public final NumberPath<Byte> number = createNumber("NUMBER", Byte.class);

    public final com.mysema.query.sql.PrimaryKey<QPorts> constraint4 = createPrimaryKey(id);

    /**
     * Inverse of QDevices.constraint87c4: the devices whose parent is this port.
     */
    public final com.mysema.query.sql.ForeignKey<QDevices> _constraint87c4 = createInvForeignKey(id, "PARENT_PORT_ID");

    /**
     * Inverse of QDeviceChildren.constraint77: the child-link rows that name this port.
     */
    public final com.mysema.query.sql.ForeignKey<QDeviceChildren> _constraint77 = createInvForeignKey(id, "CHILD_PORT_ID");

    public QPorts(String variable) {
        super(QPorts.class, PathMetadataFactory.forVariable(variable), "PUBLIC", "PORTS");
    }

    public QPorts(Path<? extends QPorts> path) {
        super(path.getType(), path.getMetadata(), "PUBLIC", "PORTS");
    }

    public QPorts(PathMetadata<?> metadata) {
        super(QPorts.class, metadata, "PUBLIC", "PORTS");
    }

}
