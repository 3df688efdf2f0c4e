/*
 * Gives each Robolectric test a fresh app, with one server replacement shared by the whole
 * process. The server is started once on a free loopback port (port 0) and reset before every
 * test. The app's API base URL is then pointed at it. The app's singletons are dropped by clearing
 * their static instance fields, so the next getInstance builds new ones. Subclasses sign an
 * account in with signIn, then drive requests through call, ok or error, which wait for a Reply
 * while idling the main looper.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;
import com.evlaria.home.core.HomeApplication;
import com.evlaria.home.models.User;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.HomeServer;

/**
 * Starts the app (HomeApplication) against the server replacement on a free loopback port,
 * with fresh singletons, database and server state for every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HomeApplication.class)
public abstract class ServerTestBase {
    protected static HomeServer server;

    @Before
    public void startFresh() throws Exception {
        // The null check and the start happen under the class lock, so concurrent setups cannot
        // start two servers; the one server then lives for the rest of the process.
        synchronized (ServerTestBase.class) {
            if (server == null) {
                server = new HomeServer(0).start();
            }
        }
        // The same server serves every test, so whatever the previous test left on it is reset
        // here.
        server.reset();
        AppConfig.apiServer = server.baseUrl();
        // The previous test's Volley queue is stopped before its singleton is dropped below, so
        // its dispatch threads do not keep running beside the new queue.
        if (RequestManager.getInstance() != null) {
            RequestManager.getInstance().getRequestQueue().stop();
        }
        // The database is closed before its singleton is cleared, so the next getInstance opens a
        // new one.
        DatabaseHelper.getInstance().close();
        for (Class<?> c : new Class<?>[]{RequestManager.class, DatabaseHelper.class, DatabaseManager.class,
                SceneManager.class, PrimarySyncTask.class, SecondarySyncTask.class}) {
            // Each listed class keeps its singleton in a static field named instance. If a class
            // lacks that field, getDeclaredField throws and the setup fails.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        User.currentUser = null;
        // This runs last, after the URL is set and the old instance is cleared, so the new queue
        // is built against this test's server.
        RequestManager.init(RuntimeEnvironment.getApplication());
    }

    /** Signs a new account in the way the sign-up screen does and returns its token. */
    protected String signIn(String email) {
        // Every account made here has the same fixed password; only the token returned by the
        // server is used afterwards.
        String token = server.createUser(email, "secret1");
        RequestManager.getInstance().setAuthToken(token);
        User.login(email, token);
        return token;
    }

    /** Runs a call, idling the main looper until its callback answers. */
    protected static <T> Reply<T> call(Class<T> type, Consumer<Callback<T>> request) {
        Reply<T> reply = new Reply<>();
        request.accept(reply);
        long end = System.currentTimeMillis() + 10000;
        try {
            // Volley posts callbacks to the main looper, which under Robolectric runs only when
            // idled on this thread. The loop therefore waits up to 5 ms on the latch, idles the
            // looper, and checks the 10 s real-time deadline.
            while (!reply.latch.await(5, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > end) {
                    fail("no answer");
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return reply;
    }

    /** The response of a call that must succeed with code 1000. */
    protected static <T extends BaseRequest<T>> T ok(Class<T> type, Consumer<Callback<T>> request) {
        Reply<T> reply = call(type, request);
        if (reply.error != null) {
            // Every error is expected to be an ApiError; its errorMessage supplies the failure
            // text.
            fail("failed: " + ((ApiError) reply.error).errorMessage.getMessage());
        }
        assertEquals(1000, reply.response.status.getCode());
        return reply.response;
    }

    /** The error of a call that must fail. */
    protected static <T> ApiError error(Class<T> type, Consumer<Callback<T>> request) {
        Reply<T> reply = call(type, request);
        assertNotNull("expected an error", reply.error);
        return (ApiError) reply.error;
    }

    /**
     * Counts its latch down on whichever answer comes first. call returns after the first one, so
     * a later answer only overwrites the fields.
     */
    protected static class Reply<T> implements Callback<T> {
        final CountDownLatch latch = new CountDownLatch(1);
        T response;
        VolleyError error;

        @Override
        public void onResponse(T response) {
            this.response = response;
            latch.countDown();
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            this.error = error;
            latch.countDown();
        }
    }
}
