/*
 * Holds one product's catalogue data and image paths, filled from server JSON in a short or a full
 * form. It also tracks, in a shared product.xml cache, which image modification dates are already
 * stored locally. needImgDown compares this object's dates with those read by
 * getModifyDateFromXML. WriteToXML records the current dates, after which that comparison reports
 * no change until new dates arrive. The big image list belongs to the object and is edited through
 * index-based helpers that catch errors and report them as false or an empty string.
 */
package com.lanverio.data;

import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TProductInfo {
	
	private int iP_id;					//商品id
	private int iState;					//商品状态id
	private String sSmallImgPath;		//小图路径
	private int iPcp_id;				//所在类别（品牌/产品线/产品）id
	private String sCode;				//编码
	private String sName;				//名称
	private int iDisOrder;				//显示顺序
	private float fPrice;				//原价
	private float fDisPrice;			//折扣价格
	private float fDiscount;			//价格折扣
	private String sStandard;			//规格
	private boolean bNewP;				//是否新品
	private boolean bDisP;				//是否折扣商品
	private boolean bStarP;			//是否推荐商品
	private int iClassID;				//所在分类id
	private String sNote;				//备注
	private String sClassName;			//类别名称
	private ArrayList<String> sBigImgList;	//大图（轮播）列表，包含每个图片的路径
	private String sSmallImgModifyDate;	//小图最后修改日期
	private String sBigImgModifyDate;	//大图最后修改日期
	private int isTicketValid;			//该物品是否用于打印小票
	
	
	/**
	 * Dates default to 1900-01-01 and isTicketValid to 1, so the date comparison in needImgDown
	 * works on non-null strings even for an object never filled from JSON.
	 */
	public TProductInfo()
	{
		iP_id = 0;
		iState = 0;
		sSmallImgPath = "";
		iPcp_id = 0;
		sCode = "";
		sName = "";
		iDisOrder = 0;
		fPrice = 0;
		fDisPrice = 0;
		fDiscount = 0;
		sStandard = "";
		bNewP = false;
		bDisP = false;
		bStarP = false;
		iClassID = 0;
		sNote = "";
		sClassName = "";
		sBigImgList = new ArrayList<String>();
		sSmallImgModifyDate = "1900-01-01";
		sBigImgModifyDate = "1900-01-01";
		isTicketValid = 1;
	}
	
	
	
	public int getP_ID() {
		return iP_id;
	}
	public void setP_id(int aPID) {
		this.iP_id = aPID;
	}
	
	public int getPState() {
		return iState;
	}
	public void setPState(int aState) {
		this.iState = aState;
	}
	
	public String getSmallImgPath() {
		return sSmallImgPath;
	}
	public void setSmallImgPath(String sPath) {
		this.sSmallImgPath = sPath;
	}
	
	public int getPcp_ID() {
		return iPcp_id;
	}
	public void setPcp_id(int aPcp_id) {
		this.iPcp_id = aPcp_id;
	}
	
	public String getPCode() {
		return sCode;
	}
	public void setPCode(String aCode) {
		this.sCode = aCode;
	}
	
	public String getPName() {
		return sName;
	}
	public void setPName(String aName) {
		this.sName = aName;
	}
	
	public int getDisOrder() {
		return iDisOrder;
	}
	public void setDisOrder(int aDisOrder) {
		this.iDisOrder = aDisOrder;
	}
	
	public float getPrice() {
		return fPrice;
	}
	public void setPrice(float aPrice) {
		this.fPrice = aPrice;
	}
	
	public float getDisPrice() {
		return fDisPrice;
	}
	public void setDisPrice(float aDisPrice) {
		this.fDisPrice = aDisPrice;
	}
	
	public float getDiscount() {
		return fDiscount;
	}
	public void setDiscount(float aDiscount) {
		this.fDiscount = aDiscount;
	}
	
	public String getStandard() {
		return sStandard;
	}
	public void setStandard(String aStandard) {
		this.sStandard = aStandard;
	}
	
	public boolean getNewP() {
		return bNewP;
	}
	public void setNewP(boolean aNewP) {
		this.bNewP = aNewP;
	}
	
	public boolean getDisP() {
		return bDisP;
	}
	public void setDisP(boolean aDisP) {
		this.bDisP = aDisP;
	}
	
	public boolean getStarP() {
		return bStarP;
	}
	public void setStarP(boolean aStarP) {
		this.bStarP = aStarP;
	}
	
	public int getClassID() {
		return iClassID;
	}
	public void setClassID(int aClassID) {
		this.iClassID = aClassID;
	}
	
	public String getPNote() {
		return sNote;
	}
	public void setPNote(String aNote) {
		this.sNote = aNote;
	}
	
	public String getPClassName() {
		return sClassName;
	}
	public void setPClassName(String aClassName) {
		this.sClassName = aClassName;
	}
	
	/**
	 * Returns the list held by this object, not a copy, so a caller's changes show up in every
	 * later helper call.
	 */
	public ArrayList<String> getBigImgList() {
		return sBigImgList;
	}
	/**
	 * Stores the given reference, so the list helpers below then work on the caller's list.
	 */
	public void setBigImgList(ArrayList<String> aBigImgList) {
		this.sBigImgList = aBigImgList;
	}



	
	public String getSmallImgModifyDate() {
		return sSmallImgModifyDate;
	}
	public void setSmallImgModifyDate(String aModifyDate) {
		this.sSmallImgModifyDate = aModifyDate;
	}


	
	public String getBigImgModifyDate() {
		return sBigImgModifyDate;
	}
	public void setBigImgModifyDate(String aModifyDate) {
		this.sBigImgModifyDate = aModifyDate;
	}
	
	
	
	public int getTicketValid() {
		return isTicketValid;
	}



	public void setTicketValid(int TicketValid) {
		this.isTicketValid = TicketValid;
	}



	public void clearBigImgList(){
		sBigImgList.clear();
	}
	
	/**
	 * Appends to the end of the list; the flag is false only if the add throws.
	 */
	public boolean AddToBigImgList(String sImgPath)
	{
		boolean bResult = false;
		try {
			sBigImgList.add(sImgPath);
			bResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}
	
	/**
	 * Removes by position and shifts later entries down by one; an index outside 0 to size-1 is
	 * caught and returns false.
	 */
	public boolean removeFromBigImgList(int iIndex)
	{
		boolean bResult = false;
		try {
			sBigImgList.remove(iIndex);
			bResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}
	
	/**
	 * Returns an empty string for an out-of-range index instead of throwing.
	 */
	public String getBigImgByIndex(int iIndex)
	{
		String sResult = "";
		try {
			sResult = sBigImgList.get(iIndex);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sResult;
	}
	
	/**
	 * Replaces an entry at an existing index only and cannot grow the list; an out-of-range index
	 * returns false.
	 */
	public boolean setBigImgByIndex(int iIndex,String sBigImg)
	{
		boolean bResult = false;
		try {
			sBigImgList.set(iIndex, sBigImg);
			bResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}
	
	
	
	/**
	 * Returns true when the date cached in product.xml differs from this object's date for that
	 * image type. Example: a product with no entry in the file yields "" locally against a date
	 * such as 1900-01-01, so a download is needed; after WriteToXML both match and the result is
	 * false. A big-image request with an empty list returns false at once. Any other type value
	 * leaves both sides "" and gives false.
	 */
	public boolean needImgDown(int iType)
	{
		boolean bResult = false;
		if(iType==DimConst.TYPE_BIGIMG)
		{
			//大图
			if(sBigImgList.size()==0)
			{
				return false;
			}
		}
		String localModifyDate = getModifyDateFromXML(iType);
		String pModifyDate = "";
		switch(iType)
		{
		case DimConst.TYPE_SMALLIMG:
			pModifyDate = sSmallImgModifyDate;
			break;
		case DimConst.TYPE_BIGIMG:
			pModifyDate = sBigImgModifyDate;
			break;
		}
		
		if(localModifyDate.equals(pModifyDate))
		{
			bResult = false;
		}else{
			bResult = true;
		}
		return bResult;
	}
	
	/**
	 * Finds this product's element by its P_id attribute and returns the text of
	 * SmallImgModifyDate or BigImgModifyDate. Returns "" when the product is absent, when the type
	 * is neither image type, or when a step throws, for example when a missing child makes item(0)
	 * null.
	 */
	public String getModifyDateFromXML(int iType)
	{
		String sResult = "";		
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);

			DocumentBuilder db = factory.newDocumentBuilder();
			File xmlFile = new File(DimConst.PUB_CACHEPATH+"/product.xml");
			if(!xmlFile.exists()){
				SystemComm.createXMLFile(xmlFile,"products");
			}
			Document xmldoc = db.parse(xmlFile);
			Element elemRoot = xmldoc.getDocumentElement();

			String sExpress = String.format("/products/product[@P_id='%d']", iP_id);
			Element elemProduct = (Element) SystemComm.selectSingleNode(sExpress, elemRoot);
			if(elemProduct!=null)
			{
				if(iType==DimConst.TYPE_SMALLIMG)
				{
					sResult = elemProduct.getElementsByTagName("SmallImgModifyDate").item(0).getTextContent();
				}else if(iType==DimConst.TYPE_BIGIMG)
				{
					sResult = elemProduct.getElementsByTagName("BigImgModifyDate").item(0).getTextContent();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sResult;
	}
	
	/**
	 * Replaces this product's entry with a new element that holds only the two image dates.
	 * Removing the old element first keeps one entry per P_id, and the new entry is appended at
	 * the end of the root.
	 */
	public void WriteToXML()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		try {
			factory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder db = factory.newDocumentBuilder();
			File xmlFile = new File(DimConst.PUB_CACHEPATH+"/product.xml");
			if(!xmlFile.exists()){
				SystemComm.createXMLFile(xmlFile,"products");
			}
			Document xmldoc = db.parse(xmlFile);
			Element elemRoot = xmldoc.getDocumentElement();
			
			Element elemProduct = xmldoc.createElement("product");
			elemProduct.setAttribute("P_id", String.valueOf(iP_id));
			String sExpress = String.format("/products/product[@P_id='%d']", iP_id);
			Element aElem = (Element) SystemComm.selectSingleNode(sExpress, elemRoot);
			if(aElem!=null)
			{
				aElem.getParentNode().removeChild(aElem);
			}

			Element elemProperty = xmldoc.createElement("SmallImgModifyDate");
			elemProperty.setTextContent(sSmallImgModifyDate);
			elemProduct.appendChild(elemProperty);
			
			elemProperty = xmldoc.createElement("BigImgModifyDate");
			elemProperty.setTextContent(sBigImgModifyDate);
			elemProduct.appendChild(elemProperty);

			elemRoot.appendChild(elemProduct);
			SystemComm.saveXml(DimConst.PUB_CACHEPATH+"/product.xml", xmldoc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	
	
	
	/**
	 * 从json重建product对象的简要信息
	 */
	public boolean getSimpInfoFromJSON(JSONObject pObject)
	{
		// Sets only the list-view fields. State, category, standard, note, big-image date, ticket
		// flag and the big image list keep their previous values. A missing key or an unparsable
		// price stops the copy partway and returns false, keeping the fields already set.
		boolean bResult = false;
		try {
			iP_id = pObject.getInt("p_id");
			sSmallImgPath = pObject.getString("imgPath").replace("\\/", "/");
			sCode = pObject.getString("code");
			sName = pObject.getString("name");
			iDisOrder = pObject.getInt("DisplayOrder");
			// Prices arrive as strings and go through Float.valueOf; the flags below are true only
			// for exactly 1, so 0, 2 or -1 all give false.
			fPrice = Float.valueOf(pObject.getString("price"));
			fDisPrice = Float.valueOf(pObject.getString("DiscountPrice"));
			fDiscount = Float.valueOf(pObject.getString("discount"));			
			bNewP = pObject.getInt("isNewP")==1;
			bDisP = pObject.getInt("isDisP")==1;
			bStarP = pObject.getInt("isStarP")==1;
			iClassID = pObject.getInt("ClassID");
			sSmallImgModifyDate = pObject.getString("ModifyDate");
			bResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}
	
	/**
	 * 从json对象重建详细product信息及大图路径列表
	 */
	public boolean getCompleteInfoFromJson(JSONObject pObject)
	{
		boolean bResult = false;
		try {
			iP_id = pObject.getInt("p_id");
			sSmallImgPath = pObject.getString("imgPath").replace("\\/", "/");
			sCode = pObject.getString("code");
			sName = pObject.getString("name");
			iDisOrder = pObject.getInt("DisplayOrder");
			fPrice = Float.valueOf(pObject.getString("price"));
			fDisPrice = Float.valueOf(pObject.getString("DiscountPrice"));
			fDiscount = Float.valueOf(pObject.getString("discount"));			
			bNewP = pObject.getInt("isNewP")==1;
			bDisP = pObject.getInt("isDisP")==1;
			bStarP = pObject.getInt("isStarP")==1;
			iClassID = pObject.getInt("ClassID");
			iState = pObject.getInt("State");
			iPcp_id = pObject.getInt("pcp_id");
			sStandard = pObject.getString("standard");
			// Each literal /n sequence in the note becomes a real line break.
			sNote = pObject.getString("note").replace("/n", "\n");
			// Both image dates come from the same ModifyDate key, so needImgDown then checks one
			// server date against both cached dates.
			sSmallImgModifyDate = pObject.getString("ModifyDate");
			sBigImgModifyDate = pObject.getString("ModifyDate");
			isTicketValid = pObject.getInt("isTicketValid");
			
			//解析大图组
			JSONArray imgArray = pObject.getJSONArray("Data");
			// The old list is cleared only when the array has entries, so an empty Data array
			// leaves the previous big images in place.
			if(imgArray.length()>0)
			{
				clearBigImgList();
			}
			for(int i=0;i<imgArray.length();i++)
			{
				AddToBigImgList(imgArray.getString(i).replace("\\/", "/"));
			}
			
			
			bResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}
	
	/**
	 * 通过大图的Index获取大图的文件名（不含路径）
	 */
	public String getBigImgFileName(int iIndex)
	{
		// An empty list returns "" at once, but a non-empty list with an out-of-range index throws
		// from get, which sits outside the try. The name is everything after the last slash: for
		// a/b/c.jpg, lastIndexOf gives 3, start is 4, and the result is c.jpg. A path with no
		// slash gives start 0 and the whole string.
		if(sBigImgList.size()==0)
		{
			return "";
		}
		String sPath = sBigImgList.get(iIndex);
		String sFileName = "";
		try {
			int start = sPath.lastIndexOf("/")+1;
			int end = sPath.length();
			sFileName = sPath.substring(start,end);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sFileName;
	}
	
	public String getSmallImgFileName()
	{
		// Uses the same rule as getBigImgFileName on the small image path; a null path is caught
		// and gives an empty string.
		String sPath = sSmallImgPath;
		String sFileName = "";
		try {
			int start = sPath.lastIndexOf("/")+1;
			int end = sPath.length();
			sFileName = sPath.substring(start,end);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sFileName;
	}

}
