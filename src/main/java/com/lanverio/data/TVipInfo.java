/*
 * Carries one member record between the server's JSON and the app. getInfoFromJSON reads the
 * record and toJson writes it back with the same keys, so a record can round-trip. Defaults apply
 * until a load succeeds, with the shop preset to DimConst.PUB_SHOPID. The remaining methods derive
 * display data: a validity check on the member id, a label for the job type code, and the file
 * name at the end of the picture path.
 */
package com.lanverio.data;

import com.lanverio.control.DimConst;

import org.json.JSONException;
import org.json.JSONObject;

//会员信息类
public class TVipInfo {
	//会员id
	private int iVipID = 0;
	//IMECode
	private String sIMECode = "";
	//名字
	private String sName = "";
	//编码
	private String sCode = "";
	//拼音
	private String sPinYin = "";
	//PC卡id
	private int iPcCardID = 0;
	//PC卡号
	private String sPcCardNo = "";
	//密码
	private String sPassword = "";
	//电话
	private String sTel = "";
	//性别
	private String sSex = "男";
	//生日
	private String sBirthday = "1900-01-01";
	//地址
	private String sAddress = "";
	//ShopID
	private int iShopID = DimConst.PUB_SHOPID;
	//积分
	private float fIntergral = 0;
	//余额
	private float fRemainderMoney = 0;
	//累计积分
	private float fTotalIntergral = 0;
	//消费次数
	private int iBuyCount = 0;
	//最后一次修改时间
	private String sModifyDate = "1900-01-01";
	//建档时间
	private String sBuildDate = "1900-01-01";
	//备注信息
	private String sComment = "";
	//状态
	private int iState = 0;
	
	/**
	 * Stored with slashes unescaped; getPicFileName derives the local name from it.
	 */
	private String sPicPath = "";
	
	/**
	 * A code mapped to a display label by getJobTypeName; only 1 to 5 have labels.
	 */
	private int iJobType = 0;
	
	private int iInviteMan = 0;
	
	
	public int getVipID() {
		return iVipID;
	}
	public void setVipID(int vipID) {
		this.iVipID = vipID;
	}
	
	public String getIMECode() {
		return sIMECode;
	}
	public void setIMECode(String IMECode) {
		this.sIMECode = IMECode;
	}
	
	public String getName() {
		return sName;
	}
	public void setName(String Name) {
		this.sName = Name;
	}
	
	public String getCode() {
		return sCode;
	}
	public void setCode(String Code) {
		this.sCode = Code;
	}
	
	public String getPinYin() {
		return sPinYin;
	}
	public void setPinYin(String PinYin) {
		this.sPinYin = PinYin;
	}
	
	public int getPcCardID() {
		return iPcCardID;
	}
	public void setPcCardID(int PcCardID) {
		this.iPcCardID = PcCardID;
	}
	
	public String getPcCardNo() {
		return sPcCardNo;
	}
	public void setPcCardNo(String PcCardNo) {
		this.sPcCardNo = PcCardNo;
	}
	
	public String getPassword() {
		return sPassword;
	}
	public void setPassword(String Password) {
		this.sPassword = Password;
	}
	
	public String getTel() {
		return sTel;
	}
	public void setTel(String Tel) {
		this.sTel = Tel;
	}
	
	public String getSex() {
		return sSex;
	}
	public void setSex(String Sex) {
		this.sSex = Sex;
	}
	
	public String getBirthday() {
		return sBirthday;
	}
	public void setBirthday(String Birthday) {
		this.sBirthday = Birthday;
	}
	
	public String getAddress() {
		return sAddress;
	}
	public void setAddress(String Address) {
		this.sAddress = Address;
	}
	
	public int getShopID() {
		return iShopID;
	}
	public void setShopID(int ShopID) {
		this.iShopID = ShopID;
	}
	
	public float getIntergral() {
		return fIntergral;
	}
	public void setIntergral(float Intergral) {
		this.fIntergral = Intergral;
	}
	
	public float getRemainderMoney() {
		return fRemainderMoney;
	}
	public void setRemainderMoney(float RemainderMoney) {
		this.fRemainderMoney = RemainderMoney;
	}
	
	public float getTotalIntergral() {
		return fTotalIntergral;
	}
	public void setTotalIntergral(float TotalIntergral) {
		this.fTotalIntergral = TotalIntergral;
	}
	
	public int getBuyCount() {
		return iBuyCount;
	}
	public void setBuyCount(int BuyCount) {
		this.iBuyCount = BuyCount;
	}
	
	public String getModifyDate() {
		return sModifyDate;
	}
	public void setModifyDate(String ModifyDate) {
		this.sModifyDate = ModifyDate;
	}
	
	public String getBuildDate() {
		return sBuildDate;
	}
	public void setBuildDate(String BuildDate) {
		this.sBuildDate = BuildDate;
	}
	
	public String getComment() {
		return sComment;
	}
	public void setComment(String Comment) {
		this.sComment = Comment;
	}

	public int getState() {
		return iState;
	}
	public void setState(int State) {
		this.iState = State;
	}
	
	public String getPicPath() {
		return sPicPath;
	}
	public void setPicPath(String PicPath) {
		this.sPicPath = PicPath;
	}
	
	public int getJobType() {
		return iJobType;
	}
	public void setJobType(int JobType) {
		this.iJobType = JobType;
	}
	
	public int getInviteMan() {
		return iInviteMan;
	}
	public void setInviteMan(int InviteMan) {
		this.iInviteMan = InviteMan;
	}
	
	//由给出的JSON对象来填数据
	public boolean getInfoFromJSON(JSONObject vJson){
		// Returns true only if every key below is present and convertible. On the first failure
		// the exception is printed and false is returned, and earlier fields keep the values
		// already read.
		boolean bResult = false;

		try {
			iVipID =  vJson.getInt("VipID");
			sIMECode =  vJson.getString("IMECode");
			sName =  vJson.getString("name");
			sCode =  vJson.getString("code");
			sPinYin =  vJson.getString("pinyin");
			iPcCardID =  vJson.getInt("pcCardID");
			sPcCardNo =  vJson.getString("pcCardNo");
			sPassword =  vJson.getString("Password");
			sTel =  vJson.getString("Tel");
			sSex =  vJson.getString("sex");
			sBirthday =  vJson.getString("Birthday");
			sAddress =  vJson.getString("Address");
			iShopID =  vJson.getInt("ShopID");
			// Points are read as text and then parsed, so a value like 12.5 becomes 12.5f.
			// Non-numeric text throws NumberFormatException, which the catch turns into false.
			fIntergral =  Float.valueOf(vJson.getString("Intergral"));
			fRemainderMoney =  Float.valueOf(vJson.getString("RemainderMoney"));
			fTotalIntergral =  Float.valueOf(vJson.getString("TotalIntergral"));
			iBuyCount =  vJson.getInt("BuyCount");
			sModifyDate =  vJson.getString("ModifyDate");
			// The key is spelled BulidDate here and in toJson; a change on one side must be
			// matched on the other.
			sBuildDate =  vJson.getString("BulidDate");
			sComment =  vJson.getString("Comment");
			iState = vJson.getInt("State");
			// Escaped slashes become plain ones; e.g. pic\/7.jpg gives pic/7.jpg, and
			// getPicFileName relies on this to find the last slash.
			sPicPath = vJson.getString("PicPath").replace("\\/", "/");
			
			iJobType = vJson.getInt("JobType");
			// These keys are required too: a record lacking JobType or InviteMan makes the whole
			// load return false.
			iInviteMan = vJson.getInt("InviteMan");
			
			bResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}
	
	//会员是否有效
	//目前只判定是否有id
	public boolean isValid(){
		// Only the id is checked: the default 0 or any negative id is invalid, and any positive id
		// is valid.
		return (iVipID > 0);
	}
	
	public JSONObject toJson(){
		JSONObject json = null;
		// If a put throws, the stack trace is printed and the object is returned with only the
		// keys added before the failure.
		try {
			json = new JSONObject();

			// Keys mirror those read by getInfoFromJSON, including the lower-case name, code,
			// pinyin and sex.
			json.put("VipID", iVipID);
			json.put("IMECode",sIMECode);
			json.put("name",sName);
			json.put("code",sCode);
			json.put("pinyin",sPinYin);
			json.put("pcCardID", iPcCardID);
			json.put("pcCardNo",sPcCardNo);
			json.put("Password",sPassword);
			json.put("Tel",sTel);
			json.put("sex",sSex);
			json.put("Birthday",sBirthday);
			json.put("Address",sAddress);
			json.put("ShopID", iShopID);
			json.put("Intergral", fIntergral);
			json.put("RemainderMoney",fRemainderMoney);
			json.put("TotalIntergral",fTotalIntergral);
			json.put("BuyCount",iBuyCount);
			json.put("ModifyDate",sModifyDate);
			json.put("BulidDate",sBuildDate);
			json.put("Comment",sComment);
			json.put("State", iState);
			// PicPath is written in its unescaped form.
			json.put("PicPath", sPicPath);
			
			json.put("JobType", iJobType);
			json.put("InviteMan", iInviteMan);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	public String getJobTypeName(){
		String sResult="";
		
		// Unknown codes, including the default 0, give an empty label.
		switch(iJobType){
		case 1:
			sResult = "企业负责人";
			break;
		case 2:
			sResult = "质量负责人";
			break;
		case 3:
			sResult = "信息负责人";
			break;
		case 4:
			sResult = "店面负责人";
			break;
		case 5:
			sResult = "云帆推广员";
			break;
		default:
			sResult = "";
			break;
		}
		
		return sResult;
	}
	
	public String getPicFileName(){
		String sResult = "";
		String sPath = sPicPath;
		
		try {
			// Takes the text after the last slash; e.g. pic/7.jpg gives 7.jpg. A path without a
			// slash is returned whole, and a null path is caught and gives an empty name.
			int start = sPath.lastIndexOf("/")+1;
			int end = sPath.length();
			sResult = sPath.substring(start, end);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sResult;
	}
}
