/*
 * Shows the contents of the app's log file and lets the user delete it. The text is read once
 * through APP_Utils.readLogFile when the screen is built; the delete button removes log.txt from
 * the app's internal files directory and returns to MainActivity only when the delete succeeds.
 */
package com.sytario.sai.crmworld;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.sytario.sai.crmworld.utils.APP_Utils;

import java.io.File;

public class LogActivity  extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // use an utilities class
        APP_Utils app_utils = new APP_Utils();
        setContentView(R.layout.log_layout);
        final Button btn_delete_log = findViewById(R.id.btn_delete_log);
        btn_delete_log.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                File dir = getFilesDir();
                File file = new File(dir, "log.txt");
                boolean deleted = false;
                // A missing file shows both the does-not-exist and the not-deleted messages, since
                // deleted stays false.
                if(file.exists()){
                    deleted = file.delete();
                }else{
                    Toast.makeText(getApplicationContext(),"El fichero no existe ",Toast.LENGTH_SHORT).show();
                }
                if(deleted){
                    Toast.makeText(getApplicationContext(),"El fichero se ha eliminado ",Toast.LENGTH_SHORT).show();
                    Intent i = new Intent(getApplicationContext(),MainActivity.class);

                    startActivity(i);
                }else{
                    Toast.makeText(getApplicationContext(),"El fichero no se ha eliminado ",Toast.LENGTH_LONG).show();
                }
            }
        });
        // display log contents
        final TextView txt_log = findViewById(R.id.text_log);
        // Read only when the activity is created, so the displayed text is never refreshed after a
        // delete; a successful delete moves to MainActivity instead.
        String taskLog = app_utils.readLogFile(getApplicationContext());
        txt_log.setText(taskLog);
    }
}
