/*
 * Wires the two buttons of the get-started screen. Each click starts a new activity with an
 * explicit intent: continue goes to exam selection and login goes to sign-in. This activity stays
 * on the back stack behind either one.
 */
package spm.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import gallatia.in.R;

// The first screen of a new user: choose an exam and sign up, or sign in.
public class GetStartedActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain continue_button and login_btn, or the findViewById calls below
        // return null.
        setContentView(R.layout.activity_get_started);

        findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GetStartedActivity.this, SelectExamActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GetStartedActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });
    }
}
