/*
 * Holds one cart line (a product record, a quantity and a settlement flag) and stores cart lines
 * in buycar.xml under DimConst.PUB_CACHEPATH, whose root element is "buycars". Each line is a
 * "buycarinfo" element keyed by a pid attribute, with one child element per field.
 * readBuyCarListFromXML rebuilds a list from the file. writeBuyCarListToXML rebuilds the whole
 * file from DimConst.buycarList. writeToXML and DeleteFromXML reparse the file and then replace or
 * remove the one element for this instance's pid. The child names written must match those read
 * through getString, because a missing child makes reading that entry fail.
 */
package com.lanverio.data;

import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/***************************
 * 购物车商品信息类
 ***************************/
public class TBuycarInfo {
	/**
	 * Product whose fields fill the child elements of a buycarinfo element; its id becomes the pid
	 * attribute used to find that element again.
	 */
	private TProductInfo pInfo; // 商品信息类
	private int iBuyCount; // 购买数量
	/**
	 * Stored as the Settled element and read back with Boolean.valueOf, so any text other than
	 * "true" (in any case) loads as false.
	 */
	private boolean bSettled; // 是否结算

	/**************构造函数****************/
	public  TBuycarInfo() {
		// The reader relies on this fresh product: it fetches it through getProductInfo and fills
		// it field by field.
		pInfo = new TProductInfo();
		iBuyCount = 0;
		bSettled = false;
	}
	
	/**************构造函数****************/
	public TBuycarInfo(TProductInfo productInfo) {
		// A line built from a product starts at quantity 1 and is marked settled; the product is
		// kept by reference, so later changes to it show here.
		pInfo = productInfo;
		iBuyCount = 1;
		bSettled = true;
	}

	/**************取商品信息类****************/
	public TProductInfo getProductInfo() {
		return pInfo;

	}

	/**************设置商品信息类****************/
	public void setProductInfo(TProductInfo productInfo) {
		// Replacing the product changes the pid that writeToXML and DeleteFromXML look up.
		pInfo = productInfo;
	}
	
	/**************取购买数量****************/
	public int getBuyCount() {
		return iBuyCount;
	}
	
	/**************设置购买数量****************/
	public void setBuyCount(int buyCount) {
		iBuyCount = buyCount;
	}
	
	/**************取是否结算****************/
	public boolean getSettled(){
		return bSettled;
	}
	
	/**************设置是否结算****************/
	public void setSettled(boolean settled){
		bSettled = settled;
	}

	/**************从XML文件中读入购物车列表****************/
	public static ArrayList<TBuycarInfo> readBuyCarListFromXML() {
		ArrayList<TBuycarInfo> buycarList = null; //购物车列表变量
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); // DOM解析器工厂
		// The list is created as the first step in the try, before anything that can throw, so a
		// list is always returned: empty when the file has no entries, or holding only the entries
		// read before a failure.
		try {
			// 创建一个购物车列表变量
			buycarList = new ArrayList<TBuycarInfo>();
			// 设定解析器忽略元素内容中的空白
			factory.setIgnoringElementContentWhitespace(true);
			//生成DOM解析器
			DocumentBuilder db = factory.newDocumentBuilder();
			// 创建File对象，即XML文件
			File xmlFile = new File(DimConst.PUB_CACHEPATH + "/buycar.xml");
			// 如果购物车xml文件不存在,则创建
			if (!xmlFile.exists()) {
				// A missing file is first created with an empty buycars root, so the parse below
				// finds zero entries instead of failing.
				SystemComm.createXMLFile(xmlFile, "buycars");
			}
			//将XML文件解析为DOM文档对象
			Document xmldoc = db.parse(xmlFile);
			// 取得根元素
			Element elemRoot = xmldoc.getDocumentElement();
			// 取得所有购物车信息节点
			NodeList buyCarInfoList = elemRoot.getElementsByTagName("buycarinfo");
			// 取得节点的数量
			int iBuycarCount = buyCarInfoList.getLength();
			// getElementsByTagName searches every descendant of the root, in document order, so
			// the list order follows the file order.
			for (int i=0; i<iBuycarCount; i++){
				Element elemBuycar = (Element) buyCarInfoList.item(i);
				TBuycarInfo buycarInfo = new TBuycarInfo();
				TProductInfo pInfo = buycarInfo.getProductInfo();
				// The pid attribute must hold an integer; otherwise Integer.valueOf throws, the
				// loop stops, and only the entries read before this one are returned.
				pInfo.setP_id(Integer.valueOf(elemBuycar.getAttribute("pid")));
				//提取单个商品信息
				pInfo.setPState(Integer.valueOf(getString(elemBuycar, "State")));
				// Each getString call needs its child element to exist; if an element lacks, say,
				// Price, this entry and every entry after it are dropped.
				pInfo.setSmallImgPath(getString(elemBuycar, "SmallImgPath"));
				pInfo.setPcp_id(Integer.valueOf(getString(elemBuycar, "Pcp_id")));
				pInfo.setPCode(getString(elemBuycar, "Code"));
				pInfo.setPName(getString(elemBuycar, "Name"));
				pInfo.setDisOrder(Integer.valueOf(getString(elemBuycar, "DisOrder")));
				// Float.valueOf reads back text such as "12.5" written by String.valueOf in the
				// writers; text that is not a number throws, just like a missing element.
				pInfo.setPrice(Float.valueOf(getString(elemBuycar, "Price")));
				pInfo.setDisPrice(Float.valueOf(getString(elemBuycar, "DisPrice")));
				pInfo.setDiscount(Float.valueOf(getString(elemBuycar, "Discount")));
				pInfo.setStandard(getString(elemBuycar, "Standard"));
				// Boolean fields never fail to parse: "true" in any case gives true and anything
				// else gives false.
				pInfo.setNewP(Boolean.valueOf(getString(elemBuycar, "NewP")));
				pInfo.setDisP(Boolean.valueOf(getString(elemBuycar, "DisP")));
				pInfo.setStarP(Boolean.valueOf(getString(elemBuycar, "StarP")));
				pInfo.setClassID(Integer.valueOf(getString(elemBuycar, "ClassID")));
				pInfo.setPNote(getString(elemBuycar, "Note"));
				pInfo.setPClassName(getString(elemBuycar, "ClassName"));
				pInfo.setSmallImgModifyDate(getString(elemBuycar, "SmallImgModifyDate"));
				pInfo.setBigImgModifyDate(getString(elemBuycar, "BigImgModifyDate"));
				// BuyCount and Settled belong to the cart line itself rather than to the product,
				// so they are set on buycarInfo.
				buycarInfo.setBuyCount(Integer.valueOf(getString(elemBuycar, "BuyCount")));
				buycarInfo.setSettled(Boolean.valueOf(getString(elemBuycar, "Settled")));
				// An entry lacking isTicketValid throws here, after every other field has been
				// filled, and is still left out of the list.
				pInfo.setTicketValid(Integer.valueOf(getString(elemBuycar, "isTicketValid")));
				//将读出的一个商品信息变量加入列表
				buycarList.add(buycarInfo);
			}
		}catch (Exception e) {
			// Failures are only printed, so the caller cannot tell a partial list from a complete
			// one.
			e.printStackTrace();
		}
		return buycarList;
	}

	/**************提取单个购物车XML文件中的信息****************/
	private static String getString(Element elemBuycar, String sTag) {
		// Returns the text of the first descendant with this tag; item(0) is null when there is
		// none, and the call on it then throws NullPointerException, which the caller's catch
		// handles.
		return elemBuycar.getElementsByTagName(sTag).item(0).getTextContent();
	}
	
	/**************将购物车列表写入到XML文件****************/
	public static void writeBuyCarListToXML() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); // DOM解析器工厂
		try {
			// 设定解析器忽略元素内容中的空白
			factory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder db = factory.newDocumentBuilder(); // 生成DOM解析器
			// 创建File对象，即XML文件
			File xmlFile = new File(DimConst.PUB_CACHEPATH+"/buycar.xml");
			// Deleting and recreating the file means the saved file holds exactly the entries of
			// DimConst.buycarList, so lines removed from the list disappear from the file.
			if (xmlFile.exists()){
				xmlFile.delete();
			}
			SystemComm.createXMLFile(xmlFile, "buycars");
			// 将XML文件解析为DOM文档对象
			Document xmldoc = db.parse(xmlFile);
			//取得根元素
			Element elemRoot = xmldoc.getDocumentElement();
			//从购物车变量循环
			for (int i=0;i<DimConst.buycarList.size();i++){
				TProductInfo p = DimConst.buycarList.get(i).getProductInfo();
				// 按pid查找buycarinfo节点的XPATH
				String sExpress = String.format("/buycars/buycarinfo[@pid='%d']",p.getP_ID());
				// 取得指定ID  的buycarinfo元素
				Element aElem = (Element) SystemComm.selectSingleNode(sExpress, elemRoot);
				// The file was just recreated empty, so a match here can only be an element
				// appended earlier in this loop for the same pid; removing it means that when two
				// list entries share a pid, only the later one is saved.
				if (aElem!=null) {
					//删除节点
					aElem.getParentNode().removeChild(aElem);
				}
				//新建买车节点
				Element elemBuyCar = xmldoc.createElement("buycarinfo");
				//新建买车ID属性节点
				elemBuyCar.setAttribute("pid", String.valueOf(p.getP_ID()));
				//新建各个买车类属性，并填入数值，增加到买车节点下
				Element elemProperty = xmldoc.createElement("State");
				// Numbers and booleans are written with String.valueOf so that the Integer, Float
				// and Boolean parsing in readBuyCarListFromXML can read them back.
				elemProperty.setTextContent(String.valueOf(p.getPState()));
				elemBuyCar.appendChild(elemProperty);
				elemProperty = xmldoc.createElement("SmallImgPath");
				// String fields are written as they are; setTextContent with null leaves the
				// element empty, so reading it back gives an empty string rather than null.
				elemProperty.setTextContent(p.getSmallImgPath());
				elemBuyCar.appendChild(elemProperty);
				elemProperty = xmldoc.createElement("Pcp_id");
				elemProperty.setTextContent(String.valueOf(p.getPcp_ID()));
				elemBuyCar.appendChild(elemProperty);
				elemProperty = xmldoc.createElement("Code");
				elemProperty.setTextContent(p.getPCode());
				elemBuyCar.appendChild(elemProperty);
				elemProperty = xmldoc.createElement("Name");
				elemProperty.setTextContent(p.getPName());
				elemBuyCar.appendChild(elemProperty);
				elemProperty = xmldoc.createElement("DisOrder");
				elemProperty.setTextContent(String.valueOf(p.getDisOrder()));
				elemBuyCar.appendChild(elemProperty);
				elemProperty = xmldoc.createElement("Price");
				elemProperty.setTextContent(String.valueOf(p.getPrice()));
				elemBuyCar.appendChild(elemProperty);
				elemProperty = xmldoc.createElement("DisPrice");
				elemProperty.setTextContent(String.valueOf(p.getDisPrice()));
				elemBuyCar.appendChild(elemProperty);
				elemProperty = xmldoc.createElement("Discount");
				elemProperty.setTextContent(String.valueOf(p.getDiscount()));
				elemBuyCar.appendChild(elemProperty);
				elemProperty = xmldoc.createElement("Standard");
				elemProperty.setTextContent(p.getStandard());
				elemBuyCar.appendChild(elemProperty);
				elemProperty = xmldoc.createElement("NewP");
				elemProperty.setTextContent(String.valueOf(p.getNewP()));
				elemBuyCar.appendChild(elemProperty);
				elemProperty = xmldoc.createElement("DisP");
				elemProperty.setTextContent(String.valueOf(p.getDisP()));
				elemBuyCar.appendChild(elemProperty);
				elemProperty = xmldoc.createElement("StarP");
				elemProperty.setTextContent(String.valueOf(p.getStarP()));
				elemBuyCar.appendChild(elemProperty);
				elemProperty = xmldoc.createElement("ClassID");
				elemProperty.setTextContent(String.valueOf(p.getClassID()));
				elemBuyCar.appendChild(elemProperty);
				elemProperty = xmldoc.createElement("Note");
				elemProperty.setTextContent(p.getPNote());
				elemBuyCar.appendChild(elemProperty);
				elemProperty = xmldoc.createElement("ClassName");
				elemProperty.setTextContent(p.getPClassName());
				elemBuyCar.appendChild(elemProperty);
				elemProperty = xmldoc.createElement("SmallImgModifyDate");
				elemProperty.setTextContent(p.getSmallImgModifyDate());
				elemBuyCar.appendChild(elemProperty);
				elemProperty = xmldoc.createElement("BigImgModifyDate");
				elemProperty.setTextContent(p.getBigImgModifyDate());
				elemBuyCar.appendChild(elemProperty);
				elemProperty = xmldoc.createElement("BuyCount");
				// Quantity and settlement come from the list entry itself, not from its product.
				elemProperty.setTextContent(String.valueOf(DimConst.buycarList.get(i).getBuyCount()));
				elemBuyCar.appendChild(elemProperty);
				elemProperty = xmldoc.createElement("Settled");
				elemProperty.setTextContent(String.valueOf(DimConst.buycarList.get(i).getSettled()));
				elemBuyCar.appendChild(elemProperty);
				elemProperty = xmldoc.createElement("isTicketValid");
				elemProperty.setTextContent(String.valueOf(p.getTicketValid()));
				elemBuyCar.appendChild(elemProperty);
				//将买车节点加入根元素
				elemRoot.appendChild(elemBuyCar);
			}
			// 生成XML文件
			SystemComm.saveXml(DimConst.PUB_CACHEPATH + "/buycar.xml", xmldoc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**************将购物车信息写入到XML文件****************/
	public  boolean writeToXML(){
		// Stays false unless every step up to and including saveXml finishes without an exception.
		boolean bResult = false;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); // 生成DOM解析器工厂
		try {
			// 设定解析器的属性，筛去多余的空格，使生成的XML文件中不出现空的文本节点
			factory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder db = factory.newDocumentBuilder(); // 生成DOM解析器
			// 创建File对象，即XML文件
			File xmlFile = new File(DimConst.PUB_CACHEPATH+"/buycar.xml");
			//文件不存在?创建文件
			if (!xmlFile.exists()) {
				SystemComm.createXMLFile(xmlFile, "buycars");
			}
			// 将XML文件解析为DOM文档对象
			Document xmldoc = db.parse(xmlFile);
			Element elemRoot = xmldoc.getDocumentElement(); // 取得根元素
			// 按pid查找buycarinfo节点的XPATH
			String sExpress = String.format("/buycars/buycarinfo[@pid='%d']", pInfo.getP_ID());
			// 取得指定PID 的buycarinfo元素
			Element aElem = (Element) SystemComm.selectSingleNode(sExpress, elemRoot);
			// Any existing element for this pid is removed and the new one appended at the end of
			// the root, so saving a line again both updates it and moves it to the end of the
			// order readBuyCarListFromXML returns.
			if (aElem!=null) {
				//删除节点
				aElem.getParentNode().removeChild(aElem);
			}
			// 新建买车节点
			Element elemBuyCar = xmldoc.createElement("buycarinfo");
			// 新建买车ID属性节点
			elemBuyCar.setAttribute("pid", String.valueOf(pInfo.getP_ID()));
			//新建各个买车类属性，并填入数值，增加到买车节点下
			Element elemProperty = xmldoc.createElement("State");
			elemProperty.setTextContent(String.valueOf(pInfo.getPState()));
			elemBuyCar.appendChild(elemProperty);
			elemProperty = xmldoc.createElement("SmallImgPath");
			elemProperty.setTextContent(pInfo.getSmallImgPath());
			elemBuyCar.appendChild(elemProperty);
			elemProperty = xmldoc.createElement("Pcp_id");
			elemProperty.setTextContent(String.valueOf(pInfo.getPcp_ID()));
			elemBuyCar.appendChild(elemProperty);
			elemProperty = xmldoc.createElement("Code");
			elemProperty.setTextContent(pInfo.getPCode());
			elemBuyCar.appendChild(elemProperty);
			elemProperty = xmldoc.createElement("Name");
			elemProperty.setTextContent(pInfo.getPName());
			elemBuyCar.appendChild(elemProperty);
			elemProperty = xmldoc.createElement("DisOrder");
			elemProperty.setTextContent(String.valueOf(pInfo.getDisOrder()));
			elemBuyCar.appendChild(elemProperty);
			elemProperty = xmldoc.createElement("Price");
			elemProperty.setTextContent(String.valueOf(pInfo.getPrice()));
			elemBuyCar.appendChild(elemProperty);
			elemProperty = xmldoc.createElement("DisPrice");
			elemProperty.setTextContent(String.valueOf(pInfo.getDisPrice()));
			elemBuyCar.appendChild(elemProperty);
			elemProperty = xmldoc.createElement("Discount");
			elemProperty.setTextContent(String.valueOf(pInfo.getDiscount()));
			elemBuyCar.appendChild(elemProperty);
			elemProperty = xmldoc.createElement("Standard");
			elemProperty.setTextContent(pInfo.getStandard());
			elemBuyCar.appendChild(elemProperty);
			elemProperty = xmldoc.createElement("NewP");
			elemProperty.setTextContent(String.valueOf(pInfo.getNewP()));
			elemBuyCar.appendChild(elemProperty);
			elemProperty = xmldoc.createElement("DisP");
			elemProperty.setTextContent(String.valueOf(pInfo.getDisP()));
			elemBuyCar.appendChild(elemProperty);
			elemProperty = xmldoc.createElement("StarP");
			elemProperty.setTextContent(String.valueOf(pInfo.getStarP()));
			elemBuyCar.appendChild(elemProperty);
			elemProperty = xmldoc.createElement("ClassID");
			elemProperty.setTextContent(String.valueOf(pInfo.getClassID()));
			elemBuyCar.appendChild(elemProperty);
			elemProperty = xmldoc.createElement("Note");
			elemProperty.setTextContent(pInfo.getPNote());
			elemBuyCar.appendChild(elemProperty);
			elemProperty = xmldoc.createElement("ClassName");
			elemProperty.setTextContent(pInfo.getPClassName());
			elemBuyCar.appendChild(elemProperty);
			elemProperty = xmldoc.createElement("SmallImgModifyDate");
			elemProperty.setTextContent(pInfo.getSmallImgModifyDate());
			elemBuyCar.appendChild(elemProperty);
			elemProperty = xmldoc.createElement("BigImgModifyDate");
			elemProperty.setTextContent(pInfo.getBigImgModifyDate());
			elemBuyCar.appendChild(elemProperty);
			elemProperty = xmldoc.createElement("BuyCount");
			// This line's own quantity and settlement flag, which readBuyCarListFromXML restores
			// with setBuyCount and setSettled.
			elemProperty.setTextContent(String.valueOf(iBuyCount));
			elemBuyCar.appendChild(elemProperty);
			elemProperty = xmldoc.createElement("Settled");
			elemProperty.setTextContent(String.valueOf(bSettled));
			elemBuyCar.appendChild(elemProperty);
			// 读取时需要此节点
			elemProperty = xmldoc.createElement("isTicketValid");
			elemProperty.setTextContent(String.valueOf(pInfo.getTicketValid()));
			elemBuyCar.appendChild(elemProperty);
			//将买车节点加入根元素
			elemRoot.appendChild(elemBuyCar);
			// 生成XML文件
			SystemComm.saveXml(DimConst.PUB_CACHEPATH + "/buycar.xml", xmldoc);
			bResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}
	
	/**************从XML文件中删除****************/
	public void DeleteFromXML(){
		// Only the pid of pInfo is used to find the element; the quantity and the other fields
		// play no part.
		DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance(); // 生成DOM解析器工厂
		try {
			// 设定解析器的属性，筛去多余的空格，使生成的XML文件中不出现空的文本节点
			factory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder db = factory.newDocumentBuilder(); // 生成DOM解析器
			// 创建File对象，即XML文件
			File xmlFile = new File(DimConst.PUB_CACHEPATH+"/buycar.xml");
			// 文件不存在?创建文件
			if (!xmlFile.exists()) {
				SystemComm.createXMLFile(xmlFile, "buycars");
			}
			// 将XML文件解析为DOM文档对象
			Document xmldoc = db.parse(xmlFile);
			Element elemRoot = xmldoc.getDocumentElement(); // 取得根元素
			// 按pid查找buycarinfo节点的XPATH
			String sExpress = String.format("/buycars/buycarinfo[@pid='%d']", pInfo.getP_ID());
			// 取得指定PID 的buycarinfo元素
			Element aElem = (Element) SystemComm.selectSingleNode(sExpress, elemRoot);
			// When nothing matches, nothing is removed but the file is still saved, so deleting an
			// absent line rewrites the file with the same entries.
			if (aElem!=null) {
				// 删除节点
				aElem.getParentNode().removeChild(aElem);
			}
			// 生成XML文件
			SystemComm.saveXml(DimConst.PUB_CACHEPATH + "/buycar.xml", xmldoc);
		} catch (Exception e) {
			// Failures are only printed; unlike writeToXML, this method returns no result, so
			// callers cannot detect them.
			e.printStackTrace();
		}
	}

}
