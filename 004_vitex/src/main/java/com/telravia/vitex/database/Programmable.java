/*
 * Gets and sets two firmware byte ids: the append id and the end id.
 */
package com.telravia.vitex.database;

public interface Programmable {

	byte getFirmwareAppendId();

	void setFirmwareAppendId(byte id);

	byte getFirmwareEndId();

	void setFirmwareEndId(byte id);
}
