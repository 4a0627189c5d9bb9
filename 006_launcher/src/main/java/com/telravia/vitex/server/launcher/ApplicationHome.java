/*
 * Supplies Logback with a property value: the absolute directory the launcher's classes were
 * loaded from. asPath looks up this class's own class file through Main's class loader. If that
 * resource sits inside a jar, the result is the directory holding the jar. Otherwise it climbs
 * from the class file to the classpath root directory. getPropertyValue returns that path as a
 * string; the Logback context set on it is only stored.
 */
package com.telravia.vitex.server.launcher;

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

    @Override
    public String getPropertyValue() {
        // Any IOException becomes an AssertionError, so a lookup failure aborts the property
        // resolution instead of yielding a value.
        try {
            return asPath().toString();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public Path asPath() throws IOException {
        String clsUri = ApplicationHome.class.getName().replace('.', '/') + ".class";
        URL url = Main.class.getClassLoader().getResource(clsUri);
        URLConnection urlConnection = url.openConnection();
        Path path;
        try {
            if (urlConnection instanceof JarURLConnection) {
                JarURLConnection jarUrlConnection = (JarURLConnection) url.openConnection();
                // Converts the jar file's URL to a path and takes its parent, giving the directory
                // the jar lies in.
                path = Paths.get(jarUrlConnection.getJarFileURL().toURI()).getParent();
            } else {
                path = Paths.get(url.toURI());
                String packageName = Main.class.getPackage().getName();
                // Walk up from the class file past the package directories and the classpath root
                int levelsUp = packageName.isEmpty() ? 0 : packageName.split("\\.").length + 1;
                for (int i = 0; i < levelsUp; i++) {
                    path = path.getParent();
                }
            }
        } catch (URISyntaxException ex) {
            throw new AssertionError(ex);
        }
        return path.toAbsolutePath();
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Each add* method below has an empty body, so status messages sent to this definer are
     * dropped.
     */
    @Override
    public void addStatus(Status status) {

    }

    @Override
    public void addInfo(String s) {

    }

    @Override
    public void addInfo(String s, Throwable throwable) {

    }

    @Override
    public void addWarn(String s) {

    }

    @Override
    public void addWarn(String s, Throwable throwable) {

    }

    @Override
    public void addError(String s) {

    }

    @Override
    public void addError(String s, Throwable throwable) {

    }
}
