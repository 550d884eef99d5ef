/*
 * Calls the superclass onCreate and nothing more; it sets no layout and no behaviour.
 */
package spm.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SelectQnCategory extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


    }
}
