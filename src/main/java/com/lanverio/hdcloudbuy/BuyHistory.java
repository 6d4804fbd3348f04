/*
 * Shows a member's purchase records for one chosen month, with the sum of their discounted totals.
 * On create, the views are bound, the current month is written into the date row and the listeners
 * are attached. The date row's tag holds the month's first and last day as "start,end". The search
 * button sends that range to the cloud, parses the JSON reply into records and gives them to the
 * adapter, whose notifyDataSetChanged first recomputes the total text. The month is picked in a
 * DatePickerDialog subclass whose day column is hidden by reflection.
 */
package com.lanverio.hdcloudbuy;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanverio.cloud.CloudFunction;
import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;
import com.lanverio.control.WaitingDialog;
import com.lanverio.data.TBuyHistoryInfo;
import com.lanverio.data.TProductInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuyHistory extends Activity
{

	protected LinearLayout llTitle;
	protected TextView tvTitle;
	protected Button btnBack;
	protected Button btnSearch;

	protected LinearLayout llDate;
	protected TextView tvDateLabel;
	protected TextView tvDate;

	protected ListView lvBuyHistory;
	protected TextView tvAllMoney;

	/**
	 * Starts with an empty list. The search button replaces the list wholesale through setBuyList.
	 */
	private BuyHistoryAdapter adapter;
	private LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buyhistory);
		iniResource();
		refreshForm();
	}

	/**
	 * Must run after setContentView and before refreshForm, because refreshForm and every listener
	 * use the fields bound here. The title bar's btnSave view serves as the search button.
	 */
	protected void iniResource()
	{
		llTitle = (LinearLayout) findViewById(R.id.LLTitle);
		tvTitle = (TextView) llTitle.findViewById(R.id.tvTitle);
		btnBack = (Button) llTitle.findViewById(R.id.btnBack);
		btnSearch = (Button) llTitle.findViewById(R.id.btnSave);

		llDate = (LinearLayout) findViewById(R.id.llDate);
		tvDateLabel = (TextView) llDate.findViewById(R.id.tvLabel);
		tvDate = (TextView) llDate.findViewById(R.id.tvValue);// tvDate.setTag

		lvBuyHistory = (ListView) findViewById(R.id.lvBuyHistory);
		tvAllMoney = (TextView) findViewById(R.id.tvAllMoney);

		inflater = LayoutInflater.from(this);
		adapter = new BuyHistoryAdapter();
		lvBuyHistory.setAdapter(adapter);
	}

	protected void refreshForm()
	{
		tvTitle.setText("消费记录查询");
		tvDateLabel.setText("月份选择");
		btnSearch.setText("查询");

		Calendar calendar = Calendar.getInstance();// 当时的日期和时间
		// Calendar.MONTH is zero-based, which is the form setDateView expects.
		setDateView(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));

		setClick();
	}

	/**
	 * iMonth is zero-based and the month is zero-padded to two digits. For example, month index 1
	 * in a leap year Y shows "Y-02" and sets the tag to "Y-02-01,Y-02-29". getBuyHisListFromCloud
	 * reads the tag back by splitting it on the comma.
	 */
	protected void setDateView(int iYear, int iMonth)
	{
		tvDate.setText(iYear + "-" + ((iMonth + 1) < 10 ? ("0" + (iMonth + 1)) : (iMonth + 1)));
		String sDate = tvDate.getText().toString() + "-01" + "," + tvDate.getText().toString() + "-"
				+ getDaysByYearMonth(iYear, iMonth + 1);
		tvDate.setTag(sDate);
	}

	protected void setClick()
	{
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		btnSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Unless the member info is valid, nothing happens and no hint is shown. The tag
				// is already set by refreshForm before this listener is attached.
				if (DimConst.vipInfo.isValid() && (tvDate.getTag() != null))
				{
					ArrayList<TBuyHistoryInfo> buyList = getBuyHisListFromCloud();
					// A null result (no records, server error or unparsable reply) becomes an
					// empty list, so the old rows are cleared and the total shows 0.0.
					if (buyList == null)
					{
						buyList = new ArrayList<TBuyHistoryInfo>();
					}
					adapter.setBuyList(buyList);
					adapter.notifyDataSetChanged();
				}
			}
		});
		llDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showMonPicker();
			}
		});
		lvBuyHistory.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// position indexes the adapter's current list directly, in the same order getView
				// draws the rows.
				TBuyHistoryInfo buyInfo = adapter.getBuyList().get(position);
				TProductInfo p = buyInfo.getProductInfo();
				if (p.getP_ID() != 2) // 商品编号2是现金券项目,没有商品详情
				{
					Intent intent = new Intent(BuyHistory.this, ProductDetail.class);
					intent.putExtra("PID", p.getP_ID());
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Returns the records that parsed, or null in three cases: Err is non-zero, Data is empty, or
	 * parsing throws. The first two cases also show a hint. sResult is a one-element array only so
	 * the anonymous callback can assign into it, and the parsing below reads it as soon as
	 * showDialog returns.
	 */
	private ArrayList<TBuyHistoryInfo> getBuyHisListFromCloud()
	{
		WaitingDialog wDialog = new WaitingDialog(BuyHistory.this, "正在从云端获取数据,请稍等...");
		final String[] sResult = { "" };

		wDialog.showDialog(false, new WaitingDialog.ProgressCallBack()
		{
			@Override
			public void action()
			{
				// Index 0 is the month's first day and index 1 its last, as written by
				// setDateView.
				String[] sTmpDate = ((String) (tvDate.getTag())).split(",");
				sResult[0] = CloudFunction.getBuyHis(DimConst.PUB_SHOPID, DimConst.vipInfo.getVipID(), "0,1", "0,1", 0,
						sTmpDate[0], sTmpDate[1], -1);
			}
		});

		try
		{
			JSONObject json = new JSONObject(sResult[0]);
			int iResult = json.getInt("Err");
			
			if (iResult == 0)
			{
				JSONArray jArray = json.getJSONArray("Data");
				if (jArray.length() != 0)
				{
					ArrayList<TBuyHistoryInfo> list = new ArrayList<TBuyHistoryInfo>();
					for (int i = 0; i < jArray.length(); i++)
					{
						JSONObject jsonBuy = jArray.getJSONObject(i);
						TBuyHistoryInfo oneInfo = new TBuyHistoryInfo();
						// A record that fails to parse is skipped, with a hint naming its
						// one-based position. The returned list can therefore be shorter than
						// Data.
						if (oneInfo.getDataFromJson(jsonBuy))
						{
							list.add(oneInfo);
						}
						else
						{
							SystemComm.showHint(this, "解析第" + String.valueOf(i + 1) + "个JSON数据包失败 ");
						}
					}
					return list;
				}
				else
				{
					SystemComm.showHint(this, "所选时间段内没有找到消费记录,请重新选择日期查询!");
					return null;
				}
			}
			else
			{
				SystemComm.showHint(this, "云端服务器数据错误,请重试!");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	// 调用下面代码选择日期和月份：
	public void showMonPicker()
	{
		// The picker opens on today's month, not the month shown. The callback uses only year and
		// month, and ignores the day.
		Calendar calendar = Calendar.getInstance();// 当时的日期和时间
		new MonPickerDialog(this, new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
			{
				setDateView(year, month);
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
	}

	// 获取某月有多少天:(注意,这里传入的参数 month 从 1 开始)：
	public int getDaysByYearMonth(int year, int month)
	{
		// Sets day 1, then rolls the day field back by one. roll wraps within the month and leaves
		// month and year unchanged, so it lands on the last day. For month 2 in a non-leap year,
		// day 1 rolls to 28.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1); // 注意,Calendar对象默认一月为0
		calendar.set(Calendar.DATE, 1); // 设置为当月第一天
		calendar.roll(Calendar.DATE, -1);// 日期回滚一天,也就是最后一天
		return calendar.get(Calendar.DATE);
	}

	// 隐藏日选择框,只保留年和月
	public void hintPicker(DatePicker picker)
	{
		// Reads DatePicker's private day and month fields by reflection, choosing their names by
		// SDK level. If a field is absent or its value is not a View, the exception is printed and
		// the day column stays visible.
		Class<?> clazz = picker.getClass();
		try
		{
			Field dayField = clazz.getDeclaredField(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "mDaySpinner" : "mDayPicker");
			Field monthField = clazz.getDeclaredField(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "mMonthSpinner" : "mMonthPicker");
			dayField.setAccessible(true);
			monthField.setAccessible(true);
			Object dayView = dayField.get(picker);
			Object monthView = monthField.get(picker);
			((View) dayView).setVisibility(View.GONE);
			((View) monthView).setVisibility(View.VISIBLE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// 最后，需要扩展DatePickerDialog:
	public class MonPickerDialog extends DatePickerDialog
	{
		public MonPickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth)
		{
			// The title shows the year and the one-based month. onDateChanged keeps it in step as
			// the spinners move.
			super(context, callBack, year, monthOfYear, dayOfMonth);
			setTitle("" + year + "年" + (monthOfYear + 1) + "月");
			hintPicker(getDatePicker());
		}

		/**
		 * The empty body means the superclass's onStop does not run when this dialog stops.
		 */
		@Override
		protected void onStop()
		{
		}

		@Override
		public void onDateChanged(DatePicker view, int year, int month, int day)
		{
			super.onDateChanged(view, year, month, day);
			setTitle("" + year + "年" + (month + 1) + "月");
		}
	}

	/**
	 * Adds up each row's discount total through SystemComm.add, and an empty list prints 0.0. It
	 * runs from the adapter's notifyDataSetChanged, so the total is refreshed each time the rows
	 * change.
	 */
	public void reCalTotals()
	{
		float fAllMoney = 0;
		for (int i = 0; i < adapter.getCount(); i++)
		{
			fAllMoney = SystemComm.add(fAllMoney, adapter.getBuyList().get(i).getBillInfo()
					.getDiscounttotal());
		}
		tvAllMoney.setText("合计消费金额:  ￥ " + String.valueOf(fAllMoney));
	}

	protected class BuyHistoryAdapter extends BaseAdapter
	{
		private ArrayList<TBuyHistoryInfo> buyHisList = new ArrayList<TBuyHistoryInfo>();

		public BuyHistoryAdapter()
		{
		}

		@Override
		public int getCount()
		{
			return buyHisList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return buyHisList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		public ArrayList<TBuyHistoryInfo> getBuyList()
		{
			return buyHisList;
		}

		public void setBuyList(ArrayList<TBuyHistoryInfo> buyList)
		{
			buyHisList = buyList;
		}

		@Override
		public void notifyDataSetChanged()
		{
			// The total is recomputed before the base notification, so the sum text and the list
			// update together.
			reCalTotals();
			super.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows are recycled: a row is inflated only when none is passed in, and every view
			// below is overwritten for each position.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.adapter_buyhistory, null);
			}
			// This local tvDate is the row's date view. It hides the activity field of the same
			// name.
			TextView tvDate = (TextView) convertView.findViewById(R.id.tvDate);
			TextView tvPName = (TextView) convertView.findViewById(R.id.tvPName);
			TextView tvNowPrice = (TextView) convertView.findViewById(R.id.tvNowPrice);
			TextView tvCount = (TextView) convertView.findViewById(R.id.tvCount);
			TextView tvTotal = (TextView) convertView.findViewById(R.id.tvTotal);
			ImageView imgState = (ImageView) convertView.findViewById(R.id.ivState);

			TBuyHistoryInfo buyInfo = buyHisList.get(position);
			String sPName = buyInfo.getProductInfo().getPName();
			float fPrice = buyInfo.getBillInfo().getDiscountprice();
			float fBuyCount = buyInfo.getBillInfo().getQuantity();
			// The row total is discount price times quantity through SystemComm.mul; for example,
			// price 2.5 and quantity 4 give 10.0.
			float fTotal = SystemComm.mul(fPrice, fBuyCount);
			tvPName.setText(sPName);
			tvNowPrice.setText("￥ " + fPrice);
			tvCount.setText("X" + fBuyCount);
			tvTotal.setText("=" + fTotal);
			// Keeps the first ten characters of the bill date, so the string must be at least that
			// long.
			tvDate.setText(buyInfo.getBillInfo().getBillDate().substring(0, 10));
			// The complete icon is shown only when bill state is 0 and send state is 1. Every
			// other pair of values shows the wait icon.
			if ((buyInfo.getBillInfo().getBillState() == 0) && (buyInfo.getBillInfo().getSendState() == 1))
			{
				imgState.setBackgroundDrawable(getResources().getDrawable(R.drawable.complete));
			}
			else
			{
				imgState.setBackgroundDrawable(getResources().getDrawable(R.drawable.wait));
			}
			return convertView;
		}
	}
}
