/*
 * Holds one message record and moves it between a server JSON object, an Android Parcel and a
 * per-shop message.xml cache file. getDataFromJson fills the fields from JSON, writeToXML adds or
 * replaces this record's message element, and readMsgListFromXML reads only the newest entries
 * back as new objects. writeMaxMsgIDToXML keeps a single MaxMsgID element in the same file. Each
 * XML method parses the whole file, edits the DOM and saves it, creating the file first when it is
 * missing. Errors are caught and printed, so callers get a partial result rather than an
 * exception.
 */
package com.lanverio.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TMsgInfo implements Parcelable {
	private int iMsgID;						//消息id
	private String sNote;					//消息内容
	private int iDataType;					//数据类型0.普通消息1.商品消息2.活动消息
	private int iDataID;					//数据id
	private String sModifyDate;				//创建日期
	private int ShopID;
	private String ShopName;
	
	/**
	 * Every field starts at a fixed default, with the date set to 1900-01-01, so the getters
	 * return non-null strings before any setter or getDataFromJson call.
	 */
	public TMsgInfo()
	{
		super();
		iMsgID = 0;
		sNote = "";
		iDataType = 0;
		iDataID = 0;
		sModifyDate = "1900-01-01";
		ShopID = 0;
		ShopName = "";
	}
	
	
	
	public String getShopName() {
		return ShopName;
	}



	public void setShopName(String shopName) {
		ShopName = shopName;
	} 



	public int getShopID() {
		return ShopID;
	}



	public void setShopID(int shopID) {
		ShopID = shopID;
	}



	public int getMsgID() {
		return iMsgID;
	}
	public void setMsgID(int MsgID) {
		this.iMsgID = MsgID;
	}
	public String getNote() {
		return sNote;
	}
	public void setNote(String Note) {
		this.sNote = Note;
	}
	public int getDataType() {
		return iDataType;
	}
	public void setDataType(int DataType) {
		this.iDataType = DataType;
	}
	public int getDataID() {
		return iDataID;
	}
	public void setDataID(int DataID) {
		this.iDataID = DataID;
	}
	public String getModifyDate() {
		return sModifyDate;
	}
	public void setModifyDate(String ModifyDate) {
		this.sModifyDate = ModifyDate;
	}



	/**
	 * Returns 0 because the parcel carries only ints and strings and no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}


	
	/**
	 * Reads the seven values in exactly the order writeToParcel writes them; changing the order or
	 * adding a field on only one side shifts every later read.
	 */
	public static final Parcelable.Creator<TMsgInfo> CREATOR = new Creator<TMsgInfo>() {
		
		@Override
		public TMsgInfo[] newArray(int size) {
			return new TMsgInfo[size];
		}
		
		@Override
		public TMsgInfo createFromParcel(Parcel inParcel) {
			TMsgInfo msgInfo = new TMsgInfo();
			msgInfo.setMsgID(inParcel.readInt());
			msgInfo.setNote(inParcel.readString());
			msgInfo.setDataType(inParcel.readInt());
			msgInfo.setDataID(inParcel.readInt());
			msgInfo.setModifyDate(inParcel.readString());
			msgInfo.setShopID(inParcel.readInt());
			msgInfo.setShopName(inParcel.readString());
			return msgInfo;
		}
	};



	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(iMsgID);
		dest.writeString(sNote);
		dest.writeInt(iDataType);
		dest.writeInt(iDataID);
		dest.writeString(sModifyDate);
		dest.writeInt(ShopID);
		dest.writeString(ShopName);
	}



	/**
	 * Stores the id as an attribute of a MaxMsgID element under the root of that shop's
	 * message.xml. Any existing MaxMsgID element is removed first, so the file keeps at most one.
	 * Its tag is not message, so readMsgListFromXML does not count it.
	 */
	public static void writeMaxMsgIDToXML(int iMaxMsgID,int ShopID)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		try {
			factory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder db = factory.newDocumentBuilder();
			File xmlFile = new File(SystemComm.getPubCachePath(ShopID)+"/message.xml");
			// A missing file is created with a messages root so the parse below has something to
			// read; if creation or parsing fails, the exception is printed and nothing is saved.
			if(!xmlFile.exists()){
				SystemComm.createXMLFile(xmlFile,"messages");
			}
			Document xmldoc = db.parse(xmlFile);
			Element elemRoot = xmldoc.getDocumentElement();
			
			Element elemMsg = xmldoc.createElement("MaxMsgID");
			elemMsg.setAttribute("MaxMsgID", String.valueOf(iMaxMsgID));
			String sExpress = "/messages/MaxMsgID";
			Element aElem = (Element) SystemComm.selectSingleNode(sExpress, elemRoot);
			if(aElem!=null)
			{
				aElem.getParentNode().removeChild(aElem);
			}
			elemRoot.appendChild(elemMsg);
			
			SystemComm.saveXml(SystemComm.getPubCachePath(ShopID)+"/message.xml", xmldoc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	

	
	/**
	 * Returns at most DimConst.MaxMsgCount messages, taken from the end of the document. The list
	 * is created before any parsing, so a failure returns the messages gathered so far, possibly
	 * none, but never null. Shop id and name are not read and keep their defaults.
	 */
	public static ArrayList<TMsgInfo> readMsgListFromXML()
	{
		ArrayList<TMsgInfo> msgList = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		int iMsgCount;
		try {
			
			msgList = new ArrayList<TMsgInfo>();
			factory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder db = factory.newDocumentBuilder();
			File xmlFile = new File(DimConst.PUB_CACHEPATH+"/message.xml");
			if(!xmlFile.exists()){
				SystemComm.createXMLFile(xmlFile,"messages");
			}
			Document xmldoc = db.parse(xmlFile);
			Element elemRoot = xmldoc.getDocumentElement();
			
			NodeList msgNodeList = elemRoot.getElementsByTagName("message");
			iMsgCount = msgNodeList.getLength();
			//只读取最后10条消息
			int iReadCount;
			if(iMsgCount<=DimConst.MaxMsgCount)
			{
				iReadCount = iMsgCount;
			}else
			{
				iReadCount = DimConst.MaxMsgCount;
			}
			// Example: with 25 message elements and a limit of 10, iReadCount is 10 and i runs
			// from 15 to 24, the last ten in document order; with 4 elements, i runs from 0 to 3.
			for(int i=iMsgCount-iReadCount;i<iMsgCount;i++)
			{
				Element elemMsg = (Element) msgNodeList.item(i);
				TMsgInfo msgInfo = new TMsgInfo();
				
				//从消息节点中读取消息属性
				msgInfo.setMsgID(Integer.valueOf(elemMsg.getAttribute("MsgID")));
				// A missing child element makes item(0) null, and a missing or non-numeric value
				// makes Integer.valueOf throw; either ends the loop through the catch, keeping
				// earlier entries.
				msgInfo.setNote(elemMsg.getElementsByTagName("Note").item(0).getTextContent());
				msgInfo.setDataType(Integer.valueOf(elemMsg.getElementsByTagName("DataType").item(0).getTextContent()));
				msgInfo.setDataID(Integer.valueOf(elemMsg.getElementsByTagName("DataID").item(0).getTextContent()));
				msgInfo.setModifyDate(elemMsg.getElementsByTagName("ModifyDate").item(0).getTextContent());
				
				msgList.add(msgInfo);
			}
			

		} catch (Exception e) {
			e.printStackTrace();
		}
		return msgList;
	}
	

	
	
	/**
	 * Copies the five message fields, taking the date from the SendDate key. Fields are assigned
	 * one at a time, so a missing key returns false after the earlier fields have already been
	 * overwritten. Shop id and name are left unchanged.
	 */
	public boolean getDataFromJson(JSONObject msgObject)
	{
		boolean bResult = false;
		try {
			iMsgID = msgObject.getInt("MsgID");
			sNote = msgObject.getString("Note");
			iDataType = msgObject.getInt("DataType");
			iDataID = msgObject.getInt("DataID");
			sModifyDate = msgObject.getString("SendDate");
			bResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}
	
	
	public void writeToXML(int ShopID)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		
		try {
			factory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder db = factory.newDocumentBuilder();
			File xmlFile = new File(SystemComm.getPubCachePath(ShopID)+"/message.xml");
			if(!xmlFile.exists()){
				SystemComm.createXMLFile(xmlFile,"messages");
			}
			Document xmldoc = db.parse(xmlFile);
			Element elemRoot = xmldoc.getDocumentElement();
			
			Element elemMsg = xmldoc.createElement("message");
			elemMsg.setAttribute("MsgID", String.valueOf(iMsgID));
			String sExpress = String.format("/messages/message[@MsgID='%d']", iMsgID);
			Element aElem = (Element) SystemComm.selectSingleNode(sExpress, elemRoot);
			// An element with the same MsgID is removed and the new one is appended at the end, so
			// rewriting an existing message moves it to the newest position, which
			// readMsgListFromXML reads first.
			if(aElem!=null)
			{
				aElem.getParentNode().removeChild(aElem);
			}
			
			Element elemProperty = xmldoc.createElement("Note");
			elemProperty.setTextContent(sNote);
			elemMsg.appendChild(elemProperty);
			
			elemProperty = xmldoc.createElement("DataType");
			elemProperty.setTextContent(String.valueOf(iDataType));
			elemMsg.appendChild(elemProperty);
			
			elemProperty = xmldoc.createElement("DataID");
			elemProperty.setTextContent(String.valueOf(iDataID));
			elemMsg.appendChild(elemProperty);
			
			elemProperty = xmldoc.createElement("ModifyDate");
			elemProperty.setTextContent(String.valueOf(sModifyDate));
			elemMsg.appendChild(elemProperty);
			
			

			elemRoot.appendChild(elemMsg);
			
			SystemComm.saveXml(SystemComm.getPubCachePath(ShopID)+"/message.xml", xmldoc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Unknown type values fall back to the same label as MSGTYPE_NOTYPE, so the result is never
	 * null.
	 */
	public String getDataTypeName()
	{
		String s;
		switch(iDataType)
		{
		case DimConst.MSGTYPE_NOTYPE:
			s = "普通消息";
			break;
		case DimConst.MSGTYPE_PRODUCT:
			s = "商品消息";
			break;
		case DimConst.MSGTYPE_PROMOTION:
			s = "活动消息";
			break;
		default:
			s = "普通消息";
			break;
		}
		return s;
	}
}
