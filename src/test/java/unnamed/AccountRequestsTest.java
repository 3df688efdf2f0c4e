/*
 * Exercises the account calls of ApiRequests against the test server from ServerTestBase. Each
 * call goes through ok, which returns the typed request object after success, or error, which
 * returns the ApiError. The flows covered are sign-up and log-in, a wrong password, a
 * reset-password mail with a one-time token, and third-party log-in keyed by e-mail or token.
 * Calls that need a session first store the returned auth token in RequestManager.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evlaria.home.models.User;

import org.junit.Test;

import server.HomeServer;

public class AccountRequestsTest extends ServerTestBase {
    @Test
    public void signUpThenLogIn() {
        // The first sign-up with a new address succeeds and returns a token; the repeat below with
        // the same address but another password must fail with CODE_EMAIL_TAKEN.
        SignupRequest signup = ok(SignupRequest.class, cb -> ApiRequests.client.signup("ann@example.com", "secret1", cb));
        assertNotNull(signup.authToken);
        assertEquals(HomeServer.CODE_EMAIL_TAKEN,
                error(SignupRequest.class, cb -> ApiRequests.client.signup("ann@example.com", "other22", cb)).errorMessage.getCode());

        LoginRequest login = ok(LoginRequest.class, cb -> ApiRequests.client.login("ann@example.com", "secret1", cb));
        // getUserInfo is made only after the log-in token is set on RequestManager and the user is
        // logged in locally.
        RequestManager.getInstance().setAuthToken(login.authToken);
        User.login("ann@example.com", login.authToken);
        UserInfoRequest info = ok(UserInfoRequest.class, cb -> ApiRequests.AccountRequests.getUserInfo(cb));
        assertEquals("ann@example.com", info.email);
        assertNotNull(info.userId);
    }

    @Test
    public void wrongPasswordAnswersTheCodeSignInChecks() {
        server.createUser("bob@example.com", "secret1");
        ApiError e = error(LoginRequest.class, cb -> ApiRequests.client.login("bob@example.com", "wrong12", cb));
        // The literal code is asserted, so a change of the server's wrong-password code must be
        // mirrored here.
        assertEquals(2501, e.errorMessage.getCode());
    }

    @Test
    public void resetMailGivesOneTimeTokenForNewPassword() {
        server.createUser("cy@example.com", "secret1");
        ok(SendResetPasswordMailRequest.class, cb -> ApiRequests.accounts.sendResetPasswordMail("cy@example.com", cb));
        // Reads the token the server recorded when it handled the reset mail for this address.
        String token = server.resetTokenFor("cy@example.com");
        ok(ResetPasswordRequest.class, cb -> ApiRequests.account.resetPassword("newpass1", "newpass1", token, cb));
        ok(LoginRequest.class, cb -> ApiRequests.client.login("cy@example.com", "newpass1", cb));
        // A second reset with the same token must fail with CODE_RESET_TOKEN, and the server must
        // no longer hold a token for the address.
        assertEquals(HomeServer.CODE_RESET_TOKEN,
                error(ResetPasswordRequest.class, cb -> ApiRequests.account.resetPassword("again12", "again12", token, cb)).errorMessage.getCode());
        assertNull(server.resetTokenFor("cy@example.com"));
    }

    @Test
    public void thirdPartyLoginKeysTheAccountByEmailOrToken() {
        // The first connect with a valid e-mail creates an account; its token is set so the info
        // call runs as that account.
        ThirdPartyLoginRequest first = ok(ThirdPartyLoginRequest.class, cb -> ApiRequests.AccountRequests.connectThirdParty("dee@example.com", "fb-token-1", cb));
        RequestManager.getInstance().setAuthToken(first.authToken);
        UserInfoRequest info = ok(UserInfoRequest.class, cb -> ApiRequests.AccountRequests.getUserInfo(cb));
        assertEquals("facebook", info.thirdParty);
        // Connecting again with the same e-mail but a different access token must resolve to the
        // same userId.
        ThirdPartyLoginRequest again = ok(ThirdPartyLoginRequest.class, cb -> ApiRequests.AccountRequests.connectThirdParty("dee@example.com", "fb-token-2", cb));
        RequestManager.getInstance().setAuthToken(again.authToken);
        assertEquals(info.userId, ok(UserInfoRequest.class, cb -> ApiRequests.AccountRequests.getUserInfo(cb)).userId);
        // Without a valid e-mail only the access token is sent.
        ThirdPartyLoginRequest noEmail = ok(ThirdPartyLoginRequest.class, cb -> ApiRequests.AccountRequests.connectThirdParty("not an email", "fb-token-3", cb));
        RequestManager.getInstance().setAuthToken(noEmail.authToken);
        // The account created from the token alone carries no e-mail.
        assertNull(ok(UserInfoRequest.class, cb -> ApiRequests.AccountRequests.getUserInfo(cb)).email);
    }
}
