/*
 * Owns the app's single ORMLite SQLite database: creating it, upgrading it and saving, deleting,
 * clearing and backing up rows. onCreate builds a table for each class in
 * DatabaseConfigUtil.MODEL_CLASSES. onUpgrade hands the old version to DatabaseUpgrader, which
 * calls back into createTable, recreateTable and executeRawSql. save and delete look up a cached
 * Dao by the object's class. Most SQL failures are printed and swallowed rather than thrown.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.evlaria.home.R;
import com.evlaria.home.core.HomeApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Picks the database file name, so it must be set before the first getInstance call.
     */
    public static boolean testMode = false;

    /**
     * DAOs are cached by the fully qualified class name of the saved object.
     */
    Map<String, Dao<Object, Integer>> daoCache = new HashMap<String, Dao<Object, Integer>>();

    public DatabaseHelper(Context context) {
        // Schema version 6: an installed database with a lower version triggers onUpgrade.
        super(context, testMode ? "evlaria_home_test.db" : "evlaria_home.db",
                null, 6, R.raw.ormlite_config);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onCreate");

            for (Class clz : DatabaseConfigUtil.MODEL_CLASSES) {
                // A failure here is rethrown unchecked, so opening the database fails instead of
                // leaving it half created.
                TableUtils.createTable(connectionSource, clz);
            }

        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Only oldVersion is used; the upgrader runs the steps listed for that exact version.
            // Errors are printed, and the database opens with whatever steps had already
            // succeeded.
            DatabaseUpgrader.upgrade(oldVersion);

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void recreateTable(Class<?> clazz) throws SQLException {
        // Dropping with ignoreErrors false throws if the table does not exist. All rows in the
        // table are lost.
        TableUtils.dropTable(connectionSource, clazz, false);
        TableUtils.createTable(connectionSource, clazz);
    }

    public void createTable(Class<?> clazz) throws SQLException {
        TableUtils.createTable(connectionSource, clazz);
    }

    public void executeRawSql(Class<?> clazz, String query) {
        try {
            // The class is used only to obtain a Dao that can run the raw statement.
            Dao dao = getDao(clazz);
            dao.executeRaw(query);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public void resetDatabase() {
        Log.i(DatabaseHelper.class.getName(), "resetDatabase");

        for (Class clz : DatabaseConfigUtil.MODEL_CLASSES) {
            try {
                // Rows are removed but the schema stays; a failure on one table does not stop the
                // rest.
                TableUtils.clearTable(connectionSource, clz);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public void save(Object object) {
        try {

            if (object instanceof LocalEntity) {
                LocalEntity localEntity = (LocalEntity) object;
                // LocalEntity objects get a random UUID local id only if they have none, so saving
                // again keeps the same id.
                if (localEntity.getLocalId() == null) {
                    localEntity.setLocalId(UUID.randomUUID().toString());
                }
            }
            // createOrUpdate inserts the row or updates the existing row with the same id.
            getDaoFor(object).createOrUpdate(object);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void delete(Object object) {
        try {
            getDaoFor(object).delete(object);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private Dao<Object, Integer> getDaoFor(Object object) throws SQLException {
        Dao<Object, Integer> dao = daoCache.get(object.getClass().getName());
        if (dao == null) {
            // The double cast widens the typed Dao returned by getDao to the Object-keyed type the
            // cache holds.
            dao = (Dao<Object, Integer>) (Dao) getDao(object.getClass());
            daoCache.put(object.getClass().getName(), dao);
        }
        return dao;
    }

    @Override
    public void close() {
        super.close();
    }


    private static DatabaseHelper instance;

    public static synchronized DatabaseHelper getInstance() {
        if (instance == null) {
            // Built with the application context, so the singleton does not hold an Activity.
            instance = new DatabaseHelper(HomeApplication.getAppContext());
        }
        return instance;
    }

    /**
     * Copies evlaria_home.db byte by byte into evlaria_home_db.db, replacing any earlier copy.
     * Returns false if opening, copying or closing fails.
     */
    public static boolean backupDatabase(Context context) {
        // The backup always reads the non-test database file, whatever testMode says.
        File oldDb = context.getDatabasePath("evlaria_home.db");
        File exportDir;
        File backup;

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_REMOVED)) {
            // When external storage is removed, the copy is written to the system root directory
            // instead.
            exportDir = Environment.getRootDirectory();
        } else {
            exportDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/evlaria_home");
            if (!exportDir.exists()) {
                // The result of mkdirs is not checked; a failure shows up later when the output
                // stream is opened.
                exportDir.mkdirs();
            }
        }

        backup = new File(exportDir, "evlaria_home_db.db");

        FileInputStream in = null;
        FileOutputStream out = null;
        boolean success = true;

        try {
            in = new FileInputStream(oldDb);
            out = new FileOutputStream(backup);

            int buf = 0;
            // Copies one byte per read call, with no buffer.
            while ((buf = in.read()) != -1) {
                out.write(buf);
            }
            out.flush();
            Log.d("DatabaseHelper", "DB dump OK");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DatabaseHelper", "DB dump ERROR", e);
            success = false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                Log.e("DatabaseHelper", e.getMessage());
                // A close failure also makes the backup report false, even after a good copy.
                success = false;
            }
        }
        return success;
    }
}
