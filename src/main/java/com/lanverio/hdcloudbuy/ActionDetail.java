/*
 * Shows one entry of the shared DimConst.actionList, picked by the ActIndex intent extra. It
 * displays the entry's title in fake bold, the first ten characters of its modify date and its
 * note. When a file name is set, it also shows the saved image scaled to the screen width. The
 * share button sends the entry to WeChat: as text when it has no image path, otherwise as a
 * picture with the note.
 */
package com.lanverio.hdcloudbuy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;
import com.lanverio.data.TActionInfo;

public class ActionDetail extends Activity {
	protected LinearLayout llTitle;
	protected TextView tvTitle;
	protected ImageView imgTLeft;
	protected ImageView imgTRight;
	protected TextView tvActionTitle;
	protected TextView tvModifyDate;
	protected TextView tvInfo;
	protected ImageView ivActImage;
	protected TActionInfo actInfo;
	protected Button btnShare;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_actiondetail);
		// Defaults to 0 when the extra is missing; the index must be valid for actionList, which
		// has to be filled before this activity starts.
		int iActIndex = getIntent().getIntExtra("ActIndex", 0);
		iniResource();
		RefreshForm(iActIndex);
    }
    
    private void iniResource()
    {
    	llTitle = (LinearLayout)findViewById(R.id.LLTitle);
    	tvTitle = (TextView)llTitle.findViewById(R.id.tvTitle);
    	imgTLeft = (ImageView)llTitle.findViewById(R.id.IVLeft);
		imgTRight = (ImageView)llTitle.findViewById(R.id.IVRight);
		ivActImage = (ImageView) findViewById(R.id.ivActImage);
		tvActionTitle = (TextView) findViewById(R.id.tvActionTitle);
		tvModifyDate = (TextView) findViewById(R.id.tvModifyDate);
		tvInfo = (TextView) findViewById(R.id.tvInfo);
		btnShare = (Button)findViewById(R.id.btnShare);
    }
    
    private void RefreshForm(int iActIndex)
    {
    	tvTitle.setText("活动详情");
    	setClick();
    	
    	actInfo = DimConst.actionList.get(iActIndex);
    	
    	tvActionTitle.setText(actInfo.getTitle());
		// Keeps only the first ten characters, so getModifyDate must return at least ten or
		// substring throws.
		tvModifyDate.setText(actInfo.getModifyDate().substring(0, 10));
		tvInfo.setText(actInfo.getNote());
		
		SystemComm.setTextFakeBold(tvActionTitle);
		
		String sFileName = actInfo.getImgFileName();
		// An empty file name hides the image view; a file that cannot be loaded leaves the view in
		// place with no bitmap.
		if(!sFileName.equals(""))
		{
			Bitmap bitmap = SystemComm.getImageFromDisk(sFileName, DimConst.PUB_SCREENWIDTH);
			if(bitmap != null)
			{
				ivActImage.setScaleType(ImageView.ScaleType.FIT_XY);
        		int w = DimConst.PUB_SCREENWIDTH - 30 - 16;
        		// Width is the screen width less 46 (30 plus 16 for the 8-pixel margins on each
        		// side), and height keeps the aspect ratio. A 720 screen gives w = 674, and a
        		// 400x300 bitmap then gives h = 300*674/400 = 505 after integer division.
        		int h = bitmap.getHeight() * w / bitmap.getWidth(); 
        		LinearLayout.LayoutParams lpImg = 
        				new LinearLayout.LayoutParams(w, h);
        		lpImg.setMargins(8,8,8,8);
        		lpImg.gravity = Gravity.CENTER;
        		ivActImage.setImageBitmap(bitmap);
        		ivActImage.setLayoutParams(lpImg);
			}
		}else{
			ivActImage.setVisibility(View.GONE);
		}
    }
    
    private void setClick()
    {
    	imgTLeft.setOnClickListener(SystemComm.buyCarOnClickListener);
    	imgTRight.setOnClickListener(SystemComm.vipCenterClickListener);
    	
    	btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 弹出下拉框
              	final String[] sShareList = {"分享到微信朋友圈","分享给微信好友"};
				// The index follows sShareList order and goes straight to SendToWx; a negative
				// value means no choice was made, so nothing is sent.
				int iResult = SystemComm.showComboBox(ActionDetail.this, sShareList, "请选择分享方式");
				if(iResult >= 0)
				{
					SendToWx aWx = new SendToWx(ActionDetail.this);
					// Text versus picture is chosen by the image path, while the image shown on
					// screen depends on the file name. The text title joins the app name and entry
					// title with "--", and the picture title uses single dashes and adds the note.
					if(actInfo.getImgPath().equals("")) //文本分享
					{
						String sDetail = actInfo.getNote();
						String sTitle = getResources().getString(R.string.app_name) + "--" + actInfo.getTitle();
						aWx.SendText(iResult, sDetail, sTitle);
					}else{
						String sTitle = getResources().getString(R.string.app_name) + "-" + actInfo.getTitle() + "-" + actInfo.getNote();
						aWx.SendLocalPic(iResult, DimConst.sPubWebAddress+actInfo.getImgPath(), 
								actInfo.getImgFileName(), sTitle, actInfo.getNote());
					}
				}	
			}
		});
    }
}
