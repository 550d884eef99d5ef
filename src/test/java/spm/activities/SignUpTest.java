/*
 * Drives the get-started, exam selection and sign-up screens under Robolectric against a test
 * backend, with a category list stored before each test. pick opens the exam grid, clicks the
 * button whose text matches and presses continue; tests then read the next started activity and
 * the preferences the choice wrote. register fills the sign-up form and submits, and the signup
 * tests check the backend result, the stored user fields and the validation messages.
 */
package spm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static spm.TestSupport.stored;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import gallatia.in.R;
import spm.TestSupport;
import spm.lib.SharedPref;

/** Get started, exam selection, sign up. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void backend() throws Exception {
        TestSupport.startBackend();
    }

    @Before
    public void categories() {
        TestSupport.storeCategoryList(app);
    }

    @Test
    public void getStartedLeadsToExamSelectionAndSignIn() {
        GetStartedActivity activity = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        activity.findViewById(R.id.continue_button).performClick();
        assertEquals(SelectExamActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.login_btn).performClick();
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
    }

    /**
     * The grid fills in later, so this waits for its adapter. Each row's view is built to read its
     * text, and every exam button must use the opaque text color 0xFF1C5FAB. When no name matches,
     * nothing is clicked before continue.
     */
    private SelectExamActivity pick(Intent intent, String name) {
        SelectExamActivity activity = Robolectric.buildActivity(SelectExamActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.gridView1);
        TestSupport.waitFor(() -> grid.getAdapter() != null);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Button exam = (Button) grid.getAdapter().getView(i, null, grid);
            assertEquals(0xFF1C5FAB, exam.getCurrentTextColor());
            if (exam.getText().toString().equals(name))
                exam.performClick();
        }
        activity.findViewById(R.id.continue_button).performClick();
        return activity;
    }

    @Test
    public void examWithNextLevelOpensItThenSignUp() {
        pick(new Intent(), "CA");
        // CA has a further level, so its id 1 is stored under PreparingFor_id with top category
        // 100. The same screen then opens again, typed PreparingFor.
        assertEquals(1, SharedPref.get_int(app, "PreparingFor_id"));
        assertEquals(100, SharedPref.get_int(app, "top_cat_id"));
        Intent next = TestSupport.nextStartedActivity();
        assertEquals(SelectExamActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("PreparingFor", next.getStringExtra("cat_type"));

        pick(next, "CA Final");
        // Picking CA Final stores id 12 under both Qualification_id and lowercase preparingfor_id,
        // then opens sign-up.
        assertEquals(12, SharedPref.get_int(app, "Qualification_id"));
        assertEquals(12, SharedPref.get_int(app, "preparingfor_id"));
        assertEquals(RegisterActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void examWithoutNextLevelGoesToSignUpAndNothingPickedToasts() {
        pick(new Intent(), "CS");
        assertEquals("CS", stored("PreparingFor_name"));
        assertEquals(RegisterActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
        // No exam matches "none", so continue is pressed with nothing picked and only a toast is
        // shown.
        pick(new Intent(), "none");
        assertEquals("Please select a exam", ShadowToast.getTextOfLatestToast());
    }

    private RegisterActivity register(String name, String email, String phone, String city) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.name_field)).setText(name);
        // A null email leaves the field for the screen to fill from a device account.
        if (email != null)
            ((EditText) activity.findViewById(R.id.email_field)).setText(email);
        ((EditText) activity.findViewById(R.id.phone_field)).setText(phone);
        ((EditText) activity.findViewById(R.id.city_field)).setText(city);
        activity.findViewById(R.id.submit_btn).performClick();
        return activity;
    }

    @Test
    public void signUpCreatesTheUserOnTheBackendAndOpensVerification() {
        // With the email left blank, sign-up takes it from this com.google account and shows it in
        // the field.
        shadowOf(AccountManager.get(app)).addAccount(new Account("asha@mail.example", "com.google"));
        SharedPref.store_int(app, "preparingfor_id", 2);
        RegisterActivity activity = register("Asha Rao", null, "5550100001", "New Delhi");
        assertEquals("asha@mail.example", ((EditText) activity.findViewById(R.id.email_field)).getText().toString());
        assertEquals(VerifyPhoneActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
        assertEquals("New Delhi", stored("user_location"));
        assertTrue(SharedPref.get_int(app, "user_id") > 0);
        assertEquals("Asha Rao", stored("user_name"));
        assertEquals("registered", stored("user_registered"));

        // The same phone again is refused, and the backend's raw JSON error body is shown as the
        // toast.
        register("Other", "other@mail.example", "5550100001", "Pune");
        TestSupport.waitFor(() -> "{\"error\":\"Phone already registered\"}".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signUpScreenValidatesLinksAndFillsSampleValues() {
        RegisterActivity activity = register("", "a@b.example", "5550100002", "Pune");
        // Submitting with a blank name stops at validation and shows its message as a toast.
        assertEquals("Name Can not be blank!", ShadowToast.getTextOfLatestToast());
        assertEquals("Email can not be blank!", activity.validate("A", "", "5550100002", "Pune"));
        assertEquals("Phone can not be blank!", activity.validate("A", "a@b.example", "", "Pune"));
        assertEquals("City can not be blank!", activity.validate("A", "a@b.example", "5550100002", ""));
        assertEquals("Please enter a valid email address", activity.validate("A", "a@b", "5550100002", "Pune"));
        assertEquals("Please enter a valid 10 digit phone number!", activity.validate("A", "a@b.example", "555010000", "Pune"));
        assertEquals("Invalid phone number!", activity.validate("A", "a@b.example", "55501000x2", "Pune"));
        assertNull(activity.validate("A", "a@b.example", "5550100002", "Pune"));

        activity.findViewById(R.id.login_btn).performClick();
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
        // The support text carries a link into the site, and load_dummy fills the form with sample
        // values.
        assertTrue(((TextView) activity.findViewById(R.id.support_ticket)).getUrls()[0].getURL().startsWith("http://m.gallatia.in/"));
        activity.load_dummy();
        assertEquals("Test User", ((EditText) activity.findViewById(R.id.name_field)).getText().toString());
    }
}
