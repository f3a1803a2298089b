/*
 * Provides null checks and small helpers. The NullPointerExceptions they throw have their stack
 * traces cut so that the traces start outside this class. Every throwing path goes through
 * trimStackTrace, which removes all frames up to the last one belonging to this class.
 */
package runtime;

import java.util.Arrays;

public class Intrinsics {
    private Intrinsics() {}

    public static boolean areEqual(Object first, Object second) {
        // Null-safe equality: two nulls are equal, and a null first argument never has equals
        // called on it.
        return first == null ? second == null : first.equals(second);
    }

    public static void checkNotNull(Object object) {
        if (object == null) {
            throwJavaNpe();
        }

    }

    public static void checkNotNullExpressionValue(Object object, String message) {
        if (object == null) {
            NullPointerException exception = new NullPointerException(message + " must not be null");
            throw trimStackTrace(exception);
        }
    }

    public static void checkNotNullParameter(Object object, String parameterName) {
        if (object == null) {
            throwParameterNpe(parameterName);
        }

    }

    private static String parameterNullMessage(String parameterName) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // A fixed frame depth is read, so the reported class and method depend on the exact chain
        // of calls that leads here.
        StackTraceElement caller = stackTrace[4];
        return "Parameter specified as non-null is null: method " + caller.getClassName() + "." + caller.getMethodName() + ", parameter " + parameterName;
    }

    private static <T extends Throwable> T trimStackTrace(T e) {
        return sanitizeStackTrace(e, Intrinsics.class.getName());
    }

    // Drops all stack frames up to and including the last one of the given class.
    static <T extends Throwable> T sanitizeStackTrace(T throwable, String className) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        int size = stackTrace.length;

        // Starting at -1 means that when no frame matches, copying from index 0 keeps the whole
        // trace. With frames [Intrinsics.throwJavaNpe, Intrinsics.checkNotNull, App.run] the last
        // match is 1, leaving only App.run.
        int lastIntrinsic = -1;
        for (int i = 0; i < size; ++i) {
            if (className.equals(stackTrace[i].getClassName())) {
                lastIntrinsic = i;
            }
        }

        StackTraceElement[] newStackTrace = Arrays.copyOfRange(stackTrace, lastIntrinsic + 1, size);
        throwable.setStackTrace(newStackTrace);
        return throwable;
    }

    public static String stringPlus(String self, Object other) {
        return self + other;
    }

    public static void throwJavaNpe() {
        NullPointerException e = new NullPointerException();
        throw trimStackTrace(e);
    }

    private static void throwParameterNpe(String parameterName) {
        throw trimStackTrace(new NullPointerException(parameterNullMessage(parameterName)));
    }
}
