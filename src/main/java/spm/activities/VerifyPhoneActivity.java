/*
 * Verifies a phone number in two steps driven by the button label. "REQUEST CODE" validates phone
 * and password and POSTs them. A reply with both otp and user stores the user, reveals the code
 * field, relabels the button "VERIFY", registers an SMS receiver and starts a one-minute timer. A
 * typed code, or an SMS whose last word equals the stored otp, triggers the success request. Its
 * verification_success reply marks the user registered and verified and opens MainActivity on a
 * cleared task. If the timer fires with no SMS, non_verified goes to MainActivity without those
 * flags. otp, otp_recieved, sms_service and timer are shared between these paths, and onDestroy
 * releases the receiver and the timer.
 */
package spm.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import gallatia.in.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import spm.lib.CatHelper;
import spm.lib.SharedPref;

@SuppressLint("NewApi")
public class VerifyPhoneActivity extends ActionBarActivity {
    private static final String VERIFY_URL = "https://m.app-host.example/users/app_user_request_otp.json";
    private static final String VERIFY_SUCCESS_URL = "https://m.app-host.example/users/app_user_verify_success.json";
    ProgressDialog pd;
    EditText password_field,phone_field,otp_field;
    /**
     * Set only by the SMS path on the UI thread and read by the timer thread after 60 seconds.
     */
    boolean otp_recieved = false;
    Button verify;
     /**
      * Kept in fields so onDestroy can unregister and cancel them; both stay null until an OTP
      * request succeeds.
      */
     SmsReceiver sms_service;
    Timer timer;

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // unregisterReceiver throws when the receiver is not registered, so failures are ignored.
        if(sms_service!=null)
            try{
                unregisterReceiver(sms_service);
            }catch (Exception ex){}
        if(timer!=null)
            timer.cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("FORGOT PASSWORD?");

        pd = new ProgressDialog(this);
        pd.setMessage("Loading..");
        pd.setCancelable(false);
        setContentView(R.layout.activity_verify_phone);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        phone_field = (EditText) findViewById(R.id.phone_field);
        // Prefill is skipped when the stored value is the literal "na".
        if(!SharedPref.get_string(getApplicationContext(),"user_phone").equals("na"))
            phone_field.setText(SharedPref.get_string(getApplicationContext(), "user_phone"));

        password_field = (EditText) findViewById(R.id.password_field);

        otp_field = (EditText) findViewById(R.id.otp_field);
        verify = (Button) findViewById(R.id.verify);
        // The label doubles as the step state: onClick compares it to "VERIFY" to decide which
        // request to send.
        verify.setText("REQUEST CODE");
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button b = (Button) v;
                if (b.getText().equals("VERIFY")) {
                    // Clicks do nothing until a code of at least two characters has arrived from
                    // the server.
                    if(otp!=null && otp.length()>1)
                    {
                        String entered_otp = otp_field.getText().toString();
                        if(entered_otp.equals(otp)){
                            String phone = SharedPref.get_string(getApplicationContext(), "user_phone");
                            // The phone sent is the one stored from the server's user reply, not
                            // the current field text.
                            String url = VERIFY_SUCCESS_URL + "?phone=" + phone;
                            new HttpAsyncTask().execute(url);
                        }
                    else
                        {
                            Toast.makeText(getApplicationContext(), "Invalid OTP!", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else{
                    String phone = phone_field.getText().toString();
                    String password = password_field.getText().toString();
                    String error = validate(phone,password);
                    if(error!=null)
                    {
                        Toast.makeText(getApplicationContext(),error,Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // The entered phone is stored before the request, so later steps have a
                        // number even if the reply lacks one.
                        SharedPref.store_string(getApplicationContext(),"user_phone",phone);
                        // Both values are url-encoded into a form body, passed as the task's
                        // second parameter so it is POSTed rather than placed in the URL.
                        String form = "phone=" + Uri.encode(phone) + "&password=" + Uri.encode(password);
                        new HttpAsyncTask().execute(VERIFY_URL, form);
                    }
                }
            }
        });
    }

    /**
     * Rules run in order and return the first failure. "98765abc12" passes the length check but
     * fails the digit check; a valid phone with password "abc12" gets the six-character message.
     */
    public String validate(String phone, String password) {
        String result = null;
        if (phone.equals("")) {
            result = "Phone can not be blank!";
        }
        else if(phone.length()!=10){
            result = "Please enter a valid 10 digit phone number!";
        }
        else if(!phone.matches("[0-9]+")){
            result = "Invalid phone number!";
        }else if (password.equals("")) {
            result = "Password can not be blank";
        }  else if (password.length() < 6) {
            result = "Password must contain minimum 6 characters";
        }
        return result;
    }
    /**
     * Holds the code from the server reply; both the typed code and the SMS code are compared
     * against it.
     */
    public String otp;
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
        }
        @Override
        protected String doInBackground(String... urls) {
            // The success request passes only a URL, so its body is null.
            return CatHelper.POST(urls[0], urls.length > 1 ? urls[1] : null);
        }
        @Override
        protected void onPostExecute(String result) {
            // Dismissed at once; the later dismiss calls in each branch repeat it.
            pd.dismiss();
            try {
                JSONObject json = new JSONObject(result);
                // An otp key without a user object is treated as an unregistered phone.
                if(json.has("otp")) {
                    if(json.has("user")){
                        otp = json.getString("otp");
                        otp_field.setVisibility(View.VISIBLE);
                        phone_field.setEnabled(false);
                        password_field.setEnabled(false);
                        verify.setText("VERIFY");
                        JSONObject user = (JSONObject) json.get("user");
                        SharedPref.store_int(getApplicationContext(), "user_id", user.getInt("id"));
                        SharedPref.store_string(getApplicationContext(), "user_email", user.getString("email"));
                        SharedPref.store_string(getApplicationContext(), "user_phone", user.getString("phone"));
                        SharedPref.store_string(getApplicationContext(), "user_name", user.getString("name"));

                        // The receiver copies the current otp, so it keeps matching against that
                        // value even if the field changes later.
                        sms_service = new SmsReceiver(otp);
                        IntentFilter filter2 = new IntentFilter();
                        filter2.addAction("android.provider.Telephony.SMS_RECEIVED");

                        // Give up waiting for the SMS after one minute
                        timer = new Timer();
                        // TimerTask runs on the Timer's own thread, which is why non_verified
                        // posts its toast to the UI thread.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {

                                if (otp_recieved == false) {
                                    non_verified();
                                }

                            }


                        }, 60000);

                        // SMS_RECEIVED broadcasts are delivered only after this registration, so
                        // messages that arrived earlier are not seen.
                        registerReceiver(sms_service, filter2);
                        verify.setEnabled(true);
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), "This Phone not registered!", Toast.LENGTH_LONG).show();
                        pd.dismiss();
                    }

                }else if (json.has("verification_success")){
                        // Both flags are written so SplashActivity sends later launches straight
                        // to MainActivity.
                        SharedPref.store_string(getApplicationContext(), "user_registered", "registered");
                        SharedPref.store_string(getApplicationContext(), "user_verified", "verified");
                        Toast.makeText(getApplicationContext(), "Phone no verified...", Toast.LENGTH_LONG).show();
                        Toast.makeText(getApplicationContext(), "Logging in.", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    // NEW_TASK with CLEAR_TASK empties the back stack, so Back from MainActivity
                    // cannot return to this screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setClass(VerifyPhoneActivity.this, MainActivity.class);
                    startActivity(intent);
                        pd.dismiss();
                }
                else{
                    // A reply with neither otp nor verification_success is taken as rejected
                    // credentials.
                    Toast.makeText(getApplicationContext(), "Invalid phone number or password",
                            Toast.LENGTH_LONG).show();
                    pd.dismiss();
                }
            } catch (JSONException e) {
                pd.dismiss();
                Toast.makeText(getApplicationContext(), "Verification failed.. Please try again..",
                        Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

        }
    }

    /**
     * Called from the timer thread. It leaves the user unverified, stores no flag, and sends them
     * to MainActivity on a cleared task.
     */
    public void non_verified(){
        if (pd.isShowing()) {
            pd.dismiss();
        }
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), "Did not recieve OTP, Failed to verify phone number. Please verify it later.", Toast.LENGTH_LONG).show();
            }
        });

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * Matches incoming SMS bodies against the expected code and, on a match, triggers the same
     * success request as a typed code.
     */
    class SmsReceiver extends BroadcastReceiver
    {
        String waiting_for_otp = "";

        public SmsReceiver(String otp){
            waiting_for_otp = otp;
        }

        @Override
        public void onReceive(final Context context, final Intent intent)
        {

            Bundle bundle = intent.getExtras();

            try
            {
                if (bundle != null)
                {
                    // The "pdus" extra holds one raw PDU per message part, each decoded separately
                    // below.
                    Object[] pdusObj = (Object[])bundle.get("pdus");
                    for (Object aPdusObj : pdusObj)
                    {
                        SmsMessage currentMessage = SmsMessage.createFromPdu((byte[])aPdusObj);
                        String senderAddress = currentMessage.getDisplayOriginatingAddress();
                        final String message = currentMessage.getDisplayMessageBody();

                        Log.d("SMS RECIEVEd", "SMS " + senderAddress);

                        boolean is_valid = false;
                        // The sender or body must contain one of the fixed keywords, compared in
                        // lower case. A miss returns from onReceive, skipping any remaining parts.
                        if(senderAddress.toLowerCase().contains("gallatia") || senderAddress.toLowerCase().contains("sukart"))
                            is_valid = true;
                        if(message.toLowerCase().contains("gallatia"))
                            is_valid = true;

                        if(is_valid==false)
                            return;

                        // For the body "Your code is 4821", the extracted code is "4821".
                        final String verificationCode = getVerificationCode(message);
                        Log.d("SMS RECIEVEd", "SMS otp checked");
                        if(verificationCode.equals(waiting_for_otp)) {
                            // The flag update and the request run on the UI thread, where the
                            // AsyncTask must be started.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    otp_recieved = true;
                                    Toast.makeText(getApplicationContext(), "OTP Recieved...", Toast.LENGTH_LONG).show();
                                    String phone = SharedPref.get_string(getApplicationContext(), "user_phone");
                                    String url = VERIFY_SUCCESS_URL + "?phone=" + phone;
                                    new HttpAsyncTask().execute(url);
                                }
                            });
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any decode or parse failure is only logged; the timer still decides the outcome.
                Log.d("SMS", "Exception: " + e.getMessage());
            }


        }

        // The code is the last word of the message
        private String getVerificationCode(String message)
        {
            // Splits only on spaces, so a code after a newline stays attached to the preceding
            // word. Trailing empty pieces are dropped, so a trailing space still yields the code.
            String []spl = message.split(" ");
            String code = spl[spl.length-1];
            return code;
        }
    }

}
