/*
 * Collects the persisted model classes for ORMLite's configuration support and resolves a model
 * class's table name.
 */
package unnamed;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.evlaria.home.models.BoltStatus;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.Dim;
import com.evlaria.home.models.FailedPostRequest;
import com.evlaria.home.models.Position;
import com.evlaria.home.models.Room;
import com.evlaria.home.models.Scene;
import com.evlaria.home.models.Sunrise;
import com.evlaria.home.models.User;

import java.util.logging.Logger;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {
    private static final Logger LOG = Logger.getLogger(DatabaseConfigUtil.class.getName());

    /**
     * The entity classes that make up the database schema, public so other code can walk the same
     * set.
     */
    public static final Class<?>[] MODEL_CLASSES = new Class<?>[] {
        User.class,
        Scene.class,
        Room.class,
        Bulb.class,
        Position.class,
        FailedPostRequest.class,
        Sunrise.class,
        Dim.class,
        BoltStatus.class
    };

    /**
     * ORMLite takes the name from the class's DatabaseTable annotation when one is set and
     * otherwise derives it from the class itself.
     */
    public static String getTableName(Class<?> clazz) {
        return DatabaseTableConfig.extractTableName(clazz);
    }
}
