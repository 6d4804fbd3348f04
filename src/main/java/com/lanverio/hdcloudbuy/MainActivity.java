/*
 * Builds the shop's main screen: a five-page ViewPager of fragments, with a row of five buttons
 * that follows the selected page. onCreate loads the layout, reads an optional push-message extra,
 * finds the views in iniResource, and wires the pager and listeners in RefreshForm. It then opens
 * the screen that the message points to, if there is one, and after that starts the ad screen.
 * current_index holds the visible page for the button listener. The static isExit flag and
 * mHandler together make a double back press quit the app. Screen size, the shop name and the
 * action list go through the shared static DimConst.
 */
package com.lanverio.hdcloudbuy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;
import com.lanverio.data.TMsgInfo;

public class MainActivity extends FragmentActivity {
	// 标签的页数
    protected static final int TAB_COUNT = 5;
    // 标题所需变量
    protected LinearLayout llTitle;
    protected TextView tvTitle;
    protected ImageView imgTLeft,imgTRight;
    
    protected Button btnNew,btnSpecial,btnYH,btnMsg,btnAbout;
    protected ViewPager vPager = null;
    protected int current_index = 0;
    
    @Override      		
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		//无标题
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.activity_main);
		
		//若是消息推送进入，则直接跳转
		TMsgInfo msgInfo = (TMsgInfo)this.getIntent().getParcelableExtra("MESSAGE");
		
		//初始化资源
		iniResource();
		
		//启动APP时，需要刷新界面
		RefreshForm();
		
		//判断是否从PUSH到此界面，若是，则需要根据PUSH信息做相应的动作。
		if(msgInfo!=null){
			showActivityByMsg(msgInfo);
		}
		
		//显示广告
		showAdvertActivity();
		
	}
	
	/***********************************************************
	 * @描述: 显示广告界面
	 * 
	 ***********************************************************/
	protected void showAdvertActivity(){
		// This runs on every onCreate, after any message target has already been started.
		Intent adIntent = new Intent(this, ShopAd.class);
        this.startActivity(adIntent);
        overridePendingTransition(R.drawable.base_slide_right_in, R.drawable.base_slide_remain);
	}
	
	/**********************************************************
	 * @描述: 若从消息列表里点进去，跳到相关页面
	 * 
	 * @参数:
	 * 		msg: 消息数据
	 *********************************************************/
	protected void showActivityByMsg(TMsgInfo msg){
		int iNowActID;
		Intent intentProduct;
		// Data types other than these three open nothing.
		switch(msg.getDataType()){
		case DimConst.MSGTYPE_PRODUCT://商品
			intentProduct = new Intent(this, ProductDetail.class);
			intentProduct.putExtra("PID", msg.getDataID());
			this.startActivity(intentProduct);
			break;
		case DimConst.MSGTYPE_PROMOTION://优惠
			Intent intentAct = new Intent(this, ActionDetail.class);
			
			iNowActID = msg.getDataID();
			int iIndex = -1;
			// The detail screen takes a position in the shared action list, not the ID, so a
			// linear search maps one to the other. For example, if the action with ID 7 sits at
			// position 3, it is passed as ActIndex 3.
			for(int i=0;i<DimConst.actionList.size();i++){
				if(iNowActID==DimConst.actionList.get(i).getActID()){
					iIndex = i;
					break;
				}
			}
			if(iIndex!=-1){
				intentAct.putExtra("ActIndex", iIndex);
				this.startActivity(intentAct);
			}
			else// 没有则跳到优惠列表
				vPager.setCurrentItem(2);
			
			break;
		case DimConst.MSGTYPE_TICKET://全部跳到抵用券页面
			Intent intent = new Intent(this, CashTicket_PT.class);
			intent.putExtra("TYPE", CashTicket.TYPE_VIEW);
			this.startActivity(intent);
			break;
		}
	}

	/***********************************************************
	 * @描述: 初始化资源
	 * 
	 ***********************************************************/
	protected void iniResource(){
		llTitle = (LinearLayout)findViewById(R.id.LLTitle);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		imgTLeft = (ImageView)findViewById(R.id.IVLeft);
		imgTRight = (ImageView)findViewById(R.id.IVRight);
		
		btnNew = (Button)findViewById(R.id.btnNew);
		btnSpecial = (Button)findViewById(R.id.btnSpecial);
		btnYH = (Button)findViewById(R.id.btnYH);
		btnMsg = (Button)findViewById(R.id.btnMsg);
		btnAbout = (Button)findViewById(R.id.btnAbout);
		
		vPager = (ViewPager)findViewById(R.id.vPager);

	}
	

	
	@SuppressWarnings("deprecation")
	protected void RefreshForm(){
		//读取固定参数
		ReadScreenSize();
		//刷新标题
		tvTitle.setText(DimConst.shopInfo.getShopName());
		
		// The limit counts pages on each side of the current one, so with five tabs every fragment
		// stays instantiated.
		vPager.setOffscreenPageLimit(5);
		vPager.setAdapter(new FragmentPagerAdapter(this.getSupportFragmentManager()) {
			

			@Override
			public int getCount() {
				return TAB_COUNT;
			}

			@Override
			public Fragment getItem(int index) {
				// getCount bounds the index to 0 to 4, so the null result is only returned for
				// indexes outside that range.
				Fragment fragment=null;
				switch (index) {
				case 0:
					fragment = new Fragment_New();
					break;
				case 1:
					fragment = new Fragment_Special();
					break;
				case 2:
					fragment = new Fragment_Action();
					break;
				case 3:
					fragment = new Fragment_Msg();
					break;
				case 4:
					fragment = new Fragment_InfoCenter();
					break;
				}
				return fragment;
			}



		});
		
		/*设置ViewPager事件监听*/
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) { }
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }
			
			@Override
			public void onPageSelected(int index) {
				Button btnNow;
				
				switch(index){
				case 0:btnNow=btnNew;break;
				case 1:btnNow=btnSpecial;break;
				case 2:btnNow=btnYH;break;
				case 3:btnNow=btnMsg;break;
				case 4:btnNow=btnAbout;break;
				default:
					btnNow=btnNew;//都按第一个算
				}
				
				// All five buttons are reset first, so only the selected button ends up dark red.
				btnNew.setBackgroundResource(R.drawable.ui_bg_rect_button);
				btnSpecial.setBackgroundResource(R.drawable.ui_bg_rect_button);
				btnYH.setBackgroundResource(R.drawable.ui_bg_rect_button);
				btnMsg.setBackgroundResource(R.drawable.ui_bg_rect_button);
				btnAbout.setBackgroundResource(R.drawable.ui_bg_rect_button);
				
				btnNow.setBackgroundColor(getResources().getColor(R.color.darkred));
				
				// This is updated here rather than in the click listener, so swipes keep it
				// current as well as taps.
				current_index = index;
				
			}
		
		});
		
		// onPageSelected is not fired for the starting page 0, so the first button is highlighted
		// by hand.
		btnNew.setBackgroundColor(getResources().getColor(R.color.darkred));
		
		// 设置按钮的事件监听
		setClick();
		
	}
	
	/**
	 * 读取屏幕分辨率
	 * **/
	protected void ReadScreenSize(){
		//特殊的尺寸，可从此方法中获取
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// These are stored in shared static fields so that other screens can size themselves
		// without measuring again.
		DimConst.PUB_SCREENWIDTH = dm.widthPixels;
		DimConst.PUB_SCREENHEIGHT = dm.heightPixels;
	}
	
	protected void setClick(){
		btnNew.setOnClickListener(btnChangeListener);
		btnSpecial.setOnClickListener(btnChangeListener);
		btnYH.setOnClickListener(btnChangeListener);
		btnMsg.setOnClickListener(btnChangeListener);
		btnAbout.setOnClickListener(btnChangeListener);
		
		//购物车事件
		imgTLeft.setOnClickListener(SystemComm.buyCarOnClickListener);
		
		//资料中心
		imgTRight.setOnClickListener(SystemComm.vipCenterClickListener);
		
	}
	
	/**
	 * One listener serves all five buttons and tells them apart by reference comparison with the
	 * fields.
	 */
	private View.OnClickListener btnChangeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button aBtn = (Button)v;
			int iCurIdx = 0;
			Handler nowHandler=null,oldHandler=null;
			
			if(aBtn==btnNew){
				iCurIdx = 0;
				nowHandler = Fragment_New.getHandler();
			}else if(aBtn==btnSpecial){
				iCurIdx = 1;
				nowHandler = Fragment_Special.getHandler();
			}else if(aBtn==btnYH){
				iCurIdx = 2;
				nowHandler = Fragment_Action.getHandler();
			}else if(aBtn==btnMsg){
				iCurIdx = 3;
			}else if(aBtn==btnAbout){
				iCurIdx = 4;
			}
			
			// When current_index is 3 or 4, oldHandler stays null and the page being left is not
			// notified.
			switch(current_index){
			case 0:
				oldHandler = Fragment_New.getHandler();				
				break;
			case 1:
				oldHandler = Fragment_Special.getHandler();				
				break;
			case 2:
				oldHandler = Fragment_Action.getHandler();				
				break;
			}
			
			// 通知离开的页面(1)和进入的页面(2)
			if(oldHandler!=null){
				Message msg = new Message();
				msg.what = 1;
				oldHandler.sendMessage(msg);
			}
			
			if(nowHandler!=null){
				Message msg = new Message();
				msg.what = 2;
				nowHandler.sendMessageDelayed(msg, 50);
			}
			
						
			vPager.setCurrentItem(iCurIdx);
		}
		
	};

	@Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-out animation runs after the default back handling.
        overridePendingTransition(0, R.drawable.base_slide_right_out);
    }

    /**
     * The flag is static, so it belongs to the class and not to a single instance. The first back
     * press sets it, and mHandler clears it two seconds later.
     */
    private static boolean isExit = false;  
    
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // The back key is consumed here and sent to the double-press exit logic.
        if(keyCode == KeyEvent.KEYCODE_BACK){  
        	exit();
            return true;  
        }else{  
            return super.onKeyDown(keyCode, event);  
        }  
    }  
       
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);  
    }
	 
    /**
     * Any message clears the flag. Only exit() posts to this handler.
     */
    Handler mHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
        	super.handleMessage(msg);
        	isExit = false;
        };
    };
    private void exit() {  
        if (!isExit) {  
            isExit = true;  
            // A second press within 2000 ms ends the process. For example, pressing at 0 s shows
            // the hint and pressing again at 1.5 s exits, but a second press at 2.5 s only shows
            // the hint again.
            SystemComm.showHint(MainActivity.this, "再按一次退出程序");  
            // 利用handler延迟发送更改状态信息  
            mHandler.sendEmptyMessageDelayed(0, 2000);  
        } else {  
        	// This runs before System.exit, since nothing after that call executes.
        	SystemComm.writePubVar(MainActivity.this);
            System.exit(0);  
        }  
    }
}
