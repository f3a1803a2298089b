package runtime;

import java.io.Serializable;

import runtime.b_2;

public abstract class Lambda<R> implements b_2<R>, Serializable {
    private final int arity;

    public Lambda(int arity) {
        this.arity = arity;
    }

    @Override
    public String toString() {
        // A null result from the factory throws NullPointerException here rather than returning
        // null.
        String rendered = Reflection.renderLambdaToString(this);
        Intrinsics.checkNotNullExpressionValue(rendered, "Reflection.renderLambdaToString(this)");
        return rendered;
    }
}
