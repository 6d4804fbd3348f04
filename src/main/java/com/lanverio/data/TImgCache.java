/*
 * Keeps up to 18 decoded bitmaps keyed by integer id, loads misses from disk through
 * SystemComm.getImageFromDisk, and evicts the oldest entry when the cache is full. The list and
 * the id counter are static, so every instance shares them and each constructor call resets both.
 * An instance must be constructed before any other method runs, since the list starts null.
 * Entries that leave the cache, or are replaced, have their bitmaps recycled.
 */
package com.lanverio.data;

import android.graphics.Bitmap;

import com.lanverio.control.SystemComm;

import java.util.ArrayList;

public class TImgCache {
	private static int iCurID; // 当前ID
	public static final int iMaxCount = 18; // 图片缓冲区的大小
	private static ArrayList<TImgForCache> imgList; // 图片缓冲区

	public TImgCache() {
		iCurID = 0;
		imgList = new ArrayList<TImgForCache>();// 当前缓冲列表
	}

	/**取当前ID**/
	public int getCurID() {
		return iCurID;
	}

	/**设置当前ID**/
	public void setCurID(int aID) {
		iCurID = aID;
	}
	
	/**取缓冲列表**/
	public ArrayList<TImgForCache> getImgList() {
		return imgList;
	}
	
	/**设置缓冲列表**/
	public void setImgList(ArrayList<TImgForCache> aImgList) {
		imgList = aImgList;
	}

	/**取新的ID**/
	public int getNewID() {
		// Pre-increments, so the first call after construction returns 1.
		iCurID++;
		return iCurID;
	}

	/**取图片索引**/
	protected int getIndex(int iImgID) {
		int iIndex = -1;
		// Linear scan that returns the first match, so with duplicate ids only the earliest is
		// found; addImgToCache does not check for duplicates.
		for (int i = 0; i < imgList.size(); i++) {
			if (imgList.get(i).getImgID() == iImgID) {
				iIndex = i;
				break;
			}
		}
		return iIndex;
	}

	/**加入图片到缓冲区**/
	public void addImgToCache(TImgForCache img) {
		if (imgList.size() < iMaxCount) {
			imgList.add(img);
		} else {
			// Eviction is first-in first-out, because hits in getImage do not reorder the list;
			// with 18 entries, adding a 19th recycles and drops index 0.
			this.removeImgFromCache(imgList.get(0).getImgID());
			imgList.add(img);
		}
	}

	/**从缓冲区删除图片**/
	public void removeImgFromCache(int iImgID) {
		int iIndex = getIndex(iImgID);
		if (iIndex >= 0) {
			// The bitmap is recycled before removal, so a caller still holding it must not draw it
			// afterwards.
			imgList.get(iIndex).getBitmap().recycle();
			imgList.remove(iIndex);
		}
	}

	/**从缓冲区找图片**/
	public TImgForCache findImgFromCache(int iImgID) {
		TImgForCache p =null;
		int iIndex = getIndex(iImgID);
		if (iIndex >= 0) {
			p = imgList.get(iIndex);
		}
		return p;
	}

	/**从缓冲区读图片**/
	public Bitmap getImage(int iImgID, String sFileName, int iWidth) {
		TImgForCache img = this.findImgFromCache(iImgID);
		Bitmap bitmap;
		if (img == null) {
			// When the disk load returns null nothing is cached, so the next call for this id
			// tries the disk again.
			bitmap = SystemComm.getImageFromDisk(sFileName, iWidth);
			if (bitmap != null) {
				img = new TImgForCache(iImgID, bitmap);
				this.addImgToCache(img);
			}
		} else {
			bitmap = img.getBitmap();
		}
		return bitmap;
	}

	/**设定缓冲区图片**/
	public boolean setImgToCache(TImgForCache img) {
		// Only replaces an entry whose id already exists; an unknown id is not added and false is
		// returned.
		boolean bResult = false;
		int iIndex = getIndex(img.getImgID());
		if (iIndex >= 0) {
			imgList.get(iIndex).getBitmap().recycle();
			imgList.set(iIndex, img);
			bResult = true;
		}
		return bResult;
	}

}
