/*
 * Shows a scrollable grid of discounted products for one category, loads more of them from the
 * cloud page by page, and slides a category menu in and out from the left. Product rows are built
 * from DimConst.spePList, which getPList fills from JSON results. DimConst.SpecialCount counts the
 * products already laid out, so each fetch and each iniView call continues from there. Only the
 * bitmaps of rows near the scroll position are loaded through DimConst.imgCache: showRows fills
 * them and hideRows releases them, driven by scroll stops, category changes, the detail screen and
 * messages to the static handler. The menu is hidden by setting its left margin to minus its width
 * and shown at margin 0.
 */
package com.lanverio.hdcloudbuy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanverio.cloud.CloudFunction;
import com.lanverio.control.DimConst;
import com.lanverio.control.MyImageView;
import com.lanverio.control.SystemComm;
import com.lanverio.control.WaitingDialog;
import com.lanverio.data.TProductInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Special extends Fragment implements View.OnTouchListener {

    /**
     * Category used in every fetch; 0 is the fixed ID of the all-products entry that getData puts
     * first.
     */
    private int iCurClassID = 0;
    private boolean mIsShow = false;// 分类菜单是否显示

    private LinearLayout.LayoutParams menuParams, contentParams;
    private ListView lvMenu;

    private static int menuPadding;
    private int disPlayWidth;
    private LinearLayout llContent;
    private LinearLayout llMenu;
    private LinearLayout llSpe;
    private LinearLayout llType;
    private TextView tvTypeLabel, tvType;
    private ScrollView svSpe;

    private Button btnMore;

    /**
     * Page size for each fetch, and also how many rows past the first visible one keep their
     * images loaded.
     */
    private static final int iCasheRow = 6;
    /**
     * Pixel gap around cells, also added to the row height in getCurShowRows and used as the
     * smallest scroll change that reloads images.
     */
    private static final int iMargin = 14;
    private static final int iAddCell = 6;

    /**
     * Scroll position at the last image reload; handleStop measures movement from it.
     */
    private int iOrgScrollY = 0;

    /**
     * Static so other classes can reach the most recently created fragment's handler through
     * getHandler; message 1 releases the visible rows' images, 2 loads them, and other codes are
     * ignored.
     */
    private static Handler handler_spe;
    public static Handler getHandler(){
        return handler_spe;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        handler_spe = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 1){
                    hideRows();
                }else if(msg.what == 2){
                    showRows();
                }
            }
        };

        // initialize the view in the fragment layout
        View view = inflater.inflate(R.layout.fragment_special, null);
        llSpe = (LinearLayout) view.findViewById(R.id.llSpe);
        llType = (LinearLayout) view.findViewById(R.id.llType);
        tvTypeLabel = (TextView) llType.findViewById(R.id.tvTypeLabel);
        tvType = (TextView) llType.findViewById(R.id.tvType);
        svSpe = (ScrollView) view.findViewById(R.id.svSpe);
        btnMore = (Button) view.findViewById(R.id.btnMore);

        btnMore.setOnClickListener(btnMoreClickListener);
        llType.setOnClickListener(typeClickListener);
        // After the finger lifts the view may keep flinging, so the handler polls scrollY every 5
        // ms and acts only when two readings match.
        svSpe.setOnTouchListener(new View.OnTouchListener() {
            private int lastY = 0;
            // Message code private to this poller; only messages carrying it are handled.
            private int touchEventId = -9983761;
            // 轮询滚动位置，直到滚动停止
            Handler handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    View scroller = (View) msg.obj;
                    if(msg.what == touchEventId){
                        // Equal readings mean the scroll has stopped; otherwise the message is
                        // posted again and the new position stored.
                        if(lastY == scroller.getScrollY())
                        {
                            handleStop(scroller);
                        }else{
                            handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 5);
                            lastY = scroller.getScrollY();
                        }
                    }
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP){
                    handler.sendMessageDelayed(handler.obtainMessage(touchEventId,v), 5);
                }
                // Returning false leaves the event to the ScrollView so it still scrolls.
                return false;
            }

            private void handleStop(Object view){
                ScrollView scroller = (ScrollView)view;
                // Reloads only after moving more than 14 px since the last reload, so tiny
                // adjustments don't reload bitmaps.
                if(Math.abs(iOrgScrollY - scroller.getScrollY()) > iMargin)
                {
                    iOrgScrollY = scroller.getScrollY();
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            showRows();
                        }
                    };
                    // run() executes the Runnable at once on this thread; nothing is posted.
                    r.run();
                }
            }
        });
        // Builds rows for products already held in spePList, starting from an empty grid.
        iniView(llSpe, 0, DimConst.SpecialCount);
        llMenu = (LinearLayout) view.findViewById(R.id.llMenu);
        lvMenu = (ListView) llMenu.findViewById(R.id.lvMenu);
        llContent = (LinearLayout) view.findViewById(R.id.llContent);

        // 得到窗口的数据 View 模块
        menuParams = (LinearLayout.LayoutParams) llMenu.getLayoutParams();
        contentParams = (LinearLayout.LayoutParams) llContent.getLayoutParams();

        // 获取屏幕宽度
        disPlayWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        // Fills the category list; this does not depend on the widths set below.
        iniType();

        // The division comes first: on a 720 px screen 720 / 3 * 2 = 480, leaving a 240 px menu.
        menuPadding = disPlayWidth / 3 * 2;
        // 设置 菜单栏的宽度为屏幕宽度 - menuPadding
        menuParams.width = disPlayWidth - menuPadding;
        // 菜单栏左边距设为0
        menuParams.leftMargin = 0;
        // 设置 内容栏的宽度为屏幕的宽度
        contentParams.width = disPlayWidth;

        // mIsShow starts false, so the menu starts off screen at a left margin of minus its width.
        showMenu(mIsShow);

        return view;
    }

    // 显示或隐藏菜单
    private void showMenu(boolean isShow) {
        // Jumps straight to the end position, unlike the animated showMenuAsyncTask.
        if (isShow) {
            mIsShow = true;
            menuParams.leftMargin = 0;
        } else {
            mIsShow = false;
            menuParams.leftMargin = 0 - menuParams.width;
        }
        llMenu.setLayoutParams(menuParams);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected void iniType() {

        // The list always holds at least the all-products entry from getData.
        List<Map<String, Object>> aList = getData();
        if (!aList.isEmpty()) {
            SimpleAdapter adapter = new SimpleAdapter(this.getActivity(), aList,
                    R.layout.adapter_type_list, new String[]{"name"},
                    new int[]{R.id.tvTypeName});
            lvMenu.setAdapter(adapter);
            lvMenu.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    if (aList.get(arg2) != null) {
                        // Releases the current bitmaps before their rows are removed, then empties
                        // the grid and the shared list so the fetch for the chosen category starts
                        // again at index 1.
                        hideRows();
                        llSpe.removeAllViews();
                        llSpe.invalidate();
                        DimConst.SpecialCount = 0;
                        // arg2 is the clicked position, which matches the index in aList because
                        // the adapter is built from that list.
                        iCurClassID = (Integer) aList.get(arg2).get("ID");
                        DimConst.spePList.clear();
                        // Parameters in the order getPList reads them: list type, shop, 1-based
                        // start index, page size 6, the new, discount and star flags (only
                        // discount set), and the category.
                        String[] sParams_Spe = new String[]{
                                String.valueOf(DimConst.TYPE_SPEP),
                                String.valueOf(DimConst.PUB_SHOPID),
                                String.valueOf(DimConst.SpecialCount + 1),
                                String.valueOf(iCasheRow),
                                "0", "1", "0",
                                String.valueOf(iCurClassID)
                        };
                        getPList(sParams_Spe);
                        // Loads bitmaps for the rows now in view.
                        showRows();
                    }
                }
            });
        }
    }

    /**
     * Builds adapter rows keyed by name, which is shown, and ID, which filters the fetch, with the
     * DimConst.CList categories in order after the fixed entry.
     */
    private List<Map<String, Object>> getData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        //以下为固定ID
        map.put("ID", 0);
        map.put("name", "所有商品");
        list.add(map);
        for (int i = 0; i < DimConst.CList.size(); i++) {
            map = new HashMap<String, Object>();
            map.put("ID", DimConst.CList.get(i).getClassID());
            map.put("name", DimConst.CList.get(i).getClassName());
            list.add(map);
        }
        return list;
    }


    /**
     * Appends rows for the iAddCellCount products of DimConst.spePList that follow the iOldCell
     * already shown; the new rows start below the old ones, even when the last old row is not
     * full. Rows are 1-based here; does nothing when the list is empty.
     */
    private void iniView(LinearLayout llLayout, int iOldCell, int iAddCellCount) {

        ArrayList<TProductInfo> pList = DimConst.spePList;

        int iColCount = DimConst.SpecialColCount;
        // Rows already used by the old cells, so the new rows are numbered after them.
        int iOldRow = SystemComm.getRow(iOldCell, iColCount);

        if (pList.size() == 0)
            return;

        int iRowCount = SystemComm.getRow(iAddCellCount, iColCount);
        // Column count for the last new row; every earlier new row gets the full iColCount.
        int iSepColCount = SystemComm.getSpeColCount(iAddCellCount, iColCount);
        for (int i = iOldRow + 1; i <= (iOldRow + iRowCount); i++) {
            LinearLayout llRow = new LinearLayout(getActivity());
            llRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lpRow = new LinearLayout.
                    LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            llRow.setLayoutParams(lpRow);

            int iCurColCount = 0;
            if (i < (iOldRow + iRowCount)) {
                iCurColCount = iColCount;
            } else {
                iCurColCount = iSepColCount;
            }
            for (int j = 1; j <= iCurColCount; j++) {
                // With 2 columns and 3 cells shown, row 3 column 1 maps to list index 3.
                int iPIndex = iOldCell + (i - iOldRow - 1) * iColCount + j - 1;
                TProductInfo p = null;
                try {
                    // Running past the end of the list stops this row instead of failing the whole
                    // build.
                    p = pList.get(iPIndex);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    break;
                }

                LinearLayout llCell = new LinearLayout(llRow.getContext());
                View vInclude = View.inflate(llCell.getContext(), R.layout.include_product_cell, null);
                // The cell root carries its product for the click listener and for showImage.
                vInclude.setTag(p);
                // For 2 columns on a 720 px screen, in every row: (720 - 3 * 14) / 2 = 339 px.
                int iWidth = (DimConst.PUB_SCREENWIDTH - (iColCount + 1) * iMargin) / iColCount;
                LinearLayout.LayoutParams lpCell = new LinearLayout.LayoutParams(iWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Only the last cell in a row gets a right margin, so gaps between cells are not
                // doubled.
                if (j == iCurColCount) {
                    lpCell.setMargins(iMargin, iMargin, iMargin, 0);
                } else {
                    lpCell.setMargins(iMargin, iMargin, 0, 0);
                }
                llCell.setLayoutParams(lpCell);
                MyImageView img = (MyImageView) vInclude.findViewById(R.id.PCellIVCursor);
                TextView tvPName = (TextView) vInclude.findViewById(R.id.tvPCellPName);
                TextView tvPrice = (TextView) vInclude.findViewById(R.id.tvPCellPrice);
                TextView tvOldPrice = (TextView) vInclude.findViewById(R.id.tvPCellOldPrice);

                // Each image gets a fresh cache ID; hideImage and showImage find its bitmap by
                // this tag.
                img.setTag(DimConst.imgCache.getNewID());
                int iImgW = iWidth - 16;
                // Keeps an 800:450 aspect ratio inside an 8 px margin: a 339 px cell gives a 323
                // px wide, 181 px high image (323 * 450 / 800 = 181.6, truncated).
                int iImgH = iImgW * 450 / 800;
                LinearLayout.LayoutParams lpImg = new LinearLayout.
                        LayoutParams(iImgW, iImgH);
                lpImg.setMargins(8, 8, 8, 8);
                img.setLayoutParams(lpImg);

                String imgUrl = DimConst.sPubWebAddress + p.getSmallImgPath();
                // Only fetches the file to disk; the bitmap itself is set later by showImage.
                downLoadImage(img, imgUrl, p);

                tvPName.setText(p.getPName());
                tvPrice.setText("￥" + SystemComm.getFormatedString(p.getDisPrice()));
                tvOldPrice.setText("￥" + SystemComm.getFormatedString(p.getPrice()));

                float fPrice = p.getDisPrice();
                float fOldPrice = p.getPrice();
                // The old price is shown struck through only for a real discount; otherwise it
                // keeps the visibility from the layout.
                if (fPrice < fOldPrice) {
                    tvOldPrice.setVisibility(View.VISIBLE);
                    tvOldPrice.getPaint().setFlags(tvOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }

                llCell.addView(vInclude);

                vInclude.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Frees the visible bitmaps while the detail screen is open; request code
                        // 999 lets onActivityResult load them back.
                        hideRows();
                        Intent intent = new Intent(getActivity(), ProductDetail.class);
                        intent.putExtra("PID", ((TProductInfo) v.getTag()).getP_ID());
                        startActivityForResult(intent, 999);
                    }
                });
                llRow.addView(llCell);
            }
            llLayout.addView(llRow);
        }
    }

    /**
     * Toggles the menu on each press down and consumes the whole gesture by returning true.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showMenu(!mIsShow);
                break;
        }
        return true;
    }

    protected void downLoadImage(MyImageView imageView, String imgUrl, TProductInfo p) {
        // Skips the download when the product reports it already has its small image.
        if (p.needImgDown(DimConst.TYPE_SMALLIMG)) {
            WaitingDialog wDialog = new WaitingDialog(getActivity(), "正在从云端获取图片信息,请稍等...");
            wDialog.showDialog(false, new WaitingDialog.ProgressCallBack() {
                @Override
                public void action() {
                    // Fetches the bytes, saves them under the product's small image file name,
                    // then saves the product record.
                    byte[] img = SystemComm.getImageByUrl(imgUrl);
                    SystemComm.writeImageToDisk(img, p.getSmallImgFileName());
                    p.WriteToXML();
                }
            });
        }
    }

    //获取商品信息列表
    protected void getPList(final String[] params) {

        WaitingDialog wDialog = new WaitingDialog(getActivity(), "正在从云端获取商品资料,请稍侯");
        // A one-element array so the callback can hand back the response text; it is read right
        // after showDialog returns, and while it is empty nothing is shown.
        final String[] sResult = {""};
        wDialog.showDialog(false, new WaitingDialog.ProgressCallBack() {
            @Override
            public void action() {
                // Flags are true only for the exact text "1"; non-numeric text in a numeric slot
                // makes Integer.valueOf throw NumberFormatException.
                int iShopID = Integer.valueOf(params[1]);
                int iIndex = Integer.valueOf(params[2]);
                int iStep = Integer.valueOf(params[3]);
                boolean isNewP = params[4].equals("1");
                boolean isDisP = params[5].equals("1");
                boolean isStarP = params[6].equals("1");
                int iClassID = Integer.valueOf(params[7]);
                sResult[0] = CloudFunction.getPList(iShopID, iIndex, iStep, isNewP, isDisP, isStarP, iClassID);
            }
        });
        // params[0] chooses which shared list the products join.
        int iType = Integer.valueOf(params[0]);
        // An empty result does nothing; a nonzero Err or a JSON error shows a hint.
        if (sResult[0].length() > 0) {
            try {
                JSONObject jObj;
                jObj = new JSONObject(sResult[0]);
                int iErr = Integer.valueOf(jObj.getInt("Err"));
                if (iErr == 0) {
                    JSONArray jArr = jObj.getJSONArray("Data");
                    int iAddCount = 0;
                    for (int i = 0; i < jArr.length(); i++) {
                        JSONObject pObject = jArr.getJSONObject(i);
                        int pID = pObject.getInt("p_id");
                        // Products whose p_id is already in the list are skipped, so overlapping
                        // pages add no duplicates; items that fail getSimpInfoFromJSON are dropped
                        // too.
                        ArrayList<TProductInfo> pList = SystemComm.getPListByType(iType);
                        if (!SystemComm.productExists(pList, pID)) {
                            TProductInfo p = new TProductInfo();
                            if (p.getSimpInfoFromJSON(pObject)) {
                                pList.add(p);
                                iAddCount++;
                            }
                        }
                    }
                    if (iAddCount > 0) {
                        //根据返回新增了几条记录，直接显示这几条
                        iniView(llSpe, DimConst.SpecialCount, iAddCount);
                        // Raised only after iniView, which takes the old count as its offset: with
                        // 6 shown and 4 added, iniView(llSpe, 6, 4) lays out list indices 6 to 9,
                        // and the next fetch starts at index 11.
                        DimConst.SpecialCount += iAddCount;
                    } else {
                        // Shown when nothing new was added, including when Data is an empty array.
                        SystemComm.showHint(getActivity(), "无更多内容可显示");
                    }
                } else {
                    SystemComm.showHint(getActivity(), "从云端获取商品资料失败!");
                    return;
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                SystemComm.showHint(getActivity(), "从云端获取商品资料失败!");
            }
        }
    }

    /**
     * Flips mIsShow and the label texts at once while the task slides the menu 90 px per 80 ms
     * frame toward the new edge.
     */
    private View.OnClickListener typeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mIsShow == false) {
                new showMenuAsyncTask().execute(90);
                mIsShow = true;
                tvTypeLabel.setText("点击隐藏分类");
                tvType.setText("隐藏分类");
            } else {
                new showMenuAsyncTask().execute(-90);
                mIsShow = false;
                tvTypeLabel.setText("点击显示分类");
                tvType.setText("显示分类");
            }
        }
    };

    private View.OnClickListener btnMoreClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Asks for the next page after the products already shown, in the current category.
            String[] sParams_Spe = new String[]{
                    String.valueOf(DimConst.TYPE_SPEP),
                    String.valueOf(DimConst.PUB_SHOPID),
                    String.valueOf(DimConst.SpecialCount + 1),
                    String.valueOf(iCasheRow),
                    "0", "1", "0",
                    String.valueOf(iCurClassID)
            };
            getPList(sParams_Spe);
            // Loads images for the rows in view, including any just added.
            showRows();
        }
    };

    public void hideRows() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Walks the 1-based rows start to end from getCurShowRows as 0-based child indexes
                // start-1 to end-1; a failure on one row is printed and the other rows still run.
                int[] ii = getCurShowRows();
                for (int i = (ii[0] - 1); i < ii[1]; i++) {
                    try {
                        hideImage((LinearLayout) llSpe.getChildAt(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        r.run();
    }

    /**
     * Recursively finds every MyImageView under the row and drops its bitmap from the cache by its
     * tag ID.
     */
    protected void hideImage(ViewGroup viewGroup) throws Exception {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup) {
                hideImage((ViewGroup) view);
            } else if (view instanceof MyImageView) {
                int imgID = (Integer) ((MyImageView) view).getTag();
                DimConst.imgCache.removeImgFromCache(imgID);
            }
        }
    }

    /**
     * Covers the same row window as hideRows, loading each image through showImage.
     */
    public void showRows() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                int[] ii = getCurShowRows();
                for (int i = (ii[0] - 1); i < ii[1]; i++) {
                    try {
                        showImage((LinearLayout) llSpe.getChildAt(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        r.run();
    }

    /**
     * Returns the 1-based first and last rows to keep loaded; an empty grid gives 1 and 0, so
     * loops over the result run zero times.
     */
    public int[] getCurShowRows() {
        int[] ii = new int[2];
        if (llSpe.getChildCount() == 0) {
            ii[0] = 1;
            ii[1] = 0;
        } else {
            int iRowScroll = svSpe.getScrollY();
            // The first row's height stands for every row; adding iMargin also keeps the divisor
            // at least 14 before the row is measured.
            int iRowHeight = llSpe.getChildAt(0).getHeight() + iMargin;
            // The division is on ints, so Math.ceil changes nothing: scrollY 1000 with 314 px rows
            // gives 3 - 1 = 2, so rows 2 to 8 are kept, or fewer if the grid ends sooner.
            int iShowRowStart = (int) Math.ceil(iRowScroll / iRowHeight) - 1;
            if (iShowRowStart <= 0) iShowRowStart = 1;
            // Both ends are included, so the window spans iCasheRow + 1 rows, 7 in all.
            int iShowRowEnd = iShowRowStart + iCasheRow;
            if (iShowRowEnd > llSpe.getChildCount())
                iShowRowEnd = llSpe.getChildCount();
            ii[0] = iShowRowStart;
            ii[1] = iShowRowEnd;
        }
        return ii;
    }

    public void showImage(ViewGroup viewGroup) throws Exception {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup) {
                showImage((ViewGroup) view);
            } else if (view instanceof MyImageView) {
                // Reads the product from the image's direct parent, which must be the tagged cell
                // root built in iniView.
                LinearLayout llParent = (LinearLayout) view.getParent();
                TProductInfo p = (TProductInfo) llParent.getTag();
                LinearLayout.LayoutParams lpImg = (LinearLayout.LayoutParams) ((MyImageView) view).getLayoutParams();
                // The same width as iniView's iImgW, recomputed from the current screen and column
                // settings.
                lpImg.width = (DimConst.PUB_SCREENWIDTH - (DimConst.SpecialColCount + 1) * iMargin) / DimConst.SpecialColCount - 16;
                Bitmap bitmap = DimConst.imgCache.getImage((Integer) view.getTag(), p.getSmallImgFileName(), lpImg.width);
                // A recycled bitmap can't be drawn, so it is replaced by null and the image is
                // cleared.
                if (bitmap != null && bitmap.isRecycled())
                    bitmap = null;
                ((MyImageView) view).setImageBitmap(bitmap);
                ((MyImageView) view).setLayoutParams(lpImg);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 999 is the request code used when opening ProductDetail; coming back reloads the images
        // freed before it opened.
        switch (requestCode) {
            case 999:
                showRows();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 异步操作--显示分类栏
     */
    class showMenuAsyncTask extends AsyncTask<Integer, Integer, Integer> {
        /**
         * params[0] is the signed step per frame: positive slides in toward margin 0, negative
         * slides out toward minus the width.
         */
        @Override
        protected Integer doInBackground(Integer... params) {
            // 当前菜单栏的左边距
            int iLeftMargin = menuParams.leftMargin;
            while (true) {
                iLeftMargin += params[0];
                // With a 240 px menu at -240 and step 90, the frames go to -150 and -60, then 30
                // passes the edge and is clamped to 0.
                if ((params[0] > 0 && iLeftMargin >= 0) || params[0] < 0
                        && iLeftMargin <= -menuParams.width) {
                    // the slide stops at its edge (0 shown, -width hidden), not a step past it
                    iLeftMargin = params[0] > 0 ? 0 : -menuParams.width;
                    break;
                }
                // Each frame goes through onProgressUpdate, which AsyncTask runs on the UI thread,
                // where layout params must be set.
                publishProgress(iLeftMargin);
                // 设置动画帧帧间隔的时间
                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                }
            }
            return iLeftMargin;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            menuParams.leftMargin = values[0];
            llMenu.setLayoutParams(menuParams);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Applies the final edge value, also on the UI thread.
            menuParams.leftMargin = result;
            llMenu.setLayoutParams(menuParams);
        }
    }
}
