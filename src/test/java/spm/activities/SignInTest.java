/*
 * Drives sign-in and password reset by phone code under Robolectric against a test backend that
 * creates users on request. Login fills the phone and password fields and clicks, then checks the
 * started activity and the preferences written. The reset screen first requests a code, which
 * flips it into its verify state, and the code can then be typed in, arrive by a broadcast SMS, or
 * never come. pdu builds the raw message bytes that the SMS broadcast carries.
 */
package spm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static spm.TestSupport.stored;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import gallatia.in.R;
import spm.TestSupport;
import spm.lib.CatHelper;
import spm.lib.SharedPref;

/** Sign in, verify phone / set password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void backend() throws Exception {
        TestSupport.startBackend();
    }

    /**
     * Fills both fields and clicks login right away. The outcome is read afterwards from the
     * started activity, a toast or preferences.
     */
    private LoginActivity login(String phone, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.phone_field)).setText(phone);
        ((EditText) activity.findViewById(R.id.password_field)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
        return activity;
    }

    @Test
    public void signInStoresTheUserAndOpensMainAsANewTask() {
        TestSupport.createUser("5550100101", "secret1");
        LoginActivity activity = login("5550100101", "secret1");
        Intent next = TestSupport.nextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly these two, so main becomes the only task and back cannot
        // return to the login screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(activity.isFinishing());
        assertEquals("5550100101@mail.example", stored("user_email"));
        // Signing in alone leaves the user as not verified ("na") but registered.
        assertEquals("na", stored("user_verified"));
        assertEquals("registered", stored("user_registered"));
    }

    @Test
    public void wrongPasswordShowsTheBackendErrorAndFieldsAreValidated() {
        TestSupport.createUser("5550100102", "secret1");
        LoginActivity activity = login("5550100102", "secret2");
        // The backend's error text reaches the user in a toast, and the user stays unverified.
        TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Invalid phone/email or password"));
        assertEquals("na", stored("user_verified"));
        assertEquals("Phone/email can not be blank!", activity.validate("", "secret1"));
        assertEquals("Password must have minimum 6 characters", activity.validate("5550100102", "12345"));
        // validate returns the first failing rule's message or null; a valid email with six
        // characters passes.
        assertNull(activity.validate("a@b.example", "123456"));
        activity.findViewById(R.id.reset_password).performClick();
        assertEquals(VerifyPhoneActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
    }

    /**
     * Before a request the code field is hidden and the button reads REQUEST CODE. The controller
     * is returned so callers can destroy the activity at the end.
     */
    private ActivityController<VerifyPhoneActivity> requestCode(String phone, String password) {
        ActivityController<VerifyPhoneActivity> controller = Robolectric.buildActivity(VerifyPhoneActivity.class).setup();
        VerifyPhoneActivity activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.otp_field).getVisibility());
        ((EditText) activity.findViewById(R.id.phone_field)).setText(phone);
        ((EditText) activity.findViewById(R.id.password_field)).setText(password);
        Button verify = (Button) activity.findViewById(R.id.verify);
        assertEquals("REQUEST CODE", verify.getText().toString());
        verify.performClick();
        return controller;
    }

    @Test
    public void requestedCodeSetsThePasswordAndTheRightCodeVerifies() {
        TestSupport.createUser("5550100201", "oldpass");
        ActivityController<VerifyPhoneActivity> controller = requestCode("5550100201", "new&pass1");
        VerifyPhoneActivity activity = controller.get();
        Button verify = (Button) activity.findViewById(R.id.verify);
        // Once the backend answers, the button becomes VERIFY, the code field shows and the phone
        // field locks.
        TestSupport.waitFor(() -> verify.getText().toString().equals("VERIFY"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.otp_field).getVisibility());
        assertFalse(activity.findViewById(R.id.phone_field).isEnabled());
        // The new password works on the backend before any code is checked. The & in new&pass1
        // must travel URL-encoded as %26.
        assertTrue(CatHelper.GET("http://m.storefront.example/users/app_user_login.json?phone=5550100201&password=new%26pass1").contains("\"user\""));

        ((EditText) activity.findViewById(R.id.otp_field)).setText(activity.otp + "9");
        verify.performClick();
        assertEquals("Invalid OTP!", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.otp_field)).setText(activity.otp);
        verify.performClick();
        assertEquals(MainActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
        assertEquals("verified", stored("user_verified"));
        controller.destroy();
    }

    @Test
    public void unregisteredPhoneAndInvalidFieldsAreRefused() {
        ActivityController<VerifyPhoneActivity> controller = requestCode("5550100299", "newpass1");
        TestSupport.waitFor(() -> "This Phone not registered!".equals(ShadowToast.getTextOfLatestToast()));
        VerifyPhoneActivity activity = controller.get();
        assertEquals("Phone can not be blank!", activity.validate("", "newpass1"));
        // Nine digits fail the length rule, and ten characters with a letter fail the digits rule
        // that is checked after it.
        assertEquals("Please enter a valid 10 digit phone number!", activity.validate("555010029", "newpass1"));
        assertEquals("Invalid phone number!", activity.validate("55501002x9", "newpass1"));
        assertEquals("Password can not be blank", activity.validate("5550100299", ""));
        assertEquals("Password must contain minimum 6 characters", activity.validate("5550100299", "12345"));
        controller.destroy();
    }

    // A GSM SMS-DELIVER PDU from a numeric sender with a 7-bit text (letters, digits and spaces).
    static byte[] pdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The sender's digit count is written, then each digit pair goes into one byte with the
        // second digit in the high nibble. An odd count pads the last high nibble with 0xF, so
        // "98" becomes 0x89.
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(sender.length());
        pdu.write(0x81);
        for (int i = 0; i < sender.length(); i += 2)
            pdu.write((i + 1 < sender.length() ? sender.charAt(i + 1) - '0' : 0xF) << 4 | (sender.charAt(i) - '0'));
        // Fixed header bytes stand between the sender and the text length, which counts
        // characters, not bytes.
        pdu.writeBytes(new byte[]{0, 0, 0x62, 0x21, (byte) 0x81, 0x21, 0x53, 0, 0});
        pdu.write(text.length());
        int bits = 0, acc = 0;
        for (char c : text.toCharArray()) {
            // Each character adds 7 bits above those held, and full bytes are written out low byte
            // first. For "Yo", Y (0x59) waits; o (0x6F) shifted by 7 makes 0x37D9, so 0xD9 is
            // written and 0x37 carries with 6 bits left.
            acc |= (c & 0x7F) << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>= 8)
                pdu.write(acc & 0xFF);
        }
        // Bits still held after the last character are written as one final byte.
        if (bits > 0)
            pdu.write(acc & 0xFF);
        return pdu.toByteArray();
    }

    @Test
    public void anSmsAboutGallatiaEndingWithTheCodeVerifiesByItself() {
        TestSupport.createUser("5550100202", "oldpass");
        ActivityController<VerifyPhoneActivity> controller = requestCode("5550100202", "newpass1");
        VerifyPhoneActivity activity = controller.get();
        TestSupport.waitFor(() -> activity.otp != null);
        Intent other = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // This message ends with the right code but differs in its wording, so the receiver must
        // filter by text as well as by the trailing code.
        other.putExtra("pdus", new Object[]{pdu("9876543210", "Your code for other app is " + activity.otp)});
        app.sendBroadcast(other);
        // Idling runs the broadcast's handling now, so the missing toast proves the message was
        // ignored and not merely still pending.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast("OTP Recieved..."));
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{pdu("9876543210", "Your gallatia code is " + activity.otp)});
        app.sendBroadcast(sms);
        assertEquals(MainActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
        assertEquals("verified", stored("user_verified"));
        controller.destroy();
    }

    @Test
    public void noCodeWithinAMinuteOpensMainUnverified() {
        TestSupport.createUser("5550100203", "oldpass");
        ActivityController<VerifyPhoneActivity> controller = requestCode("5550100203", "newpass1");
        TestSupport.waitFor(() -> controller.get().otp != null);
        long asked = System.currentTimeMillis();
        Intent[] next = new Intent[1];
        // Nothing is typed, so the screen must give up on its own; the first argument lengthens
        // the wait. It may not give up sooner than 55 s, and it opens main with the user still
        // unverified.
        TestSupport.waitFor(75, () -> (next[0] = org.robolectric.Shadows.shadowOf(app).getNextStartedActivity()) != null);
        assertTrue(System.currentTimeMillis() - asked > 55000);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("na", stored("user_verified"));
        controller.destroy();
    }
}
