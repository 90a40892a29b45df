/*
 * An immutable value that pairs optional picture dimensions with three presence flags. Equality,
 * hashing and the string form all use the same four fields.
 */
package app.clipboard;

import java.util.Objects;

/**
 * The picture dimensions found in a bitstream's parameter sets, and which parameter-set families
 * (VPS, SPS, PPS) were present.
 */
public final class ParameterSetInspection {
    public final VideoDimensions dimensions;
    public final boolean hasVps;
    public final boolean hasSps;
    public final boolean hasPps;

    public ParameterSetInspection(VideoDimensions dimensions, boolean hasVps, boolean hasSps, boolean hasPps) {
        this.dimensions = dimensions;
        this.hasVps = hasVps;
        this.hasSps = hasSps;
        this.hasPps = hasPps;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ParameterSetInspection)) {
            return false;
        }
        ParameterSetInspection other = (ParameterSetInspection) o;
        // Dimensions are compared with Objects.equals, so two null dimensions count as equal.
        return Objects.equals(dimensions, other.dimensions)
                && hasVps == other.hasVps
                && hasSps == other.hasSps
                && hasPps == other.hasPps;
    }

    @Override
    public int hashCode() {
        // Null dimensions start the hash at 0, and each flag is then folded in with a multiplier
        // of 31. Equal instances therefore always hash alike.
        int result = dimensions == null ? 0 : dimensions.hashCode();
        result = result * 31 + Boolean.hashCode(hasVps);
        result = result * 31 + Boolean.hashCode(hasSps);
        result = result * 31 + Boolean.hashCode(hasPps);
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, and null dimensions appear as "null".
        return "ParameterSetInspection(dimensions=" + dimensions + ", hasVps=" + hasVps + ", hasSps=" + hasSps
                + ", hasPps=" + hasPps + ")";
    }
}
