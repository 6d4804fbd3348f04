/*
 * Pairs an integer id with a bitmap so that TImgCache can find, replace and recycle cached images
 * by id.
 */
package com.lanverio.data;

import android.graphics.Bitmap;

public class TImgForCache {
	private int iImgID;//图片ID
	private Bitmap bitmap; //图片指针

	public TImgForCache() {
		iImgID = 0;
		bitmap = null;
	}
	
	public TImgForCache(int imgID, Bitmap aBitmap) {
		iImgID = imgID;
		bitmap = aBitmap;
	}

	/**取图片ID**/
	public int getImgID() {
		return iImgID;
	}

	/**设定图片ID**/
	public void setImgID(int aImgID) {
		iImgID = aImgID;
	}
	
	/**取图片**/
	public Bitmap getBitmap(){
		return bitmap;
	}
	
	/**设置图片**/
	public void setBitmap(Bitmap aBitmap){
		bitmap = aBitmap;
	}

}
