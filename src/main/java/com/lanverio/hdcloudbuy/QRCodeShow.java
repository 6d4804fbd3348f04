/*
 * Shows a QR code image read from the local file QRCode.jpg, plus the member's invite code when
 * the stored member info is valid. The title bar's second button shares that image to one of two
 * WeChat targets. Image loading and listener setup are deferred by 500 ms after the views are
 * bound.
 */
package com.lanverio.hdcloudbuy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;

public class QRCodeShow extends Activity {
	protected LinearLayout llTitle;
	protected Button btnSave,btnBack;
	protected TextView tvTitle;
	protected ImageView ivQrCode;
	protected TextView tvMyInviteCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_qrcode);
		iniResource();
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            	refreshForm();
            }
        }, 500);
	}
	private void iniResource(){
		llTitle = (LinearLayout) findViewById(R.id.LLTitle);
		// The title widgets are looked up inside the title bar layout.
		tvTitle = (TextView)llTitle.findViewById(R.id.tvTitle);
		btnSave = (Button)llTitle.findViewById(R.id.btnSave);
		btnBack = (Button)llTitle.findViewById(R.id.btnBack);
		
		ivQrCode = (ImageView) findViewById(R.id.ivQrCode);
		
		tvMyInviteCode=(TextView) findViewById(R.id.tvMyInviteCode);
	}
	private void refreshForm(){
		tvTitle.setText("二维码");
		// The title bar's save button is relabelled so it acts as the share button.
		btnSave.setText("分享");
		tvMyInviteCode.setText(DimConst.vipInfo.isValid()?
				"我的邀请码: "+String.valueOf(DimConst.vipInfo.getVipID()):"");
		// Decoded at the image view's current width, which is read after the delayed start.
		Bitmap bitmap=SystemComm.getImageFromDisk("QRCode.jpg",ivQrCode.getWidth());
		ivQrCode.setImageBitmap(bitmap);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				QRCodeShow.this.finish();
			}});
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String[] sShareList={"分享到微信朋友圈","分享给微信好友"};
				int iResult=SystemComm.showComboBox(QRCodeShow.this, sShareList, "请选择分享方式");
				// A negative choice shares nothing; both branches send the same picture and title,
				// and only valid members get the invite code line added before the description.
				if(iResult>=0){
					if(!DimConst.vipInfo.isValid()){
						new SendToWx(QRCodeShow.this).SendLocalPic(iResult,
								DimConst.DOWNLOAD_URL + "QRCode.jpg","QRCode.jpg", 
											QRCodeShow.this.getResources().getString(R.string.app_name),
											"点击链接扫描二维码下载APP,加入示例商城,更多精彩等你发现...");
					}else{
						new SendToWx(QRCodeShow.this).SendLocalPic(iResult,
								DimConst.DOWNLOAD_URL + "QRCode.jpg","QRCode.jpg", 
											QRCodeShow.this.getResources().getString(R.string.app_name),
											tvMyInviteCode.getText().toString()+"\n"+
											"点击链接扫描二维码下载APP,加入示例商城,更多精彩等你发现...");
					}
				}
			}});
	}
}
