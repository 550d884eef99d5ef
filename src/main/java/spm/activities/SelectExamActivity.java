/*
 * Shows one level of a category tree as a selectable grid and lets the user drill down or finish
 * choosing. The extras cat_type and base_id pick which list the background task loads. It falls
 * back to "Exam" and 0 when the activity was started without extras. The task fills cat_list and
 * onPostExecute builds the adapter over it. The continue click reads both, so it does nothing
 * useful until loading has finished. A chosen category with a further level starts a new copy of
 * this activity; otherwise the flow moves to RegisterActivity.
 */
package spm.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import gallatia.in.R;

import java.util.ArrayList;

import spm.adapters.ButtonAdapter;
import spm.lib.CatHelper;
import spm.lib.SharedPref;
import spm.models.Cat;

public class SelectExamActivity extends Activity {


    GridView top_cat_grid;
    ButtonAdapter adapter;
    ArrayList<Cat> cat_list;
    ProgressDialog pd;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pd = new ProgressDialog(this);
        pd.setMessage("Loading..");
        setContentView(R.layout.activity_select_exam);

        top_cat_grid = (GridView) findViewById(R.id.gridView1);
        String cat_type = "Exam";
        int base_id = 0;
        // When no extras bundle exists, getString throws on the null bundle and the catch keeps
        // the defaults.
        try {
            Bundle b = getIntent().getExtras();
            cat_type = b.getString("cat_type");
            base_id = b.getInt("base_id");
        } catch (Exception ex) {}

        // base_id travels as a String because the task's parameters are Strings, and
        // doInBackground parses it back.
        new HttpAsyncTask().execute(cat_type,""+base_id);

        Button continue_btn = (Button) findViewById(R.id.continue_button);
        continue_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A position of -1 means nothing is selected; a null adapter means the list has
                // not loaded yet.
                if (adapter != null && adapter.get_selected_position() != -1) {
                    Cat selected = cat_list.get(adapter.get_selected_position());
                    // The key is built from the category type, so a "Qualification" pick with id 7
                    // stores Qualification_id = 7 and Qualification_name.
                    SharedPref.store_int(getApplicationContext(), selected.getCat_type()+"_id" , selected.getId());
                    SharedPref.store_string(getApplicationContext(), selected.getCat_type()+"_name", selected.getName());
                    // Every pick overwrites this key, so after drilling down it holds the last
                    // level chosen, which RegisterActivity sends.
                    SharedPref.store_int(getApplicationContext(), "preparingfor_id", selected.getId());
                    // top_cat_id is written only for a nonzero T_id, so an earlier value survives
                    // picks without one.
                    if(selected.getT_id()!=0)
                        SharedPref.store_int(getApplicationContext(), "top_cat_id", selected.getT_id());


                    // Each deeper level stacks another instance of this activity, passing the
                    // selected type and id as the next request's extras.
                    if(selected.has_next_level()){
                        Intent intent = new Intent();
                        intent.setClass(SelectExamActivity.this, SelectExamActivity.class);
                        intent.putExtra("cat_type",selected.getCat_type());
                        intent.putExtra("base_id",selected.getId());
                        startActivity(intent);
                    }
                    else
                    {
                        Intent intent = new Intent();
                        intent.setClass(SelectExamActivity.this, RegisterActivity.class);
                        startActivity(intent);

                    }
                }
                else{
                    Toast.makeText(getApplicationContext(),"Please select a exam",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
        }
        @Override
        protected String doInBackground(String... params) {
            CatHelper ch = new CatHelper(getApplicationContext());
            String cat_type = params[0];
            int base_id = Integer.parseInt(params[1]);
            // A "PreparingFor" type loads the qualifications under base_id. Any other type loads
            // the preparing-for list and ignores base_id.
            if(cat_type.equals("PreparingFor"))
            {
                // cat_list is assigned on the background thread and read later on the UI thread in
                // onPostExecute and the click handler.
                cat_list = (ArrayList<Cat>) ch.getQualifications(base_id);
            }
            else
            {
                cat_list = (ArrayList<Cat>) ch.getPreparingFors();
            }

            // The return value carries nothing; the result is handed over through the cat_list
            // field.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // A fresh adapter is built over the loaded list, replacing the null that kept the
            // continue button inert.
            adapter = new ButtonAdapter(SelectExamActivity.this, cat_list);
            top_cat_grid.setAdapter(adapter);
            pd.dismiss();
        }
    }
}
