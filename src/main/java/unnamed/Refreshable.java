package unnamed;

/**
 * Single-method interface; implementers supply only onRssiReadFailed.
 */
public interface Refreshable {
    void onRssiReadFailed();
}
