/*
 * Polls the cloud service for new shop messages and tickets, and posts each result as a
 * MSG_CLOUDMSG message to the CloudService handler. A run loads the shop list, then fetches
 * messages, then tickets. Both requests are built from that list plus per-shop maximum IDs stored
 * locally, so the server is asked only for items above them. Each stage parses a JSON reply
 * holding Err and Data, stores new maximum IDs, and catches any exception itself, so a failure in
 * one stage does not stop the other.
 */
package com.lanverio.cloud;

import android.os.Message;

import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;
import com.lanverio.data.TMsgInfo;
import com.lanverio.data.TTicket;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCloudDataThread implements Runnable{
	/**
	 * Static, so it is shared by every instance: a run that starts while another is still in
	 * progress does nothing rather than waiting its turn.
	 */
	public static boolean doing = false;
	public ArrayList<Map<String,String>> shoplist = new ArrayList<Map<String, String>>();
	@Override
	public void run() {
		if(!doing){
			doing = true;
			// Must be loaded before doMsg and doTicket, which build their requests and look up
			// shop names from it.
			shoplist = SystemComm.getShopInfoFromXML();
			doMsg();
			doTicket();
			doing = false;
		}
	}
	
	private void doTicket(){
		try {
			String shopticketlist = getShopTicketList();
			String sCloudResult = CloudFunction.GetAllTicketList(shopticketlist);
			boolean bSendMsg = false;
			// An empty reply means there is nothing to do, and a reply whose Err is nonzero is
			// ignored without any notice.
			if(sCloudResult.length() > 0){
				JSONObject jObj = new JSONObject(sCloudResult);
				Integer iResult = jObj.getInt("Err");
				if(iResult == 0){ 
					JSONArray jArr = jObj.getJSONArray("Data"); 
					for (int i=0;i<jArr.length();i++ ){  
						JSONObject jShopTicketInfo = jArr.getJSONObject(i);
						int ShopID = jShopTicketInfo.getInt("ShopID");
						int VipID = jShopTicketInfo.getInt("VipID");
						JSONArray jTicketList = jShopTicketInfo.getJSONArray("TicketList");
						for(int j=0;j<jTicketList.length();j++){
							JSONObject ticketObject = jTicketList.getJSONObject(j);
							TTicket tInfo = new TTicket();
							tInfo.getDataFromJson(ticketObject);
							Object[] ticketInfo = TTicket.readMaxTicketIDFromXML(ShopID);
							// The stored max is re-read for each ticket, so each comparison uses
							// whatever the previous ticket wrote. With a stored max of 5 and
							// tickets 6, 8, 7, tickets 6 and 8 each raise a notice and 7 does not.
							if(tInfo.getID() > (Integer)ticketInfo[0]){
								ticketInfo[0] = tInfo.getID();
								TTicket.writeMaxTicketIDToXML(ShopID, (Integer)ticketInfo[0], DimConst.IMECode);
								bSendMsg = true;
							}
							if(bSendMsg){
								TMsgInfo msgInfo = new TMsgInfo();
								msgInfo.setShopID(ShopID);
								msgInfo.setShopName(getShopName(ShopID));
								msgInfo.setDataID(VipID);
								msgInfo.setDataType(DimConst.MSGTYPE_TICKET);
								// In a ticket notice the shop ID also serves as the message ID,
								// and the VIP ID goes in DataID.
								msgInfo.setMsgID(ShopID);
								msgInfo.setNote("恭喜,您有新的现金券可用,请注意查收");
								Message msg = new Message();  
								msg.what = CloudService.MSG_CLOUDMSG;  
								msg.obj = msgInfo;
								CloudService.getHandler().sendMessage(msg);
								bSendMsg = false;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void doMsg(){
		try {
			String shopmsglist = getShopMsgList();
			String sCloudResult = CloudFunction.GetAllMsgList(shopmsglist);
			if(sCloudResult.length() > 0){
				JSONObject jObj = new JSONObject(sCloudResult);
				Integer iResult = jObj.getInt("Err");
				if(iResult == 0){
					JSONArray jShopArr = jObj.getJSONArray("Data"); 
					for (int i=0;i<jShopArr.length();i++ ){  
						JSONObject jShopMsgInfo = jShopArr.getJSONObject(i);
						int ShopID = jShopMsgInfo.getInt("ShopID");
						JSONArray jMsgList = jShopMsgInfo.getJSONArray("MsgList");
						for(int j=0;j<jMsgList.length();j++){
							JSONObject jMsg = (JSONObject)jMsgList.get(j);
							TMsgInfo msgInfo = new TMsgInfo();
							msgInfo.getDataFromJson(jMsg);
							msgInfo.setShopID(ShopID);
							msgInfo.setShopName(getShopName(ShopID));
							int msgID = SystemComm.readMaxMsgIDFromXML_EX(ShopID);
							// Unlike tickets, every returned message is saved and posted; the
							// stored max only moves up, so an older message never lowers it.
							if(msgInfo.getMsgID() > msgID){
								TMsgInfo.writeMaxMsgIDToXML(msgInfo.getMsgID(),ShopID);
							}
							msgInfo.writeToXML(ShopID);
							Message msg = new Message();  
							msg.what = CloudService.MSG_CLOUDMSG;  
							msg.obj = msgInfo;
							CloudService.getHandler().sendMessage(msg);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private String getShopName(int shopID){
		for(int i=0;i<shoplist.size();i++){
			// Integer.valueOf throws on a missing or non-numeric ShopID, and that exception ends
			// the calling stage in its catch block.
			if(shopID == Integer.valueOf(shoplist.get(i).get("ShopID"))){
				return shoplist.get(i).get("ShopName");
			}
		}
		// An unknown shop yields an empty name rather than null.
		return "";
	}
	
	private String getShopMsgList(){
		JSONObject json = new JSONObject();
		try {
			JSONArray jarray = new JSONArray();
			for(int i=0;i<shoplist.size();i++){
				JSONObject js = new JSONObject();
				int ShopID = Integer.valueOf(shoplist.get(i).get("ShopID"));
				int MaxMsgID = SystemComm.readMaxMsgIDFromXML_EX(ShopID);
				js.put("ShopID",ShopID);
				js.put("MaxMsgID", MaxMsgID);
				jarray.put(i,js);
			}
			// The body sent is {"Data":[{"ShopID":..,"MaxMsgID":..},...]}. If building fails
			// partway, Data is never added and the request goes out as {}.
			json.putOpt("Data", jarray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	private String getShopTicketList(){
		JSONObject json = new JSONObject();
		try{
			JSONArray jArray = new JSONArray();
			for(int i=0;i<shoplist.size();i++){
				JSONObject jos = new JSONObject();
				int ShopID = Integer.valueOf(shoplist.get(i).get("ShopID"));
				Object[] TicketInfo =	TTicket.readMaxTicketIDFromXML(ShopID);
				jos.put("ShopID", ShopID);
				// Each ticket entry also carries the device code and the warning-day count from
				// DimConst.
				jos.put("IMECode", DimConst.IMECode);
				jos.put("WarnDay", DimConst.TicketWarnDay);
				jos.put("MaxTicketID", TicketInfo[0]);
				jArray.put(i,jos);
			}
			json.putOpt("Data", jArray);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
