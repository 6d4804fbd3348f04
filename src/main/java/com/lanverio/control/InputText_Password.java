/*
 * Lets the user change a password. The old password must match the current VIP's stored one, and
 * the new one must be typed the same way twice, before it is returned in a RESULT extra. onCreate
 * binds the views, sets the title and keyboard mode, then attaches the handlers. A failed check
 * shows a hint and keeps the screen open.
 */
package com.lanverio.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanverio.hdcloudbuy.R;

public class InputText_Password extends Activity{

    protected LinearLayout llTitle;
    protected TextView tvTitle;
    protected Button btnBack,btnSave;
    protected EditText edtOldPassWord,edtNewPassword,edtNewPassWordConfig;

    /**
     * Hides Activity.RESULT_OK, so success is reported as 1.
     */
    public static final int RESULT_OK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_password_input);

        iniResource();
        refreshForm();
        setClick();
    }

    protected void refreshForm(){
        tvTitle.setText("修改密码");
        // ADJUST_PAN shifts the window so the focused field stays visible above the keyboard,
        // instead of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    protected void setClick()
    {
        btnBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputText_Password.this.finish();
            }
        });

        btnSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires DimConst.vipInfo to be set. The old password is checked first, so a
                // wrong old password is reported even when the two new entries also differ.
                if(!edtOldPassWord.getText().toString().equals(DimConst.vipInfo.getPassword())){
                    SystemComm.showHint(InputText_Password.this,"旧密码输入错误!");
                }else if(!edtNewPassword.getText().toString().equals(edtNewPassWordConfig.getText().toString())){
                    SystemComm.showHint(InputText_Password.this,"两次输入的新密码不一致!");
                }else{
                    Intent intent = new Intent();
                    intent.putExtra("RESULT", edtNewPassword.getText().toString());
                    InputText_Password.this.setResult(RESULT_OK, intent);
                    InputText_Password.this.finish();
                }
            }
        });
    }

    protected void iniResource()
    {
        llTitle = (LinearLayout)findViewById(R.id.LLTitle);
        // The title view is looked up inside the title bar layout.
        tvTitle = (TextView)llTitle.findViewById(R.id.tvTitle);
        btnBack = (Button)llTitle.findViewById(R.id.btnBack);
        btnSave = (Button) llTitle.findViewById(R.id.btnSave);
        edtOldPassWord = (EditText)findViewById(R.id.edtOldPassWord);
        edtNewPassword = (EditText) findViewById(R.id.edtNewPassword);
        edtNewPassWordConfig = (EditText)findViewById(R.id.edtNewPassWordConfig);
    }
}
