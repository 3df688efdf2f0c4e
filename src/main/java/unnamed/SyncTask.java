/*
 * Marker subtype of AsyncTask2 that adds no methods of its own.
 */
package unnamed;

public interface SyncTask extends AsyncTask2 {

}
