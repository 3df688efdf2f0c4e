package unnamed;

/**
 * A row that carries an id of its own, given once before its first save (DatabaseHelper.save).
 */
public interface LocalEntity {
    String getLocalId();

    void setLocalId(String localId);
}
