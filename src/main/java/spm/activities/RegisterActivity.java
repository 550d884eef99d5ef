/*
 * Runs the sign-up form. It checks name, email, phone and city locally, then sends them as query
 * parameters of a GET request on a background task, together with the ids of the earlier exam
 * selection and the device registration id. The submit click calls validate. Only when validate
 * returns null does it build the URL and run HttpAsyncTask. That task shows the shared progress
 * dialog before the request. After the reply it parses the JSON, stores the returned user in
 * shared preferences and opens VerifyPhoneActivity, or shows the error. The login button opens
 * LoginActivity.
 */
package spm.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import gallatia.in.R;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import spm.lib.CatHelper;
import spm.lib.SharedPref;
import spm.lib.UserEmailFetcher;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Base endpoint only; the submit handler appends the whole query string to it.
     */
    private static final String REGISTER_URL = "https://m.app-host.example/users/app_user_create.json";
    EditText name_field,email_field,phone_field,city_field;
    Button submit_btn, login_btn;
    ProgressDialog pd;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("SIGN UP");

        name_field = (EditText) findViewById(R.id.name_field);
        email_field = (EditText) findViewById(R.id.email_field);
        // The fetched address is only a starting value in an editable field, so validate still
        // checks whatever is there on submit.
        email_field.setText(UserEmailFetcher.getEmail(getApplicationContext()));

        phone_field = (EditText) findViewById(R.id.phone_field);
        city_field = (EditText) findViewById(R.id.city_field);
        submit_btn = (Button) findViewById(R.id.submit_btn);
        login_btn = (Button) findViewById(R.id.login_btn);
        pd = new ProgressDialog(this);
        pd.setMessage("Loading..");

        submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = name_field.getText().toString();
                String email = email_field.getText().toString();
                String phone = phone_field.getText().toString();
                String city = city_field.getText().toString();
                // The stored registration id under "regId" is sent as app_id so the server can tie
                // the new user to this device's messaging registration.
                String app_id = SharedPref.get_string(getApplicationContext(),"regId");
                // validate yields the first failing rule's message or null, so exactly one toast
                // is shown per click.
                String error = validate(name,email,phone,city);
                if(error!=null)
                {
                    Toast.makeText(getApplicationContext(),error,Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // preparingfor_id is overwritten on every continue click in
                    // SelectExamActivity, so it holds the deepest category the user picked;
                    // Qualification_id follows that screen's cat_type + "_id" key pattern.
                    int p_for_id = SharedPref.get_int(getApplicationContext(),"preparingfor_id");
                    int qualification_id = SharedPref.get_int(getApplicationContext(),"Qualification_id");

                    // Free-text values go through Uri.encode (e.g. "Ana B" becomes "Ana%20B").
                    // Phone is appended as is, which validate allows only after confirming it is
                    // exactly ten digits.
                    String url = REGISTER_URL + "?name=" + Uri.encode(name) + "&email=" + Uri.encode(email) + "&phone=" + phone
                            + "&city=" + Uri.encode(city) + "&preparing_for_id="+p_for_id+"&qualification_id="+qualification_id+"&app_id="+Uri.encode(app_id);
                    // The request runs off the UI thread; the result comes back through
                    // onPostExecute on the UI thread.
                    new HttpAsyncTask().execute(url);
                }
            }
        });

        login_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent();
                intent.setClass(RegisterActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });

        // LinkMovementMethod makes links inside the R.string.link text respond to taps.
        TextView suport =(TextView)findViewById(R.id.support_ticket);
        suport.setMovementMethod(LinkMovementMethod.getInstance());
        suport.setText(R.string.link);

    }

    @Override
    public boolean onSupportNavigateUp(){
        // Up closes this screen and returns to whichever activity started it.
        finish();
        return true;
    }

    /**
     * Fills every field with sample values that pass all the checks in validate, including the
     * email pattern and the ten-digit phone rule.
     */
    public void load_dummy(){
        name_field.setText("Test User");
        email_field.setText("test.user@mail.example");
        phone_field.setText("5550100000");
        city_field.setText("Bangalore");
    }

    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Checks run in a fixed order and stop at the first failure. Blank means exactly "", so "   "
     * passes the blank check. Phone "12345" gets the 10-digit message; "12345abcde" passes the
     * length check and then fails the digit check.
     */
    public String validate(String name, String email, String phone, String city) {
        String result = null;
        if (name.equals("")) {
            result = "Name Can not be blank!";
        }
        else if(email.equals("")){
            result = "Email can not be blank!";
        }
        else if(phone.equals("")){
            result = "Phone can not be blank!";
        }
        else if(city.equals("")){
            result = "City can not be blank!";
        }
        else
        {
            // The pattern is compiled on every call; only a full match counts, since matches() is
            // used.
            Pattern pattern = Pattern.compile(EMAIL_PATTERN);
            Matcher matcher = pattern.matcher(email);
            if(!matcher.matches()){
                result = "Please enter a valid email address";
            }
            else if(phone.length()!=10){
                result = "Please enter a valid 10 digit phone number!";
            }
            else if(!phone.matches("[0-9]+")){
                result = "Invalid phone number!";
            }
        }
        return result;
    }

    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();}
        @Override
        protected String doInBackground(String... urls) {
            // The whole response body is returned as a string for onPostExecute to parse.
            return CatHelper.GET(urls[0]);
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                JSONObject json = new JSONObject(result);
                // An "error" key shows the raw response text and leaves the user on the form to
                // retry.
                if(json.has("error")){
                    Toast.makeText(getApplicationContext(),result,Toast.LENGTH_LONG).show();
                }
                else{
                    // A success reply must carry a user object with id, email, phone, location and
                    // name. Any missing key throws JSONException and ends in the generic failure
                    // toast, with nothing after that key stored.
                    JSONObject user = (JSONObject) json.get("user");
                    int user_id = user.getInt("id");
                    String email = user.getString("email");
                    String phone = user.getString("phone");
                    String location = user.getString("location");

                    SharedPref.store_int(getApplicationContext(),"user_id",user_id);
                    SharedPref.store_string(getApplicationContext(),"user_email",email);
                    SharedPref.store_string(getApplicationContext(),"user_phone",phone);
                    SharedPref.store_string(getApplicationContext(),"user_name",user.getString("name"));
                    SharedPref.store_string(getApplicationContext(),"user_location",location);
                    // This flag is what SplashActivity checks to send later launches straight to
                    // MainActivity.
                    SharedPref.store_string(getApplicationContext(),"user_registered","registered");
                    SharedPref.store_string(getApplicationContext(),
                            "user_registered_time", new Date().toString());

                    Intent intent = new Intent();
                    intent.setClass(RegisterActivity.this, VerifyPhoneActivity.class);
                    startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Registration failed.. Please try again..", Toast.LENGTH_LONG).show();
            }
            // Placed after the try/catch so the dialog closes on success, on a server error and on
            // a parse failure alike.
            pd.dismiss();
        }
    }



}
