package runtime;

public class Reflection {
    private static final ReflectionFactory reflectionFactory;
    private static final o8.a_2[] emptyKClasses;

    static {
        ReflectionFactory factory = null;
        try {
            factory = (ReflectionFactory) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            // the full reflection implementation is optional; the basic factory is used instead
        }

        reflectionFactory = factory != null ? factory : new ReflectionFactory();
        emptyKClasses = new o8.a_2[0];
    }

    public static String renderLambdaToString(Lambda lambda) {
        return reflectionFactory.renderLambdaToString(lambda);
    }
}
