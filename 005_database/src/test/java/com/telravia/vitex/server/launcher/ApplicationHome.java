package com.telravia.vitex.server.launcher;

import java.nio.file.Path;

/**
 * Stands in for the launcher's system class of the same name, which the webapp asks for the
 * directory of its database: the tests point it at a temporary folder.
 */
public class ApplicationHome {
	public static Path home;

	public Path asPath() {
		return home;
	}
}
