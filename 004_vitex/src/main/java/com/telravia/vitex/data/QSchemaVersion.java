/*
 * Maps PUBLIC.SCHEMA_VERSION for Querydsl SQL queries; its columns describe installed schema
 * versions. Each row carries a version string as primary key, a description, type, script name,
 * checksum, installer and install time, execution time, state and a current-version flag. No
 * foreign key links it to the other tables here, so it is queried on its own.
 */
package com.telravia.vitex.data;

import com.mysema.query.types.Path;
import com.mysema.query.types.PathMetadata;
import com.mysema.query.types.PathMetadataFactory;
import com.mysema.query.types.path.BooleanPath;
import com.mysema.query.types.path.DateTimePath;
import com.mysema.query.types.path.NumberPath;
import com.mysema.query.types.path.StringPath;

/**
 * QSchemaVersion is a Querydsl query type for QSchemaVersion
 */
public class QSchemaVersion extends com.mysema.query.sql.RelationalPathBase<QSchemaVersion> {

    private static final long serialVersionUID = 383739244;

    public static final QSchemaVersion schemaVersion = new QSchemaVersion("SCHEMA_VERSION");

    public final NumberPath<Integer> checksum = createNumber("CHECKSUM", Integer.class);

    /**
     * Boolean flag that can be passed to where() directly to pick the row marked current.
     */
    public final BooleanPath currentVersion = createBoolean("CURRENT_VERSION");

    public final StringPath description = createString("DESCRIPTION");

    public final NumberPath<Integer> executionTime = createNumber("EXECUTION_TIME", Integer.class);

    public final StringPath installedBy = createString("INSTALLED_BY");

    public final DateTimePath<java.sql.Timestamp> installedOn = createDateTime("INSTALLED_ON", java.sql.Timestamp.class);

    public final StringPath script = createString("SCRIPT");

    public final StringPath state = createString("STATE");

    public final StringPath type = createString("TYPE");

    public final StringPath version = createString("VERSION");

    /**
     * Keyed on VERSION, which is a string, so ordering by it sorts text rather than numbers: "10"
     * comes before "9".
     */
    public final com.mysema.query.sql.PrimaryKey<QSchemaVersion> constraintD = createPrimaryKey(version);

    public QSchemaVersion(String variable) {
        super(QSchemaVersion.class, PathMetadataFactory.forVariable(variable), "PUBLIC", "SCHEMA_VERSION");
    }

    public QSchemaVersion(Path<? extends QSchemaVersion> path) {
        super(path.getType(), path.getMetadata(), "PUBLIC", "SCHEMA_VERSION");
    }

    public QSchemaVersion(PathMetadata<?> metadata) {
        super(QSchemaVersion.class, metadata, "PUBLIC", "SCHEMA_VERSION");
    }

}
