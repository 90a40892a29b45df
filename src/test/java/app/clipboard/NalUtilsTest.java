/*
 * Checks NalUtils' byte and size helpers and ParameterSetInspection's value equality, including
 * the case where dimensions is null.
 */
package app.clipboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NalUtilsTest {
    @Test
    public void stripEmulationPreventionDropsThe03AfterTwoZeros() {
        byte[] bytes = {9, 0, 0, 3, 1, 0, 0, 3, 3, 7};
        // The range is [1, 9), the bytes 0,0,3,1,0,0,3,3. Each 3 that follows two zeros is
        // dropped. The final 3 is kept because dropping the one before it reset the zero run,
        // which gives 0,0,1,0,0,3.
        assertArrayEquals(new byte[] {0, 0, 1, 0, 0, 3}, NalUtils.stripEmulationPrevention(bytes, 1, 9));
        // An empty range, an end past the array, and a negative start all give an empty array, not
        // an exception.
        assertArrayEquals(new byte[0], NalUtils.stripEmulationPrevention(bytes, 4, 4));
        assertArrayEquals(new byte[0], NalUtils.stripEmulationPrevention(bytes, 0, 11));
        assertArrayEquals(new byte[0], NalUtils.stripEmulationPrevention(bytes, -1, 3));
    }

    @Test
    public void toDimensionsNeedsPositiveSidesThatFitAnInt() {
        assertEquals(new VideoDimensions(1920, 1080), NalUtils.toDimensions(1920L, 1080L));
        // A zero side gives null, as does 2147483648, which is one past Integer.MAX_VALUE.
        assertNull(NalUtils.toDimensions(0L, 1080L));
        assertNull(NalUtils.toDimensions(1920L, 2147483648L));
    }

    @Test
    public void parameterSetInspectionIsAValueEvenWithoutDimensions() {
        // The arguments are dimensions, hasVps, hasSps and hasPps, as the toString check shows. A
        // null dimensions still compares and hashes by value.
        ParameterSetInspection none = new ParameterSetInspection(null, true, true, false);
        assertEquals(none, new ParameterSetInspection(null, true, true, false));
        assertEquals(none.hashCode(), new ParameterSetInspection(null, true, true, false).hashCode());
        assertNotEquals(none, new ParameterSetInspection(new VideoDimensions(2, 2), true, true, false));
        assertNotEquals(none, new ParameterSetInspection(null, true, true, true));
        assertEquals("ParameterSetInspection(dimensions=VideoDimensions(width=1920, height=1080), hasVps=false,"
                + " hasSps=true, hasPps=true)",
                new ParameterSetInspection(new VideoDimensions(1920, 1080), false, true, true).toString());
    }
}
