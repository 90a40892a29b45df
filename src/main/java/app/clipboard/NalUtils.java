package app.clipboard;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class NalUtils {
    /**
     * LinkedHashSet keeps iteration in the listed order.
     */
    public static final Set<Integer> H26X_NAL_UNIT_TYPES = new LinkedHashSet<>(Arrays.asList(
            44, 83, 86, 100,
            110, 118, 122, 128, 134, 135, 138, 139, 144,
            244));

    /**
     * The dimensions for a decoded width and height, or null unless both are positive and fit an
     * int.
     */
    public static VideoDimensions toDimensions(long width, long height) {
        // For example, 1920L x 1080L gives VideoDimensions(1920, 1080). A zero side, or a side of
        // 2147483648L, gives null.
        if (width > 0L && height > 0L && width <= Integer.MAX_VALUE && height <= Integer.MAX_VALUE) {
            return new VideoDimensions((int) width, (int) height);
        }
        return null;
    }

    /**
     * Copies bytes[offset, end) without the emulation prevention bytes (0x03 after two zero
     * bytes). Returns an empty array for an invalid range.
     */
    public static byte[] stripEmulationPrevention(byte[] bytes, int offset, int end) {
        // end is an index, not a count. The copy is bytes[offset, end).
        if (offset >= end || offset < 0 || end > bytes.length) return new byte[0];
        byte[] stripped = new byte[end - offset];
        int index = 0;
        int zeroCount = 0;
        for (int position = offset; position < end; position++) {
            int value = bytes[position] & 0xff;
            // For example, 00 00 03 01 becomes 00 00 01.
            if (zeroCount < 2 || value != 3) {
                stripped[index++] = bytes[position];
                zeroCount = value == 0 ? zeroCount + 1 : 0;
            } else {
                // The count restarts after a dropped 0x03, so in 00 00 03 03 the second 03 is
                // kept.
                zeroCount = 0;
            }
        }
        return Arrays.copyOf(stripped, index);
    }
}
