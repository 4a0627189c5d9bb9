/*
 * Wraps one H2 JDBC connection and hands out Querydsl queries, subqueries and insert, update and
 * delete clauses bound to it with H2's SQL dialect; open() connects and runs the bundled schema
 * script first.
 */
package com.telravia.vitex.database;

import com.mysema.query.sql.H2Templates;
import com.mysema.query.sql.RelationalPath;
import com.mysema.query.sql.SQLQuery;
import com.mysema.query.sql.SQLQueryImpl;
import com.mysema.query.sql.SQLSubQuery;
import com.mysema.query.sql.SQLTemplates;
import com.mysema.query.sql.dml.SQLDeleteClause;
import com.mysema.query.sql.dml.SQLInsertClause;
import com.mysema.query.sql.dml.SQLUpdateClause;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.h2.tools.RunScript;

/**
 * Querydsl queries and clauses over one H2 connection.
 */
public class Session {
	private final Connection connection;
	private final SQLTemplates templates = new H2Templates();

	public Session(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Opens the H2 database and applies the schema, which leaves an existing database as it is.
	 * @param jdbcUrl e.g. <code>jdbc:h2:/absolute/path/database</code>
	 */
	public static Session open(String jdbcUrl) throws SQLException {
		// Connects through the H2 driver directly, so no driver registration with DriverManager is
		// needed.
		final Connection connection = new org.h2.Driver().connect(jdbcUrl, new Properties());
		// schema.sql is looked up next to this class in its package; the reader is closed whether
		// or not the script succeeds.
		try (Reader schema = new InputStreamReader(
				Session.class.getResourceAsStream("schema.sql"), StandardCharsets.UTF_8)) {
			RunScript.execute(connection, schema);
		} catch (java.io.IOException e) {
			// The IOException becomes an SQLException, so callers handle one exception type.
			throw new SQLException("Cannot read schema.sql", e);
		}
		return new Session(connection);
	}

	public SQLQuery query(RelationalPath<?>... paths) {
		return new SQLQueryImpl(connection, templates).from(paths);
	}

	public SQLSubQuery subQuery(RelationalPath<?>... paths) {
		// A subquery gets no connection; it runs only as part of an outer query built with
		// query().
		return new SQLSubQuery().from(paths);
	}

	public SQLInsertClause insert(RelationalPath<?> path) {
		return new SQLInsertClause(connection, templates, path);
	}

	public SQLUpdateClause update(RelationalPath<?> path) {
		return new SQLUpdateClause(connection, templates, path);
	}

	public SQLDeleteClause delete(RelationalPath<?> path) {
		return new SQLDeleteClause(connection, templates, path);
	}
}
