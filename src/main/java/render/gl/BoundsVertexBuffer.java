/*
 * Specializes vertex buffers to two components per vertex, x then y, and can compute the
 * axis-aligned bounds of all vertices into a RectF.
 */
package render.gl;

import android.graphics.RectF;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public abstract class BoundsVertexBuffer extends AbstractVertexBuffer {
    private final int components;

    public BoundsVertexBuffer() {
        this.components = 2;
    }

    @Override // render.gl.AbstractVertexBuffer
    public final int getComponents() {
        return this.components;
    }

    // Even entries are x coordinates, odd entries are y coordinates.
    public final void computeBounds(RectF rectF) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(rectF, "rect");
        // Reads from the buffer's current position to its limit, then rewinds, so the position is
        // back at 0 for later drawing.
        FloatBuffer buffer = getBuffer();
        int index = 0;
        // With these starting extremes, an empty buffer leaves left and bottom at Float.MAX_VALUE
        // and right and top at -Float.MAX_VALUE.
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        while (buffer.hasRemaining()) {
            float value = buffer.get();
            if (index % 2 == 0) {
                minX = Math.min(minX, value);
                maxX = Math.max(maxX, value);
            } else {
                maxY = Math.max(maxY, value);
                minY = Math.min(minY, value);
            }
            index++;
        }
        ((Buffer) buffer).rewind();
        // Top takes maxY and bottom takes minY, matching y growing upward. For the full-screen
        // quad this gives left -1, top 1, right 1 and bottom -1.
        rectF.set(minX, maxY, maxX, minY);
    }
}
