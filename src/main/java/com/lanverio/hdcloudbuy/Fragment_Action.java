/*
 * Builds the activity list from the shared DimConst.actionList, with one inflated row per entry. A
 * row's image is loaded by DownloadImageTask, which downloads it only when the entry needs it,
 * caches it to disk, then resizes and shows it. A tap finds the entry's index by its ID and opens
 * ActionDetail. onCreateView also sets the static handler that getHandler exposes.
 */
package com.lanverio.hdcloudbuy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;
import com.lanverio.data.TActionInfo;

import java.util.ArrayList;

public class Fragment_Action extends Fragment{
	private static Handler handler_act;
	private LinearLayout llAction;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		//消息处理
		handler_act = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message 1 is accepted but does nothing, and other messages are ignored.
				switch (msg.what) {
				case 1:
					break;
				}
			}
		};		
		View view = inflater.inflate(R.layout.fragment_action,null);
		llAction=(LinearLayout)view.findViewById(R.id.llAction);
		
		//展示界面
		iniView();
		return view;
	}
	//获取消息句柄
	public static Handler getHandler(){
		return handler_act;
	}
	
	private void iniView(){
		llAction.removeAllViews();
		for(int i=0;i<DimConst.actionList.size();i++){
			TActionInfo actionInfo=DimConst.actionList.get(i);
			View vRow = View.inflate(llAction.getContext(), R.layout.include_action_cell, null);
			// The row's tag holds its action, which the click handler and DownloadImageTask both
			// read back.
			vRow.setTag(actionInfo);
			//控件
			ImageView ivActImage=(ImageView)vRow.findViewById(R.id.ivActImage);
			TextView tvActionTitle=(TextView)vRow.findViewById(R.id.tvActionTitle);
			TextView tvModifyDate=(TextView)vRow.findViewById(R.id.tvModifyDate);
			TextView tvInfo=(TextView)vRow.findViewById(R.id.tvInfo);			
			
			//活动图片
			if(!actionInfo.getImgPath().equals("")){
				//访问路径
				String imgUrl=DimConst.sPubWebAddress+actionInfo.getImgPath();
				// The task takes the image view, the full image URL and the action, in that order.
				// doInBackground reads them by these positions.
				Object[] objects={ivActImage,imgUrl,actionInfo};
				//获取图片
				new DownloadImageTask().execute(objects);
			}else{
				ivActImage.setVisibility(View.GONE);
				LinearLayout.LayoutParams lpRow=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				lpRow.setMargins(10, 10, 10, 10); 
				vRow.setLayoutParams(lpRow);
			}
			
			//显示内容
			tvActionTitle.setText(actionInfo.getTitle());
			// Only the first 10 characters of the modify date are shown, so that string must hold
			// at least 10 characters.
			tvModifyDate.setText(actionInfo.getModifyDate().substring(0, 10));
			tvInfo.setText(actionInfo.getNote());
			//设置标题为粗体
			SystemComm.setTextFakeBold(tvActionTitle);
			//cell点击事件
			vRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int  iIndex=-1;
					//获取当前活动ID
					int iNowActID=((TActionInfo)v.getTag()).getActID();
					// The index is looked up by action ID when the row is tapped, so it matches
					// the list as it is at that moment. The first match wins, and if no entry
					// matches nothing opens.
					for(int i=0;i<DimConst.actionList.size();i++){
						int iCacheActID=DimConst.actionList.get(i).getActID();
						if(iNowActID==iCacheActID){
							iIndex=i;
							break;
						}
					}	
					//活动下标
					if(iIndex>=0){
						Intent intent=new Intent(getActivity(), ActionDetail.class);
						intent.putExtra("ActIndex",iIndex);
						startActivity(intent);
					}
				}
			});
			llAction.addView(vRow);
		}
	}
	
	protected class DownloadImageTask extends AsyncTask<Object, Void, ArrayList<Object>> {
		//拿到数据第一步:把数据显示到控件上
		protected void onPostExecute(ArrayList<Object> result) {	
			ImageView imageView= (ImageView)result.get(0);	
			// The image view must be a direct child of the row, and the row must be a
			// LinearLayout, because its tag is the action set in iniView.
			LinearLayout llParent=(LinearLayout)imageView.getParent();
			TActionInfo actionInfo=(TActionInfo)llParent.getTag();
			//存文件到硬盘上
			boolean bWrite=(Boolean)result.get(1);
			// Bytes are written only when a download took place, and the modify date is saved with
			// them. In both cases the image is then read from disk.
			if(bWrite){
				SystemComm.writeImageToDisk((byte[])result.get(2),actionInfo.getImgFileName());
				actionInfo.WriteModifyDateToXML();
			}
			try{			
				String sFileName=actionInfo.getImgFileName();
				LinearLayout.LayoutParams lpRow=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				lpRow.setMargins(10, 10, 10, 10); 
				Bitmap bitmap=SystemComm.getImageFromDisk(sFileName,lpRow.width);
				if (bitmap!=null) {
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					//修正图片尺寸		
					int w=DimConst.PUB_SCREENWIDTH-30-16;
					// The width is the screen width less 46 px, and the height keeps the aspect
					// ratio. With a 1080 px screen and a 500×250 bitmap, w is 1034 and h is 517.
					int h=bitmap.getHeight()*w/bitmap.getWidth();
					LinearLayout.LayoutParams lpImg=new LinearLayout.LayoutParams(w,h);
					lpImg.setMargins(8, 8, 8, 8); 
					imageView.setLayoutParams(lpImg);
					imageView.setImageBitmap(bitmap);	
				} 
				// The row's 10 px margins are applied even when no bitmap could be loaded.
				llParent.setLayoutParams(lpRow);		
			}catch(Exception e){
				SystemComm.showHint(getActivity(), "未知图片控件错误!");		
			}	
		}
		//第二步:去下载并返回数据
		protected ArrayList<Object> doInBackground(Object... object) {
			ArrayList<Object> objects=new ArrayList<Object>();
			objects.add(object[0]);
			TActionInfo actionInfo=(TActionInfo)object[2];
			// The result is [image view, downloaded flag], plus the image bytes when the flag is
			// true. onPostExecute only reads index 2 when the flag is true.
			if(actionInfo.needImgDown()) {
				objects.add(true);
				objects.add(SystemComm.getImageByUrl((String)object[1]));
			}else{
				objects.add(false);
			}
			return objects;
		}
	}
	
}
