/*
 * Shows a busy dialog while a callback runs on a worker thread, and makes showDialog block its
 * caller until that work ends without freezing the UI. showDialog creates a handler on the calling
 * thread, starts the worker, then runs that thread's message queue itself. When the callback
 * returns, the worker calls endDialog, which records the result and posts a message that sets the
 * done flag and lets the wait return. Back presses are consumed and touches outside are ignored,
 * so the user cannot dismiss the dialog.
 */
package com.lanverio.control;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanverio.hdcloudbuy.R;

import java.lang.reflect.Method;

public class WaitingDialog extends Dialog{
	public Handler mHandler;
	private String infoString;
	private TextView tvInfo;
	public int iResult;
	
	public WaitingDialog(Context context,String aInfoString) {
	    super(context,R.style.waitingDialogStyle);
	    infoString = aInfoString;
	    
	    // Builds the view at once, so the text view exists before show is called.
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
	    // An alpha of 210 out of 255 leaves the panel about 82 percent opaque.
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
		// The result is stored before the message is sent, so it is already set when the waiting
		// thread reads it.
		this.setDialogResult(result);
		Message m =mHandler.obtainMessage();    
		// asynchronous, so a layout's sync barrier on the main queue cannot hold it back
		m.setAsynchronous(true);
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
		// the worker's message (sent by endDialog) marks the work done and ends the wait below
		final boolean[] bDone = {false};
		// The Handler binds to the calling thread's Looper, so showDialog must run on a thread
		// that has one, normally the main thread. The flag is a one-element array so that the
		// anonymous class can change it.
		mHandler =new Handler(){
	    	@Override   
	        public void handleMessage(Message mesg) {   
	            bDone[0] = true;   
	        }   
		};  
 
	
	    if(bShowDialog){
	    	super.show();
	    }else{
	    	// Passing false keeps the dialog hidden while the call still blocks until the work
	    	// ends.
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
		waitUntil(bDone);
	    
	    // Returns whatever endDialog recorded; the worker here passes ID_OK.
	    return this.iResult;
	}
	
	/**
	 * 模态等待: 在当前(主)线程逐条取出消息队列中的消息并分发, 直到 bDone[0] 为 true.
	 * 取消息用 MessageQueue.next()(反射), 不嵌套 Looper.loop(), 也不靠抛异常跳出.
	 */
	static void waitUntil(boolean[] bDone)
	{
		try {
			Method next = MessageQueue.class.getDeclaredMethod("next");
			next.setAccessible(true);
			while (!bDone[0]) {
				Message msg = (Message) next.invoke(Looper.myQueue());
				// Each message is delivered to its own handler, so the UI keeps drawing and
				// responding while the wait lasts.
				msg.getTarget().dispatchMessage(msg);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
	
	public interface ProgressCallBack{
		public void action();
	}
	
}
