/*
 * Static helpers shared by the app's screens. They build the app and per-shop storage folders,
 * read and write small XML and properties files there, and download, store, scale and read back
 * images. They also run modal choice and confirm dialogs that block the caller until dismissed, do
 * money arithmetic through BigDecimal, and answer grid and list lookups over the shared lists in
 * DimConst. Helpers that take a bare file name build the path from DimConst.PUB_CACHEPATH, so it
 * must be set first. Most failures are caught and printed, and the method then returns null, 0,
 * false or what it had so far.
 */
package com.lanverio.control;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanverio.data.TBuycarInfo;
import com.lanverio.data.TProductInfo;
import com.lanverio.hdcloudbuy.BuyCar;
import com.lanverio.hdcloudbuy.R;
import com.lanverio.hdcloudbuy.VipDetail;
import com.lanverio.hdcloudbuy.VipDetail_PF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 公共函数. All files live under one app folder on the device's storage: the device-wide files
 * (shops.xml, shop icons, the update apk, pubvar.properties) in the folder itself, each shop's
 * files in its ShopID sub-folder (DimConst.PUB_CACHEPATH once Login has set it). Paths never end
 * with "/"; callers add it.
 */
public class SystemComm {

	//存储: 程序目录与店铺目录(不存在就建)
	public static String getShopCachePath()
	{
		// Every call runs mkdirs, so the folder exists afterwards whenever it can be created; the
		// path is returned either way.
		return makeDir(Environment.getExternalStorageDirectory() + "/HdCloudBuy");
	}

	public static String getPubCachePath(int ShopID)
	{
		// For ShopID 7 this gives the app folder plus "/7".
		return makeDir(getShopCachePath() + "/" + ShopID);
	}

	private static String makeDir(String sPath)
	{
		// The mkdirs result is ignored: it is false both when the folder already exists and when
		// it cannot be made.
		new File(sPath).mkdirs();
		return sPath;
	}

	//建一个只有根节点的xml文件
	public static void createXMLFile(File xmlFile, String rootName)
	{
		try {
			// Builds an in-memory document holding only the root element and writes it over the
			// file; a failure is only printed, so the caller cannot tell whether the file now
			// exists.
			Document xmldoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			xmldoc.appendChild(xmldoc.createElement(rootName));
			saveXml(xmlFile.getPath(), xmldoc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The first node the XPath (e.g. /buycars/buycarinfo[@pid='12']) selects, or null. */
	public static Node selectSingleNode(String express, Node source)
	{
		try {
			// XPathConstants.NODE yields the first match in document order; no match gives null,
			// and an invalid expression ends in the catch, also as null.
			return (Node) XPathFactory.newInstance().newXPath().evaluate(express, source, XPathConstants.NODE);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void saveXml(String fileName, Document xmldoc)
	{
		// The stream opens, and so empties the file, before the transform runs, so a transform
		// failure leaves the file empty or partly written; try-with-resources closes it in every
		// case.
		try (OutputStream out = new FileOutputStream(fileName)) {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(xmldoc), new StreamResult(out));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Parses the file, or returns null when it does not exist. */
	private static Document readXml(File xmlFile) throws Exception
	{
		// Parse errors are thrown to the caller, whose catch turns them into its own default.
		return xmlFile.exists() ? DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile) : null;
	}

	//读取公共变量(广告图片id); 文件不存在时保留默认值, 只有读取出错才返回false
	public static boolean readPubVar()
	{
		try {
			File file = new File(getShopCachePath() + "/pubvar.properties");
			// A missing file counts as success and leaves the four DimConst values as they are.
			if (!file.exists()) return true;
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			}
			// Each key falls back to the current value as text, so an absent key keeps it. A
			// non-number throws, and the IDs parsed before it stay changed: a bad RollAdvImgID2
			// leaves OpenAdvImgID and RollAdvImgID1 updated, skips the rest and returns false.
			DimConst.OpenAdvImgID = Integer.parseInt(p.getProperty("OpenAdvImgID", String.valueOf(DimConst.OpenAdvImgID)));
			DimConst.RollAdvImgID1 = Integer.parseInt(p.getProperty("RollAdvImgID1", String.valueOf(DimConst.RollAdvImgID1)));
			DimConst.RollAdvImgID2 = Integer.parseInt(p.getProperty("RollAdvImgID2", String.valueOf(DimConst.RollAdvImgID2)));
			DimConst.RollAdvImgID3 = Integer.parseInt(p.getProperty("RollAdvImgID3", String.valueOf(DimConst.RollAdvImgID3)));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	//保存公共变量
	public static void writePubVar(Context context)
	{
		Properties p = new Properties();
		// All four IDs are written each time, replacing the whole file with the values now in
		// DimConst.
		p.setProperty("OpenAdvImgID", String.valueOf(DimConst.OpenAdvImgID));
		p.setProperty("RollAdvImgID1", String.valueOf(DimConst.RollAdvImgID1));
		p.setProperty("RollAdvImgID2", String.valueOf(DimConst.RollAdvImgID2));
		p.setProperty("RollAdvImgID3", String.valueOf(DimConst.RollAdvImgID3));
		try (OutputStream out = new FileOutputStream(getShopCachePath() + "/pubvar.properties")) {
			// Properties.store still writes its timestamp comment line when the comment argument
			// is null.
			p.store(out, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//读取店铺message.xml中的最大消息id(TMsgInfo.writeMaxMsgIDToXML所写), 没有为0
	public static int readMaxMsgIDFromXML_EX(int ShopID)
	{
		try {
			// With no message.xml yet, readXml gives null and the result is 0.
			Document xmldoc = readXml(new File(getPubCachePath(ShopID) + "/message.xml"));
			// An absolute path is evaluated from the document root even though the root element is
			// passed as the context node.
			Element aElem = xmldoc == null ? null : (Element) selectSingleNode("/messages/MaxMsgID", xmldoc.getDocumentElement());
			// A MaxMsgID element without the attribute gives "" from getAttribute; parseInt then
			// throws and the catch returns 0.
			return aElem == null ? 0 : Integer.parseInt(aElem.getAttribute("MaxMsgID"));
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	//读取shops.xml(TShopInfo.WriteToXML所写)中的店铺, 每个店铺一个含ShopID与ShopName的Map
	public static ArrayList<Map<String, String>> getShopInfoFromXML()
	{
		// The list is built outside the try, so it is returned on failure too, holding the shops
		// read before the failure.
		ArrayList<Map<String, String>> shopList = new ArrayList<Map<String, String>>();
		try {
			Document xmldoc = readXml(new File(getShopCachePath() + "/shops.xml"));
			NodeList nodes = xmldoc == null ? null : xmldoc.getElementsByTagName("shop");
			for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
				Element elemShop = (Element) nodes.item(i);
				Map<String, String> shop = new HashMap<String, String>();
				shop.put("ShopID", elemShop.getAttribute("ShopID"));
				// A shop element with no ShopName child makes item(0) null and throws; that shop
				// and every one after it are left out.
				shop.put("ShopName", elemShop.getElementsByTagName("ShopName").item(0).getTextContent());
				shopList.add(shop);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return shopList;
	}

	//图片: 从网址下载, 失败为null
	public static byte[] getImageByUrl(String sUrl)
	{
		try {
			// Only HTTP 200 yields data; any other status gives null, and the connection is
			// disconnected in both cases.
			HttpURLConnection conn = (HttpURLConnection) new URL(sUrl).openConnection();
			try {
				return conn.getResponseCode() == HttpURLConnection.HTTP_OK ? readAll(conn.getInputStream()) : null;
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws Exception
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop; the 8K buffer bounds
			// each read, not the total size.
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			// The stream is closed even when reading fails.
			in.close();
		}
	}

	//写入当前店铺目录(data为null时不写)
	public static void writeImageToDisk(byte[] data, String fileName)
	{
		// If PUB_CACHEPATH is null, string concatenation makes the path start with "null/", and
		// the write fails and is only printed.
		writeBytes(data, DimConst.PUB_CACHEPATH + "/" + fileName);
	}

	//写入程序目录(店铺图标)
	public static void writeImageToDisk_Shops(byte[] data, String fileName)
	{
		writeBytes(data, getShopCachePath() + "/" + fileName);
	}

	private static void writeBytes(byte[] data, String sPath)
	{
		// Null data writes nothing and leaves any existing file untouched; otherwise the file is
		// overwritten.
		if (data == null) return;
		try (OutputStream out = new FileOutputStream(sPath)) {
			out.write(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//无损(PNG)写入当前店铺目录
	public static void writeImageToDisk(Bitmap bitmap, String fileName)
	{
		// PNG is lossless, so the quality argument has no effect on the output.
		writeBitmap(bitmap, Bitmap.CompressFormat.PNG, 100, fileName);
	}

	//压缩(JPEG)写入当前店铺目录
	public static void writeImageToDiskCompress(Bitmap bitmap, String fileName)
	{
		// JPEG at quality 70 gives up some detail for a smaller file.
		writeBitmap(bitmap, Bitmap.CompressFormat.JPEG, 70, fileName);
	}

	private static void writeBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String fileName)
	{
		try (OutputStream out = new FileOutputStream(DimConst.PUB_CACHEPATH + "/" + fileName)) {
			bitmap.compress(format, quality, out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//从当前店铺目录读图片, 按宽度等比缩放(宽度<=0为原图), 没有为null
	public static Bitmap getImageFromDisk(String fileName, int width)
	{
		String sPath = DimConst.PUB_CACHEPATH + "/" + fileName;
		// isFile rules out both a missing path and a folder before decoding.
		if (!new File(sPath).isFile()) return null;
		Bitmap bitmap = BitmapFactory.decodeFile(sPath);
		// An undecodable file, a width of 0 or less, or a width that already matches returns the
		// decoded result unchanged.
		if (bitmap == null || width <= 0 || bitmap.getWidth() == width) return bitmap;
		// Integer division keeps the aspect ratio: an 800x600 picture at width 400 gets
		// 600*400/800 = 300. Math.max keeps at least 1 pixel, so 1000x1 at width 100 gets 1
		// instead of 0.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
		// Only the scaled copy is returned, so the full-size original is recycled at once to free
		// its memory.
		bitmap.recycle();
		return scaled;
	}

	public static Bitmap getImageFromDisk_Shop(String fileName)
	{
		// decodeFile gives null for a missing or undecodable file.
		return BitmapFactory.decodeFile(getShopCachePath() + "/" + fileName);
	}

	public static Bitmap getImageFromDisk_ex(String sPath)
	{
		return BitmapFactory.decodeFile(sPath);
	}

	//当前店铺目录中文件的内容, 失败为null
	public static byte[] getByteFromFile(String fileName)
	{
		try {
			// A missing file throws FileNotFoundException, which becomes null; readAll closes the
			// stream.
			return readAll(new FileInputStream(DimConst.PUB_CACHEPATH + "/" + fileName));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	//选取或拍摄的图片的文件路径(file:// 直接取路径, content:// 查媒体库)
	public static String getImageAbsolutePath(Context context, Uri uri)
	{
		if ("file".equals(uri.getScheme())) return uri.getPath();
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		// A null cursor or a cursor with no rows both give null; the cursor is closed in finally.
		if (cursor == null) return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	//微信缩略图: 图片数据须小于32K, 超过就降低JPEG质量
	public static byte[] getWXBitmapBytes(Bitmap bitmap, boolean needRecycle)
	{
		// Compresses at quality 100, then 90, 80 and so on until the output is under 32768 bytes.
		// The last try is at quality 10; quality then reaches 0, the loop stops, and that output
		// is returned whatever its size.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		do {
			// reset discards the previous try's bytes, so the size measured is only the current
			// one.
			out.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			quality -= 10;
		} while (out.size() >= 32 * 1024 && quality > 0);
		// Recycling happens after the last compress, so with needRecycle the caller must not draw
		// the bitmap again.
		if (needRecycle) bitmap.recycle();
		return out.toByteArray();
	}

	//设备与屏幕
	public static String getIMECode(Context context)
	{
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	public static int dip2px(Context context, float dpValue)
	{
		// Adding 0.5 before the cast rounds non-negative results to the nearest pixel: 11 dp at
		// density 1.5 is 16.5, plus 0.5 gives 17 px.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static void setTextFakeBold(TextView tv)
	{
		tv.getPaint().setFakeBoldText(true);
	}

	public static void showHint(Context context, String sHint)
	{
		Toast.makeText(context, sHint, Toast.LENGTH_SHORT).show();
	}

	//模态选择列表: 返回所选序号, 取消(返回键/点外面)为负数
	public static int showComboBox(Activity activity, String[] items, String title)
	{
		// A one-element array lets the listener, an inner class, set the result; it stays -1 when
		// the dialog closes any other way.
		final int[] iResult = { -1 };
		final ModalDialog dialog = new ModalDialog(activity, R.layout.control_combobox, title);
		// An outside touch or the back key cancels the dialog, which dismisses it and ends the
		// wait with -1.
		dialog.setCanceledOnTouchOutside(true);
		ListView lvSelList = (ListView) dialog.findViewById(R.id.lvSelList);
		// Each item is shown through the tvSelect text view in adapter_combobox_list.
		lvSelList.setAdapter(new ArrayAdapter<String>(activity, R.layout.adapter_combobox_list, R.id.tvSelect, items));
		lvSelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				iResult[0] = position;
				dialog.dismiss();
			}
		});
		// Blocks here until dismiss sets the flag, then returns the chosen position.
		return dialog.showModal(iResult);
	}

	//模态确认框: 确定返回DimConst.ID_OK, 取消(含返回键)返回DimConst.ID_CANCEL
	public static int OkCancelDlg(Activity activity, String title, String text)
	{
		// Starts at ID_CANCEL, so any close other than the OK button returns it.
		final int[] iResult = { DimConst.ID_CANCEL };
		final ModalDialog dialog = new ModalDialog(activity, R.layout.control_dialog_okcancel, title);
		((TextView) dialog.findViewById(R.id.tvInfo)).setText(text);
		dialog.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iResult[0] = DimConst.ID_OK;
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog.showModal(iResult);
	}

	/** A titled dialog that waits the way WaitingDialog waits, until it is dismissed. */
	private static class ModalDialog extends Dialog
	{
		/**
		 * Completion flag handed to WaitingDialog.waitUntil; it is an array so that the wait and
		 * dismiss share one element.
		 */
		private final boolean[] bDone = { false };

		ModalDialog(Activity activity, int layoutID, String title)
		{
			super(activity, R.style.dialog);
			// Must come before setContentView, since window features cannot be requested after
			// content is added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(layoutID);
			((TextView) findViewById(R.id.tvTitle)).setText(title);
		}

		// 关闭即结束等待(不经由关闭监听的消息, 布局的同步屏障会挡住它)
		@Override
		public void dismiss()
		{
			super.dismiss();
			bDone[0] = true;
		}

		int showModal(int[] iResult)
		{
			// The result array is read only after the wait, so the value is whatever a listener
			// stored before dismissing.
			show();
			WaitingDialog.waitUntil(bDone);
			return iResult[0];
		}
	}

	//金额计算(BigDecimal, 避免浮点误差)
	public static float add(float v1, float v2)
	{
		// Float.toString gives the shortest decimal form, so 0.1f + 0.2f is computed as 0.1 + 0.2,
		// exactly 0.3, before converting back to 0.3f.
		return decimal(v1).add(decimal(v2)).floatValue();
	}

	public static float sub(float v1, float v2)
	{
		return decimal(v1).subtract(decimal(v2)).floatValue();
	}

	public static float mul(float v1, float v2)
	{
		return decimal(v1).multiply(decimal(v2)).floatValue();
	}

	private static BigDecimal decimal(float v)
	{
		// new BigDecimal on the float itself would instead carry its binary expansion, such as
		// 0.100000001490116119384765625 for 0.1f.
		return new BigDecimal(Float.toString(v));
	}

	//金额文字, 两位小数
	public static String getFormatedString(float v)
	{
		// HALF_UP on the decimal text: 2.345f gives "2.35" and 1.5f gives "1.50"; toPlainString
		// avoids exponent notation for large values.
		return decimal(v).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	//网格: 行数, 与最后一行的格数
	public static int getRow(int iCellCount, int iColCount)
	{
		// Ceiling division, for iColCount above 0: 10 cells in 4 columns gives (10+3)/4 = 3 rows.
		return (iCellCount + iColCount - 1) / iColCount;
	}

	public static int getSpeColCount(int iCellCount, int iColCount)
	{
		// Cells in the last row: 10 cells in 4 columns gives 10 - 2*4 = 2. A full last row, such
		// as 8 cells, gives 4. With 0 cells there are 0 rows, so it returns iColCount.
		return iCellCount - (getRow(iCellCount, iColCount) - 1) * iColCount;
	}

	//列表
	public static ArrayList<TProductInfo> getPListByType(int iType)
	{
		// Returns the shared DimConst list itself, so changes a caller makes show everywhere; an
		// unknown type gives null.
		switch (iType) {
		case DimConst.TYPE_NEWP:
			return DimConst.newPList;
		case DimConst.TYPE_SPEP:
			return DimConst.spePList;
		case DimConst.TYPE_STARP:
			return DimConst.starPList;
		}
		return null;
	}

	public static boolean productExists(ArrayList<TProductInfo> pList, int p_id)
	{
		// Linear scan by product id; a null list throws.
		for (TProductInfo p : pList) {
			if (p.getP_ID() == p_id) return true;
		}
		return false;
	}

	//商品是否已在购物车内
	public static boolean buycarExists(int p_id)
	{
		// Cart entries are matched by the id of the product each one holds.
		for (TBuycarInfo b : DimConst.buycarList) {
			if (b.getProductInfo().getP_ID() == p_id) return true;
		}
		return false;
	}

	//快捷: 打开购物车
	public static final View.OnClickListener buyCarOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The clicked view's context starts BuyCar, so any screen can share this listener.
			v.getContext().startActivity(new Intent(v.getContext(), BuyCar.class));
		}
	};

	//快捷: 打开会员资料(APP_VERSION为0打开VipDetail, 否则VipDetail_PF); TYPE: 有效会员TYPE_EDIT, 否则TYPE_NEW
	public static final View.OnClickListener vipCenterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(v.getContext(), DimConst.APP_VERSION == 0 ? VipDetail.class : VipDetail_PF.class);
			// DimConst.vipInfo must be set before a click, since isValid is called on it.
			intent.putExtra("TYPE", DimConst.vipInfo.isValid() ? VipDetail.TYPE_EDIT : VipDetail.TYPE_NEW);
			v.getContext().startActivity(intent);
		}
	};
}
