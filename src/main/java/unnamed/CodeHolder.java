/*
 * Wraps a single int code that is set once in the constructor.
 */
package unnamed;

public class CodeHolder {
    private int code;

    public CodeHolder(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
