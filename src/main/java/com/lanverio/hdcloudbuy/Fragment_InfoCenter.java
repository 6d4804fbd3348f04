/*
 * Builds a member-centre screen: it inflates the layout, looks up the member header views and the
 * menu rows, fills the header from the shared DimConst.vipInfo, then attaches one click listener
 * per row in setClick. The member header and the settings row both open a member-detail activity
 * for result with request code 1, and onActivityResult refreshes the header from the same shared
 * vipInfo when that request returns RESULT_OK. The QR row first writes a QR bitmap of a download
 * URL to disk and then starts QRCodeShow. Purchase history and cash tickets are refused with a
 * hint until the member info is valid.
 */
package com.lanverio.hdcloudbuy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;

import java.util.Hashtable;

public class Fragment_InfoCenter extends Fragment{
	
	//蜂云购物之二维码
	private static final int QR_WIDTH = 300;
    /**
     * Pixel size of the square QR image; createImage uses both for encoding, for the pixel buffer
     * and for the bitmap, so 300 by 300 gives a buffer of 90000 ints.
     */
    private static final int QR_HEIGHT = 300;
	
	private RelativeLayout rlVip;
	private TextView tvVipName;
	private TextView tvVipTel;
	private TextView tvVipAddress;
	
	private LinearLayout llBuyCar;
	private LinearLayout llBuyHistory;
	private LinearLayout llSet;
	private LinearLayout llAbout;
	
	//蜂云购物之二维码
	private LinearLayout llQRCode;
	
	private LinearLayout llCashTicket;
	private LinearLayout llCtRecord;
	
	public Fragment_InfoCenter() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_infocenter, null);	
		
		rlVip = (RelativeLayout) view.findViewById(R.id.rlVip);
		// The three header text views are searched inside rlVip rather than the whole view, so
		// they must be children of that layout.
		tvVipName = (TextView) rlVip.findViewById(R.id.tvVipName);
		tvVipTel = (TextView) rlVip.findViewById(R.id.tvVipTel);
		tvVipAddress = (TextView) rlVip.findViewById(R.id.tvVipAddress);
		
		llBuyCar = (LinearLayout) view.findViewById(R.id.llBuyCar);
		llBuyHistory = (LinearLayout) view.findViewById(R.id.llBuyHistory);
		llSet = (LinearLayout) view.findViewById(R.id.llSet);
		llAbout = (LinearLayout) view.findViewById(R.id.llAbout);
		
		//蜂云购物之二维码
		llQRCode = (LinearLayout) view.findViewById(R.id.llQRCode);
		
		llCashTicket = (LinearLayout) view.findViewById(R.id.llCashTicket);
		llCtRecord = (LinearLayout) view.findViewById(R.id.llCtRecord);
		
		// When the member info is not valid only the name view gets the prompt text; tel and
		// address keep whatever the layout gives them.
		if (DimConst.vipInfo.isValid()) {
			tvVipName.setText(DimConst.vipInfo.getName());
			tvVipTel.setText(DimConst.vipInfo.getTel());
			tvVipAddress.setText(DimConst.vipInfo.getAddress());
		}
		else {
			tvVipName.setText("点击注册新会员");
		}
		
		// Listeners are attached only after every row field is assigned, since setClick
		// dereferences each of them.
		setClick();	
		return view;
	}
	
	private void setClick(){
			rlVip.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// APP_VERSION 0 selects VipDetail and any other value VipDetail_PF; the TYPE
					// extra asks for edit mode when member info is valid and new-member mode
					// otherwise.
					if (DimConst.APP_VERSION == 0) {
						Intent intent = new Intent(v.getContext(), VipDetail.class);
						if (DimConst.vipInfo.isValid()) {
							intent.putExtra("TYPE", VipDetail.TYPE_EDIT);
						}
						else {
							intent.putExtra("TYPE", VipDetail.TYPE_NEW);
						}
						// Request code 1 is the only code onActivityResult reacts to, so it must
						// stay in step with that check.
						startActivityForResult(intent, 1);
					}
					else{
						Intent intent = new Intent(v.getContext(), VipDetail_PF.class);
						if (DimConst.vipInfo.isValid()) {
							intent.putExtra("TYPE", VipDetail_PF.TYPE_EDIT);
						}
						else {
							intent.putExtra("TYPE", VipDetail_PF.TYPE_NEW);
						}
						startActivityForResult(intent, 1);						
					}
				}
			});

		llBuyCar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), BuyCar.class));
			}
		});
		
		llBuyHistory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Purchase history needs a valid member; otherwise a hint is shown and nothing is
				// started.
				if (!DimConst.vipInfo.isValid()) {
					SystemComm.showHint(getActivity(), "请先注册会员!");
					return;
				}
				startActivity(new Intent(getActivity(), BuyHistory.class));
			}
		});
		
		llAbout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AboutShop.class));
			}
		});
		
		llSet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (DimConst.APP_VERSION == 0) {				
					Intent intent = new Intent(v.getContext(), VipDetail.class);
					if (DimConst.vipInfo.isValid()) {
						intent.putExtra("TYPE", VipDetail.TYPE_EDIT);
					}
					else {
						intent.putExtra("TYPE", VipDetail.TYPE_NEW);
					}
					startActivityForResult(intent, 1);
				}
				else{
					Intent intent = new Intent(v.getContext(), VipDetail_PF.class);
					if (DimConst.vipInfo.isValid()) {
						intent.putExtra("TYPE", VipDetail_PF.TYPE_EDIT);
					}
					else {
						intent.putExtra("TYPE", VipDetail_PF.TYPE_NEW);
					}
					startActivityForResult(intent, 1);
				}				
			}
		});
		//蜂云购物之二维码
		llQRCode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The QR image is generated synchronously on the click, so the file is written
				// before QRCodeShow is started.
				String sURL = DimConst.DOWNLOAD_URL + "2.htm";
				//生成二维码
				createImage(sURL);
				
		    	//启动二维码显示窗口
		    	startActivity(new Intent(getActivity(), QRCodeShow.class));
			}
		});	
		
		llCashTicket.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View v) {
				// Same member gate as purchase history, with its own hint text.
				if (!DimConst.vipInfo.isValid()) {
					SystemComm.showHint(getActivity(), "请先注册会员...");
					return;
				}
				
				Intent intent = new Intent(getActivity(),CashTicket_PT.class);
				intent.putExtra("TYPE",CashTicket.TYPE_VIEW);
				startActivity(intent);	
			}
		});	
		
		llCtRecord.setOnClickListener(new View.OnClickListener() {
					
			@Override
			public void onClick(View arg0) {			
				startActivity(new Intent(getActivity(), CtRecordLv.class));
			}
		});
	}
	
	//蜂云购物之二维码
	//根据一个URL生成二维码
	private void createImage(String sURL){
		
        try {
        	QRCodeWriter writer = new QRCodeWriter();
        	String text = sURL;
        	
        	// A null or empty URL returns early, so no image file is written in that case.
        	if (text == null || "".equals(text) || text.length() < 1) {  
        	    return;  
        	}  
        	
            BitMatrix martix = writer.encode(text, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT);  
            System.out.println("w:" + martix.getWidth() + "h:" + martix.getHeight());  
              
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();  
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");  
            
            QRCodeWriter writer2 = new QRCodeWriter();  
            // This second encode, with the UTF-8 character-set hint, is the matrix that is
            // actually drawn into the bitmap.
            BitMatrix bitMatrix = writer2.encode(text, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);  
            int[] pixels = new int[QR_WIDTH * QR_HEIGHT];  
			
            // Pixels are filled row by row into a flat array at index y * QR_WIDTH + x; for
            // example x = 5, y = 2 lands at 605. Set modules become black, others white.
            for(int y = 0; y < QR_HEIGHT; y++){
               for(int x = 0; x < QR_WIDTH; x++){
                  if(bitMatrix.get(x, y))  
                     pixels[y * QR_WIDTH + x] = Color.BLACK;  
                  else  
                     pixels[y * QR_WIDTH + x] = Color.WHITE;  
               }  
            }  
            
            Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);  
            // Stride QR_WIDTH matches the row layout of the pixel array, so the whole 300 by 300
            // buffer is copied in one call.
            bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT); 
            
        	SystemComm.writeImageToDisk(bitmap,"QRCode.jpg");
        	
        } catch (WriterException e) {  
            // On an encoding error only the stack trace is printed; no file is written, yet the
            // click handler still goes on to start QRCodeShow.
            e.printStackTrace();  
        }  
         
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the member-detail request is handled here; all results still reach super
		// afterwards.
		if (requestCode == 1) {
			if (DimConst.APP_VERSION == 0) {
				
			}
			// A cancelled or failed result leaves the header as it was; on OK the header is
			// redrawn from the shared vipInfo, which the detail activity is expected to have
			// updated.
			if (resultCode == Activity.RESULT_OK) {
				if (DimConst.vipInfo.isValid()) {
					tvVipName.setText(DimConst.vipInfo.getName());
					tvVipTel.setText(DimConst.vipInfo.getTel());
					tvVipAddress.setText(DimConst.vipInfo.getAddress());					
				}
				else {
					tvVipName.setText("点击注册新会员");
				}
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
