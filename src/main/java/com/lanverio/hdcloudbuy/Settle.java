/*
 * Shows the checkout screen for the settled rows of the shared cart in DimConst.buycarList, lets
 * the user pick a delivery type and cash tickets, and uploads the order. onCreate binds the views,
 * then refreshForm filters the cart, sums the total and wires the click handlers. State travels in
 * view tags: the delivery index on tvSendType, the chosen ticket list on tvTicket and the
 * pre-ticket total on tvAllMoney. On submit, errorExists runs first, doTicket appends ticket rows
 * to the adapter's list, each row becomes one JSON detail, and on success the matching rows leave
 * the shared cart and the activity finishes.
 */
package com.lanverio.hdcloudbuy;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanverio.cloud.CloudFunction;
import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;
import com.lanverio.control.WaitingDialog;
import com.lanverio.data.TBillInfo;
import com.lanverio.data.TBuycarInfo;
import com.lanverio.data.TProductInfo;
import com.lanverio.data.TTicket;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settle extends Activity{
	/**
	 * Hides Activity.RESULT_OK (which is -1), so setResult(RESULT_OK) in this class and its
	 * subclasses hands 1 back to the caller.
	 */
	public static final int RESULT_OK=1;
	
	/**
	 * Its list is exactly what gets submitted, including any ticket rows doTicket adds.
	 */
	protected SettleAdapter adapter;//列表适配器
	
	protected LayoutInflater inflater;
	
	//标题栏
	protected LinearLayout llTitle;
	protected TextView tvTitle;
	protected ImageView imgTLeft; 	
	protected ImageView imgTRight;
	
	//用户信息
	protected RelativeLayout rlVip;
	protected TextView tvVipName;
	protected TextView tvVipTel;
	protected TextView tvVipAddress;
	
	protected ListView lvBuyCar;		//购物车列表
	protected LinearLayout llSendType;	//结帐方式的LinearLayout
	protected LinearLayout llTicket;	//现金券选择条的LinearLayout
	
	//现金卷Label和内容控件
	protected TextView tvTicketLabel;
	protected TextView tvTicket;
	
	//结帐方式Label和内容
	protected TextView tvSendTypeLabel;
	protected TextView tvSendType;
	
	protected EditText edtComment;		//顾客要求
	protected TextView tvAllMoney;		//结账金额
	
	protected Button btnSettle;			//结帐按钮

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settle);
		
		// iniResource must run before refreshForm, because refreshForm writes to the view fields
		// assigned here and the adapter's getView uses the inflater.
		this.iniResource();				//初始化控件资源
		this.refreshForm();				//刷新界面
	}
	
	/**
	 * 初始化控件资源
	 */
	protected void iniResource(){

		//标题栏
	    llTitle=(LinearLayout)this.findViewById(R.id.LLTitle);
	    tvTitle=(TextView)this.findViewById(R.id.tvTitle);
	    imgTLeft=(ImageView)this.findViewById(R.id.IVLeft);
	    imgTRight=(ImageView)this.findViewById(R.id.IVRight);
		
		//VIP信息
		rlVip=(RelativeLayout)this.findViewById(R.id.rlVip);
		tvVipName=(TextView)rlVip.findViewById(R.id.tvVipName);
		tvVipTel=(TextView)rlVip.findViewById(R.id.tvVipTel);
		tvVipAddress=(TextView)rlVip.findViewById(R.id.tvVipAddress);
		
		lvBuyCar=(ListView)findViewById(R.id.lvBuyCar);
		
		llSendType=(LinearLayout)this.findViewById(R.id.llSendType);
		// Both option rows reuse the ids tvLabel and tvValue, so each lookup is scoped to its own
		// row's layout.
		tvSendTypeLabel=(TextView)llSendType.findViewById(R.id.tvLabel);
		tvSendType=(TextView)llSendType.findViewById(R.id.tvValue);
		
		llTicket=(LinearLayout)this.findViewById(R.id.llTicket);
		tvTicketLabel=(TextView)llTicket.findViewById(R.id.tvLabel);
		tvTicket=(TextView)llTicket.findViewById(R.id.tvValue);
		
		//由于现金券的内容可能较多,加大现金券内容的权重
		LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)tvTicket.getLayoutParams();
		lp.weight=1.8f;
		tvTicket.setLayoutParams(lp);
		
		edtComment=(EditText)this.findViewById(R.id.edtComment);
		tvAllMoney=(TextView)this.findViewById(R.id.tvAllMoney);
		btnSettle=(Button)this.findViewById(R.id.btnSettle);
		
		inflater=LayoutInflater.from(this);  
	}
	
	/**
	 * 刷新界面显示
	 */
	protected void refreshForm(){
		//标题栏
		tvTitle.setText("确认订单");
		imgTLeft.setVisibility(View.INVISIBLE);
		imgTRight.setVisibility(View.INVISIBLE);
		
		// vipInfo is read without a null check, so a member must already be set before this screen
		// opens.
		tvVipName.setText(DimConst.vipInfo.getName());
		tvVipTel.setText(DimConst.vipInfo.getTel());
		tvVipAddress.setText(DimConst.vipInfo.getAddress());
		
		tvSendTypeLabel.setText("配送方式");
		tvSendType.setText("");  		//清空配送方式(之前选择的配送方式失效)
		tvSendType.setHint("请选择送货方式");
		// -1 means no delivery type is chosen; errorExists blocks submission on it, and the
		// chooser stores only 0 or 1.
		tvSendType.setTag(-1);  		//没有选择
		
		//现金卷控件初始化
		tvTicketLabel.setText("使用现金券");
		tvTicket.setText("");  			//清空现金券(之前选择的现金券作废)
		tvTicket.setHint("请选择现金券");
		// null means no tickets; onActivityResult later stores the chosen ArrayList<TTicket> here.
		tvTicket.setTag(null);  		//没有选择
		
		ArrayList<TBuycarInfo> pList=new ArrayList<TBuycarInfo>();
		
		//只保留标志位已经结帐的产品信息,并计算结算金额
		float fMoney=0;
		for(int i=0;i<DimConst.buycarList.size();i++){
			TBuycarInfo oneInfo=DimConst.buycarList.get(i);
			// Only settled rows are kept, and they are the same objects held by the shared cart.
			if(oneInfo.getSettled()){
				pList.add(oneInfo);
				// Sums discounted price times quantity, e.g. 12.5 x 2 plus 3 x 1 gives 28.
				fMoney=SystemComm.add(fMoney, SystemComm.mul(oneInfo.getProductInfo().getDisPrice(), oneInfo.getBuyCount()));
			}
		}
		
		adapter=new SettleAdapter(pList);		//初始化适配器
		lvBuyCar.setAdapter(adapter);
		
		tvAllMoney.setText("结算金额:  ￥ "+String.valueOf((fMoney)));
		// Kept as a Float so onActivityResult subtracts tickets from this original total, not from
		// the displayed text, and a new selection never compounds.
		tvAllMoney.setTag(fMoney);
		
		// setOnClickListener keeps one listener per view, so calling this on each refresh replaces
		// the handlers rather than stacking them.
		this.setClick();
	}
	
	/**
	 * 设置功能按钮事件
	 */
	protected void setClick(){
		rlVip.setOnClickListener(SystemComm.vipCenterClickListener);
		
		llSendType.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String[] sTypeList={"到店铺取货","送货上门","在线付款"};
				//送货方式通过弹出选择框选择
				int iResult=SystemComm.showComboBox(Settle.this, sTypeList, "请选择送货方式");
					
				// A negative result means nothing was picked; index 2 only shows a hint and leaves
				// the earlier text and tag unchanged.
				if(iResult>=0){
					//在线付款功能暂时无法使用,返回提示
					if(iResult==2){
						SystemComm.showHint(Settle.this, "在线付款功能暂时不能使用,请选择其他方式!");
					}else{
						tvSendType.setText(sTypeList[iResult]);
						tvSendType.setTag(iResult);		//tag放送货方式数据         
					}
				}
				
			}
		});
		
		btnSettle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Validation happens before doTicket, so a rejected attempt does not touch the
				// adapter's list.
				if(Settle.this.errorExists()) return;	//错误返回
				
				try{
					//将选择的现金券加入购物明细
					Settle.this.doTicket();
					
					JSONObject jsonAll=new JSONObject();
					JSONArray jsonArray=new JSONArray();
					
					for(int i=0;i<Settle.this.adapter.getCount();i++){
						TBuycarInfo buycarInfo=(TBuycarInfo)Settle.this.adapter.getItem(i);
						TBillInfo oneDetail=new TBillInfo();
						// The tag is 0 or 1 here, because errorExists has already rejected -1.
						oneDetail.setSendType((Integer)tvSendType.getTag());		//结帐方式
						oneDetail.setVipID(DimConst.vipInfo.getVipID());   	//VIP Id
						oneDetail.setPid(buycarInfo.getProductInfo().getP_ID()); //商品编号
						float fPrice=buycarInfo.getProductInfo().getPrice();	   //商品单价(零售价)
						float fQuantity=buycarInfo.getBuyCount();			   //商品数量
						float fDiscount=buycarInfo.getProductInfo().getDiscount(); //商品折扣
						float fDiscountprice=buycarInfo.getProductInfo().getDisPrice();  //零售价*折扣
						// e.g. price 0, discounted price 8, quantity 3 gives price 8, total 24 and
						// discount total 24.
						if(fPrice==0) fPrice=fDiscountprice;    //如果零售价=0,设成折扣后价格
						float fTotal=SystemComm.mul(fPrice, fQuantity);  //小计零售价
						float fDiscounttotal=SystemComm.mul(fDiscountprice, fQuantity);//小计零售价*折扣
						oneDetail.setQuantity(fQuantity);
						oneDetail.setPrice(fPrice);
						oneDetail.setTotal(fTotal);
						oneDetail.setDiscount(fDiscount);
						oneDetail.setDiscountprice(fDiscountprice);
						oneDetail.setDiscounttotal(fDiscounttotal);
						
						oneDetail.setComment(edtComment.getText().toString());      //顾客要求
						
						//商品编号为2时是现金券项目,加入现金券编号
						if(buycarInfo.getProductInfo().getP_ID()==2)						
							oneDetail.setTicketNo(buycarInfo.getProductInfo().getPNote());  //如果是现金券项目,填写现金券编号
						else
							oneDetail.setTicketNo("");    //非现金券项目
						
						JSONObject json=oneDetail.toJson();	   
						// A null detail aborts before any upload; the ticket rows stay in the list
						// and are stripped by doTicket on the next try.
						if(json!=null) 
							jsonArray.put(json);
						else{
							SystemComm.showHint(Settle.this, "生成单据数据失败,请重试!");
							return;
						}
					}
					
					// The upload body has the shape {"Data":[detail, ...]}.
					jsonAll.put("Data",jsonArray);
					
					int iResult=upDetail(jsonAll.toString());
					// Only count plus one counts as success, e.g. 3 rows (ticket rows included)
					// need a result of 4.
					if(iResult==Settle.this.adapter.getCount()+1){
						//提交后删除购物车对应数据
						for(int i=0;i<Settle.this.adapter.getCount();i++){
							// Removes the first shared-cart entry with the same product id; an id
							// that is not found returns -1 and is skipped.
							int iIndex=getBuyCarIndex(((TBuycarInfo)Settle.this.adapter.getItem(i)).getProductInfo().getP_ID());
							if(iIndex!=-1)
								DimConst.buycarList.remove(iIndex);	
						}
						
						SystemComm.showHint(Settle.this, "提交订单成功!");
						
						setResult(RESULT_OK);				//设置结果返回
			         	Settle.this.finish();
					}else if(iResult<0){
						SystemComm.showHint(Settle.this, "数据异常或网络错误,请重试!");
					}else{
						// Any other non-negative result is shown one-based, e.g. 1 reports row 2.
						SystemComm.showHint(Settle.this, "订单第"+String.valueOf(iResult+1)+"行提交失败,请重试!");    //发生错误,显示错误
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
				
			}
		});
		
		//现金券选择LinearLayout响应事件
		llTicket.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent;
				// Version 1 opens the PF ticket screen; 0 and any other value open the PT screen.
				switch(DimConst.APP_VERSION){
				case 0:
					intent=new Intent(Settle.this,CashTicket_PT.class);
					break;
					
				case 1:
					intent=new Intent(Settle.this,CashTicket_PF.class);
					break;
					
				default:
					intent=new Intent(Settle.this,CashTicket_PT.class);
					break;
				}
				
				//设置选择类型
				intent.putExtra("TYPE", CashTicket.TYPE_SEL);
				// Request code 1 is the one onActivityResult handles.
				startActivityForResult(intent, 1);
			}
		});
	}

	/**
	 * 将选择的现金券生成购物明细,加入列表
	 */
	protected void doTicket(){
		//先去掉上次提交时加入的现金券明细(商品编号2),重试时不重复加入
		for(int i=adapter.getBuyCarList().size()-1;i>=0;i--)
			if(adapter.getBuyCarList().get(i).getProductInfo().getP_ID()==2) adapter.getBuyCarList().remove(i);
		// The loop above walks backwards so each removal leaves the unvisited indexes valid; new
		// ticket rows are added only when a selection exists.
		if(tvTicket.getTag()!=null){
			// The tag is only ever null or the ArrayList<TTicket> set by onActivityResult, so this
			// unchecked cast matches.
			ArrayList<TTicket> tickets=(ArrayList<TTicket>)tvTicket.getTag();
			for(int i=0;i<tickets.size();i++){
				TTicket oneTicket=tickets.get(i);
				TBuycarInfo oneBuyCarInfo=oneTicket.toBuyCarInfo();
				adapter.getBuyCarList().add(oneBuyCarInfo);
			}
			
			// Redraws the list so the added ticket rows become visible.
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 是否存在错误
	 * @return true:有错误 false:无错误
	 */
	protected boolean errorExists(){
		//送货方式未选择时返回
		if((Integer)tvSendType.getTag()==-1){
			// -1 is the tag refreshForm sets until a delivery type is chosen.
			SystemComm.showHint(Settle.this, "请选择送货方式");
    		return true;
		}
		
		//如果使用了现金券,将购物车的每个商品进行判断,非现金券商品购物时返回提示
		//现金券的判断方式是Tag不为NULL,商品的允许现金券付款字段为0时不能使用
		if(tvTicket.getTag()!=null){		//现金券选择的数据在Tag中
			//即使一次性使用多张现金券(比如由多个现金券组合使用)也不能让非现金券的商品使用
			for(int i=0;i<adapter.getBuyCarList().size();i++){
				// Every row, including ticket rows left from an earlier attempt, must allow
				// tickets; the first row that does not stops the submit.
				TProductInfo p=adapter.getBuyCarList().get(i).getProductInfo();
				if(p.getTicketValid()==0){
					SystemComm.showHint(Settle.this, "购物车商品["+p.getPName()+"]不能使用" +
							"现金券,请删除该商品后重试");
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * 现金券选择后返回的回调方法
	 * @param requestCode 请求码,1为现金券选择
	 * @param resultCode 结果码,1为选择成功
	 * @param data 返回的现金券数据
	 */
	@Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
		// Only the ticket chooser started with request code 1 is handled, and only its result code
		// 1 means tickets were chosen.
		if(requestCode==1){
			if(resultCode==1){
				String sTicketNo="";
				float fTicketMoney=0;
				//在产品列表做列表显示
				ArrayList<TTicket> tickets=data.getParcelableArrayListExtra("TICKET");
				if(tickets!=null){
					for(int i=0;i<tickets.size();i++){
						// One line per ticket joined by newlines; Settle_PF sizes the view from
						// this line count.
						String sOneTicket="编号: "+tickets.get(i).getTicketNo()+"; 金额: "+tickets.get(i).getMoney();
						if(sTicketNo.equals(""))
							sTicketNo=sOneTicket;
						else
							sTicketNo=sTicketNo+"\n"+sOneTicket;
						
						fTicketMoney=fTicketMoney+(float)tickets.get(i).getMoney();
					}
					
					tvTicket.setText(sTicketNo);
					tvTicket.setTag(tickets);
					
					// Runs after setText so the subclass can measure the final text.
					resetTicketSize();		//调整现金券显示大小
					//结算金额减去现金券面值=剩余金额
					float fNowMoney=SystemComm.sub((Float)tvAllMoney.getTag(), fTicketMoney);
					// e.g. a total of 50 with tickets of 30 and 40 gives -20, which is shown as 0.
					fNowMoney=fNowMoney<0?0:fNowMoney;	//如果现金券超面值,剩余金额显示0元
					tvAllMoney.setText("结算金额:  ￥ "+String.valueOf(fNowMoney));
				}else{
					SystemComm.showHint(Settle.this, "获取现金券失败,请重试!");
				}
			}
		}
		
		// The superclass is called for every request, handled here or not.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Empty here; Settle_PF overrides it to resize the ticket row.
	 */
	protected void resetTicketSize(){
		//现金券可能多张,占用的大小不定,由子类在设置内容后调整显示大小
	}
	
	/**
	 * 获取购物车中商品编号的行号
	 * @param pid 商品编号
	 * @return -1:获取失败 0~?:行号
	 */
	protected int getBuyCarIndex(int pid){
		// Returns the first index whose product id matches.
		for(int i=0;i<DimConst.buycarList.size();i++){
			if(DimConst.buycarList.get(i).getProductInfo().getP_ID()==pid){
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * 上传订单明细
	 * @param sDetail 订单明细的信息
	 * @return 返回结果 <0表示数据异常或网络错误
	 */
	protected int upDetail(final String sDetail){
		WaitingDialog wDialog=new WaitingDialog(this, "正在上传订单,请稍候!");
		
		// An array lets the callback write the result; it starts at -1, which callers treat as a
		// data or network error.
		final int[] iResult={-1};
		wDialog.showDialog(true, new WaitingDialog.ProgressCallBack() {
			
			@Override
			public void action() {
				iResult[0]=CloudFunction.upBuyDetail(DimConst.PUB_SHOPID,sDetail);
			}
		});
		
		// Returns whatever the callback has stored by the time showDialog returns.
		return iResult[0];
	}
	
	/**
	 * 产品结算适配器
	 */
	protected class SettleAdapter extends BaseAdapter{
		/**
		 * The constructor keeps the list it is given without copying it, so edits through
		 * getBuyCarList change what is shown and submitted.
		 */
		private ArrayList<TBuycarInfo> buycarList;
		
		public SettleAdapter(ArrayList<TBuycarInfo> pList){
			this.buycarList=pList;
		}

		public ArrayList<TBuycarInfo> getBuyCarList() {
			return buycarList;
		}

		public void setBuyCarList(ArrayList<TBuycarInfo> buyList) {
			this.buycarList = buyList;
		}

		@Override
		public int getCount() {
			return buycarList.size();
		}

		@Override
		public Object getItem(int position) {
			return buycarList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row only when there is no recycled view to reuse.
			if(convertView==null){
				convertView=inflater.inflate(R.layout.adapter_settle_list, null);
			}
			
			TextView tvPName=(TextView)convertView.findViewById(R.id.tvPName);
			TextView tvNowPrice=(TextView)convertView.findViewById(R.id.tvNowPrice);
			TextView tvCount=(TextView)convertView.findViewById(R.id.tvCount);
			TextView tvTotal=(TextView)convertView.findViewById(R.id.tvTotal);
			
			TBuycarInfo buycarInfo=buycarList.get(position);
			String sPName=buycarInfo.getProductInfo().getPName();
			float fPrice=buycarInfo.getProductInfo().getDisPrice();
			int iBuyCount=buycarInfo.getBuyCount();
			// Each line total is the discounted price times the count, the same formula
			// refreshForm uses for the sum.
			float fTotal=SystemComm.mul(fPrice, iBuyCount);
			
			tvPName.setText(sPName);
			tvNowPrice.setText("￥ "+SystemComm.getFormatedString(fPrice));
			tvCount.setText("X"+iBuyCount);
			tvTotal.setText("="+SystemComm.getFormatedString(fTotal));
			
			return convertView;
		}
		
		
	}
	
	/**
	 * 上传购物订单的Task
	 */
	protected class UpDetailTask extends AsyncTask<String,Integer,Integer>{
		@Override
		protected void onPostExecute(Integer result) {
			// Applies the same result rule as the settle button: count plus one is success,
			// negative is an error, anything else names a row.
			if(result==adapter.getCount()+1){
				//提交后删除购物车对应数据
				for(int i=0;i<adapter.getCount();i++){
					int iIndex=getBuyCarIndex(((TBuycarInfo)adapter.getItem(i)).getProductInfo().getP_ID());
					if(iIndex!=-1)
						DimConst.buycarList.remove(iIndex);	
				}
				
				SystemComm.showHint(Settle.this, "提交订单成功!");
				
				setResult(RESULT_OK);				//设置结果返回
	         	finish();
			}else if(result<0){
				
				SystemComm.showHint(Settle.this, "数据异常或网络错误,请重试!");
			}else{
				SystemComm.showHint(Settle.this, "订单第"+String.valueOf(result+1)+"行提交失败,请重试!");    //发生错误,显示错误
			}
		}
		
		

		@Override
		protected Integer doInBackground(String... params) {
			//params[0]为上传订单JSON
			return CloudFunction.upBuyDetail(DimConst.PUB_SHOPID,params[0]);
		}

		
		
	}
	
}
