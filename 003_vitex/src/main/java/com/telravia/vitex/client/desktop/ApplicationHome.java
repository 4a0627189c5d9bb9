/*
 * Finds the directory the application runs from and gives it to Logback as a property value.
 * getPropertyValue calls asPath, which locates this class's own .class resource and climbs up from
 * it. From a jar it goes to the folder holding the jar; from a class directory it goes to the root
 * of the package tree. The Context setter and getter keep the Logback context, and every status
 * method drops its message.
 */
package com.telravia.vitex.client.desktop;

import ch.qos.logback.core.Context;
import ch.qos.logback.core.spi.PropertyDefiner;
import ch.qos.logback.core.status.Status;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ApplicationHome implements PropertyDefiner {
	private Context context;
	 public String getPropertyValue() {
		 try{
			 return this.asPath().toString();
		 }catch(IOException e){
			 // asPath only declares IOException, so it is turned into an unchecked error that
			 // Logback will see.
			 throw new AssertionError(e);
		 }
	 }
	 public Path asPath() throws IOException {
			Class<?> currentClass = ApplicationHome.class;
			// Dots become slashes, so the resource name ends in
			// com/telravia/vitex/client/desktop/ApplicationHome.class.
			URL currentUrl = Main.class.getClassLoader().getResource(currentClass.getName().replace('.', '/') + ".class");
			URLConnection connection = currentUrl.openConnection();
			Path result;
			try {
				if (connection instanceof JarURLConnection) {
					JarURLConnection jarConnection = (JarURLConnection)currentUrl
							.openConnection();
					result = Paths.get(jarConnection.getJarFileURL().toURI()).getParent();
				}
				else {
					result = Paths.get(currentUrl.toURI());
					String packageName = Main.class.getPackage().getName();
					int packageSize;
					if(packageName.isEmpty()){
						packageSize = 0;
					}else{
						// Main is in this same package, so five segments plus one for the file
						// give six steps up: desktop, client, vitex, telravia, com, then the root
						// above com.
						packageSize = Main.class.getPackage().getName().split("\\.").length + 1;
					}
					for (int i=0; i < packageSize; i++) {
						result = result.getParent();
					}
				}
			}catch(URISyntaxException e){
				throw new AssertionError(e);
			}
			return result.toAbsolutePath();
		 }
	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void addStatus(Status status) {}
	public void addInfo(String msg) {}
	public void addInfo(String msg, Throwable t) {}
	public void addWarn(String msg) {}
	public void addWarn(String msg, Throwable t) {}
	public void addError(String msg) {}
	public void addError(String msg, Throwable t) {}
}
