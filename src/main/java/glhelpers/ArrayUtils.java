package glhelpers;

public class ArrayUtils {

    public static float[] copyOf(float[] array) {
        return java.util.Arrays.copyOf(array, array.length);
    }
}
