package coordinates;

/** Kinds of coordinate spaces. */
public enum CoordinateSpace {
    BASE,

    SENSOR,

    VIEW,

    OUTPUT
}
