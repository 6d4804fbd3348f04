/*
 * Serves as the application class and as a store of constants and mutable static state that all
 * screens share. It holds server addresses, image sizes, home-page cell layouts and message types,
 * along with the loaded product, class, message, cart, action and shop lists and the current VIP,
 * shop and image cache. Every field is static, so a value set by one screen is seen by all the
 * others for the life of the process.
 */
package com.lanverio.control;

import android.app.Application;

import com.lanverio.data.TActionInfo;
import com.lanverio.data.TBuycarInfo;
import com.lanverio.data.TClassInfo;
import com.lanverio.data.TImgCache;
import com.lanverio.data.TMsgInfo;
import com.lanverio.data.TProductInfo;
import com.lanverio.data.TShopInfo;
import com.lanverio.data.TVipInfo;

import java.util.ArrayList;

public class DimConst extends Application {

    /**
     * ID_OK is the result WaitingDialog's worker reports when its callback returns.
     */
    public static final int ID_OK = 0;
    public static final int ID_CANCEL = 1;
    
    public static final int SCANBYCAMERA_VALUES = 0x0e;

    public static final int TYPE_BIGIMG = 1;
    public static final int TYPE_SMALLIMG = 0;

    //云端地址与下载页地址,可由系统属性 hdcloudbuy.cloud / hdcloudbuy.download 设定
    public static String sPubWebAddress = System.getProperty("hdcloudbuy.cloud", "http://203.0.113.10:8080");

    /**
     * This address and the cloud address above are read once, when the class is first loaded, so
     * setting the system properties later has no effect on them.
     */
    public static String DOWNLOAD_URL = System.getProperty("hdcloudbuy.download", "http://203.0.113.10:2001/");
    
    public static int PUB_SHOPID = 1;
    public static int APP_VERSION = 0;
    
    //搜索优惠券的提前提醒天数
    public static final int TicketWarnDay = 3;

    public static final String WXAPP_ID = "YOUR_WXAPP_ID";
    
    public static int PUB_IMAGEWIDTH_BIG = 800;
    public static int PUB_IMAGEHEIGHT_BIG = 600;

    public static final int OpenAdvImgPos = 3;
    public static final int RollAdvImgID1Pos = 4;
    public static final int RollAdvImgID2Pos = 5;
    public static final int RollAdvImgID3Pos = 6;

    public static int OpenAdvImgID = 0;
    public static int RollAdvImgID1 = 0;
    public static int RollAdvImgID2 = 0;
    public static int RollAdvImgID3 = 0;

    /**
     * Empty until assigned elsewhere. GetCloudDataThread sends it with every ticket request and
     * stores it with each new max ticket ID.
     */
    public static String IMECode = "";
	
    public static String PUB_CACHEPATH = "";
    public static String PUB_ShopCache = "";
    public static  int PUB_SCREENWIDTH = 0;
    public static  int PUB_SCREENHEIGHT = 0;
    public static final int  TYPE_NEWP = 1;

    
    //首页定义
    public static int  NewCell_Count = 4;
    public static int NewCell_ColCount = 2;

    public static int  NewCell_TodayCount = 1;
    public static int NewCell_TodayColCount = 1;

    public static int  NewCell_SpecialCount = 3;
    public static int NewCell_SpecialColCount = 3;

    public static final int  TYPE_SPEP = 2;
    public static final int  TYPE_STARP = 3;

    //特价商品
    public static int  SpecialCount = 6;
    public static int SpecialColCount = 2;

    public static final int MaxMsgCount = 10;

    public static final int MSGTYPE_NOTYPE = 0;
    public static final int MSGTYPE_PRODUCT = 1;
    public static final int MSGTYPE_PROMOTION = 2;
    /**
     * Ticket notices built by GetCloudDataThread carry this type, which keeps them apart from the
     * small product and promotion codes.
     */
    public static final int MSGTYPE_TICKET = 999;

    /**
     * These lists and the objects below stay null until something loads them, so code that reads
     * them must allow for null. InputText_Password needs vipInfo set before its save button is
     * pressed.
     */
    public static ArrayList<TProductInfo> newPList= null;
    public static ArrayList<TProductInfo> spePList= null;
    public static ArrayList<TProductInfo> starPList= null;
    public static ArrayList<TClassInfo> CList= null;

    public static ArrayList<TMsgInfo> msgList = null;
    public static ArrayList<TBuycarInfo> buycarList = null;
    public static ArrayList<TActionInfo> actionList = null;
    public static ArrayList<TShopInfo> shopList = null;

    public static TVipInfo vipInfo = null;
    public static TShopInfo shopInfo = null;
    public static TImgCache imgCache = null;
}
