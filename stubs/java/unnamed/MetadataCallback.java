// Stand-in for the support desk SDK's metadata callback: the data attached to a support conversation.
package unnamed;

import java.util.HashMap;

public interface MetadataCallback {
    HashMap<String, Object> getMetadata();
}
