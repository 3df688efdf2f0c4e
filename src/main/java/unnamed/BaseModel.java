package unnamed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Columns every table shares: the generated row id, the local id and the server's id, which
 * travels in JSON as "id". Models are passed through intents, so they are Serializable.
 */
public abstract class BaseModel implements LocalEntity, Serializable {
    @DatabaseField(generatedId = true)
    protected int id;

    @DatabaseField
    protected String localId;

    @DatabaseField
    @Expose
    @SerializedName("id")
    protected String serverId;

    public int getId() {
        return id;
    }

    @Override
    public String getLocalId() {
        return localId;
    }

    @Override
    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
}
