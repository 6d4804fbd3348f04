/*
 * Runs the app's startup: one second after creation it resets the shared lists in DimConst and
 * loads data from CloudFunction one request at a time. It fetches the app version type, four
 * advert images, three product lists, product classes, promotions, member data and shop data, and
 * also reads saved messages and the cart. Each request runs inside a WaitingDialog callback that
 * writes its reply into a one-element array, and each counted step calls AddProgress. The first
 * empty reply clears the shared flag bNetWork, which gates every later step in iniVars. When the
 * count reaches mMaxStep, showMainActivity saves the public variables and opens MainActivity.
 */
package com.lanverio.hdcloudbuy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanverio.cloud.CloudFunction;
import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;
import com.lanverio.control.WaitingDialog;
import com.lanverio.data.TActionInfo;
import com.lanverio.data.TBuycarInfo;
import com.lanverio.data.TClassInfo;
import com.lanverio.data.TImgCache;
import com.lanverio.data.TMsgInfo;
import com.lanverio.data.TProductInfo;
import com.lanverio.data.TShopInfo;
import com.lanverio.data.TVipInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
	/**
	 * Assigned in iniVars; every AddProgress call happens after that, so it is never touched
	 * before being found.
	 */
	private ProgressBar pBar;
	/**
	 * Number of counted steps done so far; after each step it is compared with mMaxStep to decide
	 * whether to leave this screen.
	 */
	private int mStep = 0;
	/**
	 * Starts true; an empty reply from a request, or an advert ID of 0, sets it false, and iniVars
	 * then skips all remaining steps and shows the network error.
	 */
	private boolean bNetWork = true;
	private TextView tvTitle;
	private TMsgInfo msgInfo;
	/**
	 * Twelve counted steps: version type, four advert slots, three product lists, classes,
	 * promotions, member info and shop info. The message and cart reads are not counted.
	 */
	private static int mMaxStep = 12;
	
	@SuppressWarnings("static-access")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// May be null; when present, its shop ID replaces PUB_SHOPID before the cache path is
		// built from it, so these two steps must stay in this order.
		msgInfo = (TMsgInfo) getIntent().getParcelableExtra(
			"MESSAGE");
		if(msgInfo != null){
			DimConst.PUB_SHOPID = msgInfo.getShopID();
		}
		DimConst.PUB_CACHEPATH = SystemComm.getPubCachePath(DimConst.PUB_SHOPID);
		DimConst.IMECode = SystemComm.getIMECode(this);
		if (!SystemComm.readPubVar())
			// 如果公共变量读取失败，显示提示信息
			SystemComm.showHint(this, "读取系统公共变量失败!");
		// The Handler is created on the main thread here, so iniVars later runs on that thread,
		// one second after the layout is set.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				iniVars();
			}
		}, 1000);

	}

	/** 删除所有的文件(houses.xml除外) */
	public void deleteFile(File file) {
		// Recurses into directories and skips children named houses.xml; a directory is itself
		// deleted only when listFiles returns null or no entries, so one with children is left in
		// place.
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
			} else {
				for (int i = 0; i < childFiles.length; i++) {
					if (!childFiles[i].getName().equals("houses.xml")) {
						deleteFile(childFiles[i]);
					}
				}
			}
		}
	}

	protected void iniVars() {
		
		// Fresh lists mean getPList, getClassList and getAction append to empty lists; the message
		// and cart lists are replaced again by the XML reads below.
		DimConst.newPList = new ArrayList<TProductInfo>();
		DimConst.spePList = new ArrayList<TProductInfo>();
		DimConst.starPList = new ArrayList<TProductInfo>();
		DimConst.CList = new ArrayList<TClassInfo>();
		DimConst.msgList = new ArrayList<TMsgInfo>();
		DimConst.buycarList = new ArrayList<TBuycarInfo>();
		DimConst.actionList = new ArrayList<TActionInfo>();
		DimConst.imgCache = new TImgCache();

		pBar = (ProgressBar) findViewById(R.id.progressbar);
		// Each of the twelve counted steps moves the bar by one through AddProgress.
		pBar.setMax(mMaxStep);
		if(bNetWork){
			getVersionType();
		}
		if(bNetWork){
			getAdvertImgID(DimConst.OpenAdvImgPos);
		}
		if(bNetWork){
			getAdvertImgID(DimConst.RollAdvImgID1Pos);
		}
		if(bNetWork){
			getAdvertImgID(DimConst.RollAdvImgID2Pos);
		}
		if(bNetWork){
			getAdvertImgID(DimConst.RollAdvImgID3Pos);
		}
		if (bNetWork) {
			// Layout read by getPList: [0] type picking the target list, [1] shop ID, [2] index,
			// [3] count, [4] to [6] the "1"/"0" flags for new, isDisP and star, [7] class ID. This
			// request sets only the new flag.
			String[] sParams_New = new String[] {	
				String.valueOf(DimConst.TYPE_NEWP),
				String.valueOf(DimConst.PUB_SHOPID), "1",
				String.valueOf(DimConst.NewCell_Count), "1", "0", "0", "0",};
			getPList(sParams_New);// 获取新品列表
		}
		if (bNetWork) {
			String[] sParams_Spe = new String[] {
				String.valueOf(DimConst.TYPE_SPEP),
				String.valueOf(DimConst.PUB_SHOPID), "1",
				String.valueOf(DimConst.SpecialCount), "0", "1", "0", "0",};
			getPList(sParams_Spe);
		}
		if (bNetWork) {
			String[] sParams_Star = new String[] {
				String.valueOf(DimConst.TYPE_STARP),
				String.valueOf(DimConst.PUB_SHOPID),
				"1",
				String.valueOf(DimConst.NewCell_TodayCount), "0", "0", "1",
				"0",};
			getPList(sParams_Star);
		}
		if (bNetWork) {
			getClassList(DimConst.PUB_SHOPID);// 获取商品分类
		}
		if (bNetWork) {
			getAction(DimConst.PUB_SHOPID);//获取促销活动
		}
		if (bNetWork) {
			// Local reads, not counted in mStep; they run only while the network flag is still
			// set.
			DimConst.msgList = TMsgInfo.readMsgListFromXML();// 读取消息列表
		}
		if (bNetWork) {
			DimConst.buycarList = TBuycarInfo.readBuyCarListFromXML();// 读取购物车
		}
		if(bNetWork){
			getVipInfo(DimConst.PUB_SHOPID,SystemComm.getIMECode(Login.this));
		}
		if(bNetWork){
			getShopInfo(DimConst.PUB_SHOPID);
		}
		if (!bNetWork) {
			// 如果联网失败，显示提示信息
			pBar.setProgress(0);
			tvTitle = (TextView) findViewById(R.id.tvTitle);
			tvTitle.setText("数据获取错误，请检查网络连接！");
		}
	}
	//获取店铺信息
	private void getShopInfo(int shopId){
		WaitingDialog wDialog = new WaitingDialog(this, "");
		// The one-element array lets the anonymous callback hand its reply back. It is read as
		// soon as showDialog returns, so the callback must have finished by then; the other
		// request methods use the same pattern.
		final String[] sResult = {""};
		wDialog.showDialog(false, new WaitingDialog.ProgressCallBack() {
			@Override
			public void action(){
				sResult[0] = CloudFunction.getShopInfo(DimConst.PUB_SHOPID);
			}
		});
		if ("".equals(sResult[0])) {
			bNetWork = false;
		} else {// 联网取数据成功
			try {
				JSONObject sJson = new JSONObject(sResult[0]);
				Integer iResult = Integer.valueOf(sJson.getInt("Err"));
				if (iResult == 0) {// 返回结果正确，读取JSON数组
					JSONArray sJsonArray = sJson.getJSONArray("Data");
					// Only the first element of Data is used; if it fails to parse,
					// DimConst.shopInfo keeps its earlier value.
					JSONObject shopJson = sJsonArray.getJSONObject(0);
					TShopInfo sInfo = new TShopInfo();
					if(sInfo.getInfoFromJson(shopJson)){
						DimConst.shopInfo = sInfo;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				SystemComm.showHint(this, "获取店铺信息失败");
			}
			// Counted even after a parse error; as the last step in iniVars it is normally the one
			// that brings mStep to 12.
			AddProgress();
			if (mStep == mMaxStep) {
				showMainActivity();
			}
		}
	}
	/** 获取会员信息 **/
	private void getVipInfo(final int ShopID,final String sImeCode){
		WaitingDialog wDialog = new WaitingDialog(this, "");
		final String[] sResult = {""};		
		wDialog.showDialog(false, new WaitingDialog.ProgressCallBack() {
			@Override
			public void action() {
				sResult[0] = CloudFunction.getVipInfoByIMEICode(ShopID,sImeCode);
			}
		});
		if ("".equals(sResult[0])) {
			bNetWork = false;
		} else {
			try {
				JSONObject vipObject = new JSONObject(sResult[0]);
				int iResult = Integer.valueOf(vipObject.getInt("Err"));
				if (iResult == 0) {// 返回结果正确，读取JSON数组
					JSONArray jArray = vipObject.getJSONArray("Data");
					// An empty Data array still gives a blank TVipInfo, so later code sees an
					// object rather than the old one.
					if (jArray.length() == 0) {// 无会员信息
						DimConst.vipInfo = new TVipInfo();
					} else {// 读出会员信息
						TVipInfo vipInfo;
						// Each entry that parses overwrites the previous one, so the last valid
						// entry wins; with three entries where only the first two parse, the
						// second is kept.
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject vipJsonObject = jArray.getJSONObject(i);
							vipInfo = new TVipInfo();
							if (vipInfo.getInfoFromJSON(vipJsonObject))// 取会员信息
								DimConst.vipInfo = vipInfo;
						}
					}
				}
			} catch (Exception e) {
				SystemComm.showHint(this, "从云端获取会员失败!");
			}
			// Counted after the hint for a bad reply too, so the run can still reach mMaxStep.
			AddProgress();
			if (mStep == mMaxStep) {
				showMainActivity();
			}
		}
	}
	private void getVersionType() {
		WaitingDialog wDialog = new WaitingDialog(this, "");
		final String[] sResult = {""};
		wDialog.showDialog(false, new WaitingDialog.ProgressCallBack() {
			@Override
			public void action() {
				sResult[0] = CloudFunction.getSysValue(DimConst.PUB_SHOPID,"VersionType");
			}
		});
		if ("".equals(sResult[0])) {
			bNetWork = false;
		} else {// 联网取数据成功
			try {
				JSONObject json = new JSONObject(sResult[0]);
				Integer iResult = Integer.valueOf(json.getInt("Err"));
				if (iResult == 0) {// 返回结果正确，读取JSON数组
					JSONArray jArray = json.getJSONArray("Data");
					json = jArray.getJSONObject(0);
					// SysValue comes as a string and is parsed as an integer; a non-zero Err sets
					// APP_VERSION to 0 instead.
					DimConst.APP_VERSION = Integer.valueOf(json.getString("SysValue"));					
				} else {// 返回结果异常
					DimConst.APP_VERSION = 0;
					SystemComm.showHint(this, "获取应用类型失败！");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				SystemComm.showHint(this, "获取应用类型失败");
			}
			AddProgress();
			if (mStep == mMaxStep) {
				showMainActivity();
			}
		}
	}
	private void getAdvertImgID(final int imgPos) {
		WaitingDialog wDialog = new WaitingDialog(this, "");
		final int[] iResult = new int[1];
		wDialog.showDialog(false, new WaitingDialog.ProgressCallBack() {
			@Override
			public void action() {
				iResult[0] = CloudFunction.getAdvertImgID(DimConst.PUB_SHOPID, imgPos);		
			}
		});
		// An ID of 0 counts the step and stops the whole run. An ID equal to the one stored for
		// that slot counts the step and skips the download. Example: stored OpenAdvImgID 5 and
		// reply 5 skips it; reply 7 calls getAdvertImg with 7, which counts the step once the
		// image arrives.
		boolean bDownLoad = true;
		if(iResult[0] == 0){
			SystemComm.showHint(this, "获取图片ID失败,请检查网络!");
			AddProgress();			
			bDownLoad = false;
			bNetWork = false;
		}
		if(imgPos == DimConst.OpenAdvImgPos && iResult[0] == DimConst.OpenAdvImgID){
			AddProgress();
			bDownLoad = false;
		}
		if(imgPos == DimConst.RollAdvImgID1Pos && iResult[0] == DimConst.RollAdvImgID1){
			AddProgress();
			bDownLoad = false;
		}
		if(imgPos == DimConst.RollAdvImgID2Pos && iResult[0] == DimConst.RollAdvImgID2){
			AddProgress();
			bDownLoad = false;
		}
		if(imgPos == DimConst.RollAdvImgID3Pos && iResult[0] == DimConst.RollAdvImgID3){
			AddProgress();
			bDownLoad = false;
		}	
		// Checked before any download, since this slot may already have been counted above.
		if (mStep == mMaxStep) {
			showMainActivity();
		} else {		
			if(bDownLoad == true){
				getAdvertImg(imgPos,iResult[0]);
			}
		}
	}
	private void getAdvertImg(int imgPos,final int imgID){
		WaitingDialog wDialog = new WaitingDialog(this, "");
		final String[] sResult = {""};
		wDialog.showDialog(false, new WaitingDialog.ProgressCallBack() {
			@Override
			public void action() {
				sResult[0] = CloudFunction.getAdvertImg(imgID);
			}
		});
		// The stored ID is updated only after a non-empty reply, so a failed download is tried
		// again on the next start. An empty reply is a network failure, as in the other steps.
		if (sResult[0] == null || sResult[0].length() == 0) {
			bNetWork = false;
		} else {// 联网取数据成功
			// Each slot has a fixed file name, so a new image for the slot overwrites the old
			// file.
			String sFileName = "";
			if(imgPos == DimConst.OpenAdvImgPos){
				sFileName = "OpenAdvImgPos.jpg";
				DimConst.OpenAdvImgID = imgID;
			}else if(imgPos == DimConst.RollAdvImgID1Pos){
				sFileName = "RollAdvImgID1Pos.jpg";
				DimConst.RollAdvImgID1 = imgID;
				
			}else if(imgPos == DimConst.RollAdvImgID2Pos){
				sFileName = "RollAdvImgID2Pos.jpg";
				DimConst.RollAdvImgID2 = imgID;
				
			}else if(imgPos == DimConst.RollAdvImgID3Pos){
				sFileName = "RollAdvImgID3Pos.jpg";
				DimConst.RollAdvImgID3 = imgID;	
			}
			// The reply text is Base64 and is decoded to raw image bytes before being written.
			byte[] imgData = Base64.decode(sResult[0].getBytes(), Base64.DEFAULT);
			SystemComm.writeImageToDisk(imgData,sFileName);	
			AddProgress();
			if (mStep == mMaxStep) {
				showMainActivity();
			}
		}
	}
	private void getClassList(final int ShopID) {
		WaitingDialog wDialog = new WaitingDialog(this, "");
		final String[] sResult = {""};
		wDialog.showDialog(false, new WaitingDialog.ProgressCallBack() {
			@Override
			public void action() {
				sResult[0] = CloudFunction.getPClass(ShopID);
			}
		});
		if ("".equals(sResult[0])) {
			bNetWork = false;
		} else {// 联网取数据成功
			if (sResult[0].length() == 0)
				// 未取到商品类别
				SystemComm.showHint(this, "获取商品类别失败(与服务器通讯)!");
			try {
				JSONObject jObj = new JSONObject(sResult[0]);
				int iResult = jObj.getInt("Err");
				if (iResult == 0) {// 返回结果正确，读取JSON数组
					JSONArray jArr = jObj.getJSONArray("Data");
					TClassInfo c;
					// A failing entry shows a hint but does not stop the loop; the entries that
					// parse are still appended to CList.
					for (int i = 0; i < jArr.length(); i++) {
						JSONObject cObject = jArr.getJSONObject(i);
						c = new TClassInfo();
						if (c.getInfoFromJson(cObject))
							DimConst.CList.add(c);
						else
							SystemComm.showHint(this, "解析商品类别失败");
					}
				} else
					SystemComm.showHint(this, "获取商品类别失败(服务器返回结果异常)!");
			} catch (Exception e) {
				e.printStackTrace();
			}
			AddProgress();
			if (mStep == mMaxStep) {
				showMainActivity();
			}
		}
	}

	private void getPList(final String[] params) {
		WaitingDialog wDialog = new WaitingDialog(this, "");
		final String[] sResult = {""};
		wDialog.showDialog(false, new WaitingDialog.ProgressCallBack() {
			@Override
			public void action() {
				int iShopID = Integer.valueOf(params[1]);
				int iIndex = Integer.valueOf(params[2]);
				int iStep = Integer.valueOf(params[3]);
				boolean isNewP = params[4].equals("1");
				boolean isDisP = params[5].equals("1");
				boolean isStarP = params[6].equals("1");
				int iClassID = Integer.valueOf(params[7]);
				sResult[0] = CloudFunction.getPList(iShopID, iIndex, iStep,
						isNewP, isDisP, isStarP, iClassID);
			}
		});
		if ("".equals(sResult[0])) {
			bNetWork = false;
		}else{// 联网取数据成功
			// iType picks which of the three lists receives the products, via getPListByType.
			int iType = Integer.valueOf(params[0]);
			if (sResult[0].length() > 0) {
				try {
					JSONObject jObj = new JSONObject(sResult[0]);
					Integer iResult = Integer.valueOf(jObj.getInt("Err"));
					if (iResult == 0) {// 返回结果正确，读取JSON数组
						JSONArray jArr = jObj.getJSONArray("Data");
						for (int i = 0; i < jArr.length(); i++) {
							JSONObject pObject = jArr.getJSONObject(i);
							int pID = pObject.getInt("p_id");
							// 如果商品还不存在
							ArrayList<TProductInfo> pList = SystemComm.getPListByType(iType);
							// Entries are skipped when their p_id is already in the target list.
							// Example: if p_id 12 is already present, a second entry with 12 is
							// ignored.
							if (!SystemComm.productExists(pList, pID)) {
								TProductInfo p = new TProductInfo();
								if (p.getSimpInfoFromJSON(pObject)) {
									pList.add(p);
								}
							}
						}
					} else
						// 如果返回码不正确
						SystemComm.showHint(this, "从云端获取商品资料失败!");
				} catch (JSONException e) {
					e.printStackTrace();
					SystemComm.showHint(this, "从云端获取商品资料失败!");
				}
				// Counted after a refusal or a bad reply too, so the run can still reach mMaxStep.
				AddProgress();
			}
			if (mStep == mMaxStep) {
				showMainActivity();
			}			
		}
	}
	
	private void getAction(final int ShopID){
		WaitingDialog wDialog = new WaitingDialog(this, "");
		final String[] sResult = {""};
		wDialog.showDialog(false, new WaitingDialog.ProgressCallBack() {
			@Override
			public void action() {
				sResult[0] = CloudFunction.getActionList(ShopID);
			}
		});
		if ("".equals(sResult[0])) {
			bNetWork = false;
		}else{
			try{
				JSONObject actObject = new JSONObject(sResult[0]);
				int iResult = actObject.getInt("Err");
				if (iResult == 0) {// 返回结果正确，读取JSON数组
					// Only promotions that parse are appended; any exception drops the rest and
					// shows a single hint, but the step is still counted.
					JSONArray jArray = actObject.getJSONArray("Data");
					for(int i = 0; i < jArray.length(); i ++){
						JSONObject actJsonObject = jArray.getJSONObject(i);
						TActionInfo actionInfo = new TActionInfo();
						if(actionInfo.getInfoFromJSON(actJsonObject))//取促销活动信息
							DimConst.actionList.add(actionInfo);
					}
				}
			}catch(Exception e){
				SystemComm.showHint(this, "从云端获取活动失败!");
			}
			AddProgress();
			if (mStep == mMaxStep) {
				showMainActivity();
			}	
		}
	}
	
	protected void AddProgress() {
		// Called once per counted step; the bar mirrors mStep, whose maximum was set to mMaxStep
		// in iniVars.
		mStep++;
		pBar.setProgress(mStep);
	}

	protected void showMainActivity() {
		// Public variables are saved before MainActivity starts. The MESSAGE extra received here
		// is passed on, and finish removes this screen from the back stack.
		SystemComm.writePubVar(this);
		Intent mainIntent = new Intent(this, MainActivity.class);		
		mainIntent.putExtra("MESSAGE", msgInfo);
		startActivity(mainIntent);
		finish();
	}
}
