package com.telravia.vitex.server;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.servlet.GuiceServletContextListener;
import com.telravia.vitex.database.Operations;
import com.telravia.vitex.serial.WorkerThread;

import javax.servlet.ServletContextEvent;

/**
 * Creates the data server's injector when the webapp starts (see WEB-INF/web.xml) and stops the
 * serial threads when it ends.
 */
public class ServerConfig extends GuiceServletContextListener {
	private Injector injector;

	@Override
	protected Injector getInjector() {
		injector = Guice.createInjector(new ServerModule());
		// Operations left unfinished by an earlier run can never end.
		injector.getInstance(Operations.class).removeOngoing();
		return injector;
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		super.contextDestroyed(event);
		injector.getInstance(WorkerThread.class).shutdown();
	}
}
