// Stand-in written by the data branch so it builds on its own; the libs branch's version replaces it.
package unnamed;

public class ReportingKit {
    public static void setString(String key, String value) {
    }
}
