/*
 * Holds the four corners of OpenGL clip space, from -1 to 1 on both axes, in a float buffer and
 * draws them as a triangle strip, which yields two triangles covering the whole viewport.
 */
package render.gl;

import android.opengl.GLES20;

import com.otaliastudios.opengl.core.Egloo;
import com.otaliastudios.opengl.extensions.BuffersKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class FullScreenQuad extends BoundsVertexBuffer {
    @Deprecated
    private static final float[] QUAD_VERTICES;
    private static final PrivateTag sentinel = new PrivateTag(null);
    private FloatBuffer buffer;
    static {
        // The corners are ordered bottom-left, bottom-right, top-left, top-right, the zigzag order
        // a strip needs to cover the square.
        QUAD_VERTICES = new float[] {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    }

    public FullScreenQuad() {
        super();
        float[] quad = QUAD_VERTICES;
        FloatBuffer floatBuffer = BuffersKt.floatBufferOf(quad.length);
        floatBuffer.put(quad);
        ((Buffer) floatBuffer).clear();
        this.buffer = floatBuffer;
    }

    @Override
    // render.gl.AbstractVertexBuffer
    public FloatBuffer getBuffer() {
        return this.buffer;
    }

    @Override
    // render.gl.AbstractVertexBuffer
    public void draw() {
        Egloo.checkGlError("glDrawArrays start");
        // Draws with whatever vertex attribute state is bound, because this object never binds its
        // own buffer. The caller must set up the attribute pointer first.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, getVertexCount());
        Egloo.checkGlError("glDrawArrays end");
    }

    private static final class PrivateTag {
        private PrivateTag() {
        }

        public PrivateTag(DefaultConstructorMarker marker) {
            this();
        }
    }
}
