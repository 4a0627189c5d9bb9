/*
 * Maps PUBLIC.SCRIPT_DEVICES, pairs of script id and device id, for Querydsl SQL queries. No keys
 * are declared on this type, so a join to QDevices needs an explicit on() condition such as
 * scriptDevices.deviceId.eq(devices.id).
 */
package com.telravia.vitex.data;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.NumberPath;

/**
 * QScriptDevices is a Querydsl query type for QScriptDevices
 */
public class QScriptDevices extends com.mysema.query.sql.RelationalPathBase<QScriptDevices> {

    private static final long serialVersionUID = 1937463047;

    public static final QScriptDevices scriptDevices = new QScriptDevices("SCRIPT_DEVICES");

    public final NumberPath<Long> deviceId = createNumber("DEVICE_ID", Long.class);

    public final NumberPath<Long> scriptId = createNumber("SCRIPT_ID", Long.class);

    public QScriptDevices(String variable) {
        super(QScriptDevices.class, PathMetadataFactory.forVariable(variable), "PUBLIC", "SCRIPT_DEVICES");
    }

    public QScriptDevices(Path<? extends QScriptDevices> path) {
        super(path.getType(), path.getMetadata(), "PUBLIC", "SCRIPT_DEVICES");
    }

    public QScriptDevices(PathMetadata<?> metadata) {
        super(QScriptDevices.class, metadata, "PUBLIC", "SCRIPT_DEVICES");
    }

}
