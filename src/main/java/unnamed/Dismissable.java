/*
 * Single-method contract for anything that can be closed on request.
 */
package unnamed;

public interface Dismissable {
    void dismiss();
}
