package tv.telvador.utils;

public class LimitUtils {

    /**
     * The value clamped to min..max.
     */
    public static long takeValueByLimit(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }
}
