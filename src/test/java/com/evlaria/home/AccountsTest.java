/*
 * Drives the account screens through Robolectric the way a user reaches them. It covers the
 * launcher through the skipped intro and onboarding into sign-up or sign-in, a password reset by
 * mail and link, a reset mail to an unknown address, and log-out from settings. AppHost.start runs
 * before every test; each test then launches or opens activities and takes the next started one
 * with AppHost.next, or with awaitNext where it may not be started yet. Server-side results are
 * checked through AppHost.server and through the app's own user-info request, whose callback
 * result is polled with AppHost.until.
 */
package com.evlaria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.android.volley.VolleyError;
import com.evlaria.home.models.User;
import com.evlaria.standin.AppHost;

import unnamed.ApiRequests;
import unnamed.Callback;
import unnamed.ConfirmDialog;
import unnamed.UserInfoRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Sign up, sign in, reset password and log out, reached as a new user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    /** From the launcher through the intro (skipped) to onboarding, then its sign-up or sign-in button. */
    private static SignUpActivity fromOnboarding(int button) {
        // The intro is waited for because launch may start it later; each later screen is taken
        // right after the click that starts it.
        AppHost.launch();
        Activity intro = awaitNext();
        intro.findViewById(R.id.intro_skip).performClick();
        Activity onBoarding = AppHost.next();
        onBoarding.findViewById(button).performClick();
        // Both onboarding buttons lead to a SignUpActivity or one of its subclasses, so the cast
        // also holds for sign-in.
        return (SignUpActivity) AppHost.next();
    }

    private static void submit(SignUpActivity form, String email, String password) {
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        // Both fields are set before the click, so the form checks the values just entered.
        form.findViewById(R.id.email_sign_up_button).performClick();
    }

    /** Waits for the next started activity, opens it. */
    private static Activity awaitNext() {
        // The one-element array lets the lambda store the activity, since a lambda can only
        // capture effectively final locals.
        Activity[] next = new Activity[1];
        // until polls the condition up to a bound of 5000; assertTrue fails the test if no
        // activity was started by then.
        assertTrue(AppHost.until(() -> (next[0] = AppHost.next()) != null, 5000));
        return next[0];
    }

    /** The server's account behind the token the app stored. */
    private static UserInfoRequest userInfo() {
        UserInfoRequest[] info = new UserInfoRequest[1];
        // Errors are ignored: info[0] then stays null, and the until below fails the test once its
        // bound runs out.
        ApiRequests.AccountRequests.getUserInfo(new Callback<UserInfoRequest>() {
            @Override
            public void onResponse(UserInfoRequest response) {
                info[0] = response;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        assertTrue(AppHost.until(() -> info[0] != null, 5000));
        return info[0];
    }

    @Test
    public void signUpCreatesTheAccountAndOpensHome() {
        SignUpActivity form = fromOnboarding(R.id.onboarding_sign_up);
        submit(form, "new@example.com", "secret1");
        Activity home = awaitNext();
        assertEquals(HomeActivity.class, home.getClass());
        // HomeActivity must be started with the from-sign-in extra set to true; the default of
        // false makes a missing extra fail the check.
        assertTrue(home.getIntent().getBooleanExtra("com.evlaria.home.fromSignIn", false));
        // Checks both the locally held current user and the account the server returns for the
        // stored token.
        assertEquals("new@example.com", User.currentUser.getEmail());
        assertEquals("new@example.com", userInfo().email);
    }

    @Test
    public void signInChecksTheFormThenTheServerThenOpensHome() {
        // The account exists on the server before the form opens, so in the steps below only the
        // entered values decide the outcome.
        AppHost.server.createUser("ann@example.com", "secret1");
        SignUpActivity form = fromOnboarding(R.id.onboarding_sign_in);
        TextInputLayout emailLayout = form.findViewById(R.id.login_til_name);
        TextInputLayout passwordLayout = form.findViewById(R.id.login_til_password);
        // An empty email must be rejected by the form itself, setting the error on the email
        // layout.
        submit(form, "", "secret1");
        assertEquals(form.getString(R.string.error_invalid_email), String.valueOf(emailLayout.getError()));
        // typing in the field clears its error
        ((EditText) form.findViewById(R.id.email)).getText().append("a");
        assertNull(emailLayout.getError());
        // This email and this five-character password must both fail the form's checks, each
        // setting an error on its own layout.
        submit(form, "ann@example", "12345");
        assertEquals(form.getString(R.string.error_invalid_email), String.valueOf(emailLayout.getError()));
        assertEquals(form.getString(R.string.error_invalid_password), String.valueOf(passwordLayout.getError()));
        // No request went out: the form is still shown, no progress.
        assertEquals(View.VISIBLE, form.findViewById(R.id.sign_up_form).getVisibility());

        // A well-formed pair with the wrong password reaches the server; the reply appears in the
        // error text view, which until waits to become shown.
        submit(form, "ann@example.com", "wrong12");
        TextView error = form.findViewById(R.id.error_message_tv);
        assertTrue(AppHost.until(() -> error.isShown(), 5000));
        assertEquals(form.getString(R.string.alert_incorrect_email_password), error.getText().toString());

        // The same form is used again with the correct password, and this time home opens.
        submit(form, "ann@example.com", "secret1");
        assertEquals(HomeActivity.class, awaitNext().getClass());
        assertEquals("ann@example.com", User.currentUser.getEmail());
    }

    @Test
    public void resetPasswordByMailAndLinkThenSignInWithTheNewOne() {
        AppHost.server.createUser("cy@example.com", "secret1");
        // Sign in reached from the sign-up form's "sign in instead" link.
        fromOnboarding(R.id.onboarding_sign_up).findViewById(R.id.sign_in_with_evlaria).performClick();
        // SignInActivity is assignable to SignUpActivity, so the submit helper can fill this
        // screen later.
        SignUpActivity signIn = (SignInActivity) AppHost.next();
        signIn.findViewById(R.id.forgot_password_tv).performClick();
        Activity reset = AppHost.next();
        ((EditText) reset.findViewById(R.id.email)).setText("cy@example.com");
        reset.findViewById(R.id.next).performClick();
        // The sent message is looked up from resources, so the check follows the current string.
        String sent = reset.getString(R.string.reset_password_email_sent);
        assertTrue(AppHost.until(() -> AppHost.texts(reset).contains(sent), 5000));
        // Recreated (as after the system let it go), the screen comes back at the step it left.
        Activity recreated = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), ResetPasswordActivity.class));
        AppHost.settle(100);
        assertTrue(AppHost.texts(recreated).contains(sent));

        // The server's reset token for this account goes into the link as a query parameter, with
        // the email as a second parameter, as a mailed link would carry them.
        String token = AppHost.server.resetTokenFor("cy@example.com");
        // The link from the mail, opened by the activity the manifest declares for it.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("evlaria://app_reset_password?token=" + token + "&email=cy@example.com"));
        // The target is resolved through the package manager rather than named, so the test fails
        // if the manifest stops declaring a handler for this link.
        ActivityInfo target = reset.getPackageManager().resolveActivity(link, 0).activityInfo;
        Activity retype = AppHost.open(link.setClassName(target.packageName, target.name));
        AppHost.settle(100);
        // The texts are joined into one string, so the email can be found inside a longer text
        // rather than only as an exact entry.
        assertTrue(AppHost.texts(retype).toString().contains("cy@example.com"));
        ((EditText) retype.findViewById(R.id.password)).setText("newpass1");
        ((EditText) retype.findViewById(R.id.confirm_pwd_edit)).setText("newpass1");
        retype.findViewById(R.id.next).performClick();
        String done = retype.getString(R.string.reset_password_done);
        assertTrue(AppHost.until(() -> AppHost.texts(retype).contains(done), 5000));

        // The sign-in activity opened earlier is used again, now with the new password.
        submit(signIn, "cy@example.com", "newpass1");
        assertEquals(HomeActivity.class, awaitNext().getClass());
    }

    @Test
    public void resetMailToAnUnknownAddressShowsTheOopsDialogAndStays() {
        // Opened directly, without the launcher or sign-in flow before it.
        Activity reset = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), ResetPasswordActivity.class));
        ((EditText) reset.findViewById(R.id.email)).setText("nobody@example.com");
        reset.findViewById(R.id.next).performClick();
        // The dialog appears only after the server's reply, so until polls for it.
        assertTrue(AppHost.until(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog, 5000));
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(reset.getString(R.string.alert_oops), dialog.getTitleView().getText().toString());
        // The email field still showing means the screen stayed at its first step.
        assertTrue(reset.findViewById(R.id.email).isShown());
    }

    @Test
    public void logOutFromSettingsClearsTheUserAndLeavesHome() {
        // The user is signed in and the intro marked as seen beforehand, so the first activity
        // after launch is home with its settings action.
        AppHost.signIn("dee@example.com");
        AppHost.introSeen();
        AppHost.launch();
        Activity home = awaitNext();
        home.findViewById(R.id.action_settings).performClick();
        Activity settings = AppHost.next();
        settings.findViewById(R.id.logout_block).performClick();
        ((ConfirmDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppHost.settle(100);
        // Log-out clears the static current user and finishes settings; a HomeActivity is started
        // next, followed by BulbSearchingActivity.
        assertNull(User.currentUser);
        assertTrue(settings.isFinishing());
        Activity loggedOut = AppHost.next();
        assertEquals(HomeActivity.class, loggedOut.getClass());
        assertEquals(BulbSearchingActivity.class, AppHost.next().getClass());
    }
}
