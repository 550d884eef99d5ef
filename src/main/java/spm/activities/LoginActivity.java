/*
 * Signs a user in with a phone or email and a password. The login button checks the fields
 * locally, then posts a form-encoded request on a background task while a progress dialog shows.
 * If the JSON reply holds a user object, its fields are copied into shared preferences and the
 * main screen opens in a fresh task. If the reply has an error key, it is shown raw in a toast.
 * The reset button opens phone verification instead.
 */
package spm.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import gallatia.in.R;

import org.json.JSONObject;

import spm.lib.CatHelper;
import spm.lib.SharedPref;

public class LoginActivity extends ActionBarActivity {
	
	EditText phone_field;
	EditText password_field;
	/**
	 * Created in onCreate, shown in the task's onPreExecute and dismissed in its onPostExecute.
	 */
	ProgressDialog pd;
	Button login;
	Button reset_password;
	private final String LOGIN_URL = "https://m.storefront.example/users/app_user_login.json";
	

	@Override
    public boolean onSupportNavigateUp(){

        finish(); // close this activity and return to previous activity (if there is any)
        return true;

    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setTitle("SIGN IN");
		
		
		pd = new ProgressDialog(this);
        pd.setMessage("Loading..");
		
		setContentView(R.layout.activity_login);
		
		ActionBar actionBar = getSupportActionBar();
		// The Up arrow enabled here is handled by onSupportNavigateUp, which finishes this screen.
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		
		phone_field = (EditText)findViewById(R.id.phone_field);
		password_field = (EditText)findViewById(R.id.password_field);
		login = (Button) findViewById(R.id.login_btn);
		reset_password = (Button)findViewById(R.id.reset_password);
		TextView suport=(TextView)findViewById(R.id.support_ticket);

		// LinkMovementMethod lets links in the support text's string resource respond to taps.
		suport.setMovementMethod(LinkMovementMethod.getInstance());
		suport.setText(R.string.link);
		
		
		login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String phone = phone_field.getText().toString();
				String password = password_field.getText().toString();
				String validated = validate(phone,password);
				String app_id = SharedPref.get_string(getApplicationContext(), "regId");
				if(validated!=null){
					Toast.makeText(getApplicationContext(), validated, Toast.LENGTH_SHORT).show();
				}else{
					int preparing_for_id = SharedPref.get_int(getApplicationContext(), "preparingfor_id");
					
					// Phone and password go through Uri.encode, so "a b" becomes "a%20b"; the
					// preparing-for id and app_id are appended exactly as stored.
					String form = "phone="+Uri.encode(phone)+"&password="+Uri.encode(password)+"&preparing_for_id="+preparing_for_id+"&app_id="+app_id;
					new HttpAsyncTask().execute(LOGIN_URL, form);
					
				}
			}
		});
		
		
		reset_password.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, VerifyPhoneActivity.class);
				startActivity(intent);
			}
		});
		
	}

	/**
	 * Returns null when the input passes, otherwise the message to show; the click handler treats
	 * any non-null result as a failure.
	 */
	public String validate(String phone, String password) {

        // Only the empty string is rejected, so whitespace passes. The password length is checked
        // only after this: "abc12" (5 chars) fails and "abc123" passes.
        if (phone.equals(""))
            return "Phone/email can not be blank!";
        else{
            if (password.length() < 6)
                return "Password must have minimum 6 characters";
        }
        return null;

    }
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
		}
		@Override
		protected String doInBackground(String... urls) {
			
			// The two arguments arrive in the order passed to execute: the URL first, then the
			// form body.
			return CatHelper.POST(urls[0], urls[1]);
		}
		@Override
		protected void onPostExecute(String result) {
			try {
				// A parse failure, or a missing user object or required field, falls to the catch
				// below and shows a generic failure toast.
				JSONObject json = new JSONObject(result);
				if(json.has("error")){
					Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
					
				}else{
					
			            

			            JSONObject user = (JSONObject)json.get("user");
			            

						int user_id = user.getInt("id");
						String email = user.getString("email");
						String phone = user.getString("phone");
						String location = user.getString("location");

						// Storing user details in shared preference
						SharedPref.store_string(getApplicationContext(), "user_name", user.getString("name"));
						SharedPref.store_int(getApplicationContext(), "user_id", user_id);
						SharedPref.store_string(getApplicationContext(), "user_email", email);
						SharedPref.store_string(getApplicationContext(), "user_phone", phone);
						SharedPref.store_string(getApplicationContext(), "user_location", location);
						// The verified flag is optional: if it is missing or not an integer, the
						// exception is swallowed so login still completes. The flag is stored only
						// when it equals 1.
						try {
							if(user.getInt("phone_verified")==1)
								SharedPref.store_string(getApplicationContext(), "user_verified", "verified");
						} catch (Exception e) {
								
						}
						SharedPref.store_string(getApplicationContext(), "user_registered", "registered");

						Intent intent = new Intent();
						intent.setClass(LoginActivity.this, MainActivity.class);
						// Clearing the task removes this screen and the ones below it, so Back
						// from the main screen does not return to login.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
					
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Login failed.. Please try again..", Toast.LENGTH_LONG).show();
			}
			// Runs after success, a server error and a caught exception alike, so the dialog
			// closes in each case.
			pd.dismiss();
		}
		
	}
}
