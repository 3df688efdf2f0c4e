/*
 * Mutable holder for one int index, which is 0 until setIndex is called.
 */
package unnamed;

public class IndexHolder {
    private int index;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
