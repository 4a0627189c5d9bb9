package com.telravia.vitex.client.desktop;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Names;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.net.URI;

/**
 * This class configures the Guice bindings of the desktop client.
 */
public class GuiceModule extends AbstractModule
{
	@Override
	protected void configure()
	{
		ClientConfig jerseyConfig = new DefaultClientConfig();
		// POJO mapping lets Jersey convert JSON bodies to and from plain Java classes such as
		// OperationEntity.
		jerseyConfig.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", true);
		// Both timeouts are in milliseconds, so a device that stops answering fails after 5
		// seconds instead of blocking the network thread.
		jerseyConfig.getProperties().put("com.sun.jersey.client.property.connectTimeout", 5000);//wait 5 seconds
																								//for connection
		jerseyConfig.getProperties().put("com.sun.jersey.client.property.readTimeout", 5000);//wait 5 seconds
																							 //for response
		bind(Client.class).toInstance(Client.create(jerseyConfig));
		// The data server is always looked up on the local machine at this fixed port.
		bind(URI.class).annotatedWith(Names.named("dataServer")).toInstance(URI.create("http://localhost:50253/"));
		
		//This name limit is used for name fields that need to be abbreviated when too long.
		bind(String.class).annotatedWith(Names.named("nameLimit")).toInstance("170lp");
		install(new FactoryModuleBuilder().build(TuningPanel.Builder.class));
		install(new FactoryModuleBuilder().build(DeviceTree.Builder.class));
		// Each Builder interface becomes an assisted factory; FirmwarePanel.Builder supplies the
		// tree model, and Guice injects the other constructor arguments.
		install(new FactoryModuleBuilder().build(FirmwarePanel.Builder.class));
	}
}
