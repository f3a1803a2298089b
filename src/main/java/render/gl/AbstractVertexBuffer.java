/*
 * Base for vertex data drawn with OpenGL. Subclasses supply a float buffer and a component count
 * per vertex, and the base derives the vertex count and byte stride from them, alongside a
 * per-object model matrix that starts as identity.
 */
package render.gl;

import com.otaliastudios.opengl.core.Egloo;
import com.otaliastudios.opengl.core.GlViewportAware;

import java.nio.FloatBuffer;
import java.util.Arrays;

public abstract class AbstractVertexBuffer extends GlViewportAware {
    private final float[] modelMatrix = Arrays.copyOf(Egloo.IDENTITY_MATRIX, Egloo.IDENTITY_MATRIX.length);
    private int offset;

    public abstract void draw();

    public abstract int getComponents();

    public final float[] getModelMatrix() {
        return this.modelMatrix;
    }

    public int getVertexCount() {
        // Uses the buffer's limit, so 8 floats with 2 components give 4 vertices.
        return getBuffer().limit() / getComponents();
    }

    public abstract FloatBuffer getBuffer();

    public int getStride() {
        // 4 is the size of a float in bytes.
        return getComponents() * 4;
    }

    public final int getOffset() {
        return this.offset;
    }
}
