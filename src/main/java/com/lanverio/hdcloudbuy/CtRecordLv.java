/*
 * Lists cash-ticket records for one chosen month, fetched for the current shop and member.
 * onCreate binds the views and attaches the adapter before reFreshForm sets the labels, selects
 * the current month and wires the clicks. setDateView stores the month's first and last day in the
 * value view's tag. The search button reads that tag and passes both days to
 * CloudFunction.getCtRecord. The JSON reply is parsed by getDataFromString into the adapter's
 * list. The month dialog uses reflection to hide the day column.
 */
package com.lanverio.hdcloudbuy;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanverio.cloud.CloudFunction;
import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;
import com.lanverio.control.WaitingDialog;
import com.lanverio.data.TCtRecordInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class CtRecordLv extends Activity {
	
	private LinearLayout LLTitle;
	private LinearLayout llCtDate;
	private TextView tvTitle;
	private Button btnReBack;
	private Button btnSearch;
	private TextView tvLabel;
	private TextView tvValue;
	private ListView lvCtRecord;
	
	/**
	 * Holds the last parsed result, and the adapter is given this same list. A failed query sets
	 * it to null but does not clear the adapter.
	 */
	private ArrayList<TCtRecordInfo> tcList=null;
	private CtRecordAdapter adapter=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ct_record);		
	
		initResource();
		reFreshForm();
	}
	
	private void initResource(){
		LLTitle=(LinearLayout)findViewById(R.id.LLTitle);
		llCtDate=(LinearLayout)findViewById(R.id.llCtDate);
		tvTitle=(TextView)LLTitle.findViewById(R.id.tvTitle);
		tvLabel=(TextView)llCtDate.findViewById(R.id.tvLabel);
		tvValue=(TextView)llCtDate.findViewById(R.id.tvValue);
		lvCtRecord=(ListView)findViewById(R.id.lvCtRecord);
		
		//右边按钮
		btnSearch=(Button)LLTitle.findViewById(R.id.btnSave);
		btnReBack=(Button)LLTitle.findViewById(R.id.btnBack);
		
		//适配器
		adapter=new CtRecordAdapter();
		lvCtRecord.setAdapter(adapter);
		
	}
	
	private void reFreshForm(){
		//重新显示
		tvTitle.setText("现金券记录查询");
		tvLabel.setText("月份选择");
		btnSearch.setText("查询");
		
		//当前日期
		Calendar c = Calendar.getInstance();
		setDateView(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
		setOnClick();
	}
	
	private void setOnClick(){
		btnReBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();	
			}
		});
		llCtDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMonPicker();
			}
		});
		//查询
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String showStr = "正在从云端获取数据,请稍等...";
				WaitingDialog wDialog = new WaitingDialog(CtRecordLv.this,showStr);
				// A one-element array lets the anonymous callback store the reply, which a
				// captured local variable could not.
				final String[] sResult = {"",""};
				wDialog.showDialog(false, new WaitingDialog.ProgressCallBack() {
					@Override
					public void action() {
						// The tag is "first,last" as written by setDateView, so sDates[0] and
						// sDates[1] are the start and end days of the chosen month.
						String[] sDates=tvValue.getTag().toString().split(",");
						sResult[0] = CloudFunction.getCtRecord(DimConst.PUB_SHOPID,DimConst.vipInfo.getVipID(),sDates[0],sDates[1]);
					}
				});
		        //显示到ListView
				tcList = getDataFromString(sResult[0]);
				// getDataFromString returns null on any failure, and in that case the previous
				// records stay on screen.
				if (tcList != null) {
					adapter.setRecordList(tcList);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	public void showMonPicker() {
	    Calendar c = Calendar.getInstance();
	    // The dialog opens on today's date. Only year and month reach setDateView, and the day
	    // value is dropped.
	    MonPickerDialog dialog = new MonPickerDialog(this,new DatePickerDialog.OnDateSetListener() {
	        @Override
	        public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {       	
	            setDateView(year,monthOfYear);
	        }
	    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
	    dialog.show();
	}
	
	public class MonPickerDialog extends DatePickerDialog {

	    public MonPickerDialog(Context context, OnDateSetListener callBack,int year, int monthOfYear, int dayOfMonth) {
	        super(context, callBack, year, monthOfYear, dayOfMonth);
	        // The title uses a 1-based month because DatePickerDialog reports months from 0; month
	        // index 4 shows as 5月.
	        setTitle( new StringBuilder().append(year).append("年").append((monthOfYear + 1)).append("月").toString() );
	        hintPicker(this.getDatePicker());
	    }
	    @Override
	    public void onDateChanged(DatePicker view, int year, int month, int day){
	        super.onDateChanged(view, year, month, day);
	        setTitle( new StringBuilder().append(year).append("年").append((month + 1)).append("月").toString());
	    }
	    /**
	     * The empty body means DatePickerDialog's own onStop is not run when this dialog stops.
	     */
	    @Override
	    protected void onStop() {

	    }
	}
	
	//隐藏日期
	public void hintPicker(DatePicker picker) {
	    Field fd;
	    Field fm;
	    Class<? extends DatePicker> c = picker.getClass(); 
	    try {
	        View vd;
	        View vm;
	         // These are private fields of the picker's runtime class, named differently before
	         // and after API 14. getDeclaredField does not search superclasses. Any reflection
	         // failure is only printed, and the day column then stays visible.
	         if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	            fd = c.getDeclaredField("mDaySpinner"); 
	            fm = c.getDeclaredField("mMonthSpinner");
	        } else {
	            fd = c.getDeclaredField("mDayPicker");
	            fm = c.getDeclaredField("mMonthPicker");
	        }
	        fd.setAccessible(true);
	        fm.setAccessible(true);
	        vd = (View)fd.get(picker);
	        vm = (View)fm.get(picker);
	        // Hiding the day column and keeping the month column leaves a year and month picker.
	        vd.setVisibility(View.GONE);
	        vm.setVisibility(View.VISIBLE); 
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

	}
	
	protected void setDateView(int year, int month) {
		// Months arrive 0-based and are shown 1-based with two digits. Month index 2 becomes "-03"
		// and index 10 becomes "-11".
		tvValue.setText( new StringBuilder().append(year).append("-").append((month + 1) < 10 ? "0" + (month + 1) : (month + 1)));
		//月份第一天
		String sDate=tvValue.getText().toString()+"-01"+",";
		//月份最后一天
		sDate +=tvValue.getText().toString()+"-"+String.valueOf(getDaysByYearMonth(year, month + 1));
		// The tag for month index 2 is "<text>-01,<text>-31". The last day comes from
		// getDaysByYearMonth with the 1-based month.
		tvValue.setTag(sDate);
	}
    /**
     * 取得当月天数(月份从1开始)
     * */
    public int getDaysByYearMonth(int year, int month) {
            // The calendar is set to day 1 of the month and DATE is rolled back by one. Roll wraps
            // within the month without changing it, so April gives 30.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DATE, 1);
            calendar.roll(Calendar.DATE, -1);
            return calendar.get(Calendar.DATE);
    }
	
	/**
	 * 取出字符串中的数据并返回列表,失败时返回null
	 * @param strJs
	 */
	protected ArrayList<TCtRecordInfo> getDataFromString(String strJs) {
		// The result stays null on a nonzero Err, on an empty Data array, or when parsing throws.
		// The first two cases show a hint; an exception is only printed.
		ArrayList<TCtRecordInfo> list=null;
		try {
			JSONObject json = new JSONObject(strJs);
			int iResult = json.getInt("Err");
			if (iResult == 0) {
				JSONArray jArray = json.getJSONArray("Data");
				if(jArray.length()!=0){
					list=new ArrayList<TCtRecordInfo>();
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject jsonRecord = jArray.getJSONObject(i);
						TCtRecordInfo oneInfo = new TCtRecordInfo();
						// Records that fail to parse are skipped. The hint shows the 1-based
						// position, so index 0 is reported as the 1st package.
						if (oneInfo.getDataFromJson(jsonRecord)) {
							list.add(oneInfo);
						} else {
							SystemComm.showHint(this,"解析第" + String.valueOf(i + 1)+ "个JSON数据包失败 ");
						}
					}
				}else{
					SystemComm.showHint(this,"所选时间段内没有找到消费记录,请重新选择日期查询!");
				}
			} else {
				SystemComm.showHint(this, "云端服务器数据错误,请重试!");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	protected class CtRecordAdapter extends BaseAdapter {
		private ArrayList<TCtRecordInfo> reRecordList;
		private LayoutInflater inflater=null; //布局装载器对象
		public CtRecordAdapter() {
			reRecordList=new ArrayList<TCtRecordInfo>();
			inflater= LayoutInflater.from(CtRecordLv.this);
		}
		//重载适配器
		@Override
		public int getCount() {
			return reRecordList.size();
		}
		@Override
		public Object getItem(int position) {
			return reRecordList.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the ListView cannot tell rows apart by id.
			return 0;
		}
		
		public ArrayList<TCtRecordInfo> getRecordList() {
			return reRecordList;
		}
		/**
		 * Only the reference is replaced. Callers must call notifyDataSetChanged afterwards, as
		 * the search handler does.
		 */
		public void setRecordList(ArrayList<TCtRecordInfo> recordList) {
			this.reRecordList = recordList;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every text and colour is set again below to overwrite
			// the old row's values.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_ct_record, null);
			}
			TextView ctRecordMoney=(TextView)convertView.findViewById(R.id.ctRecordMoney);
			TextView ctRecordCode=(TextView)convertView.findViewById(R.id.ctRecordCode);
			TextView ctRecordDate=(TextView)convertView.findViewById(R.id.ctRecordDate);
			TextView ctRecordNote=(TextView)convertView.findViewById(R.id.ctRecordNote);
			TextView tvCTstate=(TextView)convertView.findViewById(R.id.tvCTstate);
			TCtRecordInfo recordInfo = reRecordList.get(position);
			
			float fMoney=recordInfo.getCtMoney();
			String sRecTime=recordInfo.getCtRecTime();
			String sTicketNo=recordInfo.getCtTicketNo();
		    String sComment=recordInfo.getCtComment();
			// State 0 means unused and is shown in blue. Any other value counts as used and is
			// shown in red.
			if(recordInfo.getCtState()==0){
				tvCTstate.setText("未使用");
				tvCTstate.setTextColor(Color.BLUE);
			}else{
				tvCTstate.setText("已使用");
				tvCTstate.setTextColor(Color.RED);
			}
			ctRecordMoney.setText("￥" + SystemComm.getFormatedString(fMoney));
			ctRecordCode.setText("编号: " + sTicketNo);
			ctRecordDate.setText("时间: " + sRecTime);
			ctRecordNote.setText(sComment);
			
			return convertView;
		}
		
	}
}
