/*
 * Holds one recharge record (VIP number, card number, time, note, amount, validity range and
 * state), filled from a JSON object by getDataFromJson or through the setters.
 */
package com.lanverio.data;

import org.json.JSONObject;

/***************************************************
 * <p>描述：充值记录类
 ***************************************************/
public class TCtRecordInfo {
	private int ctVipID; // 顾客VIP号
	private String ctTicketNo; // 充值卡号
	private String ctRecTime; // 充值时间
	private String ctComment; // 充值说明
	private float ctMoney; // 充值金额
	private String ctValidBegin; // 有效起始时间
	private String ctValidEnd; // 有效截止时间
	private int ctState; // 状态
	
	/**构造函数**/
	public TCtRecordInfo() {
		// Starts at -1 until it is set or loaded from JSON.
		ctVipID = -1;
		ctTicketNo = "";
		ctRecTime = "";
		ctComment = "";
		ctMoney = (float)0;
		ctValidBegin = "";
		ctValidEnd = "";
		ctState = 0;
	}
	
	/**取顾客VIP号**/
	public int getCtVipID() {
		return ctVipID;
	}
	
	/**设定顾客VIP号**/
	public void setCtVipID(int ctVipID) {
		this.ctVipID = ctVipID;
	}
	
	/**取充值卡号**/
	public String getCtTicketNo() {
		return ctTicketNo;
	}
	
	/**设置充值卡号**/
	public void setCtTicketNo(String ctTicketNo) {
		this.ctTicketNo = ctTicketNo;
	}
	
	/**取充值时间**/
	public String getCtRecTime() {
		return ctRecTime;
	}
	
	/**设定充值时间**/
	public void setCtRecTime(String ctRecTime) {
		this.ctRecTime = ctRecTime;
	}
	
	/**取充值说明**/
	public String getCtComment() {
		return ctComment;
	}
	
	/**设定充值说明**/
	public void setCtComment(String ctComment) {
		this.ctComment = ctComment;
	}
	
	/**取充值金额**/
	public float getCtMoney() {
		return ctMoney;
	}
	
	/**设定充值金额**/
	public void setCtMoney(float ctMoney) {
		this.ctMoney = ctMoney;
	}
	
	/**取有效起始时间**/
	public String getCtValidBegin() {
		return ctValidBegin;
	}
	
	/**设定有效起始时间**/
	public void setCtValidBegin(String ctValidBegin) {
		this.ctValidBegin = ctValidBegin;
	}
	
	/**取有效截止时间**/
	public String getCtValidEnd() {
		return ctValidEnd;
	}
	
	/**设定有效截止时间**/
	public void setCtValidEnd(String ctValidEnd) {
		this.ctValidEnd = ctValidEnd;
	}
	
	/**取状态**/
	public int getCtState() {
		return ctState;
	}
	
	/**设定状态**/
	public void setCtState(int ctState) {
		this.ctState = ctState;
	}

	/**由Json解析数据**/
	public boolean getDataFromJson(JSONObject jsonReCord) {
		//设定初始化返回数据
		boolean bResult = false;
		// Fields are set one at a time in this order, so a failure partway leaves the earlier
		// fields updated and the later ones unchanged, and false is returned; for example, a
		// missing State key keeps the new comment, amount and time.
		try {
			//顺次录入充值记录的具体内容
			this.setCtComment(jsonReCord.getString("Comment"));
			// Money is read as a JSON string and parsed with Float.valueOf; a non-numeric string
			// throws, and the method returns false.
			this.setCtMoney(Float.valueOf(jsonReCord.getString("Money")));
			// Keeps only the first 19 characters of RecTime; a shorter value throws
			// StringIndexOutOfBoundsException.
			this.setCtRecTime(jsonReCord.getString("RecTime").substring(0, 19));
			this.setCtState(jsonReCord.getInt("State"));
			this.setCtTicketNo(jsonReCord.getString("TicketNo"));
			this.setCtValidBegin(jsonReCord.getString("ValidBegin"));
			this.setCtValidEnd(jsonReCord.getString("ValidEnd"));
			this.setCtVipID(jsonReCord.getInt("VipID"));
			//设定成功返回数据
			bResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}
}
