/*
 * Marks a query failure as a constraint violation, keeping the message and the underlying cause.
 */
package com.telravia.vitex.database;

import com.mysema.query.QueryException;

public class ConstraintViolationException extends QueryException {
	private static final long serialVersionUID = 0;

	public ConstraintViolationException(String message, Throwable cause) {
		super(message, cause);
	}
}
