/*
 * Shows the shared cart list DimConst.buycarList, lets the user tick lines, change quantities or
 * remove lines, and keeps the two money totals current. Every change goes through the adapter's
 * notifyDataSetChanged, which recomputes the totals before redrawing. Pressing settle checks the
 * member, puts the ticked product ids into JSON, and asks the cloud which of them changed. It then
 * either downloads and swaps in fresh product data, or opens the settle screen for the app
 * version. The cart is written to XML on pause and after each refresh.
 */
package com.lanverio.hdcloudbuy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanverio.cloud.CloudFunction;
import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;
import com.lanverio.control.WaitingDialog;
import com.lanverio.data.TBuycarInfo;
import com.lanverio.data.TProductInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuyCar extends Activity {
	//标题控制
	protected LinearLayout llTitle;
	protected TextView tvTitle;
	protected ImageView imgTLeft,imgTRight;
	//控件定义
	protected ListView lvBuyCar;
	protected Button btnSettle;
	protected CheckBox chkAll;
	protected TextView tvAllMoney,tvSelMoney;
	private LayoutInflater inflater;
	/**
	 * Its notifyDataSetChanged also refreshes the totals, so list changes should go through it
	 * rather than through the base class alone.
	 */
	private BuyCarAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_buycar);
		// Must run before RefreshForm, because setClick and reCalTotals use the views and the
		// adapter found here.
		iniResource();
		RefreshForm();
	}

	protected void RefreshForm(){
		tvTitle.setText("购物车");
		setClick();
		reCalTotals();
	}
	
	@Override
	protected void onPause() {
		// Saves the cart on every pause, so quantity, tick and removal changes made here persist
		// even if the process is later killed.
		TBuycarInfo.writeBuyCarListToXML();//退至后台时,写入XML
		super.onPause();
	}
	
	/**
	 * Builds {"Data":[{"p_id":..,"ModifyDate":..},...]} from ticked lines only, and returns ""
	 * only if building throws. With nothing ticked it still returns {"Data":[]}, so callers count
	 * ticked lines first.
	 */
	protected String getBuyCarJson(){
		String sResult = "";
		try {
			JSONObject jsonObject = new JSONObject();
			JSONArray jArray = new JSONArray();
			for (int i=0;i<DimConst.buycarList.size();i++){
				TBuycarInfo buycarInfo = DimConst.buycarList.get(i);
				if (buycarInfo.getSettled()){
					JSONObject jOne = new JSONObject();
					String sModifyDate = buycarInfo.getProductInfo().getSmallImgModifyDate();
					jOne.put("p_id", buycarInfo.getProductInfo().getP_ID());
					jOne.put("ModifyDate", sModifyDate);
					jArray.put(jOne);
				}
			}
			jsonObject.put("Data", jArray);
			sResult = jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sResult;
	}
	//说明:去作收银
	protected void setClick(){
		btnSettle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // Without a valid member the user is only offered registration, and the register
				 // screen opens only for APP_VERSION 0 or 1. Settlement is not attempted.
				 if (DimConst.vipInfo.isValid()==false){
					 if (SystemComm.OkCancelDlg(BuyCar.this, "系统提示", "没有找到会员信息,是否注册?")==DimConst.ID_OK){
						if (DimConst.APP_VERSION==0){
							Intent intent = new Intent(BuyCar.this,VipDetail.class);
							intent.putExtra("TYPE", VipDetail.TYPE_NEW);
							startActivity(intent);
						}else if (DimConst.APP_VERSION==1){
							Intent intent = new Intent(BuyCar.this,VipDetail_PF.class);
							intent.putExtra("TYPE", VipDetail_PF.TYPE_NEW);
							startActivity(intent);
						}
					 }
				 }else{//会员信息有效
					 if (DimConst.vipInfo.getState()==0){//0:有效
						 // Counts ticked lines so an empty selection stops here instead of sending
						 // an empty list to the cloud.
						 int iSettledCount = 0;
						 for (int i=0;i<DimConst.buycarList.size();i++){
							 if (DimConst.buycarList.get(i).getSettled()) iSettledCount++;
						 }
						 if (iSettledCount==0){
							 SystemComm.showHint(BuyCar.this, "未勾选结算商品,请先选择");
							 return;
						 }else{
							 String sJson = getBuyCarJson();//获取购物车的先关信息
							 if (sJson.equals("")){
								 SystemComm.showHint(BuyCar.this, "生成商品更新列表失败..");
								 return;
							 }else{//获取云端商品更新明细
								 checkAndGetModP(sJson);
							 }
						 }
					 }else{
						 SystemComm.showHint(BuyCar.this, "会员状态异常,请联系店铺");
					 }
				 }
			}
		});
		
		chkAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies the box state to every line. It reads the state after the click has
				// toggled it, so the lines take the new value.
				boolean bSel = ((CheckBox)v).isChecked();
				for (int i=0;i<DimConst.buycarList.size();i++){
					DimConst.buycarList.get(i).setSettled(bSel);
				}
				adapter.notifyDataSetChanged();
			}
		});
		
		lvBuyCar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes buycarList directly, which holds because the adapter shows
				// that list in its own order.
				int iPID = DimConst.buycarList.get(position).getProductInfo().getP_ID();
				Intent intent = new Intent(BuyCar.this,ProductDetail.class);
				intent.putExtra("PID", iPID);
				startActivity(intent);
			}
		});
	}
	
	protected void iniResource(){
		//设置标题
		llTitle = (LinearLayout)findViewById(R.id.LLTitle);
		// Title views are searched inside the title layout, not the whole screen.
		tvTitle = (TextView)llTitle.findViewById(R.id.tvTitle);
		imgTLeft = (ImageView)llTitle.findViewById(R.id.IVLeft);
		imgTRight = (ImageView)llTitle.findViewById(R.id.IVRight);
		//控件
		lvBuyCar = (ListView)findViewById(R.id.lvBuyCar);
		chkAll = (CheckBox)findViewById(R.id.chkAll);
		tvSelMoney = (TextView)findViewById(R.id.tvSelMoney);
		tvAllMoney = (TextView)findViewById(R.id.tvAllMoney);
		btnSettle = (Button)findViewById(R.id.btnSettle);
		//适配器
		inflater = LayoutInflater.from(BuyCar.this);
		adapter = new BuyCarAdapter();
		lvBuyCar.setAdapter(adapter);
	}
	
	/**
	 * Each line adds DisPrice times BuyCount to the overall total, and to the selected total only
	 * when ticked. Example: DisPrice 12.5 with count 2 adds 25 to "合计", and adds 25 to "总额" only
	 * if that line is ticked. SystemComm.add and mul do the float arithmetic.
	 */
	public void reCalTotals(){
		float fSelMoney = 0,fAllMoney = 0;
		float fPrice,fOneMoney;
		for (int i=0;i<DimConst.buycarList.size();i++){
			fPrice = DimConst.buycarList.get(i).getProductInfo().getDisPrice();
			fOneMoney = SystemComm.mul(fPrice, DimConst.buycarList.get(i).getBuyCount());
			fAllMoney = SystemComm.add(fAllMoney, fOneMoney);
			if (DimConst.buycarList.get(i).getSettled()){
				fSelMoney = SystemComm.add(fSelMoney, fOneMoney);
			}
		}
		tvAllMoney.setText("合计:  ￥"+String.valueOf(fAllMoney));
		tvSelMoney.setText("总额:  ￥"+String.valueOf(fSelMoney));
	}
	
	protected class BuyCarAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return DimConst.buycarList.size();
		}
		@Override
		public Object getItem(int position) {
			return DimConst.buycarList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public void notifyDataSetChanged() {
			// Totals are recomputed before the redraw, so every tick, quantity change, removal or
			// refresh updates both sums in one call.
			reCalTotals();
			super.notifyDataSetChanged();
		}
		//位置,控件,组控件
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//判断需要初始化?
			if (convertView==null){
				// A recycled row keeps its old image, visibility and strike-through state, which
				// is why the branches below set both cases.
				convertView = inflater.inflate(R.layout.adapter_buycar_list, null);
			}
			//初始化
			CheckBox chkOne = (CheckBox)convertView.findViewById(R.id.chkOne);
			final ImageView ivPImage = (ImageView)convertView.findViewById(R.id.ivPImage);
			TextView tvPName = (TextView)convertView.findViewById(R.id.tvPName);
			TextView tvNowPrice = (TextView)convertView.findViewById(R.id.tvNowPrice);
			TextView tvOrgPrice = (TextView)convertView.findViewById(R.id.tvOrgPrice);
			TextView tvDis = (TextView)convertView.findViewById(R.id.tvDis);
			TextView tvSub = (TextView)convertView.findViewById(R.id.tvSub);
			TextView tvCount = (TextView)convertView.findViewById(R.id.tvCount);
			TextView tvAdd = (TextView)convertView.findViewById(R.id.tvAdd);
			//填充数据
			final int iPos = position;
			TProductInfo p = DimConst.buycarList.get(position).getProductInfo();
			chkOne.setChecked(DimConst.buycarList.get(position).getSettled());
			//加载图片
			Bitmap bitmap = SystemComm.getImageFromDisk(p.getSmallImgFileName(), SystemComm.dip2px(BuyCar.this, 100));
			if (bitmap!=null){
				ivPImage.setImageBitmap(bitmap);
			}else{//行可能被复用,无图片时清空
				ivPImage.setImageBitmap(null);
			}
			//更新状态
			tvPName.setText(p.getPName());
			float fPrice = p.getDisPrice();
			float fOldPrice = p.getPrice();
			float fDiscount = p.getDiscount();
			tvNowPrice.setText("￥"+SystemComm.getFormatedString(fPrice));
			tvOrgPrice.setText("￥"+SystemComm.getFormatedString(fOldPrice));
			tvDis.setText(SystemComm.getFormatedString(fDiscount)+"折");
			tvCount.setText(String.valueOf(DimConst.buycarList.get(position).getBuyCount()));
			if (fPrice<fOldPrice){//有打折
				tvOrgPrice.setVisibility(View.VISIBLE);
				tvDis.setVisibility(View.VISIBLE);
				// Adds strike-through to the original price while keeping the paint's other flags.
				tvOrgPrice.getPaint().setFlags(tvOrgPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}else{//行可能被复用,无打折时隐藏原价和折扣
				tvOrgPrice.setVisibility(View.GONE);
				tvDis.setVisibility(View.GONE);
			}
			//事件,checkbox
			chkOne.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox ckBox = (CheckBox)v;
					DimConst.buycarList.get(iPos).setSettled(ckBox.isChecked());
					notifyDataSetChanged();
				}
			});
			//事件,数量减1
			tvSub.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int iNowCount = DimConst.buycarList.get(iPos).getBuyCount();
					// Quantity never goes below 1. At 1 the minus button asks to delete the line
					// instead, and if the user cancels, the count stays 1. Example: 3 becomes 2,
					// while 1 becomes a removal prompt.
					if (iNowCount==1){//已经减成1个了,想去除
						if (SystemComm.OkCancelDlg(BuyCar.this, "提示信息", "确认要从购物车中删除此商品么?")==DimConst.ID_OK){
							DimConst.buycarList.remove(iPos);
						}
					}else{
						iNowCount--;
						DimConst.buycarList.get(iPos).setBuyCount(iNowCount);
					}
					// Called on both paths so a removal shifts the rows and the totals drop that
					// line's amount.
					notifyDataSetChanged();
				}
			});
			//事件,数量加1
			tvAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int iNowCount = DimConst.buycarList.get(iPos).getBuyCount();
					iNowCount++;
					DimConst.buycarList.get(iPos).setBuyCount(iNowCount);
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}
	
	
	protected void checkAndGetModP(String sPList){
		//1 等待对话框中从云端获取更新列表
		final WaitingDialog wDialog = new WaitingDialog(this,"正在检查商品,请稍候");
		// One-element array so the anonymous callback can assign the reply. It is read as soon as
		// showDialog returns.
		final String[]  sResult = {""};
		wDialog.showDialog(true, new WaitingDialog.ProgressCallBack() {
			@Override
			public void action() {
				sResult[0] = CloudFunction.getModPList(DimConst.PUB_SHOPID, sPList);
			}
		});
		//2 处理结果
		if (sResult[0].equals("")){
			SystemComm.showHint(BuyCar.this,"从云端获取更新列表失败,请重试!");
		}else{
			try{
				JSONObject jsonObject = new JSONObject(sResult[0]);
				int iResult = jsonObject.getInt("Err");
				if (iResult==0){//成功
					JSONArray jArray = jsonObject.getJSONArray("Data");
					// A non-empty Data array lists products whose cloud data differ from the
					// cart's copies. If the user declines, nothing happens and the settle screen
					// is not opened. An empty array means the cart is current, so settlement
					// opens.
					if (jArray.length()>0){
						if (SystemComm.OkCancelDlg(this,"提示信息", "购物车中部分商品需要更新,是否继续?")==DimConst.ID_OK){
							// Joins the returned ids into "a,b,c" and splits that string back into
							// an array for downBuyCarP.
							String sPid = "";
							for (int i=0;i<jArray.length();i++){
								if (sPid.length()==0){
									sPid = jArray.getJSONObject(i).getString("p_id");
								}else{
									sPid = sPid + "," + jArray.getJSONObject(i).getInt("p_id");
								}//if
							}//for
							downBuyCarP(sPid.split(","));
						}
					}else{
						showSettleActivity();
					}
				}else{
					SystemComm.showHint(BuyCar.this,"云端返回数据异常,请重试!");
				}
			}catch (Exception e){
				e.printStackTrace();
				SystemComm.showHint(this,"数据异常,请重试!");
			}
		}
	}
	
	/**
	 * Fetches each id's product info inside the waiting dialog, then parses every reply. Any reply
	 * with nonzero Err, or one that fails to parse, ends with a hint before refreshBuyCar runs.
	 * Updates are therefore applied all together or not at all. After a refresh the settle screen
	 * is not opened here, so the user presses settle again.
	 */
	private void downBuyCarP(String[] split) {
		final WaitingDialog wDialog = new WaitingDialog(this,"正在下载更新商品,请稍候");
		final ArrayList<String> sPList = new ArrayList<String>();
		wDialog.showDialog(true, new WaitingDialog.ProgressCallBack() {
			@Override
			public void action() {
				for (int i=0;i<split.length;i++){
					int iPid = Integer.valueOf(split[i]);
					sPList.add(CloudFunction.getPInfo(DimConst.PUB_SHOPID,iPid));
				}
			}
		});
		//2 数据回来检查结果
		if (sPList.size()!=0){
			try{//1 解析json
				ArrayList<TProductInfo> pList = new ArrayList<TProductInfo>();
				JSONObject pJson;
				for (int i=0;i<sPList.size();i++){
					pJson = new JSONObject(sPList.get(i));
					Integer iResult = pJson.getInt("Err");
					if (iResult==0){
						TProductInfo pInfo = new TProductInfo();
						if (pInfo.getCompleteInfoFromJson(pJson)){
							pList.add(pInfo);
						}else{
							SystemComm.showHint(BuyCar.this,"商品信息解析异常,请重试!");
							return;
						}
					}else{
						//说明找到数据异常了
						SystemComm.showHint(BuyCar.this,"获取商品信息异常,请重试!");
						return;
					}
				}
				if (pList.size()>0) //购物车刷新
					refreshBuyCar(pList);
			}catch (Exception e){
				SystemComm.showHint(this, "商品信息更新异常,请重试");
			}
		}
	}
	
	/**
	 * Replaces the product data of matching cart lines and skips ids no longer in the cart. It
	 * then saves the cart and redraws, so the totals use the new prices.
	 */
	public void refreshBuyCar(ArrayList<TProductInfo> pList){
		for (int i=0;i<pList.size();i++){
			TProductInfo p = pList.get(i);
			int iIndex = getIndexFromBuyCar(p.getP_ID());
			if (iIndex>=0){
				DimConst.buycarList.get(iIndex).setProductInfo(p);
			}
		}
		TBuycarInfo.writeBuyCarListToXML();
		adapter.notifyDataSetChanged();
	}
	
	//在购物车中查找商品位置,未找到返回-1
	protected int getIndexFromBuyCar(int p_ID){
		int iResult = -1;
		for (int i=0;i<DimConst.buycarList.size();i++){
			if (DimConst.buycarList.get(i).getProductInfo().getP_ID()==p_ID){
				iResult = i;
				break;
			}
		} 
		return iResult;
	}
	
	
	public void showSettleActivity(){
		// Both branches use request code 1, which onActivityResult checks. Any other APP_VERSION
		// opens nothing.
		switch(DimConst.APP_VERSION){
		case 0:
			Intent intent = new Intent(BuyCar.this,Settle_PT.class);
			startActivityForResult(intent,1);
			break;
		case 1:
			Intent intent2 = new Intent(BuyCar.this,Settle_PF.class);
			startActivityForResult(intent2, 1);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The list is redrawn only when the settlement screen returns its RESULT_OK.
		if (requestCode==1 && resultCode==Settle.RESULT_OK){
			// Goes through the adapter override, so the totals are recomputed along with the list.
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
