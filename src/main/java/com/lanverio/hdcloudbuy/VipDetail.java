/*
 * Shows one member record from the shared DimConst.vipInfo and lets the user either register a new
 * member or edit an existing one, depending on the "TYPE" intent extra. Tapping a row opens a
 * text-input, password, sex-choice or date dialog, and the typed value is written back into that
 * row. Save checks the form, builds a fresh TVipInfo, sends it as JSON through insOrUpVip, then
 * reloads the record by device code with getVipInfo and stores it back into DimConst.vipInfo. The
 * phone-link button looks up an existing member by phone and password and switches the form into
 * edit mode.
 */
package com.lanverio.hdcloudbuy;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanverio.cloud.CloudFunction;
import com.lanverio.control.DimConst;
import com.lanverio.control.InputText;
import com.lanverio.control.InputText_ConTel;
import com.lanverio.control.InputText_Password;
import com.lanverio.control.SystemComm;
import com.lanverio.control.WaitingDialog;
import com.lanverio.control.WaitingDialog.ProgressCallBack;
import com.lanverio.data.TVipInfo;

import java.util.Calendar;

import org.json.JSONObject;

public class VipDetail extends Activity {
	public static final int TYPE_NEW = 0;//新增
	public static final int TYPE_EDIT = 1;//编辑
	
	/**
	 * Decides the title, which rows show, how the invite-code row acts, and whether save registers
	 * or edits; it changes at run time when a phone link succeeds.
	 */
	private int iType = TYPE_EDIT;//标记是新增还是编辑
	
	protected LinearLayout llTitle;
	protected TextView tvTitle;
	protected Button btnSave;
	protected Button btnBack;
	
	protected LinearLayout llPcCardNo;
	protected TextView tvPcCardNoLabel;
	protected TextView tvPcCardNo;
	
	protected LinearLayout llName;
	protected TextView tvNameLabel;
	protected TextView tvName;
	
	protected LinearLayout llPassword;
	protected TextView tvPasswordLabel;
	protected TextView tvPassword;
	
	protected LinearLayout llTel;
	protected TextView tvTelLabel;
	protected TextView tvTel;
	
	protected LinearLayout llSex;
	protected TextView tvSexLabel;
	protected TextView tvSex;
	
	protected LinearLayout llBirthday;
	protected TextView tvBirthdayLabel;
	protected TextView tvBirthday;
	
	protected LinearLayout llAddress;
	protected TextView tvAddressLabel;
	protected TextView tvAddress;
	
	protected LinearLayout llInviteCode;
	protected TextView tvInviteCodeLabel;
	protected TextView tvInviteCode;
	
	protected LinearLayout llIntergral;
	protected TextView tvIntergralLabel;
	protected TextView tvIntergral;
	
	protected LinearLayout llTotalIntergral;
	protected TextView tvTotalIntergralLabel;
	protected TextView tvTotalIntergral;
	
	protected LinearLayout llBuyCount;
	protected TextView tvBuyCountLabel;
	protected TextView tvBuyCount;
	
	protected LinearLayout llRemainderMoney;
	protected TextView tvRemainderMoneyLabel;
	protected TextView tvRemainderMoney;

	/**
	 * Shown only in new mode; opens the phone-and-password dialog whose result is handled in
	 * onActivityResult.
	 */
	protected Button btnTelCon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because a window feature cannot be requested once the
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vipdetail);
        
        // A missing extra leaves the screen in edit mode.
        iType = this.getIntent().getIntExtra("TYPE",TYPE_EDIT);
        
        // Views have to be bound before refreshForm, which writes into every one of them.
        iniResource();
        
        refreshForm();
	}
	
	/**
	 * Each row layout uses the same child ids tvLabel and tvValue, so each lookup runs on its own
	 * row rather than on the whole activity.
	 */
	protected void iniResource(){
		llTitle = (LinearLayout) findViewById(R.id.LLTitle);
		tvTitle = (TextView) llTitle.findViewById(R.id.tvTitle);
		btnSave = (Button) llTitle.findViewById(R.id.btnSave);
		btnBack = (Button) llTitle.findViewById(R.id.btnBack);
		
		llPcCardNo = (LinearLayout) findViewById(R.id.llPcCardNo);
		tvPcCardNoLabel = (TextView) llPcCardNo.findViewById(R.id.tvLabel);
		tvPcCardNo = (TextView) llPcCardNo.findViewById(R.id.tvValue);
		
		llName = (LinearLayout) findViewById(R.id.llName);
		tvNameLabel = (TextView) llName.findViewById(R.id.tvLabel);
		tvName = (TextView) llName.findViewById(R.id.tvValue);
		
		llPassword = (LinearLayout) findViewById(R.id.llPassword);
		tvPasswordLabel = (TextView) llPassword.findViewById(R.id.tvLabel);
		tvPassword = (TextView) llPassword.findViewById(R.id.tvValue);
		
		llTel = (LinearLayout) findViewById(R.id.llTel);
		tvTelLabel = (TextView) llTel.findViewById(R.id.tvLabel);
		tvTel = (TextView) llTel.findViewById(R.id.tvValue);	
		
		llSex = (LinearLayout) findViewById(R.id.llSex);
		tvSexLabel = (TextView) llSex.findViewById(R.id.tvLabel);
		tvSex = (TextView) llSex.findViewById(R.id.tvValue);
		
		llBirthday = (LinearLayout) findViewById(R.id.llBirthday);
		tvBirthdayLabel = (TextView) llBirthday.findViewById(R.id.tvLabel);
		tvBirthday = (TextView) llBirthday.findViewById(R.id.tvValue);				

		llAddress = (LinearLayout) findViewById(R.id.llAddress);
		tvAddressLabel = (TextView) llAddress.findViewById(R.id.tvLabel);
		tvAddress = (TextView) llAddress.findViewById(R.id.tvValue);				
		
		llInviteCode = (LinearLayout) findViewById(R.id.llInviteCode);
		tvInviteCodeLabel = (TextView) llInviteCode.findViewById(R.id.tvLabel);
		tvInviteCode = (TextView) llInviteCode.findViewById(R.id.tvValue);		

		llIntergral = (LinearLayout) findViewById(R.id.llIntergral);
		tvIntergralLabel = (TextView) llIntergral.findViewById(R.id.tvLabel);
		tvIntergral = (TextView) llIntergral.findViewById(R.id.tvValue);
		
		llTotalIntergral = (LinearLayout) findViewById(R.id.llTotalIntergral);
		tvTotalIntergralLabel = (TextView) llTotalIntergral.findViewById(R.id.tvLabel);
		tvTotalIntergral = (TextView) llTotalIntergral.findViewById(R.id.tvValue);
		
		llBuyCount = (LinearLayout) findViewById(R.id.llBuyCount);
		tvBuyCountLabel = (TextView) llBuyCount.findViewById(R.id.tvLabel);
		tvBuyCount = (TextView) llBuyCount.findViewById(R.id.tvValue);
		
		llRemainderMoney = (LinearLayout) findViewById(R.id.llRemainderMoney);
		tvRemainderMoneyLabel = (TextView) llRemainderMoney.findViewById(R.id.tvLabel);
		tvRemainderMoney = (TextView) llRemainderMoney.findViewById(R.id.tvValue);
		
		btnTelCon = (Button) findViewById(R.id.btnTelCon);
	}
	
	/**
	 * Copies DimConst.vipInfo into the rows and then rebinds the click handlers; it runs again
	 * after a successful phone link, so it has to be safe to call more than once.
	 */
	protected void refreshForm() {
		tvTitle.setText(iType == TYPE_NEW ? "注册会员" : "会员信息");
		
		TVipInfo v = DimConst.vipInfo;
		
		tvPcCardNoLabel.setText("店铺会员卡号");
		tvPcCardNo.setText(v.getPcCardNo());
		tvPcCardNo.setHint("请输入店铺会员卡号");
		
		tvNameLabel.setText("姓名");
		tvName.setText(v.getName());
		tvName.setHint("请输入姓名");		
		
		tvPasswordLabel.setText("密码");
		tvPassword.setText(v.getPassword());
		tvPassword.setHint("请输入密码");
		tvPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		
		tvTelLabel.setText("手机号码");
		tvTel.setText(v.getTel());
		tvTel.setHint("请输入手机号码");		

		tvSexLabel.setText("性别");
		tvSex.setText(v.getSex());
		tvSex.setHint("请选择性别");	
		
		tvBirthdayLabel.setText("生日");
		// The stored birthday must be at least 10 characters long, or substring throws; only the
		// first 10 characters, such as "1990-03-05", are shown.
		tvBirthday.setText(v.getBirthday().substring(0, 10));
		tvBirthday.setHint("请选择生日");	
		
		tvAddressLabel.setText("送货地址");
		tvAddress.setText(v.getAddress());
		tvAddress.setHint("请输入收货地址");
		
		tvIntergralLabel.setText("当前积分");
		tvIntergral.setText(String.valueOf(v.getIntergral()));
		
		tvTotalIntergralLabel.setText("历史积分");
		tvTotalIntergral.setText(String.valueOf(v.getTotalIntergral()));
		
		tvBuyCountLabel.setText("购买次数");
		tvBuyCount.setText(String.valueOf(v.getBuyCount()));
		
		tvRemainderMoneyLabel.setText("储值余额");
		tvRemainderMoney.setText(String.valueOf(v.getRemainderMoney()));
		
		// A VIP ID of 0 shows as an empty field, so in new mode the row starts blank for the
		// invite code; an ID of 1234 shows as "1234".
		tvInviteCode.setText(String.valueOf(v.getVipID() == 0 ? "" : v.getVipID()));
		// A new member has no points, balance or purchase count yet, so those rows are hidden, and
		// the phone-link button is offered in their place.
		if (iType == TYPE_NEW){
			tvInviteCodeLabel.setText("请输入邀请码");
			llIntergral.setVisibility(View.GONE);
			llTotalIntergral.setVisibility(View.GONE);
			llRemainderMoney.setVisibility(View.GONE);
			llBuyCount.setVisibility(View.GONE);
			btnTelCon.setVisibility(View.VISIBLE);
		}else {
			tvInviteCodeLabel.setText("我的邀请码(点击分享)");			
		}

		setClick();
	}
	
	/**
	 * showComboBox returns the picked index, and a negative value means nothing was chosen, so the
	 * field keeps its old text.
	 */
	protected OnClickListener sexClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final String[] sSexList = {"男","女"};
			int iResult = SystemComm.showComboBox(VipDetail.this, sSexList, "请选择性别");
			if (iResult >= 0){
				tvSex.setText(sSexList[iResult]);
			}
		}
	};
	
	/**
	 * The request code is the clicked row's id, which lets onActivityResult find that row again
	 * with findViewById(requestCode).
	 */
	protected OnClickListener passwordClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tvLabel = (TextView) v.findViewById(R.id.tvLabel);
				TextView tvValue = (TextView) v.findViewById(R.id.tvValue);
				Intent i = new Intent(VipDetail.this,InputText_Password.class);
				i.putExtra("TITLE", tvLabel.getText().toString());
				i.putExtra("VALUE", tvValue.getText().toString());
				i.putExtra("INPUTTYPE", InputType.TYPE_CLASS_TEXT);
				startActivityForResult(i, v.getId());					
			}};	
			
	/**
	 * Same round trip as the password handler but through InputText; it serves card number, name,
	 * phone, address and, in new mode, the invite code.
	 */
	protected OnClickListener textClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			TextView tvLabel = (TextView) v.findViewById(R.id.tvLabel);
			TextView tvValue = (TextView) v.findViewById(R.id.tvValue);
			Intent i = new Intent(VipDetail.this,InputText.class);
			i.putExtra("TITLE", tvLabel.getText().toString());
			i.putExtra("VALUE", tvValue.getText().toString());
			i.putExtra("INPUTTYPE", InputType.TYPE_CLASS_TEXT);
			startActivityForResult(i, v.getId());					
		}
	};

	/**
	 * Passes the row id to showDialog; onCreateDialog builds the date picker for that id.
	 */
	protected OnClickListener dateClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			showDialog(v.getId());
		}		
	};	
			
	/**
	 * Called at the end of every refreshForm, so each call replaces the listeners set the time
	 * before.
	 */
	protected void setClick(){
		llPcCardNo.setOnClickListener(textClickListener);
		llName.setOnClickListener(textClickListener);
		llPassword.setOnClickListener(passwordClickListener);
		llTel.setOnClickListener(textClickListener);
		llSex.setOnClickListener(sexClickListener);
		llBirthday.setOnClickListener(dateClickListener);
		llAddress.setOnClickListener(textClickListener);
		// In new mode the invite-code row takes typed input; in edit mode it shares the member's
		// own code instead.
		if (iType == TYPE_NEW)
			llInviteCode.setOnClickListener(textClickListener);
		else 
			llInviteCode.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final String[] sShareList = {"分享到微信朋友圈","分享给微信好友"};
					int iResult = SystemComm.showComboBox(VipDetail.this, sShareList, "请选择分享方式");
					if (iResult >= 0){
						// The chosen list index is passed straight to SendText, and the title is
						// sent both alone and with the app-name line added below it.
						String sTitle =  "我的邀请码:" + tvInviteCode.getText().toString() + 
								"    (输入该邀请码并注册示例商城会员即可获赠现金券)";
						String sDetail = "-----------【" + VipDetail.this.getResources().getString(
								R.string.app_name) + "】";
						SendToWx WXAPI = new SendToWx(VipDetail.this);
						WXAPI.SendText(iResult,sTitle + "\n" + sDetail,sTitle);
					}					
				}
			});
		
		btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps run in order: validate, confirm a missing invite code, build the record,
				// save to the cloud, then reload and close.
				if (ErrorExists()) return;
				
				// A Cancel answer stops the save; OK goes on and registers with invite man 0.
				if (tvInviteCode.getText().toString().equals("")){
					if (SystemComm.OkCancelDlg(VipDetail.this, 
							"提示", "没有输入邀请码,是否继续注册?") == DimConst.ID_CANCEL) return;
				}
				
				TVipInfo vipInfo = new TVipInfo();
				// New records start with zeroed IDs, points, balance and count, while edits carry
				// over the values from the loaded record so the form cannot overwrite them.
				vipInfo.setVipID(iType == TYPE_NEW ? 0 : DimConst.vipInfo.getVipID());
				//获取手机识别码
				vipInfo.setIMECode(SystemComm.getIMECode(VipDetail.this));
				vipInfo.setName(tvName.getText().toString());
				vipInfo.setCode(DimConst.vipInfo.getCode());
				vipInfo.setPinYin("");
				vipInfo.setPcCardID(iType == TYPE_NEW ? 0 : DimConst.vipInfo.getPcCardID());
				vipInfo.setPcCardNo(tvPcCardNo.getText().toString());
				vipInfo.setPassword(tvPassword.getText().toString());
				vipInfo.setTel(tvTel.getText().toString());
				vipInfo.setSex(tvSex.getText().toString());
				vipInfo.setBirthday(tvBirthday.getText().toString());
				vipInfo.setAddress(tvAddress.getText().toString());
				vipInfo.setShopID(DimConst.PUB_SHOPID);
				vipInfo.setIntergral(iType == TYPE_NEW ? 0 : DimConst.vipInfo.getIntergral());
				vipInfo.setRemainderMoney(iType == TYPE_NEW ? 0 : DimConst.vipInfo.getRemainderMoney());
				vipInfo.setTotalIntergral(iType == TYPE_NEW ? 0 : DimConst.vipInfo.getTotalIntergral());
				vipInfo.setBuyCount(iType == TYPE_NEW ? 0 : DimConst.vipInfo.getBuyCount());
				vipInfo.setModifyDate("");
				vipInfo.setBuildDate("");
				vipInfo.setComment(iType == TYPE_NEW ? "" : DimConst.vipInfo.getComment());
				//新会员的初始状态取决于APP_VERSION
				vipInfo.setState(iType == TYPE_NEW ? 
						(DimConst.APP_VERSION == 0 ? 0 : 2) : DimConst.vipInfo.getState());
				vipInfo.setInviteMan(iType == TYPE_NEW ? getInviteMan() : DimConst.vipInfo.getInviteMan());
				vipInfo.setJobType(0);
				//保存注册信息
				int iResult = insOrUpVip(iType,vipInfo.getVipID(),vipInfo.toJson().toString());
				// A positive result means success; the record is then read back by device code so
				// DimConst.vipInfo holds the stored copy and not the one built locally.
				if (iResult > 0){
					TVipInfo aVipInfo = getVipInfo(0,SystemComm.getIMECode(VipDetail.this));
					if (aVipInfo != null){
						SystemComm.showHint(VipDetail.this, "操作成功!");
						DimConst.vipInfo = aVipInfo;
						VipDetail.this.setResult(RESULT_OK);
						VipDetail.this.finish();
					}else{
						// The save went through, but the screen stays open because reloading the
						// record failed.
						SystemComm.showHint(VipDetail.this, "从云端获取会员资料失败!");
					}
				}else{
					// Each known negative code gets its own message; any other non-positive result
					// shows nothing.
					if (iResult == -11)SystemComm.showHint(VipDetail.this, "接口验证失败!");
					else if (iResult == -12)SystemComm.showHint(VipDetail.this, "更新云端数据失败!");
					else if (iResult ==-1)SystemComm.showHint(VipDetail.this, "该手机识别码已被注册,不能重复注册");
					else if (iResult == -2)SystemComm.showHint(VipDetail.this, "该手机号码已被注册,不能重复注册");
					else if (iResult == -3)SystemComm.showHint(VipDetail.this, "注册会员失败,请重试!");
					else if (iResult == -4)SystemComm.showHint(VipDetail.this, "更新会员资料失败,请重试!");
				}
			}
		});
		
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				VipDetail.this.finish();
			}
		});
		
		// Request code is the button id, which onActivityResult checks first to tell this result
		// from those of the row dialogs.
		btnTelCon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(VipDetail.this,InputText_ConTel.class);
				i.putExtra("TITLE", btnTelCon.getText().toString());
				i.putExtra("VALUE", "");
				i.putExtra("INPUTTYPE", InputType.TYPE_CLASS_TEXT);
				startActivityForResult(i, v.getId());					
			}
		});
	}
	
	/**
	 * Text that is empty or not a number falls into the ignored exception and gives 0; for example
	 * "abc" gives 0 and "1234" gives 1234.
	 */
	private int getInviteMan(){
		int iInviteCode = 0;
		try{
			iInviteCode = Integer.valueOf(tvInviteCode.getText().toString());
		}catch(Exception e){	
		}
		return iInviteCode;		
	}
	
	/**
	 * Checks run in a fixed order, and only the first failure is reported, so a form missing both
	 * name and phone shows just the name hint.
	 */
	protected boolean ErrorExists() {
		if (tvName.getText().equals("")){
			SystemComm.showHint(this, "请输入姓名");
			return true;
		}
		if (tvPassword.getText().toString().equals("")){
			SystemComm.showHint(this, "请输入密码");
			return true;
		}		
		if (tvTel.getText().equals("")){
			SystemComm.showHint(this, "请输入手机号");
			return true;
		}
		if (tvAddress.getText().equals("")){
			SystemComm.showHint(this, "请输入送货地址");
			return true;
		}		
		return false;
	}
	
	//输入密码关联手机号码,或接收输入框的返回值
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Looks the member up by phone number (getType 1) and accepts it only if the returned
		// password equals the one typed.
		if(requestCode==btnTelCon.getId() && resultCode==RESULT_OK){
			
			String sTel = data.getStringExtra("TEL");
			String sPassWord = data.getStringExtra("PASSWORD");
			
			TVipInfo aVipInfo = getVipInfo(1,sTel);
			if (aVipInfo == null){
				SystemComm.showHint(this, "关联手机失败,请注册!");
			}else{
				if (aVipInfo.getPassword().equals(sPassWord)){
					//重新关联手机识别码
					aVipInfo.setIMECode(SystemComm.getIMECode(VipDetail.this));
					DimConst.vipInfo = aVipInfo;
					// Switching to edit makes the next save call editVip with the found VIP ID
					// instead of registering a new member.
					iType = TYPE_EDIT;
					refreshForm();
					
					SystemComm.showHint(this, "关联手机号码成功,请保存!");
				}else{
					SystemComm.showHint(this, "密码验证失败,请重试!");
				}
			}
		}else if (resultCode==InputText.RESULT_OK){
			// requestCode is the id of the row that opened the dialog, so this writes the "RESULT"
			// extra into that row's value field.
			TextView tvValue = (TextView) ((LinearLayout) findViewById(requestCode)).findViewById(R.id.tvValue);
			 String sResult = data.getStringExtra("RESULT");
			 tvValue.setText(sResult);
		}
		// Forwarded for every result, including ones not handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Every dialog id gets the same date picker, set to today's date; the framework builds a
	 * managed dialog once per id and shows it again on later calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Calendar c = Calendar.getInstance();
		OnDateSetListener dateSetListener = new OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
				// DatePicker months count from zero and single digits are padded, so year 1990,
				// month 2, day 5 becomes "1990-03-05".
				tvBirthday.setText(year + "-" +  
						((month+1)<10 ? "0" + (month+1) : (month+1)) + "-" +  
				        (dayOfMonth<10 ? "0" + dayOfMonth : dayOfMonth)); 
			}
		};	
		return new DatePickerDialog(this, dateSetListener, 
				c.get(Calendar.YEAR), c.get(Calendar.MONTH), 
				c.get(Calendar.DAY_OF_MONTH));
	}
	
	//根据手机识别码(getType为0)或手机号码获取会员信息
	protected TVipInfo getVipInfo(final int getType,final String sValue){
		// Returns null when the reply is empty, Err is not 0, the JSON cannot be parsed, or
		// getInfoFromJSON fails.
		TVipInfo vipInfo = null;
		
		WaitingDialog wDialog = new WaitingDialog(this,"正在获取会员信息,请稍候!");
		// A one-element array so the callback can hand its reply out; it is read as soon as
		// showDialog returns.
		final String[] sResult = {""};
		wDialog.showDialog(true, new ProgressCallBack() {
			@Override
			public void action(){
				//获取会员信息
				if (getType == 0)
					sResult[0] = CloudFunction.getVipInfoByIMEICode(DimConst.PUB_SHOPID, sValue);
				else
					sResult[0] = CloudFunction.getVipInfoByTel(DimConst.PUB_SHOPID, sValue);
			}
		});	
		
		//获取失败说明未注册会员
		if (!sResult[0].equals("")){
			// Expects an object with an integer "Err" and, when Err is 0, a "Data" array whose
			// first element is the member.
			try{
				JSONObject vipObject = new JSONObject(sResult[0]);
				final int result = vipObject.getInt("Err");
				if (result == 0){
					//转换获取的会员信息
					JSONObject vipJsonObject = vipObject.getJSONArray("Data").getJSONObject(0);
					vipInfo = new TVipInfo();
					if (!vipInfo.getInfoFromJSON(vipJsonObject))
						 vipInfo = null;
				}else vipInfo = null;
			}catch(Exception e){vipInfo = null;}
		}
		return vipInfo;
	}
	
	//更新会员信息
	protected int insOrUpVip(final int Type,final int VIPID,final String sVipInfo){
		// Type chooses regVip or editVip, and VIPID is used only for editVip.
		WaitingDialog wDialog = new WaitingDialog(this,"正在更新会员信息,请稍候!");
		// Holder for the callback's return value; it stays 0 if the callback never assigns it,
		// which the caller treats as failure.
		final int[] iResult = new int[1];
		wDialog.showDialog(true, new ProgressCallBack() {
			@Override
			public void action(){
				//添加或修改会员信息
				if (Type == TYPE_NEW)
					iResult[0] = CloudFunction.regVip(DimConst.PUB_SHOPID, sVipInfo, null);
				else
					iResult[0] = CloudFunction.editVip(DimConst.PUB_SHOPID, VIPID, sVipInfo, null);
			}
		});	
		// Positive means success; the caller maps known negative codes to messages.
		return iResult[0];
	}
}
