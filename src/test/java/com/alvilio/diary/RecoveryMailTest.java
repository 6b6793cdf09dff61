/*
 * Tests password recovery by mail against a local GreenMail SMTPS server, started on a free port
 * before each test and stopped after it. The app's mail sending is pointed at that server through
 * mail.smtps system properties. The tests set a recovery address and use the forgot-password link
 * on a lock dialog to get a mailed four-character PIN that replaces the old lock. They also check
 * that a failed send or a missing address changes nothing.
 */
package com.alvilio.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.alvilio.diary.activities.FirstActivity;
import com.alvilio.diary.activities.PasswordRecoveryMailActivity;
import com.alvilio.diary.activities.StartActivity;
import com.alvilio.diary.dialogs.PatternLockDialog;
import com.alvilio.diary.dialogs.PinLockDialog;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.tupe.my.baby.diary.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's SMTPS server socket needs the JDK's TLS
public class RecoveryMailTest extends AppTest {
    /**
     * Every system property key removed after each test, so one test's mail settings cannot leak
     * into the next.
     */
    private static final String[] MAIL_PROPERTIES = {"mail.smtps.host", "mail.smtps.port", "mail.smtps.ssl.trust", "mail.smtps.auth"};
    private GreenMail mailServer;

    @Before
    public void startMailServer() {
        // Port 0 with dynamicPort lets the server take any free port; the port it actually got is
        // read back for mail.smtps.port below.
        mailServer = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS).dynamicPort());
        mailServer.setUser("postmaster@diary-app.example", "YOUR_SMTP_PASSWORD");
        mailServer.start();
        System.setProperty("mail.smtps.host", "127.0.0.1");
        System.setProperty("mail.smtps.port", String.valueOf(mailServer.getSmtps().getPort()));
        // Lets the mail client accept the certificate of the local server.
        System.setProperty("mail.smtps.ssl.trust", "127.0.0.1");
    }

    @After
    public void stopMailServer() {
        mailServer.stop();
        for (String key : MAIL_PROPERTIES) System.clearProperty(key);
    }

    /**
     * Taps start on the first screen and returns the lock dialog that tap opened.
     */
    private Dialog lockAtStart(FirstActivity first) {
        click(first, R.id.start_app);
        return ShadowDialog.getLatestDialog();
    }

    private void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void forgottenPatternIsReplacedByMailedPin() throws Exception {
        PasswordRecoveryMailActivity mailScreen = start(PasswordRecoveryMailActivity.class);
        click(mailScreen, R.id.recovery_mail_consent_accept);
        View root = mailScreen.getWindow().getDecorView();
        type(root, R.id.recovery_edit_1, "diary.user@example.com");
        // The confirmation differs from the first field, so the warning toast must show and no
        // address may be stored.
        type(root, R.id.recovery_edit_2, "diary.user@example");
        click(mailScreen, R.id.recovery_set);
        assertEquals(app.getString(R.string.recovery_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("KEY_RECOVERY_MAIL"));
        type(root, R.id.recovery_edit_2, "diary.user@example.com");
        click(mailScreen, R.id.recovery_set);
        assertEquals("diary.user@example.com", prefs().getString("KEY_RECOVERY_MAIL", null));

        prefs().edit().putBoolean("KEY_FIRST_TIME", false).putInt("KEY_PASSWORD_TYPE", 2)
                .putString("KEY_PASSWORD_PATTERN", "1478").apply();
        FirstActivity first = startAfterSplash();
        Dialog lock = lockAtStart(first);
        assertTrue(lock instanceof PatternLockDialog);
        lock.findViewById(R.id.forgot_password).performClick();
        idle();

        // Waits up to five seconds for the one expected message, since the send need not be done
        // when the tap's pending work has run.
        assertTrue(mailServer.waitForIncomingEmail(5000, 1));
        MimeMessage[] mails = mailServer.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals("diary.user@example.com", mails[0].getAllRecipients()[0].toString());
        // The new PIN is read back from the preferences; it must be four characters long and
        // appear in the mail body, and the lock type must have switched to 1, PIN.
        String pin = prefs().getString("KEY_PASSWORD_PIN", "");
        assertEquals(4, pin.length());
        assertTrue(GreenMailUtil.getBody(mails[0]).contains(pin));
        assertEquals(1, prefs().getInt("KEY_PASSWORD_TYPE", 0));

        // The next start tap shows a PIN lock, and the mailed PIN opens StartActivity.
        lock = lockAtStart(first);
        assertTrue(lock instanceof PinLockDialog);
        enterPin(lock, pin);
        assertEquals(StartActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedMailKeepsThePreviousPassword() throws Exception {
        // Binding port 0 and closing the socket at once yields a port with nothing listening; it
        // replaces the server's port so the send fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("mail.smtps.port", String.valueOf(closed.getLocalPort()));
        }
        prefs().edit().putBoolean("KEY_FIRST_TIME", false).putInt("KEY_PASSWORD_TYPE", 2)
                .putString("KEY_PASSWORD_PATTERN", "1478")
                .putString("KEY_RECOVERY_MAIL", "diary.user@example.com").apply();
        FirstActivity first = startAfterSplash();
        lockAtStart(first).findViewById(R.id.forgot_password).performClick();
        idle();
        // After the failed send the lock stays type 2, no PIN is written and the pattern dialog
        // still guards the start.
        assertEquals(app.getString(R.string.mail_not_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(2, prefs().getInt("KEY_PASSWORD_TYPE", 0));
        assertFalse(prefs().contains("KEY_PASSWORD_PIN"));
        assertTrue(lockAtStart(first) instanceof PatternLockDialog);
    }

    @Test
    public void forgotPasswordWithoutRecoveryMailSendsNothing() {
        // A PIN lock with no recovery address: the link must only show the no_valid_mail toast,
        // send nothing and leave both the PIN and its dialog in place.
        prefs().edit().putBoolean("KEY_FIRST_TIME", false).putInt("KEY_PASSWORD_TYPE", 1)
                .putString("KEY_PASSWORD_PIN", "1234").apply();
        Dialog lock = lockAtStart(startAfterSplash());
        lock.findViewById(R.id.forgot_password).performClick();
        idle();
        assertEquals(app.getString(R.string.no_valid_mail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mailServer.getReceivedMessages().length);
        assertEquals("1234", prefs().getString("KEY_PASSWORD_PIN", null));
        assertTrue(lock.isShowing());
    }
}
