/*
 * Base screen that lists a member's cash tickets fetched from the cloud. onCreate reads the TYPE
 * extra (TYPE_SEL when absent), binds the views and defers refreshForm. refreshForm sets the
 * titles, attaches listeners and calls the getAndSetTicketList hook. That hook is empty here;
 * subclasses fill it, create the adapter field and attach it to the list. getTicketList fetches
 * and parses the tickets, and TicketAdapter draws one ticket per row.
 */
package com.lanverio.hdcloudbuy;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanverio.cloud.CloudFunction;
import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;
import com.lanverio.control.WaitingDialog;
import com.lanverio.data.TTicket;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CashTicket extends Activity {
    /**
     * Values for the TYPE intent extra. TYPE_SEL is used when the extra is missing.
     */
    public static final int TYPE_SEL = 0;

    public static final int TYPE_VIEW = 1;

    /**
     * Read once in onCreate. Subclasses branch on it.
     */
    protected int iType;

    protected LinearLayout llTitle;
    protected TextView tvTitle;
    protected Button btnBack;
    protected Button btnSave;

    protected LinearLayout llBottom;
    protected CheckBox chkAll;
    protected TextView tvAllMoney;

    protected ListView lvSelList;
    /**
     * Never assigned in this class, so it stays null until a subclass creates one.
     */
    protected TicketAdapter adapter;

    protected LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashticket);

        iType = this.getIntent().getIntExtra("TYPE", TYPE_SEL);
        iniResource();

        // refreshForm, and with it the cloud request, runs 500 ms after onCreate on the main
        // thread, the thread this Handler was created on, unless the screen was left by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) refreshForm();
            }
        }, 500);
    }

    /**
     * Runs before the deferred refreshForm, so every view field is bound by the time listeners are
     * attached.
     */
    protected void iniResource() {
        llTitle = (LinearLayout) findViewById(R.id.LLTitle);
        tvTitle = (TextView) llTitle.findViewById(R.id.tvTitle);
        btnBack = (Button) llTitle.findViewById(R.id.btnBack);
        btnSave = (Button) llTitle.findViewById(R.id.btnSave);

        lvSelList = (ListView) findViewById(R.id.lvSelList);

        llBottom = (LinearLayout) findViewById(R.id.llBottom);
        chkAll = (CheckBox) findViewById(R.id.chkAll);
        tvAllMoney = (TextView) findViewById(R.id.tvAllMoney);

        inflater = LayoutInflater.from(this);
    }

    protected void refreshForm() {
        tvTitle.setText("现金券");
        btnSave.setText("确定");

        setClick();
        getAndSetTicketList();
    }

    /**
     * Empty hook that refreshForm calls after setClick. Subclasses fetch tickets and set up the
     * adapter here.
     */
    protected void getAndSetTicketList() {
    }

    /**
     * Never returns null. A non-zero Err, an empty Data array or a parse exception each give an
     * empty list plus a hint. Single entries that fail getDataFromJson are dropped without a hint.
     * sResult is a one-element array so the callback can assign the reply, which is parsed as soon
     * as showDialog returns.
     */
    protected ArrayList<TTicket> getTicketList() {
        WaitingDialog wDialog = new WaitingDialog(CashTicket.this, "正在从云端获取现金券,请稍候...");
        final String[] sResult = { "" };

        wDialog.showDialog(true, new WaitingDialog.ProgressCallBack() {
            @Override
            public void action() {
                sResult[0] = CloudFunction.getTicket(DimConst.PUB_SHOPID,
                        DimConst.vipInfo.getVipID(), 3, 0);
            }
        });
        ArrayList<TTicket> ticketList = new ArrayList<TTicket>();

        try {
            JSONObject jObj = new JSONObject(sResult[0]);
            Integer iResult = jObj.getInt("Err");
            if (iResult == 0) {
                JSONArray jArr = jObj.getJSONArray("Data");
                if (jArr.length() == 0) {
                    SystemComm.showHint(CashTicket.this, "没有可用的现金券.");
                } else {
                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject tObject = jArr.getJSONObject(i);
                        TTicket oneTicket = new TTicket();
                        if (oneTicket.getDataFromJson(tObject)) {
                            ticketList.add(oneTicket);
                        }
                    }
                }
            } else {
                SystemComm.showHint(CashTicket.this, "从云端获取现金券失败!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            SystemComm.showHint(CashTicket.this, "解析数据失败,请重试!");
        }
        return ticketList;
    }

    /**
     * Only wires the back button. Subclasses call super and then add their own listeners.
     */
    protected void setClick() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    protected class TicketAdapter extends BaseAdapter {
        /**
         * Holds the list it is given by reference, not a copy. getCount needs it to be non-null.
         */
        protected ArrayList<TTicket> ticketList;

        public TicketAdapter(ArrayList<TTicket> tList) {
            ticketList = tList;
        }

        public ArrayList<TTicket> getTicketList() {
            return ticketList;
        }

        public void setTicketList(ArrayList<TTicket> tList) {
            ticketList = tList;
        }

        @Override
        public int getCount() {
            return ticketList.size();
        }

        @Override
        public Object getItem(int position) {
            return ticketList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_cashticket_list, null);
            }
            TextView tvTicketMoney = (TextView) convertView.findViewById(R.id.tvTicketMoney);
            TextView tvTicketCode = (TextView) convertView.findViewById(R.id.tvTicketCode);
            TextView tvValidDate = (TextView) convertView.findViewById(R.id.tvValidDate);
            CheckBox ckOne = (CheckBox) convertView.findViewById(R.id.ckOne);
            // Cleared on every bind because rows are recycled. A subclass sets the real state
            // after calling this method.
            ckOne.setChecked(false);

            TTicket tInfo = ticketList.get(position);
            tvTicketMoney.setText(String.valueOf(tInfo.getMoney()));
            tvTicketCode.setText("编号: " + tInfo.getTicketNo());

            // Both validity strings are cut to their first 19 characters, so each must be at least
            // that long.
            tvValidDate.setText("有效期:    " + tInfo.getValidBegin().substring(0, 19) + "  到  " + tInfo.getValidEnd().substring(0, 19));
            // The text colour depends only on getState_Ex: values 1 and 2 each get their own red,
            // and any other value gets grey-black.
            if (tInfo.getState_Ex() == 1)
            {
                tvValidDate.setTextColor(getResources().getColor(R.color.grayred));
            }
            else if (tInfo.getState_Ex() == 2)
            {
                tvValidDate.setTextColor(getResources().getColor(R.color.darkred));
            }
            else
            {
                tvValidDate.setTextColor(getResources().getColor(R.color.grayblack));
            }
            return convertView;
        }
    }
}
