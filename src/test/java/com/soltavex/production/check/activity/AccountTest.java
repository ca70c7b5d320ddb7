/*
 * Runs the welcome, login, register and password-reset screens under Robolectric against the local
 * server that AppHost starts before each test and stops after. Helpers act as a user would: type
 * sets a field, click clicks and drains the main looper, and logIn goes through the login screen
 * and returns the next started screen through AppHost.follow. Server replies arrive off the main
 * thread, so assertions on them go through AppHost.waitUntil. The codes for registering and
 * resetting are read back by codeFor from the outbox file the server writes.
 */
package com.soltavex.production.check.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.soltavex.production.check.AppHost;
import com.soltavex.production.check.R;
import com.soltavex.production.check.utils.MD5Utils;
import com.soltavex.production.check.utils.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Start, login, register and forgotten password, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Each test gets reset bench devices, granted permissions and bound services; AppHost.start
     * starts the servers only on its first call and reuses them afterwards.
     */
    @Before
    public void setUp() {
        AppHost.start();
    }

    @After
    public void tearDown() {
        // Destroys every screen and service opened in the test, so the next test starts with none
        // open.
        AppHost.stop();
    }

    /**
     * Resolves a string resource against the running application, which is where the screens take
     * their texts from.
     */
    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Compares with the latest toast's text; this is also false when no toast has been shown yet,
     * because equals on null gives false.
     */
    static boolean toastIs(int id) {
        return string(id).equals(ShadowToast.getTextOfLatestToast());
    }

    /** Types into the field and clicks the button, as a user does. */
    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Idling with 0 runs the tasks the click posted to the main looper; server replies still need
     * waitUntil.
     */
    static void click(Activity screen, int button) {
        screen.findViewById(button).performClick();
        AppHost.idle(0);
    }

    /** Logs in on the login screen and returns the screen the app opens next. */
    static Activity logIn(String account, String password) {
        LoginActivity login = AppHost.open(LoginActivity.class);
        type(login, R.id.account_et, account);
        type(login, R.id.pwd_et, password);
        click(login, R.id.confirm_btn);
        // Waits up to ten seconds of real time for the login screen to finish itself; the result
        // is ignored, so a failed login shows up as a null or wrong screen from follow.
        AppHost.waitUntil(login::isFinishing, 10000);
        return AppHost.follow();
    }

    @Test
    public void welcomeOpensLoginWithoutTokenAndHomeWithAValidOne() {
        AppHost.open(WelcomeActivity.class);
        AppHost.idle(2000);
        // Without a token, after two seconds of the phone's clock the welcome screen has started
        // the login screen.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // LOGIN_DATE one hour ahead (3600_000 ms) counts as a login that is still valid;
        // welcomeDropsAnExpiredLogin sets it one second in the past instead.
        SharedPreferencesUtil.getSp().putSP("TOKEN", "token");
        SharedPreferencesUtil.getSp().putSP("LOGIN_DATE", System.currentTimeMillis() + 3600_000L);
        // A second welcome screen; the intent the first one started was already taken off the
        // queue by getNextStartedActivity above, so the next check sees only this one's.
        AppHost.open(WelcomeActivity.class);
        AppHost.idle(2000);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void welcomeDropsAnExpiredLogin() {
        SharedPreferencesUtil.getSp().putSP("TOKEN", "token");
        // A LOGIN_DATE one second before now makes the login expired, so welcome shows a dialog
        // and starts no screen.
        SharedPreferencesUtil.getSp().putSP("LOGIN_DATE", System.currentTimeMillis() - 1000L);
        WelcomeActivity welcome = AppHost.open(WelcomeActivity.class);
        AppHost.idle(2000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Confirming clears TOKEN to the empty string, finishes welcome and starts the login
        // screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(0);
        assertEquals("", SharedPreferencesUtil.getSp().getSP("TOKEN"));
        assertTrue(welcome.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void welcomeClosesWhenStorageIsRefused() {
        // Denies the storage permissions that AppHost.start granted, so welcome has to ask for
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WelcomeActivity welcome = AppHost.open(WelcomeActivity.class);
        AppHost.idle(2000);
        // The permission request shows up as a started screen, which follow opens.
        Activity ask = AppHost.follow();
        assertNotNull("the permission request opens", ask);
        // Reports a refusal with request code 1 and result -1, the value of
        // PackageManager.PERMISSION_DENIED; welcome then finishes.
        ask.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{-1});
        AppHost.idle(0);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void loginOpensHomeAndRemembersTheAccount() {
        Activity home = logIn("worker@example.com", "123456");
        assertTrue(home instanceof HomeActivity);
        assertEquals("worker@example.com", SharedPreferencesUtil.getSp().getSP("ACCOUNT"));
        assertFalse(SharedPreferencesUtil.getSp().getSP("TOKEN").isEmpty());
        // The password is kept in the form MD5Utils.encode gives for the typed text.
        assertEquals(MD5Utils.encode("123456"), SharedPreferencesUtil.getSp().getSP("PASSWORD"));
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // The home list fills only after home signs in again with the kept account and password;
        // the adapter's count is read afresh on each poll.
        assertTrue("Home logs in again with what is kept", AppHost.waitUntil(() -> list.getAdapter().getItemCount() > 0, 10000));

        // A new login screen fills in the account from ACCOUNT and leaves the password empty.
        LoginActivity again = AppHost.open(LoginActivity.class);
        assertEquals("worker@example.com", ((EditText) again.findViewById(R.id.account_et)).getText().toString());
        assertEquals("", ((EditText) again.findViewById(R.id.pwd_et)).getText().toString());
    }

    @Test
    public void loginRefusesEmptyFieldsWrongPasswordsAndBlockedAccounts() {
        LoginActivity login = AppHost.open(LoginActivity.class);
        // The empty-field checks toast right away, so the idle in click is enough and no waitUntil
        // is needed.
        type(login, R.id.account_et, "");
        click(login, R.id.confirm_btn);
        assertTrue(toastIs(R.string.input_account));
        type(login, R.id.account_et, "worker@example.com");
        type(login, R.id.pwd_et, "");
        // Advances the phone's clock a second before each later click, as a user pausing between
        // tries.
        AppHost.idle(1000);
        click(login, R.id.confirm_btn);
        assertTrue(toastIs(R.string.input_pwd));

        type(login, R.id.pwd_et, "654321");
        AppHost.idle(1000);
        click(login, R.id.confirm_btn);
        // A wrong password waits for the server's reply and then also clears the password field.
        assertTrue(AppHost.waitUntil(() -> toastIs(R.string.account_or_pwd_error), 10000));
        assertEquals("", ((EditText) login.findViewById(R.id.pwd_et)).getText().toString());

        type(login, R.id.account_et, "blocked@example.com");
        type(login, R.id.pwd_et, "123456");
        AppHost.idle(1000);
        click(login, R.id.confirm_btn);
        // With the correct password on a blocked account, the refusal is toasted and the login
        // screen stays open.
        assertTrue(AppHost.waitUntil(() -> toastIs(R.string.contact_administrator), 10000));
        assertFalse(login.isFinishing());
    }

    /** The last code the outbox holds for the account. */
    static String codeFor(String account) {
        try {
            List<String> lines = Files.readAllLines(AppHost.OUTBOX.toPath(), StandardCharsets.UTF_8);
            // Matches outbox lines addressed to the account, which is quoted so that dots and
            // other regex characters match literally; the code is the run of non-space characters
            // after "code is".
            Pattern pattern = Pattern.compile("to " + Pattern.quote(account) + ": .* code is (\\S+)");
            String code = null;
            // Keeps the last match, so a code sent later wins over older ones.
            for (String line : lines) {
                Matcher m = pattern.matcher(line);
                if (m.find()) {
                    code = m.group(1);
                }
            }
            return code;
        } catch (IOException e) {
            // A missing or unreadable outbox gives null, the same as an account with no code.
            return null;
        }
    }

    @Test
    public void registerWithACodeFromTheOutboxThenLogIn() {
        // nanoTime makes an account that no earlier registration has used.
        String account = "new" + System.nanoTime() + "@example.com";
        RegisterActivity register = AppHost.open(RegisterActivity.class);
        // An account in the wrong form is refused at once, with no wait for the server.
        type(register, R.id.account_et, "not an address");
        type(register, R.id.pwd_et, "secret1");
        click(register, R.id.get_code_btn);
        assertTrue(toastIs(R.string.check_phone_or_mail));

        type(register, R.id.account_et, "worker@example.com");
        AppHost.idle(1000);
        click(register, R.id.get_code_btn);
        // An account that exists already is refused only after the server replies.
        assertTrue(AppHost.waitUntil(() -> toastIs(R.string.account_already_exists), 10000));

        type(register, R.id.account_et, account);
        AppHost.idle(1000);
        click(register, R.id.get_code_btn);
        // A new mail account gets the send_code_to_mail toast, and the server writes its code to
        // the outbox for codeFor.
        assertTrue(AppHost.waitUntil(() -> toastIs(R.string.send_code_to_mail), 10000));
        type(register, R.id.code_et, codeFor(account));
        AppHost.idle(1000);
        click(register, R.id.register_btn);
        // Registering finishes the screen, after which its success toast is the latest one.
        assertTrue(AppHost.waitUntil(register::isFinishing, 10000));
        assertTrue(toastIs(R.string.registration_success));

        // The new account logs in with the password typed while registering.
        assertTrue(logIn(account, "secret1") instanceof HomeActivity);
    }

    @Test
    public void forgottenPasswordIsResetWithACodeFromTheOutbox() {
        ForgetPasswordActivity forget = AppHost.open(ForgetPasswordActivity.class);
        // An unknown phone number is refused by the server's reply.
        type(forget, R.id.account_et, "13900000000");
        click(forget, R.id.get_code_btn);
        assertTrue(AppHost.waitUntil(() -> toastIs(R.string.account_does_not_exist), 10000));

        type(forget, R.id.account_et, "13800000001");
        AppHost.idle(1000);
        click(forget, R.id.get_code_btn);
        // A known phone number gets the send_code_to_phone toast and a code in the outbox.
        assertTrue(AppHost.waitUntil(() -> toastIs(R.string.send_code_to_phone), 10000));
        type(forget, R.id.code_et, codeFor("13800000001"));
        type(forget, R.id.pwd_et, "newpass");
        AppHost.idle(1000);
        click(forget, R.id.btn_confirm);
        assertTrue(AppHost.waitUntil(forget::isFinishing, 10000));
        assertTrue(toastIs(R.string.modify_success));

        // The password was replaced, so the new one logs in.
        assertTrue(logIn("13800000001", "newpass") instanceof HomeActivity);
    }
}
