package com.telravia.vitex.server;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Names;
import com.telravia.vitex.database.Session;
import com.telravia.vitex.serial.ResponsePacket;
import com.telravia.vitex.serial.ResponseType;
import com.telravia.vitex.server.resources.DevicesResource;
import com.telravia.vitex.server.resources.FirmwareResource;
import com.telravia.vitex.server.resources.OperationsResource;
import com.telravia.vitex.server.resources.PortsResource;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.guice.JerseyServletModule;
import com.sun.jersey.guice.spi.container.servlet.GuiceContainer;

import java.nio.file.Path;
import java.sql.SQLException;

/**
 * The data server's bindings: the database, the serial layer and the REST resources served by
 * Jersey.
 */
public class ServerModule extends JerseyServletModule {

	@Override
	protected void configureServlets() {
		// SerialDispatchers, SerialHubs and SerialReceivers complete unchanged phases with it; 0 is
		// never a request id.
		bind(ResponsePacket.class).annotatedWith(Names.named("null"))
				.toInstance(new ResponsePacket((byte) 0, ResponseType.SUCCESS));
		bind(PortsResource.class);
		bind(DevicesResource.class);
		bind(FirmwareResource.class);
		bind(OperationsResource.class);
		// Jersey's WADL builds JAXB classes by reflection into java.lang, which Java 17 refuses.
		serve("/*").with(GuiceContainer.class, ImmutableMap.of(
				JSONConfiguration.FEATURE_POJO_MAPPING, "true",
				"com.sun.jersey.config.feature.DisableWADL", "true"));
	}

	/**
	 * The database file lives in the application home, which the launcher shares with the webapp as
	 * the system class ApplicationHome.
	 */
	@Provides
	@Singleton
	Session session() throws ReflectiveOperationException, SQLException {
		final Class<?> home = Class.forName("com.telravia.vitex.server.launcher.ApplicationHome");
		final Path path = (Path) home.getMethod("asPath").invoke(home.newInstance());
		return Session.open("jdbc:h2:" + path.resolve("database"));
	}
}
