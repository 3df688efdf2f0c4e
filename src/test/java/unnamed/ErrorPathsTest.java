/*
 * Checks how ApiRequests reports failures in ApiError: an unreachable server, a server answering
 * as unavailable, and an error body from the test server. The assertions cover the message text
 * from app resources, the HTTP status, the code from the parsed body, the debug message and the
 * failed POST that is kept for a retry. The configured API server is saved when the test object is
 * built and restored after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlaria.home.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import server.HomeServer;

public class ErrorPathsTest extends ServerTestBase {
    /**
     * Captured when the test object is built, before any test changes it.
     */
    private final String apiServer = AppConfig.apiServer;

    @After
    public void restoreSettings() {
        AppConfig.apiServer = apiServer;
    }

    @Test
    public void noServerGivesTheNetworkMessageAndKeepsTheFailedPost() {
        // Points the client at port 1 on the local host, where the request gets no answer.
        AppConfig.apiServer = "http://127.0.0.1:1/";
        ApiError e = error(LoginRequest.class, cb -> ApiRequests.client.login("ann@example.com", "secret1", cb));
        // With no answer there is no network response, only the network-required message.
        assertNull(e.customNetworkResponse);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_network_required), e.errorMessage.getMessage());
        // The failed log-in POST is kept with its URL and body, so it can be sent again.
        assertTrue(e.failedPostRequest.getUrl().endsWith("users/login"));
        assertTrue(e.failedPostRequest.getBody().contains("ann@example.com"));
    }

    @Test
    public void unavailableServerGivesTheRequestFailText() {
        // The server answers with status 503, and the request-failed text is shown.
        server.setAvailable(false);
        ApiError e = error(SceneRequest.class, cb -> ApiRequests.HomeRequests.listScenes(cb));
        assertEquals(503, e.customNetworkResponse.statusCode);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_request_fail), e.errorMessage.getMessage());
        // Unlike the unreachable case, no failed post is kept here.
        assertNull(e.failedPostRequest);
    }

    @Test
    public void errorBodyIsParsedIntoTheMeta() {
        // No user is signed in within this test, so the info call is answered with 401 and the
        // server's CODE_AUTH.
        ApiError e = error(UserInfoRequest.class, cb -> ApiRequests.AccountRequests.getUserInfo(cb));
        assertEquals(401, e.customNetworkResponse.statusCode);
        assertEquals(HomeServer.CODE_AUTH, e.errorMessage.getCode());
        // The debug message begins with the request path.
        assertTrue(e.debugMsg.startsWith("users/info"));
    }
}
