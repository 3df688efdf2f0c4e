/*
 * Task whose boolean value and target id can be set before it runs.
 */
package unnamed;

public interface ToggleSetter extends AsyncTask2 {
    void setTargetId(String targetId);

    void setValue(boolean value);
}
