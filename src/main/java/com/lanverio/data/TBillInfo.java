/*
 * Plain holder for one bill detail line: its states, dates, member and product IDs, amounts,
 * ticket number and five spare text and five spare number fields. Apart from the accessors, the
 * only behaviour is toJson, which turns the line into a JSON object under fixed key names. Nothing
 * here computes or checks any value, so totals and discounted figures are only as consistent as
 * whoever sets them.
 */
package com.lanverio.data;

import org.json.JSONException;
import org.json.JSONObject;

public class TBillInfo
{
	private int iDetailID = 0;		   //明细编号
	/**
	 * The only state field that defaults to 1 rather than 0, so new instances start in that state.
	 */
	private int iBillState = 1;        //单据状态
	private int iSendState = 0;        //物流状态
	private int iSendType  = 0;        //配送方式
	/**
	 * Dates are plain strings with a placeholder default; nothing here parses them or checks their
	 * format.
	 */
	private String sBillDate = "1900-01-01";   //开单日期
	private String sAuditDate = "1900-01-01";  //出库日期
	private String sSendDate = "1900-01-01";   //发货日期
	private int iVipID = 0;            //会员卡ID
	private int iPid = 0;              //商品id
	/**
	 * Amounts are floats, so values taken from JSON doubles keep only about seven significant
	 * digits. toJson sends fTotal, fDiscountprice and fDiscounttotal exactly as set, with no check
	 * that they match quantity, price and discount.
	 */
	private float fQuantity = 0;       //数量
	private float fPrice = 0;          //零售价
	private float fTotal = 0;          //零售金额
	private float fDiscount = 0;       //折扣
	private float fDiscountprice = 0;  //折后价
	private float fDiscounttotal = 0;  //折后合计
	private String sComment = "";      //商品备注
	private String sTicketNo = "";	   //单据号
	private String sEx1 = "";		  //备用字段1
	private String sEx2 = "";		  //备用字段2
	private String sEx3 = "";		  //备用字段3
	private String sEx4 = "";		  //备用字段4
	private String sEx5 = "";		  //备用字段5
	private float fEx1 = 0;  		  //备用字段1
	private float fEx2 = 0;  		  //备用字段2
	private float fEx3 = 0;  		  //备用字段3
	private float fEx4 = 0;  		  //备用字段4
	private float fEx5 = 0;  		  //备用字段5
	
	public int getDetailID() {
		return iDetailID;
	}
	public void setDetailID(int DetailID) {
		this.iDetailID = DetailID;
	}
	public int getBillState() {
		return iBillState;
	}
	public void setBillState(int BillState) {
		this.iBillState = BillState;
	}
	public int getSendState() {
		return iSendState;
	}
	public void setSendState(int SendState) {
		this.iSendState = SendState;
	}
	public int getSendType() {
		return iSendType;
	}
	public void setSendType(int SendType) {
		this.iSendType = SendType;
	}
	public String getBillDate() {
		return sBillDate;
	}
	public void setBillDate(String BillDate) {
		this.sBillDate = BillDate;
	}
	public String getAuditDate() {
		return sAuditDate;
	}
	public void setAuditDate(String AuditDate) {
		this.sAuditDate = AuditDate;
	}
	public String getSendDate() {
		return sSendDate;
	}
	public void setSendDate(String SendDate) {
		this.sSendDate = SendDate;
	}
	public int getVipID() {
		return iVipID;
	}
	public void setVipID(int VipID) {
		this.iVipID = VipID;
	}
	public int getPid() {
		return iPid;
	}
	public void setPid(int Pid) {
		this.iPid = Pid;
	}
	public float getQuantity() {
		return fQuantity;
	}
	public void setQuantity(float Quantity) {
		this.fQuantity = Quantity;
	}
	public float getPrice() {
		return fPrice;
	}
	public void setPrice(float Price) {
		this.fPrice = Price;
	}
	public float getTotal() {
		return fTotal;
	}
	public void setTotal(float Total) {
		this.fTotal = Total;
	}
	public float getDiscount() {
		return fDiscount;
	}
	public void setDiscount(float Discount) {
		this.fDiscount = Discount;
	}
	public float getDiscountprice() {
		return fDiscountprice;
	}
	public void setDiscountprice(float Discountprice) {
		this.fDiscountprice = Discountprice;
	}
	public float getDiscounttotal() {
		return fDiscounttotal;
	}
	public void setDiscounttotal(float Discounttotal) {
		this.fDiscounttotal = Discounttotal;
	}
	public String getComment() {
		return sComment;
	}
	public void setComment(String Comment) {
		this.sComment = Comment;
	}
	public String getTicketNo() {
		return sTicketNo;
	}
	public void setTicketNo(String TicketNo) {
		this.sTicketNo = TicketNo;
	}
	public String getStrEx1() {
		return sEx1;
	}
	public void setStrEx1(String Ex1) {
		this.sEx1 = Ex1;
	}
	public String getStrEx2() {
		return sEx2;
	}
	public void setStrEx2(String Ex2) {
		this.sEx2 = Ex2;
	}
	public String getStrEx3() {
		return sEx3;
	}
	public void setStrEx3(String Ex3) {
		this.sEx3 = Ex3;
	}
	public String getStrEx4() {
		return sEx4;
	}
	public void setStrEx4(String Ex4) {
		this.sEx4 = Ex4;
	}
	public String getStrEx5() {
		return sEx5;
	}
	public void setStrEx5(String Ex5) {
		this.sEx5 = Ex5;
	}
	public float getFEx1() {
		return fEx1;
	}
	public void setFEx1(float Ex) {
		this.fEx1 = Ex;
	}
	public float getFEx2() {
		return fEx2;
	}
	public void setFEx2(float Ex) {
		this.fEx2 = Ex;
	}
	public float getFEx3() {
		return fEx3;
	}
	public void setFEx3(float Ex) {
		this.fEx3 = Ex;
	}
	public float getFEx4() {
		return fEx4;
	}
	public void setFEx4(float Ex) {
		this.fEx4 = Ex;
	}
	public float getFEx5() {
		return fEx5;
	}
	public void setFEx5(float Ex) {
		this.fEx5 = Ex;
	}
    
    /**
     * Keys do not all follow the field names: detail_id and p_id, lowercase names for the amounts,
     * and strex1..5 and numex1..5 for the spare fields. Floats are widened to double by put.
     * org.json rejects NaN or infinite numbers with JSONException. That exception is caught, so
     * the caller gets an object without that key and every later one, never null. TBuyHistoryInfo
     * reads bill fields with a b_ prefix, such as b_detail_id, so this output is not in that
     * input's shape.
     */
    public JSONObject toJson(){
	    JSONObject json = null;
	    
	    try {
			json = new JSONObject();
			json.put("detail_id", iDetailID); 
			json.put("BillState", iBillState); 
			json.put("SendState", iSendState); 
			json.put("SendType", iSendType);
			json.put("BillDate", sBillDate); 
			json.put("AuditDate", sAuditDate);
			json.put("SendDate", sSendDate);
			json.put("VipID", iVipID);
			json.put("p_id", iPid);
			json.put("quantity", fQuantity);
			json.put("price", fPrice);
			json.put("total", fTotal);
			json.put("discount", fDiscount);
			json.put("discountprice", fDiscountprice);
			json.put("discounttotal", fDiscounttotal);
			json.put("comment", sComment);
			json.put("TicketNo", sTicketNo);
			json.put("strex1", sEx1);
			json.put("strex2", sEx2);
			json.put("strex3", sEx3);
			json.put("strex4", sEx4);
			json.put("strex5", sEx5);
			json.put("numex1", fEx1);
			json.put("numex2", fEx2);
			json.put("numex3", fEx3);
			json.put("numex4", fEx4);
			json.put("numex5", fEx5);
		} 
	    catch (JSONException e) 
	    {
			e.printStackTrace();
		}
	
	    return json;
    }
}
