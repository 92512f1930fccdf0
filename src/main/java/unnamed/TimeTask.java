/*
 * Reflective task that calls a static method with the target object and the cache flag, then
 * stores the returned time in the shared result under the result's lock.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;

public final class TimeTask extends ReflectiveTask {
    public final boolean usesCache;
    
    public TimeTask(Settings2 settings, String className, String methodName, Config config, int index, int id) {
        super(settings, "1fofpOOYcFfS5YFFd3ctXz8Mp5NAKFN2TSgOzUMkaRdV9dKus3ViOY+jtkwxi6r2", "5dATknTk87foLpzL0Dq3Gho5ELQoI7cNb0jy2DaFKNg=", config, index, 61);
        // Read once from settings at construction.
        usesCache = settings.isCacheEnabled();
    }
    
    @Override
    public final void invokeMethod() throws IllegalAccessException, InvocationTargetException {
        // A null receiver works only for a static method; a return value that is not a Long throws
        // ClassCastException.
        long time = (long)method.invoke(null, target.getObject(), usesCache);
        synchronized (this.result) {
            this.result.setTime(time);
        }
    }
}
