/*
 * Shows a single-field text editor and returns the edited text in a RESULT extra when the user
 * saves. The title, starting value and input type come from the launching Intent's TITLE, VALUE
 * and INPUTTYPE extras. onCreate must bind the views in iniResource before refreshForm fills them
 * and attaches the button handlers.
 */
package com.lanverio.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanverio.hdcloudbuy.R;

public class InputText extends Activity {

    protected LinearLayout llTitle;
    protected Button btnBack;
    protected Button btnSave;
    
    protected TextView tvTitle;
    protected EditText edtValue;
    
    /**
     * Hides the inherited Activity.RESULT_OK, so the save button reports 1, not -1. Callers must
     * compare against InputText.RESULT_OK.
     */
    public static final int RESULT_OK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_text_input);
        
        iniResource();
        refreshForm();
    }

    protected void iniResource()
    {
    	llTitle = (LinearLayout)findViewById(R.id.LLTitle);
        btnBack = (Button)llTitle.findViewById(R.id.btnBack);
        btnSave = (Button) llTitle.findViewById(R.id.btnSave);
        
        tvTitle = (TextView)findViewById(R.id.tvTitle);
        edtValue = (EditText)findViewById(R.id.edtValue);
    }
    
    protected void refreshForm(){
        tvTitle.setText(getIntent().getStringExtra("TITLE"));
        edtValue.setText(getIntent().getStringExtra("VALUE"));
        // Without an INPUTTYPE extra the field falls back to plain text.
        edtValue.setInputType(getIntent().getIntExtra("INPUTTYPE", InputType.TYPE_CLASS_TEXT));
        // Puts the cursor after the preset value so that typing adds to it.
        edtValue.setSelection(edtValue.getText().length());
        setClick();
    }

    protected void setClick()
    {
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the caller with RESULT_CANCELED.
                finish();
            }
        });

        btnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent();
            	intent.putExtra("RESULT", edtValue.getText().toString());
				InputText.this.setResult(RESULT_OK, intent);
				InputText.this.finish();
            }
        });
    }
}
