/*
 * Represents a voucher ticket that can be loaded from JSON, passed between Android components as a
 * Parcel, and turned into a settled negative-price line for the buy car. Two static helpers keep a
 * single MaxTicketID record with an IMECode in each shop's ticket.xml cache.
 * readMaxTicketIDFromXML returns defaults when nothing has been written yet, and
 * writeMaxTicketIDToXML replaces the record. The selection flag bSel lives only in memory and is
 * neither parcelled nor read from JSON.
 */
package com.lanverio.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanverio.control.SystemComm;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TTicket implements Parcelable {

	/**
	 * createFromParcel must read values in exactly the order writeToParcel writes them, with ints
	 * and strings interleaved; reordering either side shifts every later field.
	 */
	public static final Parcelable.Creator<TTicket> CREATOR = new Creator<TTicket>() {

		@Override
		public TTicket[] newArray(int size) { 
            return new TTicket[size]; 
		}
		
		@Override
		public TTicket createFromParcel(Parcel inParcel) { 
			TTicket tInfo = new TTicket(); 
			tInfo.setID(inParcel.readInt());
			tInfo.setShopID(inParcel.readInt());
			tInfo.setTicketNo(inParcel.readString());
			tInfo.setMoney(inParcel.readInt());
			tInfo.setValidBegin(inParcel.readString());
			tInfo.setValidEnd(inParcel.readString());
			tInfo.setVipID(inParcel.readInt());
			tInfo.setState(inParcel.readInt());
			tInfo.setState_Ex(inParcel.readInt());
			
            return tInfo; 
		} 
	};

	//记录号
	private int id=0;
	//ShopID
	private int ShopID=0;
	//券号
	private String TicketNo="";
	//金额
	private int Money=0;
	//开始时间
	private String ValidBegin="1900-01-01";
	//结束时间
	private String ValidEnd="1900-01-01";
	//Vipid
	private int VipID=0;
	//State
	private int State=0;
	//附属状态
	private int State_Ex=0;

	//选中
	private boolean bSel=false;

	public int getID() {
		return id;
	}
	public void setID(int aID) {
		id = aID;
	}

	public int getShopID() {
		return ShopID;
	}
	public void setShopID(int aShopID) {
		ShopID = aShopID;
	}

	public String getTicketNo() {
		return TicketNo;
	}
	public void setTicketNo(String aTicketNo) {
		TicketNo = aTicketNo;
	}

	public int getMoney() {
		return Money;
	}
	public void setMoney(int aMoney) {
		Money = aMoney;
	}

	public String getValidBegin() {
		return ValidBegin;
	}
	public void setValidBegin(String aValidBegin) {
		ValidBegin = aValidBegin;
	}

	public String getValidEnd() {
		return ValidEnd;
	}
	public void setValidEnd(String aValidEnd) {
		ValidEnd = aValidEnd;
	}

	public int getVipID() {
		return VipID;
	}
	public void setVipID(int aVipID) {
		VipID = aVipID;
	}

	public int getState() {
		return State;
	}
	public void setState(int aState) {
		State = aState;
	}

	public int getState_Ex() {
		return State_Ex;
	}
	public void setState_Ex(int aState_Ex) {
		State_Ex = aState_Ex;
	}
	
	public boolean getSel() {
		return bSel;
	}
	public void setSel(boolean sel) {
		bSel = sel;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here defines the Parcel layout that CREATOR reads. bSel is omitted, so an
		// unparcelled ticket always arrives unselected.
		dest.writeInt(id);
		dest.writeInt(ShopID);
		dest.writeString(TicketNo);
		dest.writeInt(Money);
		dest.writeString(ValidBegin);
		dest.writeString(ValidEnd);
		dest.writeInt(VipID);
		dest.writeInt(State);
		dest.writeInt(State_Ex);
	}
	
	//根据给的Json填TInfo
	public boolean getDataFromJson(JSONObject tObject){
		// Returns true only if all nine keys are present and convertible. Otherwise the exception
		// is printed and false is returned, and fields assigned before the failing key keep their
		// new values.
		boolean bResult = false;

		try{
			id = tObject.getInt("id");
			ShopID = tObject.getInt("ShopID");
			TicketNo = tObject.getString("TicketNo");
			Money = tObject.getInt("Money");
			ValidBegin = tObject.getString("ValidBegin");
			ValidEnd = tObject.getString("ValidEnd");
			VipID = tObject.getInt("VipID");
			State = tObject.getInt("State");
			State_Ex = tObject.getInt("State_Ex");
			
			bResult = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return bResult;
	}
	
	public TBuycarInfo toBuyCarInfo(){
		TProductInfo ticketP = new TProductInfo();
		// The ticket becomes a product with id 2 whose price and discounted price are the negated
		// Money; e.g. Money 50 gives -50. The ticket number travels in the product note, and the
		// line is added as one unit already marked settled.
		ticketP.setP_id(2);
		ticketP.setPName("现金券");
		ticketP.setPrice(0-Money);
		ticketP.setDisPrice(0-Money);
		ticketP.setDiscount(1);
		ticketP.setPNote(TicketNo);
		
		TBuycarInfo buycarInfo = new TBuycarInfo(ticketP);
		buycarInfo.setBuyCount(1);
		buycarInfo.setSettled(true);
		
		return buycarInfo;
	}
	
	//从XML读最后一个ticket ID 和 IMECode
	public static Object[] readMaxTicketIDFromXML(int ShopID){
		// Defaults returned when the file has no MaxTicketID element. Index 0 is an Integer and
		// index 1 a String, so callers must cast accordingly.
		Object[] iResult={0,""};
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		 try {
	        	factory.setIgnoringElementContentWhitespace(true);
	        	DocumentBuilder db = factory.newDocumentBuilder();
	        	
	        	// Each shop has its own ticket.xml under its cache path; a missing file is created
	        	// with an empty tickets root before parsing.
	        	File xmlFile =new File(SystemComm.getPubCachePath(ShopID)+"/ticket.xml");  
	        	if (!xmlFile.exists()) {  //不存在就建				
	        		SystemComm.createXMLFile(xmlFile, "tickets");		
	        	}
	        	Document xmldoc =  db.parse(xmlFile);
	        	Element elemRoot = xmldoc.getDocumentElement(); 

	            String sExpress = "/tickets/MaxTicketID";
	            Element elemMaxTicket = (Element) SystemComm.selectSingleNode(sExpress, elemRoot);                     
	            if (elemMaxTicket!=null){
	            	// If the MaxTicketID attribute is absent or not numeric, parseInt throws and
	            	// the defaults are returned unchanged, including the IMECode.
	            	iResult[0]=Integer.parseInt(elemMaxTicket.getAttribute("MaxTicketID"));
	            	iResult[1]=String.valueOf(elemMaxTicket.getAttribute("IMECode"));
	            }
		 }
		 catch(Exception e){
			 e.printStackTrace();	
		 }
		return iResult;
	}
	
	//把ticket ID 写到 XML中
	public static void writeMaxTicketIDToXML(int ShopID,int iMaxTicketID,String IMECode){
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		 try {
	        	factory.setIgnoringElementContentWhitespace(true);
	        	DocumentBuilder db = factory.newDocumentBuilder();

	        	File xmlFile =new File(SystemComm.getPubCachePath(ShopID)+"/ticket.xml");  
	        	if (!xmlFile.exists()) {  //不存在就建				
	        		SystemComm.createXMLFile(xmlFile, "tickets");		
	        	}
	        	
	        	Document xmldoc =  db.parse(xmlFile);
	        	Element elemRoot = xmldoc.getDocumentElement(); 

	        	Element elemMaxTicket = xmldoc.createElement("MaxTicketID");   
	            elemMaxTicket.setAttribute("MaxTicketID",String.valueOf(iMaxTicketID));
	            elemMaxTicket.setAttribute("IMECode", IMECode);
	            
	            // Any existing record is removed before appending, so the file holds at most one
	            // MaxTicketID element, which is what the read path's single-node lookup expects.
	            String sExpress = "/tickets/MaxTicketID";
	            Element aElem = (Element) SystemComm.selectSingleNode(sExpress, elemRoot);                     
	            if (aElem!=null){
	            	aElem.getParentNode().removeChild(aElem);
	            }	            
	            elemRoot.appendChild(elemMaxTicket);
	            SystemComm.saveXml(SystemComm.getPubCachePath(ShopID) + "/ticket.xml",xmldoc);
		 }
		 catch(Exception e){
			 e.printStackTrace();
		 }
	}
	
	//券是否可用（按状态判断）
	public boolean isValid(){
		// Usable only when State is 0 and State_Ex is 0 or 1; e.g. State 0 with State_Ex 2 gives
		// false.
		return State == 0 && (State_Ex == 0 || State_Ex == 1);
	}
}
