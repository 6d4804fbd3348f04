package com.lanverio.control;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanverio.hdcloudbuy.R;

public class WaitingDialog extends Dialog{
	public Handler mHandler;
	private String infoString;
	private TextView tvInfo;
	public int iResult;
	
	public WaitingDialog(Context context,String aInfoString) {
	    super(context,R.style.waitingDialogStyle);
	    infoString = aInfoString;
	    
	    this.onCreate();
	}
	
	public void onCreate(){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.control_dialog_waiting);
	    this.setCanceledOnTouchOutside(false);
	    
	    tvInfo = (TextView)findViewById(R.id.tv);
	    tvInfo.setText(infoString);
	    
	    //背景半透明   
	    LinearLayout linearLayout = (LinearLayout)findViewById(R.id.LinearLayout);
	    linearLayout.getBackground().setAlpha(210);
	}
	
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event){ 
            if (keyCode == KeyEvent.KEYCODE_BACK) 
                    return true; 
            else  
                    return super.onKeyDown(keyCode, event); 
    } 
	
	public void endDialog(int result){   
		this.dismiss();   
		this.setDialogResult(result);
		Message m =mHandler.obtainMessage();    
	    this.mHandler.sendMessage(m);   
	}
	
	public void setDialogResult(int dialogResult)
	{
		this.iResult = dialogResult;
	}

	public int getDialogResult()
	{
		return this.iResult;
	}	

	public int showDialog(boolean bShowDialog,final ProgressCallBack callBack)
	{
		// throwing from the handler breaks out of the nested Looper.loop() below
		mHandler =new Handler(){
	    	@Override   
	        public void handleMessage(Message mesg) {   
	            throw new RuntimeException();   
	        }   
		};  
 
	
	    if(bShowDialog){
	    	super.show();
	    }else{
	    	super.hide();
	    }
	    
	    Thread aThread = new Thread () {
			public void run() {
			
				callBack.action();
				
				endDialog(DimConst.ID_OK);
				
			}
		};
		aThread.start();
		
		// block here, still dispatching messages, until the worker thread finishes
		try {  
	         Looper.getMainLooper();   
	         Looper.loop();   
	     } catch (RuntimeException e){};  
	    
	    return this.iResult;
	}
	
	public interface ProgressCallBack{
		public void action();
	}
	
}
