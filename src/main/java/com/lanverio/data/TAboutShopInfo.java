/*
 * Holds one shop profile record parsed from JSON (five image paths, a comment and a modification
 * stamp) and keeps that stamp in a local XML cache, so callers can tell whether the images must be
 * fetched again. getDataFromJson fills the fields, and needImgDown compares the loaded stamp with
 * the one that getModifyDateFromXML reads back. WriteModifyDateToXML records the current stamp
 * after a download. Both XML methods work on the same shopinfo.xml file and always address the
 * single shopinfo element with infoID 1, so only one record is ever cached.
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

public class TAboutShopInfo 
{
	private String ImgPath1 = "";
	private String ImgPath2 = "";
	private String ImgPath3 = "";
	private String ImgPath4 = "";
	private String ImgPath5 = "";
	private String Comment = "";
	/**
	 * Placeholder stamp kept until getDataFromJson or setModifyDate replaces it; needImgDown
	 * compares it as an exact string.
	 */
	private String ModifyDate = "1900-01-01";
	
	public String getImgPath1() {
		return ImgPath1;
	}
	public void setImgPath1(String imgPath) {
		ImgPath1 = imgPath;
	}
	public String getImgPath2() {
		return ImgPath2;
	}
	public void setImgPath2(String imgPath) {
		ImgPath2 = imgPath;
	}
	public String getImgPath3() {
		return ImgPath3;
	}
	public void setImgPath3(String imgPath) {
		ImgPath3 = imgPath;
	}
	public String getImgPath4() {
		return ImgPath4;
	}
	public void setImgPath4(String imgPath) {
		ImgPath4 = imgPath;
	}
	public String getImgPath5() {
		return ImgPath5;
	}
	public void setImgPath5(String imgPath) {
		ImgPath5 = imgPath;
	}
	public String getComment() {
		return Comment;
	}
	public void setComment(String sComment) {
		Comment = sComment;
	}
	public String getModifyDate() {
		return ModifyDate;
	}
	public void setModifyDate(String sModifyDate) {
		ModifyDate = sModifyDate;
	}
	
	/**
	 * True whenever the cached stamp differs from ModifyDate. A missing cache file or record
	 * yields an empty string, so any non-empty ModifyDate reports that images are needed. The
	 * check is plain string equality, so two stamps that differ only in text format still count as
	 * different.
	 */
	public boolean needImgDown()
	{
		boolean bResult = false;
		String localModifyDate = this.getModifyDateFromXML();
		if(localModifyDate.equals(ModifyDate))
			bResult = false;
		else
			bResult = true;
		
		return bResult;
	}
	
	/**
	 * Replaces rather than edits: any existing shopinfo with infoID 1 is removed and a new one
	 * holding only ModifyDate is appended, so repeated calls keep exactly one record. Errors are
	 * printed and swallowed, and the file stays as it was if saveXml is never reached.
	 */
	public void WriteModifyDateToXML()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			factory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder db = factory.newDocumentBuilder();
			File xmlFile = new File(DimConst.PUB_CACHEPATH + "/shopinfo.xml");
			// Asks for the cache file with the root name that the XPath below expects, so parse
			// has a file to read on the first run.
			if(!xmlFile.exists())
				SystemComm.createXMLFile(xmlFile, "shopinfos");
			Document xmldoc = db.parse(xmlFile);
			Element elemRoot = xmldoc.getDocumentElement();
			
			Element elemInfo = xmldoc.createElement("shopinfo");
			elemInfo.setAttribute("infoID", String.valueOf(1));
			String sExpress = String.format("/shopinfos/shopinfo[@infoID='%d']", 1);
			Element aElem = (Element)SystemComm.selectSingleNode(sExpress, elemRoot);
			if(aElem != null)
				aElem.getParentNode().removeChild(aElem);
			Element elemProperty = xmldoc.createElement("ModifyDate");
			elemProperty.setTextContent(ModifyDate);
			elemInfo.appendChild(elemProperty);
			
			elemRoot.appendChild(elemInfo);
			SystemComm.saveXml(DimConst.PUB_CACHEPATH + "/shopinfo.xml", xmldoc);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the empty string when the file, the record or its ModifyDate child is missing. In
	 * the last case item(0) gives null, and the exception from calling getTextContent on it is
	 * caught here.
	 */
	public String getModifyDateFromXML()
	{
		String sResult = "";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			factory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder db = factory.newDocumentBuilder();
			File xmlFile = new File(DimConst.PUB_CACHEPATH + "/shopinfo.xml");
			if(!xmlFile.exists())
				SystemComm.createXMLFile(xmlFile, "shopinfos");
			Document xmldoc = db.parse(xmlFile);
			Element elemRoot = xmldoc.getDocumentElement();
			String sExpress = String.format("/shopinfos/shopinfo[@infoID='%d']", 1);
			Element elemInfo = (Element)SystemComm.selectSingleNode(sExpress, elemRoot);
			if(elemInfo != null)
			{
				sResult = elemInfo.getElementsByTagName("ModifyDate").item(0).getTextContent();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return sResult;
	}
	
	/**
	 * Index 1 to 5 picks ImgPath1..ImgPath5; any other index leaves the path empty and yields "".
	 * Keeps the text after the last slash: for "img/shop/a.jpg" the slash is at 8, start is 9, and
	 * the result is "a.jpg". A path with no slash has lastIndexOf -1, so start is 0 and the whole
	 * path is returned.
	 */
	public String getImgFileName(int iIndex)
	{
		String sPath = "";
		String sFileName = "";
		switch(iIndex)
		{
		case 1:
			sPath = ImgPath1;
			break;
		case 2:
			sPath = ImgPath2;
			break;
		case 3:
			sPath = ImgPath3;
			break;
		case 4:
			sPath = ImgPath4;
			break;
		case 5:
			sPath = ImgPath5;
			break;
		default:
			break;
		}
		try
		{
			int start = sPath.lastIndexOf("/") + 1;
			int end = sPath.length();
			sFileName = sPath.substring(start, end);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return sFileName;
	}
	
	/**
	 * Every key is required. getString throws on a missing key, which is caught and returns false,
	 * but fields assigned before that key keep their new values. Escaped "\/" sequences in the
	 * paths become plain slashes.
	 */
	public boolean getDataFromJson(JSONObject jInfo)
	{
		boolean bResult = false;
		try
		{
			ImgPath1 = jInfo.getString("ImgPath1").replace("\\/", "/");
			ImgPath2 = jInfo.getString("ImgPath2").replace("\\/", "/");
			ImgPath3 = jInfo.getString("ImgPath3").replace("\\/", "/");
			ImgPath4 = jInfo.getString("ImgPath4").replace("\\/", "/");
			ImgPath5 = jInfo.getString("ImgPath5").replace("\\/", "/");
			Comment = jInfo.getString("Comment");
			ModifyDate = jInfo.getString("ModifyDate");
			
			bResult = true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return bResult;
	}
}
