/*
 * Query failure for a violated constraint that also carries the numeric ID of the existing row it
 * collided with.
 */
package com.telravia.vitex.database;

public class ConflictingEntityException extends ConstraintViolationException {
	private static final long serialVersionUID = 0;

	private final long conflictingId;

	public ConflictingEntityException(String message, Throwable cause, long conflictingId) {
		super(message, cause);
		this.conflictingId = conflictingId;
	}

	public long getConflictingId() {
		return conflictingId;
	}
}
