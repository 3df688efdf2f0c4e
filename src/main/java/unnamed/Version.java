package unnamed;

/**
 * A dotted numeric version such as "3.7.8". Missing trailing parts count as 0, so "3.8" equals
 * "3.8.0".
 */
public class Version implements Comparable<Version> {
    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
    }

    /**
     * A leading image letter, as in the bolts' "B3.7.8", is skipped. Empty or non-numeric text
     * throws.
     */
    public static Version parse(String text) throws Exception {
        if (text == null) {
            throw new IllegalArgumentException("version is null");
        }
        String[] items = text.trim().replaceFirst("^[A-Za-z]", "").split("\\.");
        int[] parts = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            parts[i] = Integer.parseInt(items[i].trim());
        }
        return new Version(parts);
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return mine < theirs ? -1 : 1;
            }
        }
        return 0;
    }
}
