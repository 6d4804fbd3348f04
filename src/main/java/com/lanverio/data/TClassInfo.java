/*
 * Holds a category id and name, set either through the setters or from a JSON object by
 * getInfoFromJson.
 */
package com.lanverio.data;

import org.json.JSONObject;

/***************************************************
 * <p>类别信息
 ***************************************************/
public class TClassInfo {
	private int iClassID; 	// 类别ID
	private String sClassName;  // 类别名称
	
	//构造函数，ClassID从0开始
	public TClassInfo (){
		iClassID = 0;
		sClassName = "";
	}

	//获得类别名称
	public String getClassName() {
		return sClassName;
	}
	
	// 设定类别名称
	public void setClassName(String sName) {
		this.sClassName = sName;
	}

	//获得类别ID
	public int getClassID() {
		return iClassID;
	}
	
	// 设定类别ID
	public void setClassID(int aClassID) {
		this.iClassID = aClassID;
	}

	// 由Json解析数据
	public boolean getInfoFromJson(JSONObject cObject) {
		boolean bResult = false;
		try {
			// ClassID is assigned before name is read, so when "name" is missing the id is already
			// updated while the method returns false.
			iClassID = cObject.getInt("ClassID");
			sClassName = cObject.getString("name");
			bResult = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}
}
