/*
 * Lets a single object serve Volley as both the success listener and the error listener.
 */
package unnamed;

import com.android.volley.Response;

public interface Callback<T> extends Response.ErrorListener, Response.Listener<T> {
}
