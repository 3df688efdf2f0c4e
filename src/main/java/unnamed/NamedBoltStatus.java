/*
 * Groups a name, an int code and a BoltStatus, all set by the constructor in that order and read
 * back through getters.
 */
package unnamed;

import com.evlaria.home.models.BoltStatus;

public class NamedBoltStatus {
    private String name;
    private BoltStatus status;
    private int code;

    public NamedBoltStatus(String name, int code, BoltStatus status) {
        this.name = name;
        this.code = code;
        this.status = status;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public BoltStatus getStatus() {
        return status;
    }
}
