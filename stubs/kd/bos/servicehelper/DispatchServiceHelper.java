// Stand-in of the host platform (kd.bos), written for this project: calls a service of another part of the platform
// by name; each called one has a stand-in in kd.bos.service with a static method of the called name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
	public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName,
			Object... args) {
		try {
			for (Method method : Class.forName("kd.bos.service." + serviceName).getMethods()) {
				if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
					return method.invoke(null, args);
				}
			}
			throw new IllegalArgumentException("no service " + serviceName + '.' + methodName);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
