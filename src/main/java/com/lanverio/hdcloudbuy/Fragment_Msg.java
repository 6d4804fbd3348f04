/*
 * Shows the shared DimConst.msgList as a vertical list of rows and opens a page for a tapped
 * message. iniView clears llMsg and adds one row per message, storing the TMsgInfo as the row tag
 * so the click listener can read it back and pass it to showActivityByMsg. Product messages open
 * ProductDetail with the data ID; promotion messages are looked up in DimConst.actionList and open
 * ActionDetail with the found index.
 */
package com.lanverio.hdcloudbuy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;
import com.lanverio.data.TMsgInfo;

public class Fragment_Msg extends Fragment {
	
	private LinearLayout llMsg;
	
	public Fragment_Msg() {
		super();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_msg, null);	

		llMsg = (LinearLayout) view.findViewById(R.id.llMsg);
		
		iniView();
		
		return view;
	}

	/**初始化VIEW*/
	private void iniView(){
		
		// Clearing first keeps a rebuild from appending duplicate rows.
		llMsg.removeAllViews();
		for (int i = 0; i < DimConst.msgList.size(); i++) {
			TMsgInfo oneMsgInfo = DimConst.msgList.get(i);
			View rlRow = View.inflate(llMsg.getContext(), R.layout.include_message_cell, null);
			
			rlRow.setTag(oneMsgInfo);
			TextView tvModifyDate = (TextView) rlRow.findViewById(R.id.tvMsgCellModifyDate);
			TextView tvType = (TextView) rlRow.findViewById(R.id.tvMsgCellType);
			TextView tvMsgDetail = (TextView) rlRow.findViewById(R.id.tvMsgCellMsgDetail);
			
			// Keeps only the first ten characters of the modify date, so that string must be at
			// least ten characters long or substring throws.
			String sModifyDate = oneMsgInfo.getModifyDate().substring(0, 10);
			tvModifyDate.setText(sModifyDate);
			tvType.setText(oneMsgInfo.getDataTypeName());
			tvMsgDetail.setText(oneMsgInfo.getNote());
			
			SystemComm.setTextFakeBold(tvModifyDate);
			
			LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			// The negative top margin pulls each row two pixels up onto the row above it.
			lpRow.setMargins(0, -2, 0, 0);
			rlRow.setLayoutParams(lpRow);
			
			rlRow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TMsgInfo msgInfo = (TMsgInfo)v.getTag();
					showActivityByMsg(msgInfo);
				}
			});
			
			llMsg.addView(rlRow);
		}
	}
	
	/**根据推送消息，显示对应的页面*/
	protected void showActivityByMsg(TMsgInfo msgInfo){
		Intent pIntent;
		int iNowActID;
		int iCacheActID;
		int i;
		int iIndex = -1;
		
		switch(msgInfo.getDataType()){
		case DimConst.MSGTYPE_PRODUCT:
			pIntent = new Intent(getActivity(), ProductDetail.class);
			//将商品ID传到商品详情
			pIntent.putExtra("PID", msgInfo.getDataID());
			startActivity(pIntent);
			break;
		case DimConst.MSGTYPE_PROMOTION:
			//在缓存的活动列表中查找该活动
			iNowActID = msgInfo.getDataID();
			// Linear search; the first cached activity with a matching ID wins.
			for(i=0; i < DimConst.actionList.size(); i++){
				iCacheActID = DimConst.actionList.get(i).getActID();
				if(iNowActID == iCacheActID){
					iIndex = i;
					break;
				}
			}
			// An ID not in the cache leaves iIndex at -1 and nothing opens; any other data type
			// also falls through with no action.
			if(iIndex < 0)break;
			
			Intent intent = new Intent(getActivity(), ActionDetail.class);
			// ActionDetail receives a position in DimConst.actionList, not the activity ID, so it
			// is only meaningful while that list keeps its current order.
			intent.putExtra("ActIndex", iIndex);
			startActivity(intent);
			break;
		}
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
	}
}
