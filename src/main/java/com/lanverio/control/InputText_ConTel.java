/*
 * Collects a phone number and a password and hands both back to the caller as TEL and PASSWORD
 * extras. Nothing is checked here, so empty fields come back as empty strings. Views are bound in
 * iniResource before refreshForm sets the fixed title and attaches the button handlers.
 */
package com.lanverio.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanverio.hdcloudbuy.R;

public class InputText_ConTel extends Activity {

    protected LinearLayout llTitle;
    protected Button btnBack;
    protected Button btnSave;
    
    protected TextView tvTitle;
    protected EditText edtTel;
    protected EditText edtPassword;
    
   @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_telcon_input);
        
        iniResource();
        refreshForm();
    }

    protected void iniResource()
    {
    	llTitle = (LinearLayout)findViewById(R.id.LLTitle);
        btnBack = (Button)llTitle.findViewById(R.id.btnBack);
        btnSave = (Button) llTitle.findViewById(R.id.btnSave);
        
        tvTitle = (TextView)findViewById(R.id.tvTitle);
        edtTel = (EditText) findViewById(R.id.edtTel);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
    }
    
    protected void refreshForm(){
        // The title is fixed here, whereas InputText takes its title from the Intent.
        tvTitle.setText("请输入关联信息");
        setClick();
    }

    protected void setClick()
    {
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Back closes without a result, so the caller sees RESULT_CANCELED.
            	InputText_ConTel.this.finish();
            }
        });

        btnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent();
            	intent.putExtra("TEL", edtTel.getText().toString());
                intent.putExtra("PASSWORD", edtPassword.getText().toString());
				// No RESULT_OK is declared in this class, so this is Activity.RESULT_OK, which is
				// -1. InputText and InputText_Password report 1 instead.
				InputText_ConTel.this.setResult(RESULT_OK, intent);
				InputText_ConTel.this.finish();
            }
        });
    }
}
