/*
 * Tablet checkout that keeps all of Settle's flow and only replaces the resetTicketSize hook.
 * After a ticket selection, the label is stretched and centred vertically, and the value's height
 * is set from its line count, with a floor of 50dp.
 */
package com.lanverio.hdcloudbuy;

import android.graphics.Paint;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.lanverio.control.SystemComm;

/**
 * 结算的平板页面
 */
public class Settle_PF extends Settle{
	
	@Override
	protected void resetTicketSize(){
		super.resetTicketSize();
		//现金券选择显示在右边Value里面,但不知道占用的大小,清除限制且垂直居中显示
		LinearLayout.LayoutParams lpLabel=(LinearLayout.LayoutParams)tvTicketLabel.getLayoutParams();
		LinearLayout.LayoutParams lpValue=(LinearLayout.LayoutParams)tvTicket.getLayoutParams();
		
		lpLabel.height=LinearLayout.LayoutParams.MATCH_PARENT;
		lpLabel.gravity=Gravity.CENTER_VERTICAL;
		tvTicketLabel.setLayoutParams(lpLabel);
		
		int fontH=getFontHeight(SystemComm.dip2px(tvTicket.getContext(), 12));
		
		//按行数计算现金券内容的高度
		String[] sList=tvTicket.getText().toString().split("\n");
		// One extra line plus padding, e.g. a font height of 16 with 3 lines gives 18 x 4 + 2 = 74
		// px.
		int h=(fontH+2)*(sList.length+1)+2;
		if(h<SystemComm.dip2px(tvTicket.getContext(), 50)) h=SystemComm.dip2px(tvTicket.getContext(), 50);		//最小50
		
		lpValue.height=h;
		
		tvTicket.setSingleLine(false);
		tvTicket.setLayoutParams(lpValue);
	}
	
	public int getFontHeight(int fontSize) {
		Paint p = new Paint(); 
		p.setTextSize(fontSize);
		Paint.FontMetrics fm = p.getFontMetrics();
		// The ascent is negative, so descent minus ascent is the full line height, rounded up.
		return (int)(Math.ceil(fm.descent - fm.ascent));
	}
}
