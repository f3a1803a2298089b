/*
 * Base for function objects that render themselves through the reflection factory, failing with a
 * trimmed NullPointerException if rendering yields null.
 */
package runtime;

import kotlin.jvm.internal.FunctionBase;

import java.io.Serializable;


public abstract class Lambda<R> implements FunctionBase<R>, Serializable {
    private final int arity;

    public Lambda(int arity) {
        this.arity = arity;
    }

    @Override
    public String toString() {
        String rendered = Reflection.renderLambdaToString(this);
        Intrinsics.checkNotNullExpressionValue(rendered, "Reflection.renderLambdaToString(this)");
        return rendered;
    }
}
