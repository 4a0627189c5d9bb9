/*
 * Maps PUBLIC.RESPONSES for Querydsl SQL queries: a Short code, a location and a message under a
 * Long ID primary key. Operations point here through OPERATIONS.RESPONSE_ID, declared as the
 * inverse key, so a response row can be reached from any operation that names its id.
 */
package com.telravia.vitex.data;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

/**
 * QResponses is a Querydsl query type for QResponses
 */
public class QResponses extends com.mysema.query.sql.RelationalPathBase<QResponses> {

    private static final long serialVersionUID = -2143697849;

    public static final QResponses responses = new QResponses("RESPONSES");

    /**
     * Short path, so codes bound against it must fit in -32768 to 32767.
     */
    public final NumberPath<Short> code = createNumber("CODE", Short.class);

    public final NumberPath<Long> id = createNumber("ID", Long.class);

    public final StringPath location = createString("LOCATION");

    public final StringPath message = createString("MESSAGE");

    public final com.mysema.query.sql.PrimaryKey<QResponses> constraint3 = createPrimaryKey(id);

    /**
     * Inverse of QOperations.constraint1d.
     */
    public final com.mysema.query.sql.ForeignKey<QOperations> _constraint1d = createInvForeignKey(id, "RESPONSE_ID");

    public QResponses(String variable) {
        super(QResponses.class, PathMetadataFactory.forVariable(variable), "PUBLIC", "RESPONSES");
    }

    public QResponses(Path<? extends QResponses> path) {
        super(path.getType(), path.getMetadata(), "PUBLIC", "RESPONSES");
    }

    public QResponses(PathMetadata<?> metadata) {
        super(QResponses.class, metadata, "PUBLIC", "RESPONSES");
    }

}
