/*
 * An immutable width and height with value equality, as reported for a parameter set's picture
 * size.
 */
package app.clipboard;

/**
 * A picture's width and height in pixels.
 */
public final class VideoDimensions {
    public final int width;
    public final int height;

    public VideoDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VideoDimensions)) {
            return false;
        }
        VideoDimensions other = (VideoDimensions) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        // The hash is 31 times the width plus the height. For example, 1920x1080 gives 59520 +
        // 1080 = 60600. Equal pairs always hash alike.
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return "VideoDimensions(width=" + width + ", height=" + height + ")";
    }
}
