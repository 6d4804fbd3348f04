/*
 * Sends SOAP 1.2 RPC requests over HTTP to web services whose address starts with
 * DimConst.sPubWebAddress, and returns the first value of each reply. Each request carries an auth
 * header that holds a user name and a password. Most public methods put their named arguments into
 * a TProperty list and hand it to doCloudFunciton, which builds the envelope, posts it to the
 * wsVipCenter path and returns the first reply property as a string. getAdvertImgID and
 * getAdvertImg build their own requests against the testfw path and use the type-1 credentials.
 * Methods that return int parse the reply string and turn failures into fixed codes.
 */
package com.lanverio.cloud;

import java.util.ArrayList;

import com.lanverio.control.DimConst;

import lanverio.kobjects.base64.Base64;
import lanverio.ksoap2.serialization.SoapObject;
import lanverio.ksoap2.serialization.SoapPrimitive;
import lanverio.ksoap2.serialization.SoapSerializationEnvelope;
import lanverio.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;

public class CloudFunction {
	/**
	 * Builds the auth header element with UserName and Password children in the service namespace.
	 * iType 0 selects the shop credentials and 1 selects the vendor credentials; any other value
	 * leaves both children without text.
	 */
	public static Element buildPassWordHeader(int iType)
	{
		Element hElement = new Element().createElement(
			     "http://vipcenter.shop.example", "auth");
			   Element UserNameElement = new Element().createElement(
			     "http://vipcenter.shop.example", "UserName");
			   if (iType == 0)
			   {
				   UserNameElement.addChild(Element.TEXT, "ShopUser");
			   }
			   else if (iType == 1)
			   {
				   UserNameElement.addChild(Element.TEXT, "VendorUser");
			   }
			   Element PasswordElement = new Element().createElement(
			     "http://vipcenter.shop.example", "Password"); 
			   if (iType == 0)
			   {
				   PasswordElement.addChild(Element.TEXT, "<SHOP_PASSWORD>");
			   }
			   else if (iType == 1)
			   {
				   PasswordElement.addChild(Element.TEXT, "<VENDOR_PASSWORD>");
			   }
			   // UserName is added before Password, so the header always lists them in that order.
			   hElement.addChild(Element.ELEMENT, UserNameElement);
			   hElement.addChild(Element.ELEMENT, PasswordElement);
			   return hElement;
	}
	
	/**
	 * Generic call path: the SOAP action is the namespace plus "/" plus methodName, so "GetPClass"
	 * is posted with action ".../GetPClass". Any exception during the call, the cast or the
	 * property read is caught, and the method then returns "".
	 */
	public static String doCloudFunciton(String methodName, ArrayList<TProperty> prptList)
	{
		String sResult = "";
		String nameSpace = "http://vipcenter.shop.example";
		// 提供web服务的URL路径
		String endPoint = 
			DimConst.sPubWebAddress + "/axis2/services/wsVipCenter";
		// 连接服务的命名空间含方法或类名
		String soapAction = "http://vipcenter.shop.example/" + methodName;
		// 指定webservice 命名空间和调用的方法名
		SoapObject rpc = new SoapObject(nameSpace, methodName);
	  // 调用的方法和传递的参数
		for (int i = 0; i < prptList.size(); i++)
	  {
			// Parameters are added in list order, so callers decide the order the server receives
			// them in.
			rpc.addProperty(prptList.get(i).getName(),
					            prptList.get(i).getObject());
	  }
	  // 生成调用WebService方法的SOAP请求信息,并指定SOAP的版本(1.2)
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
	      120);
		envelope.bodyOut = rpc;
	  // false keeps ksoap2's standard, non-.NET serialization of the parameters.
	  envelope.dotNet = false;
	  envelope.setOutputSoapObject(rpc);
	  //WS头校验
	  envelope.headerOut = new Element[1];
	  // Every call through this method authenticates with the type-0 (shop) credentials.
	  envelope.headerOut[0] = buildPassWordHeader(0);
	  // 创建连接对象
		HttpTransportSE transport = new HttpTransportSE(endPoint);
	  try {
	      // 调用WebService
			transport.call(soapAction, envelope);
	  //获取返回的数据
			SoapObject object = (SoapObject) envelope.bodyIn;
			// Takes only the first child of the reply body. A reply with no children throws here,
			// and the catch then returns "".
			sResult = object.getProperty(0).toString();
	  } catch (Exception e) {
			e.printStackTrace();
			// sResult is assigned only as the last step of the try, so this path always returns
			// the empty string.
			return sResult;
	  }
		return sResult;
	}
	
	/**
	 * Asks the testfw service for the advert image ID of shop iShopID at position iPos. A reply
	 * "12" returns 12. A failed call or a non-numeric reply returns 0, because the catch parses
	 * the default "0".
	 */
	public static int getAdvertImgID(int iShopID, int iPos)
	{
		String sResult = "0";
		String nameSpace = "http://test.demo.example";
		// 调用的方法名称
		String methodName = "GetAdvertisingID_ByShopID";

		// 提供web服务的URL路径
		String endPoint = DimConst.sPubWebAddress + "/axis2/services/testfw";

		// 连接服务的命名空间含方法或类名
		String soapAction = "http://test.demo.example/GetAdvertisingID_ByShopID";

		// 指定webservice 命名空间和调用的方法名
		SoapObject rpc = new SoapObject(nameSpace, methodName);

	  // 设置需调用web服务接口需要传入的两个参数ShopID、iPosition
	  rpc.addProperty("ShopID", iShopID);
	  rpc.addProperty("iPosition", iPos);

	  // 生成调用WebService方法的SOAP请求信息,并指定SOAP的版本(1.2)
	  SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
	      120);
	  envelope.bodyOut = rpc;
	  envelope.dotNet = false;
	  envelope.setOutputSoapObject(rpc);
	  //WS头校验
	  envelope.headerOut = new Element[1];
	  // The advert calls authenticate with the type-1 (vendor) credentials instead of the shop
	  // ones.
	  envelope.headerOut[0] = buildPassWordHeader(1);

	  // 创建连接对象
		HttpTransportSE transport = new HttpTransportSE(endPoint);
	  try {
	      // 调用WebService
			transport.call(soapAction, envelope);
	  //获取返回的数据
		  SoapObject object = (SoapObject) envelope.bodyIn;
		  // A reply such as "abc" makes Integer.valueOf throw, which is handled by the catch
		  // below.
		  return Integer.valueOf(object.getProperty(0).toString());
	  } catch (Exception e) {
	  	return Integer.valueOf(sResult);
		}
	}
	
	/**
	 * Fetches the advert picture for image ID iImgID as the reply's first property in string form.
	 * It returns "" on any failure.
	 */
	public static String getAdvertImg(int iImgID)
	{
		// 指明命名空间
		String nameSpace = "http://test.demo.example";
		// 调用的方法名称
		String methodName = "GetAdvertisingPic";

		// 提供web服务的URL路径
		String endPoint = DimConst.sPubWebAddress + "/axis2/services/testfw";

		// 连接服务的命名空间含方法或类名
		String soapAction = "http://test.demo.example/GetAdvertisingPic";

		// 指定webservice 命名空间和调用的方法名
		SoapObject rpc = new SoapObject(nameSpace, methodName);

	  // 设置需调用web服务接口需要传入的参数id
	  rpc.addProperty("id", iImgID);

	  // 生成调用WebService方法的SOAP请求信息,并指定SOAP的版本(1.2)
	  SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
	      120);
	  envelope.bodyOut = rpc;
	  envelope.dotNet = false;
	  envelope.setOutputSoapObject(rpc);
	  //WS头校验
	  envelope.headerOut = new Element[1];
	  envelope.headerOut[0] = buildPassWordHeader(1);

	  // 创建连接对象
		HttpTransportSE transport = new HttpTransportSE(endPoint);
		String sResult = "";
	  try {
	      // 调用WebService
			transport.call(soapAction, envelope);
	  //获取返回的数据
		  SoapObject object = (SoapObject) envelope.bodyIn;
		  sResult = object.getProperty(0).toString();
	  } catch (Exception e) {
	  	return sResult;
		}
	  return sResult;
	}
	
	//获取商品分类数据
	public static String getPClass(int iShopID)
	{
		ArrayList<TProperty> prptList = new ArrayList<TProperty>();
		prptList.add(new TProperty("ShopID", iShopID));
		return doCloudFunciton("GetPClass", prptList);
	}
	
	//获取商品基础数据
	public static String getPList(int iShopID, int iIndex, int iStep, boolean isNewP, 
			boolean isDisP, boolean isStarP, int iClassID)
	{
		// Paging query: iIndex and iStep are forwarded unchanged along with three flag filters and
		// a class ID. The parameter names are sent exactly as written, including the differing
		// capitalisation of IsNewP and isDisP.
		ArrayList<TProperty> prptList = new ArrayList<TProperty>();
		prptList.add(new TProperty("ShopID", iShopID));
		prptList.add(new TProperty("iIndex", iIndex));
		prptList.add(new TProperty("iStep", iStep));
		prptList.add(new TProperty("IsNewP", isNewP));
		prptList.add(new TProperty("isDisP", isDisP));
		prptList.add(new TProperty("isStarP", isStarP));
		prptList.add(new TProperty("ClassID", iClassID));
		return doCloudFunciton("GetPList", prptList);
	}

	//获取商品信息
	public static String getPInfo(int iShopID, int iPID)
	{
		ArrayList<TProperty> prptList = new ArrayList<TProperty>();
		prptList.add(new TProperty("ShopID", iShopID));
		prptList.add(new TProperty("p_id", iPID));
		return doCloudFunciton("GetPInfo", prptList);
	}
	//获取消息
	public static String getMsgList(int iShopID, int msgID)
	{
		ArrayList<TProperty> prptList = new ArrayList<TProperty>();
		prptList.add(new TProperty("ShopID", iShopID));
		// The caller's msgID is sent under the name iNowID.
		prptList.add(new TProperty("iNowID", msgID));
		return doCloudFunciton("GetMsgList", prptList);
	}
	
	//提交全部未接收消息
	public static String GetAllMsgList(String data)
	{
		ArrayList<TProperty> prptList = new ArrayList<TProperty>();
		prptList.add(new TProperty("Data", data));
		return doCloudFunciton("GetAllMsgList", prptList);
	}

	//提交全部未接收票据数据
	public static String GetAllTicketList(String data)
	{
		ArrayList<TProperty> prptList = new ArrayList<TProperty>();
		prptList.add(new TProperty("Data", data));
		return doCloudFunciton("GetAllTicketList", prptList);
	}
	
	//通过IMEI码获取会员数据
	public static String getVipInfoByIMEICode(int iShopID, String sIMECode)
	{
		ArrayList<TProperty> prptList = new ArrayList<TProperty>();
		prptList.add(new TProperty("ShopID", iShopID));
		prptList.add(new TProperty("IMECode", sIMECode));
		return doCloudFunciton("GetVipByIME", prptList);
	}

	//通过手机号码获取会员数据
	public static String getVipInfoByTel(int iShopID, String sTel)
	{
		ArrayList<TProperty> prptList = new ArrayList<TProperty>();
		prptList.add(new TProperty("ShopID", iShopID));
		prptList.add(new TProperty("Tel", sTel));
		return doCloudFunciton("GetVipByTel", prptList);
	}
	//获取商品修饰数据
  public static String getModPList(int iShopID, String productInfo)
  {
  	ArrayList<TProperty> prptList = new ArrayList<TProperty>();
  	prptList.add(new TProperty("ShopID", iShopID));
  	prptList.add(new TProperty("pList", productInfo));
		return doCloudFunciton("GetModPList", prptList);
  }
 //获取产品活动信息
  public static String getActionList(int iShopID)
  {
  	ArrayList<TProperty> prptList = new ArrayList<TProperty>();
  	prptList.add(new TProperty("ShopID", iShopID));
		return doCloudFunciton("GetActList", prptList);
  }
  
  //会员注册
  public static int regVip(int iShopID, String sVipInfo, byte[] pic)
  {
  	ArrayList<TProperty> prptList = new ArrayList<TProperty>();
  	prptList.add(new TProperty("ShopID", iShopID));
  	prptList.add(new TProperty("VipInfo", sVipInfo));
  	// When there is no picture, a null property is sent. Otherwise the bytes are Base64-encoded
  	// and wrapped as a SOAP-encoding base64Binary primitive; for example, 3 bytes become 4
  	// characters.
  	prptList.add(new TProperty("pic", pic == null ? null : 
  		new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64Binary",
        new String(Base64.encode(pic)))));
  	try{
  		// A failed call returns "", and Integer.valueOf("") throws. Network failures and
  		// non-numeric replies therefore both return -100.
  		return Integer.valueOf(doCloudFunciton("RegVip", prptList));
  	}
  	catch(Exception e)
  	{
  		e.printStackTrace();
  		return -100;
  	}
  }
  
  //编辑会员
  public static int editVip(int iShopID, int VipID, String sVipInfo, byte[] pic)
  {
  	ArrayList<TProperty> prptList = new ArrayList<TProperty>();
  	prptList.add(new TProperty("ShopID", iShopID));
  	prptList.add(new TProperty("VipID", VipID));
  	prptList.add(new TProperty("VipInfo", sVipInfo));
  	prptList.add(new TProperty("pic", pic == null ? null : 
  		new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64Binary",
        new String(Base64.encode(pic)))));
  	try{
  		// As with registration, a failed call or a non-numeric reply returns -1 here.
  		return Integer.valueOf(doCloudFunciton("EditVip", prptList));
  	}
  	catch(Exception e)
  	{
  		return -1;
  	}
  }
  
  //上传消费票据详情
  public static int upBuyDetail(int ShopID, String szDetail)
  {
  	ArrayList<TProperty> prptList = new ArrayList<TProperty>();
  	prptList.add(new TProperty("ShopID", ShopID));
  	prptList.add(new TProperty("szDetail", szDetail));
  	try{
  		// Returns the server's numeric reply, or -1 when the reply is empty or not a number.
  		return Integer.valueOf(doCloudFunciton("UpBuyDetail", prptList));
  	}
  	catch(Exception e)
  	{
  		return -1;
  	}
  }
  
  //获取会员消费记录
  public static String getBuyHis(int ShopID, int VipID, String BillState,
  		String SendState, int DateType, String BeginDate, String EndDate, int NowID)
  {
  	ArrayList<TProperty> prptList = new ArrayList<TProperty>();
  	prptList.add(new TProperty("ShopID", ShopID));
  	prptList.add(new TProperty("VipID", VipID));
  	prptList.add(new TProperty("BillState", BillState));
  	prptList.add(new TProperty("SendState", SendState));
  	prptList.add(new TProperty("DateType", DateType));
  	prptList.add(new TProperty("BeginDate", BeginDate));
  	prptList.add(new TProperty("EndDate", EndDate));
  	prptList.add(new TProperty("NowID", NowID));
  	try{
  		return doCloudFunciton("GetBuyDetail", prptList);
  	}
  	catch(Exception e)
  	{
  		return "";
  	}
  }
  
  //获取商铺基础信息
  public static String getAboutShopInfo(int ShopID)
  {
  	ArrayList<TProperty> prptList = new ArrayList<TProperty>();
  	// Same single-argument pattern as getShopInfo, but it calls the server method
  	// GetAboutShopInfo.
  	prptList.add(new TProperty("ShopID", ShopID));
		return doCloudFunciton("GetAboutShopInfo", prptList);
  }
  
  //获取版本信息
  public static String GetCloudBuyVerInfo(int Type)
  {
  	ArrayList<TProperty> prptList = new ArrayList<TProperty>();
  	prptList.add(new TProperty("Type", Type));
		return doCloudFunciton("GetCloudBuyVerInfo", prptList);
  }
  
  //获取票据
	public static String getTicket(int ShopID, int VipID, int TicketWarnDay, int NowTicketID)
	{
  	ArrayList<TProperty> prptList = new ArrayList<TProperty>();
  	prptList.add(new TProperty("ShopID", ShopID));
  	prptList.add(new TProperty("VipID", VipID));
  	prptList.add(new TProperty("TicketWarnDay", TicketWarnDay));
  	prptList.add(new TProperty("NowTicketID", NowTicketID));
		return doCloudFunciton("GetTicket", prptList);
	}
  
  //获取彩店数据
	public static String getShopInfo(int ShopID)
	{
  	ArrayList<TProperty> prptList = new ArrayList<TProperty>();
  	prptList.add(new TProperty("ShopID", ShopID));
  	return doCloudFunciton("GetShopInfo", prptList);
	}
	
	//给机器设定商铺顺序
	public static String AddShop_IMECode(String sIMECode, int iShopID)
	{
  	ArrayList<TProperty> prptList = new ArrayList<TProperty>();
  	prptList.add(new TProperty("IMECode", sIMECode));
  	prptList.add(new TProperty("ShopID", iShopID));
  	return doCloudFunciton("AddShop_IMECode", prptList);
	}

  //获取登陆商铺顺序列表
	public static String getShopList(int LsShopID)
	{
  	ArrayList<TProperty> prptList = new ArrayList<TProperty>();
  	prptList.add(new TProperty("LsShopID", LsShopID));
  	return doCloudFunciton("GetShopList", prptList);
	}

  //获取机器的商铺顺序列表
	public static String GetShopList_IMECode(String sIMECode)
	{
  	ArrayList<TProperty> prptList = new ArrayList<TProperty>();
  	prptList.add(new TProperty("IMECode", sIMECode));
  	return doCloudFunciton("GetShopList_IMECode", prptList);
	}

	//给机器删除商铺顺序
	public static String DelShop_IMECode(String sIMECode, int ShopID)
	{
  	ArrayList<TProperty> prptList = new ArrayList<TProperty>();
  	prptList.add(new TProperty("IMECode", sIMECode));
  	prptList.add(new TProperty("ShopID", ShopID));
  	return doCloudFunciton("DelShop_IMECode", prptList);
	}
	
  //获取参数信息
	public static String getSysValue(int ShopID, String SysName)
	{
  	ArrayList<TProperty> prptList = new ArrayList<TProperty>();
  	prptList.add(new TProperty("ShopID", ShopID));
  	prptList.add(new TProperty("SysName", SysName));
  	return doCloudFunciton("GetSysValue", prptList);
	}
	
  //获取全部会员
	public static String GetAllVipList(String Data)
	{
  	ArrayList<TProperty> prptList = new ArrayList<TProperty>();
  	prptList.add(new TProperty("Data", Data));
  	return doCloudFunciton("GetAllVipList", prptList);
	}
  
  //获取票据使用记录
	public static String getCtRecord(int ShopID, int VipID, String sBegin, String sEnd)
	{
  	ArrayList<TProperty> prptList = new ArrayList<TProperty>();
  	prptList.add(new TProperty("ShopID", ShopID));
  	prptList.add(new TProperty("VipID", VipID));
  	prptList.add(new TProperty("sBegin", sBegin));
  	prptList.add(new TProperty("sEnd", sEnd));
  	return doCloudFunciton("GetTicketRec", prptList);
	}
	//保存参数信息
  public static int setSysValue(int ShopID, String SysName, String SysValue, String Comment)
  {
  	ArrayList<TProperty> prptList = new ArrayList<TProperty>();
  	prptList.add(new TProperty("ShopID", ShopID));
  	prptList.add(new TProperty("SysName", SysName));
  	prptList.add(new TProperty("SysValue", SysValue));
  	prptList.add(new TProperty("Comment", Comment));
  	String sResult = doCloudFunciton("SetSysValue", prptList);
  	// An empty reply, which includes any failed call, maps to -100. Any other reply is parsed as
  	// an integer.
  	return sResult.equals("") ? -100 : Integer.valueOf(sResult).intValue();
  }
  
  
}
