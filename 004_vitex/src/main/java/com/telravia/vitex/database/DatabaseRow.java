package com.telravia.vitex.database;

import com.telravia.vitex.rest.ToJsonString;

/**
 * Base of every stored entity; the ID stays null until the row has been inserted.
 */
public abstract class DatabaseRow {
	private Long id;

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return null if the row has not been stored yet
	 */
	public final Long getId() {
		return id;
	}

	/**
	 * Initializes its field with content
	 * @return non-null
	 */
	protected ToJsonString toString(ToJsonString generator) {
		// Only fields declared on DatabaseRow are added here; each subclass adds its own in turn.
		return generator.putAllFields(DatabaseRow.class, this);
	}
}
