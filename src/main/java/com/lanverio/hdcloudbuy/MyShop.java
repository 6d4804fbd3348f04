/*
 * Shows the shops registered to this device, and first checks a cloud service for a newer app
 * build. onCreate builds the title bar, reads the installed version, and stores the cache path and
 * device code in static DimConst fields. After a 500 ms delay it runs the update check. Only when
 * no installer was launched does Refreshform load the shop list and wire the list, button and
 * scanner. The list lives in the static DimConst.shopList, which the adapter, the add, delete and
 * scan handlers all read or replace. Each cloud call runs inside a WaitingDialog callback that
 * writes into a one-element array, and that array is read as soon as showDialog returns.
 */
package com.lanverio.hdcloudbuy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanverio.cloud.CloudFunction;
import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;
import com.lanverio.control.WaitingDialog;
import com.lanverio.data.TShopInfo;
import com.lanverio.scanbycamera.CaptureActivity;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

//我的其他店铺界面
public class MyShop extends Activity {
	private ImageView ivLeft;
	private ImageView ivRight;
	private LinearLayout llTitle;
	private TextView tvTitle;
	private ListView lvShops;
	private Button btnNewShop;	
	/**
	 * Created in Refreshform; delShop and addShop call notifyDataSetChanged on it after changing
	 * DimConst.shopList.
	 */
	private ShopAdapter adapter;
	/**
	 * versionName of the installed package, compared to the cloud "Ver" by exact string equality;
	 * empty if the lookup fails.
	 */
	private String sVersion="";	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myshop);
		iniResource();
		setCaption();
		sVersion=getVersion();		
		// Stored statically because getShopList, delShop_local, the download code and the
		// installer path all read these globals instead of taking parameters.
		DimConst.PUB_ShopCache=SystemComm.getShopCachePath();
		DimConst.IMECode=SystemComm.getIMECode(this);
		
		// The handler is created on the main thread, so the check runs there once onCreate has
		// returned and the layout is set.
		Handler handler=new Handler();
		handler.postDelayed(new Runnable() {			
			@Override
			public void run() {
				// True only when an installer intent was started, in which case the shop list is
				// never loaded.
				if (!checkAndGetApk())///是否要更新APK
				{
					Refreshform();				
				}				
			}
		}, 500);
		
	}
	
	public String getVersion() {
		String version="";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception  e) {
            e.printStackTrace();
        }
        return version;
    }
	
	private void iniResource(){
		llTitle = (LinearLayout) findViewById(R.id.LLTitle);
		tvTitle = (TextView) llTitle.findViewById(R.id.tvTitle);
		ivLeft = (ImageView) llTitle.findViewById(R.id.IVLeft);
		ivRight = (ImageView) llTitle.findViewById(R.id.IVRight);
		lvShops=(ListView)findViewById(R.id.lvMyShops);
		btnNewShop=(Button)findViewById(R.id.btnAddNewShop);
	}

	/**
	 * Reads the first element of "Data" when "Err" is 0, and downloads from sPubWebAddress plus
	 * "ApkPath" when "Ver" differs. If "ForceVer" is 1 it downloads without asking, otherwise only
	 * after OK. A missing key, bad JSON or an empty response lands in the catch block, shows a
	 * hint and returns false.
	 */
	protected boolean checkAndGetApk() ///检查新版本
	{
		boolean bDowned=false;
		WaitingDialog wDialog=new WaitingDialog(this, "正在获取版本信息，请稍等！");
		// A one-element array lets the anonymous callback assign a result that this method reads
		// afterwards.
		final String[] sResult={""};
    	wDialog.showDialog(true, new WaitingDialog.ProgressCallBack() {			
			@Override
			public void action() {
				sResult[0]=CloudFunction.GetCloudBuyVerInfo(0);
			}
		});
    	JSONObject  jObj;
    	try {
			jObj=new JSONObject(sResult[0]);			
			Integer iResult = jObj.getInt("Err");
			if(iResult==0)
			{
				JSONArray verArray =jObj.getJSONArray("Data");
				JSONObject verJson = verArray.getJSONObject(0);
				String cloudver = verJson.getString("Ver");
				String apkpath = verJson.getString("ApkPath");
				int ForceVer = verJson.getInt("ForceVer");
				// Any difference counts, not only a higher number: installed "1.3" against cloud
				// "1.2" also offers the update.
				if(!cloudver.equals(sVersion))
				{
					boolean bDownLoad=false;
					if(ForceVer==1)
					{
						bDownLoad=true;
					}
					else
					{
						if(SystemComm.OkCancelDlg(MyShop.this,"提示", "发现新版本,是否升级?")==DimConst.ID_OK)
						{
							bDownLoad=true;
						}
					}
					if(bDownLoad)
					{
						bDownLoad=DownLoadNewApk(DimConst.sPubWebAddress+apkpath);
					}
					if(bDownLoad)					
					{	
						Intent intent = new Intent(Intent.ACTION_VIEW);  
				        // Opens the system installer on the fixed file HdCloudBuy.apk, the same
				        // path DownLoadNewApk writes to.
				        intent.setDataAndType(Uri.fromFile(new File(DimConst.PUB_ShopCache+"/HdCloudBuy.apk")), "application/vnd.android.package-archive");  
				        startActivity(intent);
				        bDowned=true;
					}	
				}
			}
			else
			{
				SystemComm.showHint(MyShop.this, "获取版本信息失败(服务器返回结果异常)!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			SystemComm.showHint(MyShop.this, "获取版本信息失败...");
		}
		return bDowned;
	}

	/**
	 * Downloads into a temp file in the cache directory, moves it to HdCloudBuy.apk, then checks
	 * the signer. Returns true only if Download.requestDownload reported success and hasSameSigner
	 * passed. A malformed URL or a failed temp-file creation is caught and gives false.
	 */
	public boolean DownLoadNewApk(String sUrl) ///下载新的apk文件
	{
		try {
			final URL url = new URL(sUrl);
			// Created in the cache directory itself, so the later rename stays within that
			// directory.
			final File tempFile=File.createTempFile(
					"cache", ".tmp", new File(DimConst.PUB_ShopCache)); 
			WaitingDialog wDialog=new WaitingDialog(MyShop.this,"正在下载文件,请稍候......");
			final boolean[] bResult=new boolean[1];  
	    	wDialog.showDialog(true, new WaitingDialog.ProgressCallBack() {			
				@Override
				public void action() {
					bResult[0]=Download.requestDownload(url, tempFile);
				}
			});
	    	if(bResult[0]==true)
	    	{	    		
	    		File file=new File(DimConst.PUB_ShopCache+"/HdCloudBuy.apk");
	    		// The old package is removed first, so the fresh download can take its name.
	    		if(file.exists())
	    		{
	    			file.delete();
	    		}	    		
	    		tempFile.renameTo(new File(DimConst.PUB_ShopCache+"/HdCloudBuy.apk"));  
	    		// file names the target path, so after the rename this checks the new download. A
	    		// mismatch deletes it, so the installer is never opened on it.
	    		if(!hasSameSigner(file))
	    		{
	    			file.delete();
	    			return false;
	    		}
	    	}
	    	return 	bResult[0];
		} catch (Exception e) {
			e.printStackTrace();
		}  
		return false;
	}

	/**
	 * Requires the archive's package name to equal this app's and the two signature lists to match
	 * as sets. For example, archive [A,B] against installed [B,A] gives true; [A] against [A,B]
	 * gives false.
	 */
	private boolean hasSameSigner(File apkFile) ///安装包须与本程序同名且签名一致
	{
		try {
			PackageManager manager = getPackageManager();
			PackageInfo archive = manager.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// A null archive means the package manager could not read the file as a package.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Fetches the list from the cloud by device code. When it comes back empty, it registers shop
	 * 1 for this device before building the adapter and wiring the button and list listeners.
	 */
	private void Refreshform()
	{
		DimConst.shopList=getShopList(DimConst.IMECode);
		if(DimConst.shopList.size()==0)
		{
			addShop(1, DimConst.IMECode);
		}
		btnNewShop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				   // The scan result comes back through onActivityResult under this request code.
				   Intent intent=new Intent(MyShop.this, CaptureActivity.class);
				   startActivityForResult(intent, DimConst.SCANBYCAMERA_VALUES);
			}
		});
	    adapter=new ShopAdapter(this);
		lvShops.setAdapter(adapter);
		lvShops.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes DimConst.shopList directly, the same list the adapter renders.
				if(SystemComm.OkCancelDlg(MyShop.this, "提示", 
						"是否登陆"+DimConst.shopList.get(position).getShopName()+"?")==DimConst.ID_OK)
				{
					// The chosen shop ID is handed to Login through the static field, and this
					// screen is finished so Back does not return to it.
					DimConst.PUB_SHOPID=DimConst.shopList.get(position).getShopID();
					Intent intent=new Intent(MyShop.this, Login.class); 
					startActivity(intent);
					MyShop.this.finish();
				}
			}				
		});
		lvShops.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(SystemComm.OkCancelDlg(MyShop.this, "提示", "是否删除此店铺？")==DimConst.ID_OK)
				{
					int ShopID =DimConst.shopList.get(position).getShopID();
					if(!delShop(ShopID))
					{
						SystemComm.showHint(MyShop.this, "删除店铺失败！");
					}
				}
				// Returning true consumes the long press, so a normal item click is not also
				// delivered.
				return true;
			}
		
		});
	}
	
	/**
	 * Deletes on the cloud first. A response of "0" then removes the entry from shops.xml,
	 * refetches the whole list and refreshes the adapter. An empty response or any other number
	 * returns false, leaving local data untouched.
	 */
	private boolean delShop(final int shopID)
	{
		boolean bResult=true;
		final String[] sResult={""};
		WaitingDialog wDialog=new WaitingDialog(this, "正在从云端删除此店铺,请稍等...");
    	wDialog.showDialog(true, new WaitingDialog.ProgressCallBack() {			
			@Override
			public void action() {
				sResult[0]=CloudFunction.DelShop_IMECode(DimConst.IMECode, shopID);
			}
		});
    	if(!"".equals(sResult[0]))
    	{
    		if(Integer.valueOf(sResult[0])==0)
    		{
    			delShop_local(shopID);   
    			DimConst.shopList=this.getShopList(DimConst.IMECode);
    			adapter.notifyDataSetChanged();   			
    		}
    		else
    		{
    			bResult=false;
    		}
    	}
    	else
		{
			bResult=false;
		}
    	return bResult;
	}
	
	private void delShop_local(int ShopID)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			factory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder db = factory.newDocumentBuilder();
			File xmlFile=new File(DimConst.PUB_ShopCache + "/shops.xml");
			if (!xmlFile.exists())
			{
				SystemComm.createXMLFile(xmlFile, "shops");
			}
			Document xmldoc = db.parse(xmlFile);
			Element elemRoot = xmldoc.getDocumentElement();
			String sExpress = String.format("/shops/shop[@ShopID='%d']", ShopID);
			Element aElem = (Element) SystemComm.selectSingleNode(sExpress,
					elemRoot);
			if (aElem != null) {
				aElem.getParentNode().removeChild(aElem);
			}
			SystemComm.saveXml(DimConst.PUB_ShopCache + "/shops.xml", xmldoc);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Parses each "Data" entry into a TShopInfo. An entry that fails to parse shows a hint and is
	 * skipped. When needImgDown is true, the icon is fetched and written to disk and the entry
	 * saved to XML under a second dialog. An empty response, a non-zero "Err" or an exception
	 * returns whatever was collected so far.
	 */
	private ArrayList<TShopInfo> getShopList(final String sIMECode)
	{
		ArrayList<TShopInfo> list=new ArrayList<TShopInfo>();
		final String[] sResult={""};
		WaitingDialog wDialog=new WaitingDialog(this, "正在从云端获取店铺列表,请稍等...");
    	wDialog.showDialog(true, new WaitingDialog.ProgressCallBack() {			
			@Override
			public void action() {
				sResult[0]=CloudFunction.GetShopList_IMECode(sIMECode);
			}
		});
    	if(sResult[0].length()==0)
    	{
    		SystemComm.showHint(this, "获取店铺信息失败,请重试!");
    	}
    	else
    	{
    		try {
    			JSONObject  jObj =new JSONObject(sResult[0]);
    			Integer     iResult = jObj.getInt("Err");
				if(iResult==0)
				{
					JSONArray jArray = jObj.getJSONArray("Data"); 
					for(int i=0;i<jArray.length();i++)
					{
						// Declared final so the image-download callback below can reach it.
						final TShopInfo shopinfo=new TShopInfo();
						if(!shopinfo.getInfoFromJson(jArray.getJSONObject(i)))
						{
							SystemComm.showHint(this, "店铺数据解析失败！");
							continue;
						}
						if(shopinfo.needImgDown())///是否需要下载图片
		    			{
							WaitingDialog wDialogshop=new WaitingDialog(this, "正在获取店铺图片,请稍等...");
					    	wDialogshop.showDialog(true, new WaitingDialog.ProgressCallBack() {			
								@Override
								public void action() {
									// Icon URL is the shared web address followed by the shop's
									// icon path.
									String  imgUrl=DimConst.sPubWebAddress+shopinfo.getIconPath();
					    			byte[]  img=SystemComm.getImageByUrl(imgUrl);
					    			SystemComm.writeImageToDisk_Shops(img, shopinfo.getImgFileName());
					    			shopinfo.WriteToXML();
								}
							});
		    			}
						list.add(shopinfo);
					}
				}
				else
				{
					SystemComm.showHint(this, "从云端获取店铺信息失败!");
				}
			} catch (Exception e) 
    		{
				e.printStackTrace();
			}
    	}
    	return list;
	}

	/**
	 * Sets the fixed title and hides both title-bar icons, which this screen does not use.
	 */
	private void setCaption()	{
		tvTitle.setText("我的店铺");
		ivLeft.setVisibility(View.GONE);
		ivRight.setVisibility(View.GONE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// SCANBYCAMERA_VALUES must match the request code used when the scanner is started.
		if (requestCode==DimConst.SCANBYCAMERA_VALUES&& resultCode==RESULT_OK) 
		{
			//扫描二维码的返回结果
			String result =data.getStringExtra("scan_result");
			if(!result.startsWith("LanveRio_"))
			{
				SystemComm.showHint(this, "此二维码不符合要求！");
				return ;
			}
			int shopid;
			try {
				// Skips the 9 characters of "LanveRio_". For example, "LanveRio_123" gives shop 123.
				// An empty or non-numeric rest gives the same hint as a wrong prefix.
				shopid= Integer.valueOf(result.substring(9,result.length()));
			} catch (NumberFormatException e) {
				SystemComm.showHint(this, "此二维码不符合要求！");
				return ;
			}
			// Compared by ID against the current list, so a shop already shown is not registered a
			// second time.
			for(int i=0;i<DimConst.shopList.size();i++)
			{
				if(DimConst.shopList.get(i).getShopID()==shopid)
				{
					SystemComm.showHint(this, "此店铺已在您的列表中！");
					return ;
				}
			}
			// Reads the device code again rather than using DimConst.IMECode, although both come
			// from the same call.
			String sImeCode=SystemComm.getIMECode(this);
			addShop(shopid,sImeCode);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Registers the shop to this device on the cloud and uses only the first "Data" entry of the
	 * reply. It downloads the icon if needed, appends the shop to DimConst.shopList and refreshes
	 * the adapter. An empty reply or a non-zero "Err" only shows a hint.
	 */
	private void addShop(final int iShopID, final String sImeCode)
	{
		WaitingDialog wDialog=new WaitingDialog(this, "正在从云端获取店铺信息,请稍等...");		
		final String[] sResult={""};				
    	wDialog.showDialog(true, new WaitingDialog.ProgressCallBack() {			
			@Override
			public void action() {
				sResult[0]=CloudFunction.AddShop_IMECode(sImeCode, iShopID);
			}
		});
    	if(sResult[0].length()==0)
    	{
    		SystemComm.showHint(this, "获取店铺信息失败,请重试!");
    	}
    	else
    	{
    		try {
    			final TShopInfo shopinfo=new TShopInfo();
    			JSONObject  jObj =new JSONObject(sResult[0]);
    			Integer     iResult = jObj.getInt("Err");
				if(iResult==0)
				{
					JSONArray jArray = jObj.getJSONArray("Data");                   						
					if(!shopinfo.getInfoFromJson(jArray.getJSONObject(0)))
					{
						SystemComm.showHint(this, "店铺数据解析失败！");
						return;
					}
					if(shopinfo.needImgDown())///是否需要下载图片
	    			{
						WaitingDialog wDialogshop=new WaitingDialog(this, "正在获取店铺图片,请稍等...");
				    	wDialogshop.showDialog(true, new WaitingDialog.ProgressCallBack() {			
							@Override
							public void action() {
								String  imgUrl=DimConst.sPubWebAddress+shopinfo.getIconPath();
				    			byte[]  img=SystemComm.getImageByUrl(imgUrl);
				    			SystemComm.writeImageToDisk_Shops(img, shopinfo.getImgFileName());
				    			shopinfo.WriteToXML();
							}
						});
	    			}
					DimConst.shopList.add(shopinfo);
					adapter.notifyDataSetChanged();   
				}
				else
				{
					SystemComm.showHint(this, "从云端获取店铺信息失败!");
				}
			} catch (Exception e) 
    		{
				e.printStackTrace();
			}
    	}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult = false;
		// Back ends the whole process through System.exit instead of finishing only this activity;
		// true marks the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			bResult = true;
			System.exit(0);
		} else {
			bResult = super.onKeyDown(keyCode, event);
		}
		return bResult;
	}
	
	/**
	 * Reads DimConst.shopList on every call instead of holding a copy. When delShop replaces the
	 * list object, the next notifyDataSetChanged shows the new one.
	 */
	private class ShopAdapter extends BaseAdapter
	{
		private Context context; 
	    private LayoutInflater inflater; 
		public ShopAdapter(Context context) {
			this.context=context;
			inflater = LayoutInflater.from(context); 
		}

		@Override
		public int getCount() {
			return DimConst.shopList.size();
		}

		@Override
		public Object getItem(int position) {
			return DimConst.shopList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns 0 for every position; click handlers here use position, not id.
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are reused when the list passes one in, but the child views are looked up
			// again on every call.
			if(convertView==null)
			{
				convertView = inflater.inflate(R.layout.adapter_myshop, null);
			}
	    	TShopInfo shop=DimConst.shopList.get(position);
	    	TextView tvShopName =(TextView)convertView.findViewById(R.id.tvShopName);
	    	TextView tvShopPhone =(TextView)convertView.findViewById(R.id.tvShopPhone);
	    	TextView tvShopAdress =(TextView)convertView.findViewById(R.id.tvShopAdress);
	    	ImageView ivShop=(ImageView)convertView.findViewById(R.id.ivShopIco);
	    	tvShopName.setText(shop.getShopName());
	    	tvShopPhone.setText(shop.getShopTel());
	    	tvShopAdress.setText(shop.getShopAdress());
	    	// The icon is read from disk by file name on every bind, so it shows whatever
	    	// getShopList or addShop last wrote for that shop.
	    	Bitmap bitmap=SystemComm.getImageFromDisk_Shop(shop.getImgFileName());
	        ivShop.setImageBitmap(bitmap);			
			return convertView;
		}
	}
	
}
