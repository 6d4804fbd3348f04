/*
 * Runs background polling as an Android service. onStartCommand reloads the shared settings and
 * then schedules a timer task 2 s later and every 20 s after that. On each tick the task posts
 * MSG_STARTTHREAD to the handler created in onCreate, and the handler starts a GetCloudDataThread.
 * getHandler exposes the same handler, so a MSG_CLOUDMSG that carries a TMsgInfo can be posted to
 * it to raise a notification that opens Login. The timer, task and handler are static.
 */
package com.lanverio.cloud;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;
import com.lanverio.data.TMsgInfo;
import com.lanverio.hdcloudbuy.Login;
import com.lanverio.hdcloudbuy.R;

import java.util.Timer;
import java.util.TimerTask;

public class CloudService extends Service {

	public static final int MSG_STARTTHREAD = 1;//启动线程通知消息
	public static final int MSG_CLOUDMSG = 2;//新消息
	
	private static Timer timer;
	private static Handler handler;
	
	private static TimerTask timerTask;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so this service cannot be bound and runs only as a started service.
		return null;
	}

	@SuppressLint("HandlerLeak")
  public void onCreate() {
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == MSG_STARTTHREAD)
				{
					// The network work runs on its own thread, so the handler's thread is not
					// blocked.
					new Thread(new GetCloudDataThread()).start();
				}
				else if (msg.what == MSG_CLOUDMSG)
				{
					try{
						TMsgInfo msgInfo = (TMsgInfo)msg.obj;
						//1.显示消息
						String ns = Context.NOTIFICATION_SERVICE;
						NotificationManager notificationmanager = (NotificationManager) 
								CloudService.this.getSystemService(ns);
						// 建立notification对象
						int icon = R.drawable.ico_app;
						CharSequence tickerText = "您有一个新消息";
						long when = System.currentTimeMillis();
						Notification notification = new
								Notification(icon,tickerText,when);
						//处理notification 
		        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        notification.defaults |= Notification.DEFAULT_SOUND; //默认声音
		        notification.defaults |= Notification.DEFAULT_VIBRATE;//默认震动		        
		        
		        PendingIntent notificationIntent = getIntentByMsg(msgInfo);	
		        notification.setLatestEventInfo(
		        		CloudService.this.getApplicationContext(),
		        		msgInfo.getShopName(),
		        		msgInfo.getNote(), 
		        		notificationIntent);		        
		        // The notification ID is the message ID, so a later message with the same ID
		        // replaces the earlier notification.
		        notificationmanager.notify(msgInfo.getMsgID(), notification);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				super.handleMessage(msg);
			}
		};
		timerTask = new TimerTask()
		{
			@Override
			public void run() {
				Message message = new Message();
				message.what = CloudService.MSG_STARTTHREAD;
				// The timer thread only posts a message; the handler then starts the data thread.
				handler.sendMessage(message);//直接触发，后面定时
			}
		};
		timer = new Timer();
		super.onCreate();
	}

	protected PendingIntent getIntentByMsg(TMsgInfo msgInfo) {
		Intent notificationIntent = new Intent(this, Login.class);
		notificationIntent.putExtra("MESSAGE", msgInfo);
		notificationIntent.addFlags(
				  Intent.FLAG_ACTIVITY_NEW_TASK
			  | Intent.FLAG_ACTIVITY_SINGLE_TOP
			  | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
			  | Intent.FLAG_ACTIVITY_CLEAR_TASK); 
		// The message ID is used as the request code, so distinct messages get distinct
		// PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when an ID repeats.
		return PendingIntent.getActivity(
				this, msgInfo.getMsgID(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static Handler getHandler() {
		return handler;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		reLoadVars();
		try{
			// Timer.schedule throws IllegalStateException if the task is already scheduled, so
			// repeated start commands land in the catch and polling is set up only once per timer.
			timer.schedule(timerTask, 2000, 20000);		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	  super.onStartCommand(intent, flags, startId);
	  // If the process is killed, the system restarts the service and delivers the last intent
	  // again.
	  return START_REDELIVER_INTENT;
	}
	
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		
		// 利用Intent来启动服务
		Intent intentSer = new Intent(getApplicationContext(), CloudService.class);
		// Starts the service again right after it is destroyed; onCreate then makes a fresh timer
		// and task.
		getApplicationContext().startService(intentSer);
		super.onDestroy();
	}
	
  protected void reLoadVars()
  {
  	// The cache path is fetched only when it is still empty, so a path that is already set is
  	// kept.
  	if (DimConst.PUB_ShopCache.length() == 0)
  	{
  		DimConst.PUB_ShopCache = SystemComm.getShopCachePath();
  	}
  	//获取唯一机器号码
    TelephonyManager telephonyManager =
    		(TelephonyManager) getApplicationContext()
    		.getSystemService(Context.TELEPHONY_SERVICE);
    DimConst.IMECode = telephonyManager.getDeviceId();
  	//读取文件变量值
  	SystemComm.readPubVar();
  }	
}
