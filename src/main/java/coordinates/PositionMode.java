package coordinates;

/** Whether a position is absolute or relative to the sensor. */
public enum PositionMode {
    ABSOLUTE,
    RELATIVE_TO_SENSOR
}
