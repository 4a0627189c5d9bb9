/*
 * QueryException raised when an update targets an id that has no matching row.
 */
package com.telravia.vitex.database;

import com.mysema.query.QueryException;

public class EntityNotFoundException extends QueryException {

	private static final long serialVersionUID = 0;

	public EntityNotFoundException(String message) {
		super(message);
	}
}
