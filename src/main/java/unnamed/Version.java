package unnamed;

/**
 * A dotted version such as "1.11.3" or a firmware's "3.7.8", compared part by part; a missing part
 * counts as 0. Letters before the first digit (a firmware image prefix such as "B") are skipped.
 */
public class Version implements Comparable<Version> {
    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
    }

    /**
     * Throws NumberFormatException for text that is not a dotted version, and NullPointerException
     * for null.
     */
    public static Version parse(String text) {
        String[] items = text.trim().replaceFirst("^[^0-9]+", "").split("\\.");
        int[] parts = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            parts[i] = Integer.parseInt(items[i]);
        }
        return new Version(parts);
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }
}
