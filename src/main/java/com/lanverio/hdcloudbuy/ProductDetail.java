/*
 * Shows one product's details for the PID passed in the launching intent. After a short delay it
 * sets up click handlers, fetches the product JSON from the cloud and fills the text and image
 * views. When the big images have no local copy, each one is downloaded and saved through
 * getPImage, which counts finished writes in mCurImgCount and calls refreshUI only once that count
 * reaches mImgCount. Image cells register IDs in the shared image cache, and clearImage releases
 * them on Back. The cart and share handlers both check mPInfo's ID before acting.
 */
package com.lanverio.hdcloudbuy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.lanverio.data.TBuycarInfo;
import com.lanverio.data.TProductInfo;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProductDetail extends Activity {
	protected LinearLayout llTitle;
	protected TextView tvTitle;
	protected ImageView imgTLeft,imgTRight;
	protected LinearLayout llImg;
	protected TextView tvNote,tvInfo,tvPName,tvCode,tvStandard,tvModifyDate,tvNowPrice,tvOldPrice,tvDisocunt;
	protected Button btnBuyCarTop,btnShare,btnBuyCarBottom,btnSettle;
	/**
	 * Filled by getCompleteInfoFromJson; its ID decides whether the share and cart handlers act.
	 */
	protected TProductInfo mPInfo=new TProductInfo();
	/**
	 * Number of big images expected in this load; getPImage compares the completed count against
	 * it.
	 */
	protected int mImgCount=0;
	/**
	 * Number of big images written to disk so far; reaching mImgCount triggers saving and drawing.
	 */
	protected int mCurImgCount=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_meddetail);
		// A missing extra yields 0, which is passed on to the cloud lookup unchanged.
		final int iPID=getIntent().getIntExtra("PID", 0);
		iniResource();
		// Defers loading by 500 ms on this thread's looper, after iniResource has bound the views.
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            	RefreshForm(iPID);
            }
        }, 500);
	}
	protected void RefreshForm(int pID){
		tvTitle.setText("商品详情");
		setClick();
		getPInfo(pID);
	}
	protected void getPInfo(final int pID){
		WaitingDialog wDialog=new WaitingDialog(this, "正在从云端获取商品信息,请稍等...");
		// A one-element array lets the anonymous callback hand the response back; the empty
		// default is treated as failure below.
		final String[] sResult=new String[]{""};
		wDialog.showDialog(true, new WaitingDialog.ProgressCallBack() {
			public void action() {
				sResult[0]=CloudFunction.getPInfo(DimConst.PUB_SHOPID, pID);
			}});
		// The response is read as soon as showDialog returns, and an empty string means the lookup
		// returned nothing.
		if(sResult[0].length()==0){
			SystemComm.showHint(this, "获取商品信息失败,请重试!");
		}else{
			try{
				JSONObject pObj = new JSONObject(sResult[0]);
				// Only Err equal to 0 counts as success; any other code shows the failure hint.
				Integer iResult=pObj.getInt("Err");
				if (iResult == 0) {
					if(mPInfo.getCompleteInfoFromJson(pObj)){
						if(mPInfo.needImgDown(DimConst.TYPE_BIGIMG)){	//无缓存文件需要从云端下载该文件.
							mImgCount=mPInfo.getBigImgList().size();	//获取图片的数量
							setPTextInfo();		//对文字部分进行显示设置.
							// Downloads run one after another; each URL is the public web address
							// prefix plus the relative path from the big image list.
							for (int i = 0; i < mImgCount; i++) {
								String sImgUrl=DimConst.sPubWebAddress+mPInfo.getBigImgByIndex(i);
								String sImgFileName=mPInfo.getBigImgFileName(i);
								getPImage(sImgFileName,sImgUrl);
							}
						}else{
							refreshUI();	//文件不需要更新,已经有缓存了,不用从云端下载.直接进行程序执行.							
						}
					}
				}else{
					SystemComm.showHint(this, "从云端获取商品资料失败!");
				}
			}catch(Exception e){
				e.printStackTrace();
				SystemComm.showHint(this, "从云端获取商品资料失败!");
			}
		}
	}
	/**
	 * Downloads one image into a one-element list through the dialog callback, writes it to
	 * sImgFileName and bumps the completed count. If a download returns null, the count stops
	 * short of mImgCount, so WriteToXML and refreshUI are not reached for this load.
	 */
	protected void getPImage(final String sImgFileName,final String sImgUrl){
		WaitingDialog wDialog=new WaitingDialog(this, "正在从云端获取图片信息,请稍等...");
		final ArrayList<byte[]> imgList=new ArrayList<byte[]>();
		wDialog.showDialog(false, new WaitingDialog.ProgressCallBack() {
			public void action() {
				imgList.add(SystemComm.getImageByUrl(sImgUrl));
			}});
		if(imgList.get(0)==null){
			SystemComm.showHint(this, "加载图片失败!");
		}else{
			SystemComm.writeImageToDisk(imgList.get(0), sImgFileName);
			mCurImgCount++;
			// With 3 big images, for example, only the third successful write saves the product
			// info and builds the image views.
			if(mCurImgCount==mImgCount){
				mPInfo.WriteToXML();
				//加载完成后,更新视图,刷新界面.
				refreshUI();
			}
		}
	}
	protected void setClick(){
		imgTLeft.setOnClickListener(SystemComm.buyCarOnClickListener);
		imgTRight.setOnClickListener(SystemComm.vipCenterClickListener);
		btnShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sharing needs a positive ID; the chosen option index goes straight to SendToWx,
				// with a title made of the app name, product name and note joined by hyphens.
				if(mPInfo.getP_ID()>0){
					String[] sShareList={"分享到微信朋友圈","分享给微信好友"};
					int iResult=SystemComm.showComboBox(ProductDetail.this, sShareList, "请选择分享方式");
					if(iResult>=0){
						String sTitle=getResources().getString(R.string.app_name)+"-"+mPInfo.getPName()+"-"
								+mPInfo.getPNote();				
						new SendToWx(ProductDetail.this).SendLocalPic(iResult,
								DimConst.sPubWebAddress+mPInfo.getSmallImgPath(),mPInfo.getSmallImgFileName(), sTitle, mPInfo.getPNote());
					}
				}				
			}});
		btnBuyCarTop.setOnClickListener(btnBuyCarListener);
		btnBuyCarBottom.setOnClickListener(btnBuyCarListener);
		btnSettle.setOnClickListener(SystemComm.buyCarOnClickListener);
	}
	/**
	 * Shared by the top and bottom cart buttons. The product is refused if it is already in the
	 * cart or the list already holds 50 items. Otherwise it is written to XML first and added to
	 * DimConst.buycarList only if that write succeeds, so the in-memory list and the stored cart
	 * stay in step.
	 */
	protected View.OnClickListener btnBuyCarListener=new View.OnClickListener(){
		public void onClick(View v) {
			if(mPInfo.getP_ID()!=0){
				if(! SystemComm.buycarExists(mPInfo.getP_ID())){		//先判断商品是否在购物车内已经存在.
					if(DimConst.buycarList.size()>=50){//购物车内商品数量不能超过50.
						SystemComm.showHint(ProductDetail.this, "购物车已满,请结算或删除购物车中的部分商品");
					}else{
						TBuycarInfo buycarInfo=new TBuycarInfo(mPInfo);
						if(buycarInfo.writeToXML()){
							DimConst.buycarList.add(buycarInfo);
							SystemComm.showHint(ProductDetail.this, "加入购物车成功");
						}else{
							SystemComm.showHint(ProductDetail.this, "加入购物车缓存失败");
						}
					}
				}else{
					SystemComm.showHint(ProductDetail.this, "该商品已经加入购物车,不能重复添加");
				}
			}
		}};
	protected void iniResource(){
		llTitle = (LinearLayout) findViewById(R.id.LLTitle);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		imgTLeft = (ImageView)findViewById(R.id.IVLeft);
		imgTRight = (ImageView)findViewById(R.id.IVRight);
		
		llImg = (LinearLayout) findViewById(R.id.llImg);
		tvNote = (TextView) findViewById(R.id.tvNote);
		tvInfo = (TextView) findViewById(R.id.tvInfo);
		tvPName = (TextView) findViewById(R.id.tvPName);
		tvCode = (TextView) findViewById(R.id.tvCode);
		tvStandard = (TextView) findViewById(R.id.tvStandard);
		tvModifyDate = (TextView) findViewById(R.id.tvModifyDate);
		tvNowPrice = (TextView) findViewById(R.id.tvNowPrice);
		tvOldPrice = (TextView) findViewById(R.id.tvOrgPrice);
		tvDisocunt = (TextView) findViewById(R.id.tvDis);
		btnBuyCarTop=(Button)findViewById(R.id.btnBuyCarTop);
		btnShare=(Button)findViewById(R.id.btnShare);
		btnBuyCarBottom=(Button)findViewById(R.id.btnBuyCarBottom);
		btnSettle=(Button)findViewById(R.id.btnSettle);
		// The name and current price are drawn in fake bold.
		SystemComm.setTextFakeBold(tvPName);
		SystemComm.setTextFakeBold(tvNowPrice);
	}
	/**
	 * Sets the text first, then adds the small image cell and one cell per big image in list
	 * order.
	 */
	protected void refreshUI(){
		setPTextInfo();
		//文字部分设置完成之后,继续进行执行下面的内容.
		ArrayList<String> sImgPathList=mPInfo.getBigImgList();
		addImgToView(mPInfo.getSmallImgFileName());
		for (int i=0;i<sImgPathList.size();i++){
			addImgToView(mPInfo.getBigImgFileName(i));
		}
	}
	public void setPTextInfo(){
		tvPName.setText(mPInfo.getPName());
		tvCode.setText("货         号:    "+mPInfo.getPCode());
		tvStandard.setText("规         格:    "+mPInfo.getStandard());
		// Keeps the first ten characters of the stored date string; a shorter string makes
		// substring throw.
		String sModifyDate=mPInfo.getSmallImgModifyDate().substring(0,10);		
		tvModifyDate.setText("更新日期:    "+ sModifyDate);
		float fPrice=mPInfo.getDisPrice();
		float fOldPrice=mPInfo.getPrice();
		float fDiscount=mPInfo.getDiscount();
		tvNowPrice.setText("￥" + SystemComm.getFormatedString(fPrice));
		tvOldPrice.setText("￥" + SystemComm.getFormatedString(fOldPrice));
		tvDisocunt.setText(SystemComm.getFormatedString(fDiscount)+"折");
		// The old price and discount appear, struck through, only when the discounted price is
		// lower, as with 80 against 100; otherwise their visibility stays as the layout sets it.
		if(fPrice<fOldPrice){	//有折扣的情况下
			tvOldPrice.setVisibility(View.VISIBLE);
			tvDisocunt.setVisibility(View.VISIBLE);
			tvOldPrice.getPaint().setFlags(tvOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		tvNote.setText(mPInfo.getPNote());		
	}
	/**
	 * Builds one cell from include_product_cell with its name and price rows hidden, and runs it
	 * at once on the calling thread.
	 */
	protected void addImgToView(final String sFileName){
		Runnable aRunnable=new Runnable(){
			public void run() {
				LinearLayout llCell= new LinearLayout(llImg.getContext());
				//把需要复用的部分包含到include中作为页面.
				View vInclude=View.inflate(llCell.getContext(),
						R.layout.include_product_cell, null);
				MyImageView imageView=(MyImageView) vInclude.findViewById(R.id.PCellIVCursor);
				TextView tvPName=(TextView)vInclude.findViewById(R.id.tvPCellPName);
				LinearLayout llPrice=(LinearLayout)vInclude.findViewById(R.id.llPCellPrice);
				tvPName.setVisibility(View.GONE);
				llPrice.setVisibility(View.GONE);
				// The cache ID stored in the tag is the key clearImage later uses to release the
				// bitmap.
				imageView.setTag(DimConst.imgCache.getNewID());
				LinearLayout.LayoutParams lpCell=new LinearLayout.LayoutParams(
						DimConst.PUB_SCREENWIDTH-30-16,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				Bitmap aBitmap=DimConst.imgCache.getImage((Integer)imageView.getTag(), sFileName,
						lpCell.width);
				// With no bitmap, the cell is still added at the layout's default image size.
				if (aBitmap != null) {
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					// The width removes the cell's 15+15 and the image's 8+8 margins from the
					// screen width, and the height keeps the aspect ratio: a 1080 screen gives w
					// 1034, so a 500x250 bitmap gets h 517.
					int w = DimConst.PUB_SCREENWIDTH -30-16;
					int h = (aBitmap.getHeight() * w) / aBitmap.getWidth();
					LinearLayout.LayoutParams lpImg = new LinearLayout.LayoutParams(w, h);
					lpImg.setMargins(8,8,8,8); 
					imageView.setLayoutParams(lpImg);
					imageView.setImageBitmap(aBitmap);
				}
				lpCell.setMargins(15,15,15,0);     
				llCell.setLayoutParams(lpCell);
				llCell.addView(vInclude);
				llImg.addView(llCell);
			}};
		aRunnable.run();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//返回按钮则清除图片缓存中的所有内容.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Frees the cached bitmaps of every image cell before the default Back handling runs.
			clearImage(llImg);
		}
		return super.onKeyDown(keyCode, event);
	}
	//清除所有图片缓存
	private void clearImage(ViewGroup viewGroup) {  
	    // Walks the view tree depth first: nested groups are recursed into, and each MyImageView
	    // leaf frees the cache entry keyed by its tag.
	    int count = viewGroup.getChildCount();  
	    for (int i = 0; i < count; ++i) {  
	      View view = viewGroup.getChildAt(i);  
	      if (view instanceof ViewGroup) {  
	        clearImage((ViewGroup) view);  
	      } else if (view instanceof MyImageView) {  
	    	  DimConst.imgCache.removeImgFromCache((Integer)((MyImageView) view).getTag());
	      }  
	    }  
	}
}
