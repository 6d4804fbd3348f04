/*
 * Shows a rotating banner of three ad images above three product grids, and loads further "new"
 * products on demand. The grid lists are read from DimConst, and iniView appends rows of product
 * cells to llNew, llToday and llWeek. The "more" button fetches products through CloudFunction in
 * getPList, which then adds rows to llNew. For llNew, bitmaps are taken from DimConst.imgCache
 * only for the rows near the scroll position. showRows and hideRows do this, triggered by scroll
 * stops, by returning from the detail screen and by messages 1 and 2 on the static handler. A
 * scheduled executor, started in onStart and stopped in onStop, advances the banner through the
 * main handler.
 */
package com.lanverio.hdcloudbuy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanverio.cloud.CloudFunction;
import com.lanverio.control.DimConst;
import com.lanverio.control.MyImageView;
import com.lanverio.control.SystemComm;
import com.lanverio.control.WaitingDialog;
import com.lanverio.data.TProductInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_New extends Fragment{
	private ViewPager viewPager;
	private LinearLayout llNew;
	private LinearLayout llToday;
	private LinearLayout llWeek;
	private Button btnMore;
	private ScrollView svNew;
	
	private List<ImageView> imageViews;
	private String[] imageFilePath;
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Volatile because ScrollTask writes it on the executor thread, while onPageSelected writes it
	 * on the UI thread.
	 */
	private volatile int currentItem = 0;
	/**
	 * Used as the pixel gap between cells, as the spacing added to the row height in
	 * getCurShowRows, and as the minimum scroll change that triggers a refresh.
	 */
	private static final int iMargin = 14;
	/**
	 * Number of rows, counted from the first visible row, that getCurShowRows reports as showing.
	 */
	private static final int iCasheRow = 6;
	/**
	 * Number of products requested per press of the "more" button.
	 */
	private static final int iAddCell = 6;
	/**
	 * Static and replaced on every onCreateView, so getHandler returns the handler of the most
	 * recently created view.
	 */
	private static Handler handler_new;
	/**
	 * Scroll position at the last scroll-triggered showRows, used by handleStop to ignore small
	 * movements.
	 */
	private int iOrgScrollY = 0;
	
	private View.OnClickListener btnMoreClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			// Order matches the parsing in getPList: type, shop id, start index one past the cells
			// already shown, step, then flags new=1, discount=0, star=0 and class 0.
			String[] sParams_New = new String[]{String.valueOf(DimConst.TYPE_NEWP),String.valueOf(DimConst.PUB_SHOPID),String.valueOf(DimConst.NewCell_Count + 1),String.valueOf(iAddCell),"1","0","0","0"};			
			getPList(sParams_New);			
		}
	};

	@Override
	public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
		// Message code 1 releases the visible llNew bitmaps and code 2 reloads them, so other code
		// can request either through getHandler.
		handler_new = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg){
				if (msg.what == 1) hideRows();
				else if (msg.what == 2) showRows();
			}
		};
		View view = inflater.inflate(R.layout.fragment_new, null);
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		llNew = (LinearLayout) view.findViewById(R.id.llNew);
		llToday = (LinearLayout) view.findViewById(R.id.llToday);
		llWeek = (LinearLayout) view.findViewById(R.id.llWeek);
		btnMore = (Button) view.findViewById(R.id.btnMore);
		svNew = (ScrollView) view.findViewById(R.id.svNew);


		imageViews = new ArrayList<ImageView>();
		imageFilePath = new String[]{"RollAdvImgID1Pos.jpg","RollAdvImgID2Pos.jpg","RollAdvImgID3Pos.jpg"};
		ImageView imageView = null;
		for (int i = 0;i<imageFilePath.length;i++){
			imageView = new ImageView(getActivity());
			// Each banner image is read from disk at screen width, and a missing file falls back
			// to the default drawable below.
			Bitmap aBitmap = SystemComm.getImageFromDisk(imageFilePath[i], DimConst.PUB_SCREENWIDTH);
			if (aBitmap != null) imageView.setImageBitmap(aBitmap);
			else imageView.setBackgroundResource(R.drawable.img_defaultnewad);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageViews.add(imageView);
		}
		
		viewPager.setAdapter(new MyAdapter());
		viewPager.setOnPageChangeListener(new MyPageChangeListener());
		
		btnMore.setOnClickListener(btnMoreClickListener);
		// Detects when a fling has ended. ACTION_UP posts a message, and the handler keeps
		// reposting every 5 ms while scrollY still changes. Once two readings match, it calls
		// handleStop.
		svNew.setOnTouchListener(new View.OnTouchListener(){
			private int lastY = 0;
			// Only serves as the message code that marks these polling messages.
			private int touchEventId = -9983761;
			Handler handler = new Handler(){
				@Override
				public void handleMessage(android.os.Message msg) {
					super.handleMessage(msg);
					View scroller = (View)msg.obj;
					if (msg.what == touchEventId){
						if (lastY == scroller.getScrollY()){
							handleStop(scroller);
						}else{
							handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller),5);
							lastY = scroller.getScrollY();
						}
					}
				}			
			};
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP){
					handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 5);
				}
				// Returning false lets the ScrollView still handle the touch itself.
				return false;
			}
			private void handleStop(Object view) {			
				ScrollView scroller = (ScrollView)view;
				// For example, a move from 0 to 20 px refreshes the rows, because 20 > 14, but a
				// move of 10 px does not.
				if (Math.abs(iOrgScrollY-scroller.getScrollY()) > iMargin){
					iOrgScrollY = scroller.getScrollY();
					showRows();
				}
			}
		});
		// Initial build: iOldCell is 0, so rows start at 1 and cover the counts already held in
		// DimConst.
		iniView(llNew,0,DimConst.NewCell_Count);
		iniView(llToday,0,DimConst.NewCell_TodayCount);
		iniView(llWeek,0,DimConst.NewCell_SpecialCount);		
		return view;
	}
	
	public static Handler getHandler(){
		return handler_new;
	}
	
	/**
	 * Appends rows for iAddCellCount products after the iOldCell already shown. bShow is true for
	 * the today and week grids, so their bitmaps are set at once. llNew leaves bitmaps to
	 * showRows.
	 */
	private void iniView(LinearLayout llLayout,int iOldCell,int iAddCellCount){
		int iColCount = 0;
		ArrayList<TProductInfo> pList = null;
		boolean bShow = false;
		switch(llLayout.getId()){
			case R.id.llNew:
				iColCount = DimConst.NewCell_ColCount;
				pList = DimConst.newPList;
				break;
			case R.id.llToday:
				iColCount = DimConst.NewCell_TodayColCount;
				pList = DimConst.starPList;
				bShow = true;
				break;
			case R.id.llWeek:
				iColCount = DimConst.NewCell_SpecialColCount;
				pList = DimConst.spePList;
				bShow = true;
				break;
		}
		// An empty list adds no rows.
		if (pList.size() == 0) return;
		int iOldRow = SystemComm.getRow(iOldCell, iColCount);
		int iRowCount = SystemComm.getRow(iAddCellCount, iColCount);
		int iCurColCount = 0;
		int iSepColCount = SystemComm.getSpeColCount(iAddCellCount, iColCount);
		int i,j;
		TProductInfo p;
		// iOldRow counts the rows already present, so the new rows are numbered from iOldRow+1.
		for(i=iOldRow+1;i<=iOldRow+iRowCount;i++){
			LinearLayout llRow = new LinearLayout(getActivity());
			llRow.setOrientation(LinearLayout.HORIZONTAL);
			llRow.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			// Every row except the last is full. The last row gets iSepColCount cells.
			if (i < (iOldRow+iRowCount)) iCurColCount = iColCount;
			else iCurColCount = iSepColCount;
			for(j=1;j<=iCurColCount;j++){
				// Rows are 1-based and continue after iOldRow; the cells take the products after
				// the iOldCell shown, so with 2 columns and 3 shown, (row 3, col 1) maps to index 3.
				int iPIndex = iOldCell+(i-iOldRow-1)*iColCount+j-1;
				// An index past the end of the list throws here, and the break ends the current
				// row early.
				try {
					p = pList.get(iPIndex);
				} catch (Exception e1) {
					e1.printStackTrace();
					break;
				}
				LinearLayout llCell = new LinearLayout(llRow.getContext());
				View vInclude = View.inflate(llCell.getContext(), R.layout.include_product_cell, null);
				vInclude.setTag(p);
				// Screen width minus the cols+1 margins, shared between the columns. For example,
				// 720 px and 2 columns give (720-3*14)/2 = 339.
				int iWidth = (DimConst.PUB_SCREENWIDTH-(iColCount+1)*iMargin)/iColCount;
				LinearLayout.LayoutParams lpCell = new LinearLayout.LayoutParams(iWidth, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				// The last cell also gets a right margin, so each row holds cols+1 gaps in total,
				// matching the width formula.
				if (j == iCurColCount){
					lpCell.setMargins(iMargin, iMargin, iMargin, 0);
				}else{
					lpCell.setMargins(iMargin, iMargin, 0, 0);
				}
				llCell.setLayoutParams(lpCell);
				MyImageView img = (MyImageView)vInclude.findViewById(R.id.PCellIVCursor);
				TextView tvPName = (TextView)vInclude.findViewById(R.id.tvPCellPName);
				TextView tvPrice = (TextView)vInclude.findViewById(R.id.tvPCellPrice);
				TextView tvOldPrice = (TextView)vInclude.findViewById(R.id.tvPCellOldPrice);
				// A fresh cache id per image, which showImage and hideImage use to fetch or
				// release its bitmap.
				img.setTag(DimConst.imgCache.getNewID());
				// 8 px of padding on each side, and an 800:450 aspect ratio. For example, 339-16 =
				// 323 wide and 323*450/800 = 181 high.
				int iImgW = iWidth-8*2;
				int iImgH = iImgW*450/800;
				LinearLayout.LayoutParams lpImg = new LinearLayout.LayoutParams(iImgW, iImgH);
				lpImg.setMargins(8, 8, 8, 8);
				img.setLayoutParams(lpImg);
				String imgUrl = DimConst.sPubWebAddress+p.getSmallImgPath();	
				downLoadImage(img, imgUrl, p, bShow,iImgW);
				tvPName.setText(p.getPName());				
				tvPrice.setText("￥"+SystemComm.getFormatedString(p.getDisPrice()));
				tvOldPrice.setText("￥"+SystemComm.getFormatedString(p.getPrice()));
				float fPrice = p.getDisPrice();
				float fOldPrice = p.getPrice();
				// Strikethrough is applied only when the discount price is lower.
				if (fPrice < fOldPrice){
					tvOldPrice.setVisibility(View.VISIBLE);
					tvOldPrice.getPaint().setFlags(tvOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				}
				llCell.addView(vInclude);
				vInclude.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Releases the cached bitmaps of the visible rows before leaving.
						// onActivityResult with request 999 reloads them.
						hideRows();
						Intent intent = new Intent(getActivity(),ProductDetail.class);
						intent.putExtra("PID", ((TProductInfo)v.getTag()).getP_ID());						
						startActivityForResult(intent, 999);
					}					
				});
				llRow.addView(llCell);
			}
			llLayout.addView(llRow);
		}		
		// Only llNew loads bitmaps lazily, so its visible rows are filled here.
		if (llLayout == llNew){
			showRows();
		}
	}
	
	@Override
	public void onStop(){
		// Pairs with onStart, which creates a new executor on each start.
		scheduledExecutorService.shutdown();
		super.onStop();
	}
	
	@Override
	public void onStart(){
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// The first advance comes 1 s after start, then one every 3 s.
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3, TimeUnit.SECONDS);
		super.onStart();
	}

	/**
	 * Pages are the prebuilt image views. instantiateItem adds the view and returns it as the page
	 * key, which is why isViewFromObject compares identity.
	 */
	private class MyAdapter extends PagerAdapter{                                                       

		public int getCount() {
			return imageFilePath.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View)object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager)container).addView(imageViews.get(position));
			return imageViews.get(position);
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public void startUpdate(View arg0) {

		}

		@Override
		public void finishUpdate(View arg0) {

		}
	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener{		
		@Override
		public void onPageScrollStateChanged(int arg0) {			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {			
		}

		@Override
		public void onPageSelected(int arg0) {

			// Keeps the auto-advance counter in step with user swipes.
			currentItem = arg0;

		}

	}

	private class ScrollTask implements Runnable{
		@Override
		public void run() {
			// Runs on the executor thread and wraps the index, so with 3 images 2 becomes 0. The
			// page change itself is applied by handler on the thread that created the fragment.
			synchronized (viewPager) {
				currentItem = (currentItem+1)%imageViews.size();
				handler.obtainMessage().sendToTarget();
			}
		}
	}  

	/**
	 * No-argument Handler bound to the Looper of the thread that constructs the fragment.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			viewPager.setCurrentItem(currentItem);
		}
	};

	/**
	 * If the product needs its small image, the download, disk write and XML save run in the
	 * WaitingDialog callback. With bShow, the bitmap is then decoded from disk at imgWidth.
	 */
	protected void downLoadImage(final MyImageView imageView, final String imgUrl, final TProductInfo p,boolean bShow,final int imgWidth){
		if (p.needImgDown(DimConst.TYPE_SMALLIMG)){
			WaitingDialog wDialog = new WaitingDialog(getActivity(),"正在从云端获取图片信息,请稍等...");
			wDialog.showDialog(false, new WaitingDialog.ProgressCallBack(){
				@Override
				public void action(){
					byte[] img = SystemComm.getImageByUrl(imgUrl);
					SystemComm.writeImageToDisk(img,p.getSmallImgFileName());
					p.WriteToXML();
				}
			});
		}
		if (bShow){
			Bitmap bitmap = SystemComm.getImageFromDisk(p.getSmallImgFileName(), imgWidth);
			imageView.setImageBitmap(bitmap);
		}
	}
	
	protected void getPList(final String[] params){
		WaitingDialog wDialog = new WaitingDialog(getActivity(),"正在从云端获取商品资料,请稍侯");
		// A one-element array so the anonymous callback can assign the result.
		final String[] sResult = {""};
		wDialog.showDialog(false, new WaitingDialog.ProgressCallBack(){
			@Override
			public void action(){
				int iShopID = Integer.valueOf(params[1]);
				int iIndex = Integer.valueOf(params[2]);
				int iStep = Integer.valueOf(params[3]);
				boolean isNewP = params[4].equals("1");
				boolean isDisP = params[5].equals("1");
				boolean isStarP = params[6].equals("1");
				int iClassID  = Integer.valueOf(params[7]);
				sResult[0] = CloudFunction.getPList(iShopID,iIndex,iStep,isNewP,isDisP,isStarP,iClassID);
			}					
		});
		int iType = Integer.valueOf(params[0]);
		// An empty response returns without any hint.
		if (sResult[0].length() == 0) return;
		try {
			JSONObject jObj = new JSONObject(sResult[0]);
			if (Integer.valueOf(jObj.getInt("Err")) == 0){
				JSONArray jArr = jObj.getJSONArray("Data");
				int i;
				int iAddCount = 0;
				for(i=0;i<jArr.length();i++){
					JSONObject pObject = jArr.getJSONObject(i);
					int pID = pObject.getInt("p_id");
					// The list is chosen by the type parameter, but the new rows always go to
					// llNew.
					ArrayList<TProductInfo> pList = SystemComm.getPListByType(iType);
					// Products whose p_id is already listed are skipped, so repeated presses add
					// no duplicates. Entries whose JSON fails to parse are also skipped.
					if (!SystemComm.productExists(pList, pID)){
						TProductInfo p = new TProductInfo();
						if (p.getSimpInfoFromJSON(pObject)){
							pList.add(p);
							iAddCount++;
						}
					}
				}
				if (iAddCount>0){
					// The old cell count must be taken before NewCell_Count grows, so the new cells
					// start after the existing ones.
					iniView(llNew, DimConst.NewCell_Count, iAddCount);
					DimConst.NewCell_Count += iAddCount;
				}else{
					SystemComm.showHint(getActivity(),"无更多内容可显示");
				}
			}
			else{
				SystemComm.showHint(getActivity(),"从云端获取商品资料失败!");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			SystemComm.showHint(getActivity(),"从云端获取商品资料失败!");
		}
	}
	
	public void showRows(){
		Runnable rImageShow = new Runnable(){
			@Override
			public void run() {
				int[] ii = getCurShowRows();
				int i;
				// Converts the 1-based rows to child indices. For example, rows 3..9 visit
				// children 2..8. Each row's exception is caught so the others still load.
				for(i=ii[0]-1;i<ii[1];i++){
					try{
						showImage((LinearLayout)llNew.getChildAt(i));
					}catch(Exception e){
						e.printStackTrace();
					}					
				}
			}
		};
		// Runs directly on the calling thread rather than being posted.
		rImageShow.run();
	}
	
	public void hideRows(){
		Runnable rImageHide = new Runnable(){
			@Override
			public void run() {
				int[] ii = getCurShowRows();
				int i;
				for(i=ii[0]-1;i<ii[1];i++){
					try{
						hideImage((LinearLayout)llNew.getChildAt(i));
					}catch(Exception e){
						e.printStackTrace();
					}					
				}
			}
		};
		rImageHide.run();
	}
	
	/**
	 * Walks the view tree and drops each MyImageView's bitmap from the cache by its tag id. The
	 * view's own bitmap reference is not cleared here.
	 */
	protected void hideImage(ViewGroup viewGroup) throws Exception{
        int count = viewGroup.getChildCount();
        for(int i=0;i<count;i++){
            View view = viewGroup.getChildAt(i);
            if(view instanceof ViewGroup) {
            	hideImage((ViewGroup)view);
            }else if(view instanceof MyImageView){
            	int imgID = (Integer)((MyImageView)view).getTag();
                DimConst.imgCache.removeImgFromCache(imgID);                
            }
        }
	}
	
	// Returns the 1-based first and last visible row of llNew, based on the scroll position
	public int[] getCurShowRows(){
		int[] ii = new int[2];
		if (llNew.getChildCount() == 0){
			ii[0] = 1;
			ii[1] = 0;			
		}else{
			// Scroll offset below the banner, divided into rows. For example, scrollY 2300, pager
			// 300 and row 236+14 give 2000/250 = 8, so rows 7..13, capped at the child count. An
			// empty llNew gives {1,0}, so callers loop zero times.
			int iRowScroll = svNew.getScrollY() - viewPager.getHeight();
			int iRowHeight = llNew.getChildAt(0).getHeight()+iMargin;
			int iShowRowStart = (int)Math.ceil(iRowScroll/iRowHeight) - 1;
			if (iShowRowStart <= 0) iShowRowStart = 1;
			int iShowRowEnd = iShowRowStart + iCasheRow;
			if (iShowRowEnd > llNew.getChildCount()) iShowRowEnd = llNew.getChildCount();
			ii[0] = iShowRowStart;
			ii[1] = iShowRowEnd;
		}
		return ii;
	}
	
	/**
	 * Reads the product from the image's direct parent, which is the inflated cell root tagged in
	 * iniView. Width is recomputed with the same formula as iniView.
	 */
	public void showImage(ViewGroup viewGroup) throws Exception{
		int count = viewGroup.getChildCount();
        for(int i=0;i<count;i++){
            View view = viewGroup.getChildAt(i);
            if(view instanceof ViewGroup) {
            	showImage((ViewGroup)view);		
            }else if(view instanceof MyImageView){
            	LinearLayout llParent = (LinearLayout)view.getParent();
            	TProductInfo p = (TProductInfo)llParent.getTag();
            	LinearLayout.LayoutParams lpImg = (LinearLayout.LayoutParams)((MyImageView)view).getLayoutParams();
            	int imgWidth = lpImg.width = (DimConst.PUB_SCREENWIDTH-(DimConst.NewCell_ColCount+1)*iMargin)/DimConst.NewCell_ColCount-8*2;
            	Bitmap bitmap = DimConst.imgCache.getImage((Integer)view.getTag(), p.getSmallImgFileName(), imgWidth);
            	// A recycled bitmap is replaced by null, so the view is cleared instead of drawing
            	// it.
            	if (bitmap!=null && bitmap.isRecycled()) bitmap = null;
                ((MyImageView)view).setImageBitmap(bitmap);
                ((MyImageView)view).setLayoutParams(lpImg);
            }
        }		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 999 is the request code used when opening ProductDetail.
		if (requestCode == 999){
			showRows();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
