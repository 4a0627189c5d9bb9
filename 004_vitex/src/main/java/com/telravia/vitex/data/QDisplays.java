/*
 * Maps PUBLIC.DISPLAYS, which holds only an ID column, for Querydsl queries. That ID is the
 * primary key and also references DEVICES.ID, so a display is a device whose id appears here, and
 * joining on equal ids gives the device's other columns.
 */
package com.telravia.vitex.data;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.NumberPath;

/**
 * QDisplays is a Querydsl query type for QDisplays
 */
public class QDisplays extends com.mysema.query.sql.RelationalPathBase<QDisplays> {

    private static final long serialVersionUID = -275030692;

    public static final QDisplays displays = new QDisplays("DISPLAYS");

    public final NumberPath<Long> id = createNumber("ID", Long.class);

    public final com.mysema.query.sql.PrimaryKey<QDisplays> constraint3f = createPrimaryKey(id);

    /**
     * Mirrors the inverse key _constraint3fa on QDevices.
     */
    public final com.mysema.query.sql.ForeignKey<QDevices> constraint3fa = createForeignKey(id, "ID");

    public QDisplays(String variable) {
        super(QDisplays.class, PathMetadataFactory.forVariable(variable), "PUBLIC", "DISPLAYS");
    }

    public QDisplays(Path<? extends QDisplays> path) {
        super(path.getType(), path.getMetadata(), "PUBLIC", "DISPLAYS");
    }

    public QDisplays(PathMetadata<?> metadata) {
        super(QDisplays.class, metadata, "PUBLIC", "DISPLAYS");
    }

}
