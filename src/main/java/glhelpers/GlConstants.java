package glhelpers;

import android.opengl.GLES20;

public class GlConstants {

    public static int triangleStrip() {
        return GLES20.GL_TRIANGLE_STRIP;
    }
}
