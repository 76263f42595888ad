/*
 * Stand-in for the host platform's service dispatcher (stubs/: not the real host). It calls a
 * registered service in this process: the public method of that name and argument count.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;
import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {

    /** The app name is not used: every service lives in this process. */
    public static Object invokeBOSService(String app, String serviceName, String methodName, Object... args) {
        Object service = ServiceFactory.getService(serviceName);
        int count = args == null ? 0 : args.length;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new KDException("Service " + serviceName + " has no method " + methodName + " with " + count + " arguments");
    }
}
