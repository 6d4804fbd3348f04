/*
 * Selectable version of the cash ticket list. getAndSetTicketList fetches the tickets and installs
 * a TicketAdapter_PF only when the list is not empty. A row or its checkbox then toggles the sel
 * flag of a valid ticket. Each adapter notification recomputes the total face value of the
 * selected tickets, and select-all flips every valid ticket. In TYPE_SEL mode the confirm button
 * returns the chosen tickets as the TICKET extra with result code 1. When no tickets came back,
 * adapter stays null, and the button handlers check for that.
 */
package com.lanverio.hdcloudbuy;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lanverio.control.SystemComm;
import com.lanverio.data.TTicket;

import java.util.ArrayList;

public class CashTicket_PF extends CashTicket {
    @Override
    protected void getAndSetTicketList() {
        // Calls the base hook first, even though it is empty there.
        super.getAndSetTicketList();

        ArrayList<TTicket> tList = getTicketList();
        // An empty list leaves adapter null and the ListView with no rows, so the item listener
        // below cannot fire.
        if (tList.size() > 0) {
            adapter = new TicketAdapter_PF(tList);
            lvSelList.setAdapter(adapter);
        }

        lvSelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TTicket ticket = adapter.getTicketList().get(position);
                // An invalid ticket is never toggled; the hint is shown instead.
                if (ticket.isValid()) {
                    adapter.getTicketList().get(position).setSel(!adapter
                            .getTicketList().get(position).getSel());
                    adapter.notifyDataSetChanged();
                } else {
                    SystemComm.showHint(CashTicket_PF.this, "该现金券超出有效期范围,请重新选择");
                }
            }
        });
    }

    /**
     * Adds getMoney of each selected ticket. For example, selected tickets of 10 and 20 show 30.0,
     * and no selection shows 0.0. It is called from TicketAdapter_PF.notifyDataSetChanged, so the
     * adapter is set by then.
     */
    protected void reCalTotals() {
        ArrayList<TTicket> tList = adapter.getTicketList();
        float fSelMoney = 0.0f;

        for (int i = 0; i < tList.size(); i++) {
            TTicket oneTicket = tList.get(i);
            if (oneTicket.getSel()) {
                fSelMoney += oneTicket.getMoney();
            }
        }
        tvAllMoney.setText("合计面值:  ￥" + fSelMoney);
    }

    @Override
    protected void setClick() {
        super.setClick();

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In TYPE_VIEW the button does nothing.
                if (iType == CashTicket.TYPE_SEL) {
                    ArrayList<TTicket> tickets = new ArrayList<TTicket>();
                    // 没有现金券时列表适配器未创建
                    if (adapter != null) {
                        for (int i = 0; i < adapter.getTicketList().size(); i++) {
                            if (adapter.getTicketList().get(i).getSel()) {
                                tickets.add(adapter.getTicketList().get(i));
                            }
                        }
                    }
                    if (tickets.size() > 0) {
                        Intent intent = new Intent();
                        // The ArrayList goes in through the Serializable overload of putExtra. It
                        // holds only the selected tickets, in list order.
                        intent.putExtra("TICKET", tickets);
                        setResult(1, intent);
                        finish();
                    } else {
                        SystemComm.showHint(CashTicket_PF.this, "未选择现金券!");
                    }
                }
            }
        });

        chkAll.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (adapter == null) {
                    return;
                }
                for (int i = 0; i < adapter.getTicketList().size(); i++) {
                    // Invalid tickets keep their current sel flag, so select-all never marks them.
                    if (adapter.getTicketList().get(i).isValid()) {
                        adapter.getTicketList().get(i).setSel(isChecked);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

        chkAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    protected class TicketAdapter_PF extends TicketAdapter {
        public TicketAdapter_PF(ArrayList<TTicket> tList) {
            super(tList);
        }

        @Override
        public void notifyDataSetChanged() {
            reCalTotals();
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // A final copy of position, so the click listener acts on this row's ticket.
            final int iPos = position;
            CheckBox ckOne = (CheckBox) view.findViewById(R.id.ckOne);
            ckOne.setVisibility(View.VISIBLE);
            // On each bind the box mirrors the ticket's sel flag, replacing the unchecked state
            // set by the base getView.
            ckOne.setChecked(ticketList.get(position).getSel());

            ckOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TTicket ticket = ticketList.get(iPos);
                    if (ticket.isValid()) {
                        // Toggles the model first. notifyDataSetChanged then recomputes the total
                        // and redraws the box from the flag.
                        ticketList.get(iPos).setSel(!ticketList.get(iPos).getSel());
                        notifyDataSetChanged();
                    } else {
                        // The box has already toggled itself by the time onClick runs, so an
                        // invalid ticket's box is set back to unchecked.
                        SystemComm.showHint(CashTicket_PF.this, "该现金券超出有效期范围,请重新选择");
                        ((CheckBox) v).setChecked(false);
                    }
                }
            });

            return view;
        }
    }
}
