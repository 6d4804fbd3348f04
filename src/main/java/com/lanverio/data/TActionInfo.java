/*
 * Holds one action record (ID, title, image path, note and modification stamp) parsed from JSON,
 * and caches each action's stamp in action.xml keyed by actID, so needImgDown can decide whether
 * its image must be fetched again. Unlike the shop info cache, this file keeps one action element
 * per distinct ID. getInfoFromJSON or setActID must run before the XML methods so they use the
 * right ID; otherwise the default 0 addresses actID '0'.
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

public class TActionInfo
{
	private int iActID = 0;
	private String sTitle = "";
	private String sModifyDate = "1900-01-01";
	private String sImgPath = "";
	private String sNote = "";
	
	public int getActID() {
		return iActID;
	}
	public void setActID(int actID) {
		this.iActID = actID;
	}
	public String getTitle() {
		return sTitle;
	}
	public void setTitle(String title) {
		this.sTitle = title;
	}
	public String getModifyDate() {
		return sModifyDate;
	}
	public void setModifyDate(String ModifyDate) {
		this.sModifyDate = ModifyDate;
	}
	public String getImgPath() {
		return sImgPath;
	}
	public void setImgPath(String imgPath) {
		this.sImgPath = imgPath;
	}
	public String getNote() {
		return sNote;
	}
	public void setNote(String note) {
		this.sNote = note;
	}
	
	/**
	 * True unless the stamp cached for this iActID equals sModifyDate as a string. With no cached
	 * entry, the empty result differs from any non-empty stamp.
	 */
	public boolean needImgDown()
	{
		boolean bResult = false;
		String localModifyDate = this.getModifyDateFromXML();
		if(localModifyDate.equals(sModifyDate))
			bResult = false;
		else
			bResult = true;
		
		return bResult;
	}
	
	public String getModifyDateFromXML()
	{
		String sResult = "";
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			factory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder db = factory.newDocumentBuilder();
			File xmlFile = new File(DimConst.PUB_CACHEPATH + "/action.xml");
			if(!xmlFile.exists())
				SystemComm.createXMLFile(xmlFile, "actions");
			Document xmldoc = db.parse(xmlFile);
			Element elemRoot = xmldoc.getDocumentElement();
			String sExpress = String.format("/actions/action[@actID='%d']", iActID);
			Element elemAct = (Element)SystemComm.selectSingleNode(sExpress, elemRoot);
			if(elemAct != null)
			{
				sResult = elemAct.getElementsByTagName("ModifyDate").item(0).getTextContent();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return sResult;
	}
	
	/**
	 * Removes any action with the same actID and appends a fresh one containing only ModifyDate,
	 * so other actions' entries are kept and this ID never appears twice. The rewritten entry
	 * always moves to the end of the root.
	 */
	public void WriteModifyDateToXML()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			factory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder db = factory.newDocumentBuilder();
			File xmlFile = new File(DimConst.PUB_CACHEPATH + "/action.xml");
			if(!xmlFile.exists())
				SystemComm.createXMLFile(xmlFile, "actions");
			Document xmldoc = db.parse(xmlFile);
			Element elemRoot = xmldoc.getDocumentElement();
			
			Element elemAct = xmldoc.createElement("action");
			elemAct.setAttribute("actID", String.valueOf(iActID));
			String sExpress = String.format("/actions/action[@actID='%d']", iActID);
			Element aElem = (Element)SystemComm.selectSingleNode(sExpress, elemRoot);
			if(aElem != null)
				aElem.getParentNode().removeChild(aElem);
			Element elemProperty = xmldoc.createElement("ModifyDate");
			elemProperty.setTextContent(sModifyDate);
			elemAct.appendChild(elemProperty);
			
			elemRoot.appendChild(elemAct);
			SystemComm.saveXml(DimConst.PUB_CACHEPATH + "/action.xml", xmldoc);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * actID must be an integer in the JSON. A missing key or wrong type is caught and returns
	 * false, with the fields read before it already overwritten.
	 */
	public boolean getInfoFromJSON(JSONObject aObject)
	{
		boolean bResult = false;
		try
		{
			iActID = aObject.getInt("actID");
			sTitle = aObject.getString("title");
			sModifyDate = aObject.getString("ModifyDate");
			sImgPath = aObject.getString("ImgPath").replace("\\/", "/");
			sNote = aObject.getString("note");
			
			bResult = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return bResult;
	}
	
	/**
	 * Same last-slash rule as the shop info: "a/b.png" gives "b.png", a path with no slash is
	 * returned whole, and an empty path gives "".
	 */
	public String getImgFileName()
	{
		String sPath = sImgPath;
		String sFileName = "";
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
}
