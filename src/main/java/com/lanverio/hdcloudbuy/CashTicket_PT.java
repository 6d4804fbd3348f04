/*
 * Shows the inherited cash-ticket list with the save button, bottom bar and per-row check boxes
 * hidden, and in selection mode a row tap returns that ticket. refreshForm hides the controls
 * before the base refresh runs. getAndSetTicketList lets the base load the tickets, then swaps in
 * an adapter whose rows drop the check box and attaches the tap handler.
 */
package com.lanverio.hdcloudbuy;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.lanverio.control.SystemComm;
import com.lanverio.data.TTicket;

import java.util.ArrayList;

public class CashTicket_PT extends CashTicket {

	protected void refreshForm(){
		//单独修改展示样式
		btnSave.setVisibility(View.GONE);
		llBottom.setVisibility(View.GONE);
		super.refreshForm();
	}
	protected void getAndSetTicketList(){
		super.getAndSetTicketList();
		ArrayList<TTicket> tList=super.getTicketList();
		// With an empty list no adapter is set, and adapter stays null.
		if(tList.size()>0){
			adapter=new TicketAdapter_PT(tList);
			lvSelList.setAdapter(adapter);
		}
		//ListView选中事件
		lvSelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Taps only act in TYPE_SEL mode. A valid ticket goes back as a one-element list
				// under "TICKET" with result code 1 and the screen closes; an invalid one only
				// shows a hint and the list stays open.
				if(iType==CashTicket.TYPE_SEL){
					//单选现金券时,点击ListView即可将数据返回
					TTicket oneTicket=(TTicket)adapter.getItem(position);
					if(oneTicket.isValid()){
						//如果是有效的
						ArrayList<TTicket> tickets=new ArrayList<TTicket>();
						tickets.add(oneTicket);
						Intent intent = new Intent();
						intent.putExtra("TICKET", tickets);
						setResult(1, intent);
						finish();  
					}else{
						SystemComm.showHint(CashTicket_PT.this, "该现金券超出有效期范围,请重新选择");
					}
				}
				
			}
		});
	}
	
	protected class TicketAdapter_PT extends TicketAdapter {
		public TicketAdapter_PT(ArrayList<TTicket> tList) {
			super(tList);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base class builds the row; only its check box is then hidden, so the rest of the
			// row layout is unchanged.
			View view = super.getView(position, convertView, parent);
			//调整样式,把前面的checkBox可以去掉
			CheckBox ckBox = (CheckBox) view.findViewById(R.id.ckOne);
			ckBox.setVisibility(View.GONE);
			return view;
		}
	}

}
