/*
 * Holds one shop's settings filled from a server JSON record, and keeps a small XML cache of shops
 * under the shop cache directory so the app can tell whether the shop's icon must be downloaded
 * again. getInfoFromJson loads the fields, and needImgDown compares the loaded ModifyDate with the
 * one that getModifyDateFromXML reads from the cache. WriteToXML replaces the cached entry for
 * this ShopID. For the same data, needImgDown has to run before WriteToXML, because writing stores
 * the current ModifyDate and the comparison then yields false. getImgFileName derives the local
 * file name from IconPath.
 */
package com.lanverio.data;

import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

//商店信息类

public class TShopInfo {
	//商店ID
	private int ShopID = 0;
	//VipID
	private int VipID = 0;
	//ServiceID
	private int ServiceID = 0;
	//Vip和Service的对应表的ID
	private int Vip_ServiceID = 0;
	//商店名字
	private String ShopName="";
	//商店数据库名字
	private String DbName="";
	//商店数据库的IP
	private String DbIP="";
	private String ApkPath = "";
	private String ApkPath_Back = "";
	//区域
	private String Area = "";
	//连锁的商店ID
	private int LsShopID = 0;
	private String lsDbName = "";
	
	//当前APK版本
	private String Ver = "";
	//是否强制更新
	private int ForceVer = 0;
	
	//是否内部
	private boolean bInHouse = false;
	
	private String ShopPhone = "";
	private String ShopAdress = "";
	private String ShopTel = "";
	private String IconPath = "";
	
	/**
	 * Compared as plain text with the cached value in needImgDown, so any change in formatting
	 * counts as a change.
	 */
	private String ModifyDate = "1900-01-01";
	
	
	public String getModifyDate() {
		return ModifyDate;
	}
	public void setModifyDate(String modifyDate) {
		ModifyDate = modifyDate;
	}
	public String getIconPath() {
		return IconPath;
	}
	public void setIconPath(String iconPath) {
		IconPath = iconPath;
	}
	public String getShopTel() {
		return ShopTel;
	}
	public void setShopTel(String shopTel) {
		ShopTel = shopTel;
	}
	public String getShopPhone() {
		return ShopPhone;
	}
	public void setShopPhone(String shopPhone) {
		ShopPhone = shopPhone;
	}
	public String getShopAdress() {
		return ShopAdress;
	}
	public void setShopAdress(String shopAdress) {
		this.ShopAdress = shopAdress;
	}
	
	public int getShopID() {
		return ShopID;
	}
	public void setShopID(int iShopID) {
		this.ShopID = iShopID;
	}
	public int getVipID() {
		return VipID;
	}
	public void setVipID(int iVipID) {
		this.VipID = iVipID;
	}
	public int getServiceID() {
		return ServiceID;
	}
	public void setServiceID(int iServiceID) {
		this.ServiceID = iServiceID;
	}
	public int getVip_ServiceID() {
		return Vip_ServiceID;
	}
	public void setVip_ServiceID(int iVip_ServiceID) {
		Vip_ServiceID = iVip_ServiceID;
	}
	public String getShopName() {
		return ShopName;
	}
	public void setShopName(String sShopName) {
		this.ShopName = sShopName;
	}
	public String getDbName() {
		return DbName;
	}
	public void setDbName(String sDbName) {
		DbName = sDbName;
	}
	public String getDbIP() {
		return DbIP;
	}
	public void setDbIP(String sDbIP) {
		DbIP = sDbIP;
	}
	public String getApkPath() {
		return ApkPath;
	}
	public void setApkPath(String sApkPath) {
		ApkPath = sApkPath;
	}
	public String getApkPath_Back() {
		return ApkPath_Back;
	}
	public void setApkPath_Back(String sApkPath_Back) {
		ApkPath_Back = sApkPath_Back;
	}
	public String getArea() {
		return Area;
	}
	public void setArea(String sArea) {
		this.Area = sArea;
	}
	public int getLsShopID() {
		return LsShopID;
	}
	public void setLsShopID(int iLsShopID) {
		LsShopID = iLsShopID;
	}
	public String getlsDbName() {
		return lsDbName;
	}
	public void setlsDbName(String slsDbName) {
		lsDbName = slsDbName;
	}
	
	public String getVer() {
		return Ver;
	}
	public void setVer(String ver) {
		Ver = ver;
	}
	
	public int getForceVer() {
		return ForceVer;
	}
	public void setForceVer(int forceVer) {
		ForceVer = forceVer;
	}
	
	public boolean getInHouse() {
		return bInHouse;
	}
	public void setInHouse(boolean inHouse) {
		bInHouse = inHouse;
	}
	
	//由给出的JSON对象来填数据
	public boolean getInfoFromJson(JSONObject jShop){
		// Returns true only when every key below is present and convertible. On the first missing
		// or mistyped key the org.json getter throws and false is returned; fields read before
		// that key are already overwritten, and the rest keep their previous values.
		boolean bResult = false;
		
		try {
			ShopID = jShop.getInt("ShopID");
			VipID = jShop.getInt("VipID");
			ServiceID = jShop.getInt("ServiceID");
			Vip_ServiceID = jShop.getInt("Vip_ServiceID");
			ShopName = jShop.getString("ShopName");
			DbName = jShop.getString("DbName");
			DbIP = jShop.getString("DbIP");
			// The JSON text may carry slashes escaped as backslash-slash; e.g. img\/a.png becomes
			// img/a.png.
			ApkPath = jShop.getString("ApkPath").replace("\\/","/");
			ApkPath_Back = jShop.getString("ApkPath_Back").replace("\\/","/");
			Area = jShop.getString("Area");
			LsShopID = jShop.getInt("LsShopID");
			lsDbName = jShop.getString("lsDbName");		
			Ver = jShop.getString("Ver");
			ForceVer = jShop.getInt("ForceVer");
			
			// Not carried in the JSON, so each load resets it to false.
			bInHouse = false;
			
			// Key names differ from field names here: PhoneNo, Tel and Address fill ShopPhone,
			// ShopTel and ShopAdress.
			ShopPhone = jShop.getString("PhoneNo");
			ShopTel = jShop.getString("Tel");
			ShopAdress = jShop.getString("Address");
			IconPath = jShop.getString("IconPath");
			ModifyDate  = jShop.getString("ModifyDate");
			
			bResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}
	
	
	public void WriteToXML(){
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		 try {
	        	factory.setIgnoringElementContentWhitespace(true);
	        	DocumentBuilder db = factory.newDocumentBuilder();
	        	
	        	// All shops share one cache file; a missing file is first created with an empty
	        	// shops root so that parse has something to read.
	        	File xmlFile =new File(DimConst.PUB_ShopCache+"/shops.xml");  
	        	if (!xmlFile.exists()) {  //不存在就建				
	        		SystemComm.createXMLFile(xmlFile, "shops");		
	        	}
	        	Document xmldoc =  db.parse(xmlFile);
	        	Element elemRoot = xmldoc.getDocumentElement(); 

	        	Element elemShop = xmldoc.createElement("shop");
	        	elemShop.setAttribute("ShopID",String.valueOf(ShopID));	

	            // Matches the cached entry for this shop; e.g. ShopID 12 gives
	            // /shops/shop[@ShopID='12']. Removing it first keeps at most one entry per ShopID.
	            String sExpress = String.format("/shops/shop[@ShopID='%d']",ShopID);
	            Element aElem = (Element) SystemComm.selectSingleNode(sExpress, elemRoot);                     
	            if (aElem!=null){
	            	aElem.getParentNode().removeChild(aElem);
	            }

	            // Only ModifyDate and ShopName are stored; getModifyDateFromXML reads the
	            // ModifyDate child back.
	            Element elemProperty = xmldoc.createElement("ModifyDate");   
	            elemProperty.setTextContent(ModifyDate);
	            elemShop.appendChild(elemProperty);
	            
	            elemProperty = xmldoc.createElement("ShopName");   
	            elemProperty.setTextContent(ShopName);
	            elemShop.appendChild(elemProperty);
	            
	            
	            elemRoot.appendChild(elemShop);
	            // Any exception in parsing or saving is printed and swallowed, so the caller gets
	            // no signal.
	            SystemComm.saveXml(DimConst.PUB_ShopCache + "/" + "shops.xml",xmldoc);

		 }
		 catch(Exception e){
			 e.printStackTrace();	
		 }
	}
	
	//判断是否需要图片下载
	public boolean needImgDown(){
		boolean bResult = false;
		
		//本地的最后修改时间
		String localModifyDate = getModifyDateFromXML();
		//服务器的最后修改时间
		String pModifyDate = ModifyDate;
		// An empty local value means there is no cache entry, so a download is requested unless
		// the server ModifyDate is empty too.
		if (localModifyDate.equals(pModifyDate)){
			bResult = false;
		}
		else{
			bResult = true;
		}
		return bResult;
	}
	
	//把ModifyDate在xml中的数据
	public String getModifyDateFromXML(){
		String sResult = "";
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		 try {
	        	factory.setIgnoringElementContentWhitespace(true);
	        	DocumentBuilder db = factory.newDocumentBuilder();
	        	
	        	File xmlFile =new File(DimConst.PUB_ShopCache+"/shops.xml");  
	        	// Reading also creates the file when it is missing, so the first call leaves an
	        	// empty shops cache behind.
	        	if (!xmlFile.exists()) {  //不存在就建				
	        		SystemComm.createXMLFile(xmlFile, "shops");		
	        	}
	        	Document xmldoc =  db.parse(xmlFile);
	        	Element elemRoot = xmldoc.getDocumentElement(); 

	            String sExpress = String.format("/shops/shop[@ShopID='%d']",ShopID);
	            Element elemShop = (Element) SystemComm.selectSingleNode(sExpress, elemRoot);                     
	            if (elemShop!=null){
	            	// If the entry has no ModifyDate child, item(0) is null and the resulting
	            	// exception is caught, so the result stays empty.
	            	sResult = elemShop.getElementsByTagName("ModifyDate").item(0).getTextContent();
	            }
		 }
		 catch(Exception e){
			 e.printStackTrace();	
		 }
		
		
		return sResult;
	}
	
	//找下载到本地的名字
	public String getImgFileName(){
		String sResult = "";
		String sPath = IconPath;
		
		try {
			// Takes the text after the last slash; e.g. icons/12/logo.png gives logo.png. With no
			// slash, lastIndexOf is -1, start becomes 0 and the whole path is returned.
			int start = sPath.lastIndexOf("/")+1;
			int end = sPath.length();
			sResult = sPath.substring(start, end);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sResult;
	}
}
