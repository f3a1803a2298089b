/*
 * Picks one reflection factory when the class loads and forwards lambda rendering to it.
 */
package runtime;

import kotlin.jvm.internal.ReflectionFactory;

public class Reflection {
    private static final ReflectionFactory reflectionFactory;
    private static final kotlin.reflect.KClass[] emptyKClasses;

    static {
        ReflectionFactory factory = null;
        try {
            // Loading by name means the full implementation is used only when its class is on the
            // classpath and can be instantiated; each listed failure leaves factory null.
            factory = (ReflectionFactory) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // the full reflection implementation is optional; the basic factory is used instead
        }

        reflectionFactory = factory != null ? factory : new ReflectionFactory();
        emptyKClasses = new kotlin.reflect.KClass[0];
    }

    public static String renderLambdaToString(Lambda lambda) {
        return reflectionFactory.renderLambdaToString(lambda);
    }
}
