/*
 * Full-screen ad page with no title bar that shows a picture stored on disk, scaled to the screen
 * width. A swipe handled by the sliding layout, or the back key, closes it. onCreate also starts
 * CloudService from the application context.
 */
package com.lanverio.hdcloudbuy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.lanverio.cloud.CloudService;
import com.lanverio.control.DimConst;
import com.lanverio.control.SildingFinishLayout;
import com.lanverio.control.SystemComm;

/**
 * 店铺广告页面
 */
public class ShopAd  extends Activity{
	//滑动关闭页面的布局
	protected SildingFinishLayout mSildingFinishLayout;
	
	
	protected ImageView ivAd;     //广告静态图片
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		//去除顶部标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad);
		iniResource();		//初始化资源
		refreshForm();		//刷新界面
		
		getApplicationContext().startService(new Intent(getApplicationContext(), CloudService.class));    //启动云服务
	}
	
	protected void iniResource(){
		mSildingFinishLayout=(SildingFinishLayout)findViewById(R.id.llAd);
		ivAd=(ImageView)mSildingFinishLayout.findViewById(R.id.ivAd);
	}
	
	/**
	 * 刷新界面显示
	 */
	protected void refreshForm(){
		//注册滑动事件
		mSildingFinishLayout.setOnSildingFinishListener(new SildingFinishLayout.OnSildingFinishListener() {
            @Override
            public void onSildingFinish() {
            	ShopAd.this.finish();
            }});
		// The layout itself is the touch target, so a swipe anywhere on the page triggers the
		// finish listener.
		mSildingFinishLayout.setTouchView(mSildingFinishLayout);
		Bitmap aBitmap=SystemComm.getImageFromDisk("OpenAdvImgPos.jpg",DimConst.PUB_SCREENWIDTH);    //图片适应屏幕宽度
		// If no image is found on disk, the ImageView keeps whatever the layout gives it.
		if(aBitmap!=null) ivAd.setImageBitmap(aBitmap);
	}
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
        //返回时向右滑出
        overridePendingTransition(0,R.drawable.base_slide_right_out);
        
    }
}
