/*
 * Maps PUBLIC.OPERATIONS for Querydsl SQL queries: each row has start and end timestamps, an
 * estimated duration, a source string and a response id. ID is the primary key, and RESPONSE_ID
 * references RESPONSES.ID, so an operation's response is read by joining through constraint1d to
 * QResponses.
 */
package com.telravia.vitex.data;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

/**
 * QOperations is a Querydsl query type for QOperations
 */
public class QOperations extends com.mysema.query.sql.RelationalPathBase<QOperations> {

    private static final long serialVersionUID = -1392802153;

    public static final QOperations operations = new QOperations("OPERATIONS");

    /**
     * Timestamp path; predicates such as endTime.isNull() or a comparison with startTime are built
     * from it.
     */
    public final DateTimePath<java.sql.Timestamp> endTime = createDateTime("END_TIME", java.sql.Timestamp.class);

    public final NumberPath<Long> estimatedDuration = createNumber("ESTIMATED_DURATION", Long.class);

    public final NumberPath<Long> id = createNumber("ID", Long.class);

    /**
     * A plain Long here; the link to RESPONSES is declared by constraint1d below.
     */
    public final NumberPath<Long> responseId = createNumber("RESPONSE_ID", Long.class);

    public final StringPath source = createString("SOURCE");

    public final DateTimePath<java.sql.Timestamp> startTime = createDateTime("START_TIME", java.sql.Timestamp.class);

    public final com.mysema.query.sql.PrimaryKey<QOperations> constraint1 = createPrimaryKey(id);

    /**
     * Forward key from RESPONSE_ID to RESPONSES.ID; QResponses holds the inverse _constraint1d.
     */
    public final com.mysema.query.sql.ForeignKey<QResponses> constraint1d = createForeignKey(responseId, "ID");

    public QOperations(String variable) {
        super(QOperations.class, PathMetadataFactory.forVariable(variable), "PUBLIC", "OPERATIONS");
    }

    public QOperations(Path<? extends QOperations> path) {
        super(path.getType(), path.getMetadata(), "PUBLIC", "OPERATIONS");
    }

    public QOperations(PathMetadata<?> metadata) {
        super(QOperations.class, metadata, "PUBLIC", "OPERATIONS");
    }

}
