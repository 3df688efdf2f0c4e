/*
 * Enumerates connection outcomes, each with a numeric code from 0 to 7, a label and a
 * human-readable description that toString prints together.
 */
package unnamed;

import java.util.Map;

public enum ConnectionStatus
{
    CONNECTED(0, "CONNECTED", "Connect successfully"),

    PREPARED(1, "PREPARED", "Prepare successfully"),

    CONNECT_FAIL(2, "CONNECT ATTEMPT FAIL", "Connect attempt fail"),

    PREPARE_FAIL(3, "PREPARE FAIL", "Prepare fail"),

    DISCONNECTED(4, "DISCONNECTED", "Disconnected"),

    UNEXPECTDISCONNECTED(5, "UNEXPECTDISCONNECTED", "Unexpect Disconnected"),

    TIMEOUT(6, "TIMEOUT", "Connect timeout"),

    INVALID(7, "INVALID", "Connection invalid"),

    ;

    private static Map<Integer, ConnectionStatus> codeToStatusMapping;

    private int code;

    private String label;

    private String description;

    ConnectionStatus(int code, String label, String description)
    {
        this.code = code;

        this.label = label;

        this.description = description;
    }

    /**
     * Example: CONNECTED prints as ConnectionStatus{code=0, label='CONNECTED',
     * description='Connect successfully'}.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();

        sb.append("ConnectionStatus");

        sb.append("{code=").append(code);

        sb.append(", label='").append(label).append('\'');

        sb.append(", description='").append(description).append('\'');

        sb.append('}');

        return sb.toString();
    }
}
