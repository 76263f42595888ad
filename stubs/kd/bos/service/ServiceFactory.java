/*
 * Stand-in for the host platform's service registry (stubs/: not the real host). Services are
 * registered in META-INF/bos-services.properties as "<interface simple name>=<implementation class>";
 * every such resource on the classpath is read. One instance is kept per name.
 */
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.exception.KDException;

public class ServiceFactory {

    private static final String REGISTRY = "META-INF/bos-services.properties";

    private static final Map<String, Object> INSTANCES = new HashMap<>();

    /** The registered implementation of the interface, found by its simple name. */
    public static <T> T getService(Class<T> type) {
        return type.cast(getService(type.getSimpleName()));
    }

    /** The registered implementation for a service name (also used by DispatchServiceHelper). */
    public static synchronized Object getService(String serviceName) {
        Object service = INSTANCES.get(serviceName);
        if (service == null) {
            String className = findClassName(serviceName);
            if (className == null) {
                throw new KDException("No service registered under the name " + serviceName);
            }
            try {
                service = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDException("Cannot create service " + serviceName + ": " + e);
            }
            INSTANCES.put(serviceName, service);
        }
        return service;
    }

    private static String findClassName(String serviceName) {
        try {
            Enumeration<URL> urls = ServiceFactory.class.getClassLoader().getResources(REGISTRY);
            while (urls.hasMoreElements()) {
                Properties properties = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    properties.load(in);
                }
                String className = properties.getProperty(serviceName);
                if (className != null) {
                    return className;
                }
            }
        } catch (IOException e) {
            throw new KDException("Cannot read " + REGISTRY + ": " + e);
        }
        return null;
    }
}
