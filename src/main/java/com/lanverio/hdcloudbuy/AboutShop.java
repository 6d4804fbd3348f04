/*
 * Shows a shop's "about" page. After a short delay it fetches the shop record from the cloud and
 * parses it into a TAboutShopInfo. When needImgDown says so, it downloads up to five images to
 * disk. It then stacks each saved image into llImg, scaled to the screen width. Network work runs
 * inside WaitingDialog callbacks, which pass their results back through final locals that are read
 * once showDialog returns. The shared shopInfo field is set only by a successful parse, and it
 * gates the share button, which sends the first image and the comment to WeChat.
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

import com.lanverio.cloud.CloudFunction;
import com.lanverio.control.DimConst;
import com.lanverio.control.MyImageView;
import com.lanverio.control.SystemComm;
import com.lanverio.control.WaitingDialog;
import com.lanverio.data.TAboutShopInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public class AboutShop extends Activity {
	/**
	 * Stays null until getShopInfo parses a record successfully, and is set back to null on a
	 * parse failure or exception; while it is null the share handler does nothing.
	 */
	protected TAboutShopInfo shopInfo = null; 
	protected LinearLayout llTitle;
	protected TextView tvTitle;
	protected ImageView imgTLeft;
	protected ImageView imgTRight;
	
	protected LinearLayout llImg;
	
	protected Button btnShare;
	protected TextView tvComment;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_aboutshop);
		iniResource();//获取资源
		// The Handler is created on the UI thread, so RefreshForm runs there 500 ms after
		// onCreate, once the layout is set and the views are looked up.
		Handler mHandler = new Handler();//停顿0.5秒钟显示form
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				RefreshForm();
			}
		}, 500);
    }
    
    // 获取资源
    protected void iniResource()
    {
    	llTitle = (LinearLayout)findViewById(R.id.LLTitle);
		tvTitle = (TextView)llTitle.findViewById(R.id.tvTitle);
		imgTLeft = (ImageView)llTitle.findViewById(R.id.IVLeft);
		imgTRight = (ImageView)llTitle.findViewById(R.id.IVRight);
    	
		llImg = (LinearLayout)findViewById(R.id.llImg);
		btnShare = (Button)findViewById(R.id.btnShare);
		tvComment = (TextView)findViewById(R.id.tvComment);
    }
 
    // 将资源刷新到Form中
    protected void RefreshForm()
    {
    	tvTitle.setText("关于店铺");
    	
    	setClick();
    	getShopInfo();
    }
    
    protected void setClick()
    {
    	imgTLeft.setOnClickListener(SystemComm.buyCarOnClickListener);
    	imgTRight.setOnClickListener(SystemComm.vipCenterClickListener);
    	btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(shopInfo != null)
	        	{
					// 弹出下拉框
	              	 String[] sShareList = {"分享到微信朋友圈","分享给微信好友"};
					 // The returned index follows sShareList order (0 for moments, 1 for a friend)
					 // and is passed straight to SendLocalPic; a negative value means no choice
					 // was made, so nothing is sent.
					 int iResult = SystemComm.showComboBox(AboutShop.this, sShareList, "请选择分享方式");
					 if(iResult >= 0)
					 {
						String sTitle = "欢迎来到" + getResources().getString(R.string.app_name);
					    SendToWx aWx = new SendToWx(AboutShop.this);
					    // Only image slot 1 is shared, loaded from the public web address plus its
					    // relative path.
					    aWx.SendLocalPic(iResult, DimConst.sPubWebAddress + shopInfo.getImgPath1(), 
					    		shopInfo.getImgFileName(1), sTitle, shopInfo.getComment());
					 }
	        	}
			}
		});
    }
    
    //从云端获取店铺的信息
    protected void getShopInfo()
    {
    	WaitingDialog wDialog = new WaitingDialog(AboutShop.this,"正在获取店铺信息,请稍候...");
		// A one-element array lets the anonymous callback write its result back, since the
		// callback can only capture final locals.
		final String[] sResult = {""};
		wDialog.showDialog(true,new WaitingDialog.ProgressCallBack() {			
			@Override
			public void action() {
				sResult[0] = CloudFunction.getAboutShopInfo(DimConst.PUB_SHOPID);
			}
		});
		try
		{
			// This reads sResult[0] right after showDialog returns, so the cloud call must have
			// finished by then; an empty or malformed reply throws here and is handled by the
			// catch.
			JSONObject json = new JSONObject(sResult[0]);
			// An Err of 0 marks success, and only then is the first object of the Data array used;
			// any other value shows a hint and leaves shopInfo unchanged.
			Integer iResult = json.getInt("Err");
			if(iResult == 0)
			{
				JSONObject jInfo = json.getJSONArray("Data").getJSONObject(0);
				this.shopInfo = new TAboutShopInfo();
				if (shopInfo.getDataFromJson(jInfo))
				{
					tvComment.setText(shopInfo.getComment());
					// Images are downloaded and the modify date recorded only when needImgDown
					// reports it; otherwise refreshUI shows whatever files are already on disk.
					if (shopInfo.needImgDown())
					{
						getImageFromCloud();   //从服务器下载图片
						shopInfo.WriteModifyDateToXML();
					}
					// Runs after the download so that the files it reads back exist.
					refreshUI();
				}else {
					shopInfo = null;
					SystemComm.showHint(this,"解析JSON包失败,请重试!");
				}
			}else{
				//显示错误
				SystemComm.showHint(this,"从云端获取数据失败,请重试!");
			}
		}catch(Exception e)
		{
			// Any exception clears shopInfo so that sharing stays off; this includes a missing Err
			// or Data key or an empty Data array.
			shopInfo = null;
		    e.printStackTrace();
		    SystemComm.showHint(this, "从云端获取店铺信息失败,请重试!");
		}
    }
    
    // 从云端下载图片
    protected void getImageFromCloud()
    {
    	WaitingDialog wDialog = new WaitingDialog(AboutShop.this,"正在获取图片信息,请稍候...");
    	// Both lists are filled in step, one entry per non-empty path in slot order, so index i in
    	// bitmaps belongs to index i in sFileNames. For example, with only paths 1 and 3 set,
    	// index 0 pairs with file name 1 and index 1 with file name 3.
    	final ArrayList<byte[]> bitmaps = new ArrayList<byte[]>(); 
    	final ArrayList<String> sFileNames = new ArrayList<String>();
    	wDialog.showDialog(true, new WaitingDialog.ProgressCallBack(){
			@Override
			public void action() {
				
				// An empty path means the slot has no image, and the slot is skipped.
				if(shopInfo.getImgPath1().length() > 0)
				{
					String sURL = DimConst.sPubWebAddress+shopInfo.getImgPath1();
					bitmaps.add(SystemComm.getImageByUrl(sURL));
					sFileNames.add(shopInfo.getImgFileName(1));
				}
				if(shopInfo.getImgPath2().length() > 0)
				{
					String sURL = DimConst.sPubWebAddress+shopInfo.getImgPath2();
					bitmaps.add(SystemComm.getImageByUrl(sURL));
					sFileNames.add(shopInfo.getImgFileName(2));
				}
				if(shopInfo.getImgPath3().length() > 0)
				{
					String sURL = DimConst.sPubWebAddress+shopInfo.getImgPath3();
					bitmaps.add(SystemComm.getImageByUrl(sURL));
					sFileNames.add(shopInfo.getImgFileName(3));
				}
				if(shopInfo.getImgPath4().length() > 0)
				{
					String sURL = DimConst.sPubWebAddress+shopInfo.getImgPath4();
					bitmaps.add(SystemComm.getImageByUrl(sURL));
					sFileNames.add(shopInfo.getImgFileName(4));
				}
				if(shopInfo.getImgPath5().length() > 0)
				{
					String sURL = DimConst.sPubWebAddress+shopInfo.getImgPath5();
					bitmaps.add(SystemComm.getImageByUrl(sURL));
					sFileNames.add(shopInfo.getImgFileName(5));
				}
			}
    	});
    	
    	for(int i = 0; i < bitmaps.size(); i++)
    	{
    		// Each image is saved under the name refreshUI reads it by (the last part of its path).
    		// A failed (null) download writes no file.
    		if(bitmaps.get(i) != null)
    		{
    			String sFileName = sFileNames.get(i);
    			SystemComm.writeImageToDisk(bitmaps.get(i), sFileName);//将图片写入磁盘
    		}
    	}
    }
    
    // 刷新界面
    protected void refreshUI()
    {
    	String sImgFileName;
    	// Cells are added top to bottom for slots 1 to 5, skipping empty paths; each cell loads
    	// its image back from disk by file name.
    	if(shopInfo.getImgPath1().length() > 0)
    	{
    		sImgFileName = shopInfo.getImgFileName(1);
    		addImageToView(sImgFileName);
    	}
    	if(shopInfo.getImgPath2().length() > 0)
    	{
    		sImgFileName = shopInfo.getImgFileName(2);
    		addImageToView(sImgFileName);
    	}
    	if(shopInfo.getImgPath3().length() > 0)
    	{
    		sImgFileName = shopInfo.getImgFileName(3);
    		addImageToView(sImgFileName);
    	}
    	if(shopInfo.getImgPath4().length() > 0)
    	{
    		sImgFileName = shopInfo.getImgFileName(4);
    		addImageToView(sImgFileName);
    	}
    	if(shopInfo.getImgPath5().length() > 0)
    	{
    		sImgFileName = shopInfo.getImgFileName(5);
    		addImageToView(sImgFileName);
    	}
    }
    
    //动态显示图片
    protected void addImageToView(String imgFileName)
    {
    	LinearLayout llCell = new LinearLayout(llImg.getContext());
        // Reuses the product cell layout and hides its name and price, so only the image shows.
        View vInclude = View.inflate(llCell.getContext(),R.layout.include_product_cell,null);            
        MyImageView imageView = (MyImageView)vInclude.findViewById(R.id.PCellIVCursor);
        TextView tvPName = (TextView)vInclude.findViewById(R.id.tvPCellPName);
        LinearLayout llPrice = (LinearLayout)vInclude.findViewById(R.id.llPCellPrice);
        tvPName.setVisibility(View.GONE);
        llPrice.setVisibility(View.GONE);
        
        // 在内存中建立一个界面元素
        LinearLayout.LayoutParams lpCell = 
    			new LinearLayout.LayoutParams(
    					DimConst.PUB_SCREENWIDTH,
    					LinearLayout.LayoutParams.WRAP_CONTENT);
        
        //根据图片信息调整界面元素的宽高
        Bitmap aBitmap = SystemComm.getImageFromDisk(imgFileName, lpCell.width);
        // 图片不存在时(如下载失败)不显示该单元
        if (aBitmap == null)
        {
        	return;
        }
        // The height keeps the bitmap's aspect ratio at full screen width, multiplying before
        // dividing to limit integer rounding. A 1080-wide screen and an 800x600 bitmap give
        // 1080*600/800 = 810.
        lpCell.height = (DimConst.PUB_SCREENWIDTH)*aBitmap.getHeight()/aBitmap.getWidth();
        lpCell.setMargins(15, 15, 15, 0);
        LinearLayout.LayoutParams lpImg = 
        		new LinearLayout.LayoutParams(DimConst.PUB_SCREENWIDTH - 30 - 16, lpCell.height - 16);
        lpImg.setMargins(8, 8, 8, 8);
        
        // 对控件进行赋值
        imageView.setImageBitmap(aBitmap);
        llCell.setLayoutParams(lpCell);
        llCell.addView(vInclude);

        // 将控件显示出来
        llImg.addView(llCell);
        imageView.setLayoutParams(lpImg);
    }
}
