/*
 * Maps PUBLIC.SERVER, whose one mapped column is a last-network-discovery timestamp, for Querydsl
 * SQL queries. No key is declared, so queries pick rows by their own conditions.
 */
package com.telravia.vitex.data;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.DateTimePath;

/**
 * QServer is a Querydsl query type for QServer
 */
public class QServer extends com.mysema.query.sql.RelationalPathBase<QServer> {

    private static final long serialVersionUID = -526521490;

    public static final QServer server = new QServer("SERVER");

    /**
     * Timestamp path; compare it with Timestamp values or test it with isNull().
     */
    public final DateTimePath<java.sql.Timestamp> lastNetworkDiscovery = createDateTime("LAST_NETWORK_DISCOVERY", java.sql.Timestamp.class);

    public QServer(String variable) {
        super(QServer.class, PathMetadataFactory.forVariable(variable), "PUBLIC", "SERVER");
    }

    public QServer(Path<? extends QServer> path) {
        super(path.getType(), path.getMetadata(), "PUBLIC", "SERVER");
    }

    public QServer(PathMetadata<?> metadata) {
        super(QServer.class, metadata, "PUBLIC", "SERVER");
    }

}
