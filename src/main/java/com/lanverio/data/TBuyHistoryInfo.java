/*
 * Gathers one purchase record from a single flat JSON object: a bill line, the product bought and
 * the member. Key prefixes choose the target: b_ for the bill, p_ (and pc_ for the class name) for
 * the product, and v_ for the member. getDataFromJson writes into the three held objects through
 * their setters instead of creating new ones. Any object passed earlier to a setter is therefore
 * filled in place and shared with whoever supplied it.
 */
package com.lanverio.data;

import org.json.JSONObject;

public class TBuyHistoryInfo 
{
	/**
	 * Each part starts as a fresh default instance, so the getters return null only after a setter
	 * was given null.
	 */
	private TBillInfo bInfo = new TBillInfo();
	private TProductInfo pInfo = new TProductInfo();
	private TVipInfo vInfo = new TVipInfo();
	
	public TBillInfo getBillInfo() {
		return bInfo;
	}
	public void setBillInfo(TBillInfo billInfo) {
		this.bInfo = billInfo;
	}
	public TProductInfo getProductInfo() {
		return pInfo;
	}
	public void setProductInfo(TProductInfo productInfo) {
		this.pInfo = productInfo;
	}
	public TVipInfo getVipInfo() {
		return vInfo;
	}
	public void setVipInfo(TVipInfo vipInfo) {
		this.vInfo = vipInfo;
	}
	
	/**
	 * Every listed key is required. The first missing or mistyped key throws, the exception is
	 * caught, and false is returned, leaving the bill, product and member partly updated in that
	 * order. Numbers are read as double and narrowed to float, so 19.99 becomes the nearest float
	 * value.
	 */
	public boolean getDataFromJson(JSONObject jsonBuy)
	{
		boolean bResult = false;
		try
		{
			bInfo.setDetailID(jsonBuy.getInt("b_detail_id"));
			bInfo.setBillState(jsonBuy.getInt("b_BillState"));
			bInfo.setSendState(jsonBuy.getInt("b_SendState"));
			bInfo.setSendType(jsonBuy.getInt("b_SendType"));
			bInfo.setBillDate(jsonBuy.getString("b_BillDate"));
			bInfo.setAuditDate(jsonBuy.getString("b_AuditDate"));
			bInfo.setSendDate(jsonBuy.getString("b_SendDate"));
			bInfo.setVipID(jsonBuy.getInt("b_VipID"));
			bInfo.setPid(jsonBuy.getInt("b_p_id"));
			bInfo.setQuantity((float)jsonBuy.getDouble("b_quantity"));
			bInfo.setPrice((float)jsonBuy.getDouble("b_price"));
			bInfo.setTotal((float)jsonBuy.getDouble("b_total"));
			bInfo.setDiscount((float)jsonBuy.getDouble("b_discount"));
			bInfo.setDiscountprice((float)jsonBuy.getDouble("b_discountprice"));
			bInfo.setDiscounttotal((float)jsonBuy.getDouble("b_discounttotal"));
			bInfo.setComment(jsonBuy.getString("b_comment"));
			bInfo.setTicketNo(jsonBuy.getString("b_TicketNo"));
			bInfo.setStrEx1(jsonBuy.getString("b_strex1"));
			bInfo.setStrEx2(jsonBuy.getString("b_strex2"));
			bInfo.setStrEx3(jsonBuy.getString("b_strex3"));
			bInfo.setStrEx4(jsonBuy.getString("b_strex4"));
			bInfo.setStrEx5(jsonBuy.getString("b_strex5"));
			bInfo.setFEx1((float)jsonBuy.getDouble("b_numex1"));
			bInfo.setFEx2((float)jsonBuy.getDouble("b_numex2"));
			bInfo.setFEx3((float)jsonBuy.getDouble("b_numex3"));
			bInfo.setFEx4((float)jsonBuy.getDouble("b_numex4"));
			bInfo.setFEx5((float)jsonBuy.getDouble("b_numex5"));

			pInfo.setP_id(jsonBuy.getInt("p_p_id"));
			pInfo.setPState(jsonBuy.getInt("p_State"));
			// Escaped "\/" sequences become plain slashes, as with the other image paths.
			pInfo.setSmallImgPath(jsonBuy.getString("p_imgPath").replace("\\/", "/"));
			pInfo.setPcp_id(jsonBuy.getInt("p_pcp_id"));
			pInfo.setPCode(jsonBuy.getString("p_code"));
			pInfo.setPName(jsonBuy.getString("p_name"));
			pInfo.setDisOrder(jsonBuy.getInt("p_DisplayOrder"));
			pInfo.setPrice((float)jsonBuy.getDouble("p_price"));
			pInfo.setDisPrice((float)jsonBuy.getDouble("p_DiscountPrice"));
			pInfo.setDiscount((float)jsonBuy.getDouble("p_discount"));
			pInfo.setStandard(jsonBuy.getString("p_standard"));
			// Flags arrive as integers: only 1 counts as true, so 0, 2 or -1 all become false.
			pInfo.setNewP(jsonBuy.getInt("p_isNewP") == 1);
			pInfo.setDisP(jsonBuy.getInt("p_isDisP") == 1);
			pInfo.setStarP(jsonBuy.getInt("p_isStarP") == 1);
			pInfo.setClassID(jsonBuy.getInt("p_ClassID"));
			pInfo.setPNote(jsonBuy.getString("p_note"));
			pInfo.setSmallImgModifyDate(jsonBuy.getString("p_ModifyDate"));
			pInfo.setPClassName(jsonBuy.getString("pc_ClassName"));

			vInfo.setVipID(jsonBuy.getInt("v_VipID"));
			vInfo.setIMECode(jsonBuy.getString("v_IMECode"));
			vInfo.setName(jsonBuy.getString("v_name"));
			vInfo.setCode(jsonBuy.getString("v_code"));
			vInfo.setPinYin(jsonBuy.getString("v_pinyin"));
			vInfo.setPcCardID(jsonBuy.getInt("v_pcCardID"));
			vInfo.setPcCardNo(jsonBuy.getString("v_pcCardNo"));
			vInfo.setPassword(jsonBuy.getString("v_Password"));
			vInfo.setTel(jsonBuy.getString("v_Tel"));
			vInfo.setSex(jsonBuy.getString("v_sex"));
			vInfo.setBirthday(jsonBuy.getString("v_Birthday"));
			vInfo.setAddress(jsonBuy.getString("v_Address"));
			vInfo.setShopID(jsonBuy.getInt("v_ShopID"));
			vInfo.setIntergral((float)jsonBuy.getDouble("v_Intergral"));
			vInfo.setRemainderMoney((float)jsonBuy.getDouble("v_RemainderMoney"));
			vInfo.setTotalIntergral((float)jsonBuy.getDouble("v_TotalIntergral"));
			vInfo.setBuyCount(jsonBuy.getInt("v_BuyCount"));
			vInfo.setModifyDate(jsonBuy.getString("v_ModifyDate"));
			// The key is read as spelled, v_BulidDate. Renaming it here without the sender
			// changing too would make every parse fail.
			vInfo.setBuildDate(jsonBuy.getString("v_BulidDate"));
			vInfo.setComment(jsonBuy.getString("v_Comment"));
			vInfo.setState(jsonBuy.getInt("v_State"));
			
			bResult = true;
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		
		return bResult;
	}
}
