/*
 * An Activity that shows a member's registration record from the shared DimConst.vipInfo and, in
 * new mode, lets the user fill it in and register. onCreate reads the TYPE extra, binds the views,
 * fills each row from the shared record and wires the click handlers. Text rows open input screens
 * whose answers return through onActivityResult, keyed by the row's view id; a photo goes through
 * camera or gallery, then a crop, then a compressed copy whose file name is kept in the image
 * view's tag. Save validates, builds a TVipInfo, submits it, reloads the record by device code
 * into DimConst.vipInfo and finishes with RESULT_OK.
 */
package com.lanverio.hdcloudbuy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanverio.cloud.CloudFunction;
import com.lanverio.control.DimConst;
import com.lanverio.control.InputText;
import com.lanverio.control.InputText_Password;
import com.lanverio.control.SystemComm;
import com.lanverio.control.WaitingDialog;
import com.lanverio.data.TVipInfo;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;

import org.json.JSONObject;

public class VipDetail_PF extends Activity {
	protected LinearLayout llTitle;
	protected LinearLayout llName;
	protected LinearLayout llCode;
	protected LinearLayout llTel;
	protected LinearLayout llJobType;
	protected LinearLayout llAddress;
	protected LinearLayout llInviteCode;
	protected LinearLayout llPassword;
	protected TextView tvTitle;
	protected TextView tvNameLabel;
	protected TextView tvName;
	protected TextView tvCodeLabel;
	protected TextView tvCode;
	protected TextView tvTelLabel;
	protected TextView tvTel;
	protected TextView tvJobTypeLabel;
	protected TextView tvJobType;
	protected TextView tvAddressLabel;
	protected TextView tvAddress;
	protected TextView tvInviteCodeLabel;
	protected TextView tvInviteCode;
	protected TextView tvPasswordLabel;
	protected TextView tvPassword;

	protected Button btnSave;
	protected Button btnBack;
	protected ImageView ivVipImg;

	/**
	 * Request codes for the picture flow; the text rows use their own view ids as request codes
	 * instead.
	 */
	protected static final int SEL_PICK_PIC = 0;
	protected static final int SEL_TAKE_PIC = 1;
	protected static final int SEL_TEXT = 2;
	protected static final int SEL_CUT_PIC = 3;
	/**
	 * Output file of the crop screen, read back in the SEL_CUT_PIC branch of onActivityResult.
	 */
	protected Uri cutedUri = Uri.fromFile(new File(DimConst.PUB_CACHEPATH,
			"tempCuted.jpg"));
	/**
	 * Same path the camera intent is told to write to, so the SEL_TAKE_PIC branch can find the
	 * shot.
	 */
	protected Uri cameraUri = Uri.fromFile(new File(DimConst.PUB_CACHEPATH,
			"cameratemp.jpg"));

	public static final int TYPE_NEW = 0;
	public static final int TYPE_EDIT = 1;
	private int iType = TYPE_EDIT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vipdetail_pf);

		// A missing TYPE extra opens the screen in edit mode.
		this.iType = getIntent().getIntExtra("TYPE", TYPE_EDIT);

		iniResource();
		refreshForm();
	}

	private void refreshForm() {
		tvTitle.setText(this.iType == TYPE_NEW ? "注册会员" : "会员信息");

		TVipInfo vip = DimConst.vipInfo;

		tvNameLabel.setText("公司名称");
		tvName.setText(vip.getName());
		tvName.setHint("请输入公司名称");

		tvCodeLabel.setText("注册人姓名");
		tvCode.setText(vip.getCode());
		tvCode.setHint("请输入注册人姓名");

		tvTelLabel.setText("联系电话");
		tvTel.setText(vip.getTel());
		tvTel.setHint("请输入联系电话");

		tvJobTypeLabel.setText("公司职位");
		tvJobType.setText(vip.getJobTypeName());
		tvJobType.setHint("请选择公司职位");
		// The tag carries the job-type code; save casts it to Integer and sends it, and
		// ErrorExists treats 0 as none chosen.
		tvJobType.setTag(vip.getJobType());

		tvAddressLabel.setText("公司地址");
		tvAddress.setText(vip.getAddress());
		tvAddress.setHint("请输入公司地址");

		tvPasswordLabel.setText("密码");
		tvPassword.setText(vip.getPassword());
		tvPassword.setHint("请输入密码");
		tvPassword.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// In new mode this row takes the inviter's code, parsed by getInviteMan on save; in edit
		// mode it shows the member's own VipID, which tapping shares.
		if (this.iType == TYPE_NEW) {
			tvInviteCodeLabel.setText("邀请码");
			tvInviteCode.setText("");
			tvInviteCode.setHint("请输入邀请码");
		} else {
			tvInviteCodeLabel.setText("我的邀请码(点击分享)");
			tvInviteCode.setText(String.valueOf(vip.getVipID()));
		}

		// The image tag holds the picture's file name on disk; save reads the bytes from that name
		// and an empty string means no picture.
		ivVipImg.setTag(vip.getPicFileName());

		setClick();

		// The image fetch runs one second after the form is filled, on the thread that created
		// this Handler.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getImageFromCloud();
			}
		}, 1000);
	}

	/**
	 * Downloads the member picture when a path is set, writes it to disk under picFileName and
	 * shows a copy read back at screen width. The list lets the callback hand its result out: once
	 * showDialog returns, size 1 means a download was tried, and a null entry means it gave no
	 * bytes, so the view is left as it is.
	 */
	protected void getImageFromCloud() {
		WaitingDialog wDialog = new WaitingDialog(this, "正在获取图片信息,请稍候...");
		final ArrayList<byte[]> bitmaps = new ArrayList<byte[]>();
		wDialog.showDialog(true, new WaitingDialog.ProgressCallBack() {
			@Override
			public void action() {
				if (DimConst.vipInfo.getPicPath().length() > 0) {
					bitmaps.add(SystemComm.getImageByUrl(DimConst.sPubWebAddress
							+ DimConst.vipInfo.getPicPath()));
				}
			}
		});
		if (bitmaps.size() == 1) {
			if (bitmaps.get(0) != null) {
				// Writing under picFileName matches the name placed in the image tag, so a later
				// save can read this file back.
				SystemComm.writeImageToDisk(bitmaps.get(0),
						DimConst.vipInfo.getPicFileName());
				Bitmap bitmap = SystemComm.getImageFromDisk(
						DimConst.vipInfo.getPicFileName(),
						DimConst.PUB_SCREENWIDTH);
				ivVipImg.setImageBitmap(bitmap);
			}
		}
	}

	private void setClick() {
		llName.setOnClickListener(this.textClickListener);
		llCode.setOnClickListener(this.textClickListener);
		llTel.setOnClickListener(this.textClickListener);
		llAddress.setOnClickListener(this.textClickListener);
		// The password row opens its editor in both modes; the other text rows check the mode
		// themselves.
		llPassword.setOnClickListener(this.passwordClickListener);

		llJobType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (iType == TYPE_NEW) {
					String sJobList[] = { "企业负责人", "质量负责人", "信息负责人", "店面负责人",
							"云帆推广员" };
					int iResult = SystemComm.showComboBox(VipDetail_PF.this,
							sJobList, "请选择公司职位");
					if (iResult >= 0) {
						tvJobType.setText(sJobList[iResult]);
						// The tag is the list index plus one, e.g. picking the second entry (index
						// 1) stores 2, so codes run 1 to 5 and 0 stays free for none chosen.
						tvJobType.setTag(iResult + 1);
					} else {
						// 0 marks that no job type was chosen, and the row shows none
						tvJobType.setTag(0);
						tvJobType.setText("");
					}
				} else {
					SystemComm.showHint(VipDetail_PF.this, "注册后不能修改该信息,请联系总部确认");
				}
			}
		});
		if (this.iType == TYPE_NEW) {
			llInviteCode.setOnClickListener(this.textClickListener);
		} else {
			llInviteCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String[] sShareList = { "分享到微信朋友圈", "分享给微信好友" };
					int iResult = SystemComm.showComboBox(VipDetail_PF.this,
							sShareList, "请选择分享方式");
					if (iResult >= 0) {
						String sTitle = "我的邀请码:"
								+ tvInviteCode.getText().toString()
								+ "\n    (输入该邀请码并注册云帆会员即可获赠现金券)";
						String sDetail = "";
						// APP_VERSION 0 signs with the app name resource, 1 with a fixed label,
						// and any other value leaves the suffix empty.
						if (DimConst.APP_VERSION == 0) {
							sDetail = "-----------【"
									+ getResources().getString(R.string.app_name)
									+ "】";
						} else if(DimConst.APP_VERSION == 1) {
							sDetail = "-----------【云帆软件云销售专版】";
						}
						// The chosen index is passed on as the share target, 0 and 1 in the order
						// of sShareList.
						new SendToWx(VipDetail_PF.this).SendText(iResult,
								sTitle + "\n" + sDetail, sTitle);
					}
				}
			});
		}
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ErrorExists()) {
					// An empty invite code asks for confirmation; in edit mode the row shows the
					// VipID, so this check applies to new registrations.
					if (tvInviteCode.getText().toString().equals("")) {
						int nResult = SystemComm.OkCancelDlg(VipDetail_PF.this,
								"提示", "没有输入邀请码,是否继续注册?");
						if (nResult == DimConst.ID_CANCEL) {
							return;
						}
					}
					if (iType == TYPE_NEW) {
						int nResult = SystemComm.OkCancelDlg(VipDetail_PF.this,
								"提示", "注册申请提交后,注册信息将不能修改,继续注册?");
						if (nResult == DimConst.ID_CANCEL) {
							return;
						}
					}

					// A new record goes out with id 0; an edit keeps the id and carries card,
					// points, balance, totals, buy count, comment, state and inviter over from the
					// shared record so those values are resent unchanged.
					int VipID = iType == TYPE_NEW ? 0 : DimConst.vipInfo
							.getVipID();
					TVipInfo vipInfo = new TVipInfo();
					vipInfo.setVipID(VipID);
					vipInfo.setIMECode(SystemComm
							.getIMECode(VipDetail_PF.this));
					vipInfo.setName(tvName.getText().toString());
					vipInfo.setCode(tvCode.getText().toString());
					vipInfo.setPinYin("");
					vipInfo.setPcCardID(iType == TYPE_NEW ? 0
							: DimConst.vipInfo.getPcCardID());
					vipInfo.setPcCardNo("");
					vipInfo.setPassword(tvPassword.getText().toString());
					vipInfo.setTel(tvTel.getText().toString());
					// Sex and birthday are not on this form, so fixed values are sent.
					vipInfo.setSex("男");
					vipInfo.setBirthday(Date.valueOf("1970-01-01").toString());
					vipInfo.setAddress(tvAddress.getText().toString());
					vipInfo.setShopID(DimConst.PUB_SHOPID);
					vipInfo.setIntergral(iType == TYPE_NEW ? 0
							: DimConst.vipInfo.getIntergral());
					vipInfo.setRemainderMoney(iType == TYPE_NEW ? 0
							: DimConst.vipInfo.getRemainderMoney());
					vipInfo.setTotalIntergral(iType == TYPE_NEW ? 0
							: DimConst.vipInfo.getTotalIntergral());
					vipInfo.setBuyCount(iType == TYPE_NEW?0:DimConst.vipInfo.getBuyCount());
					vipInfo.setModifyDate("");
					vipInfo.setBuildDate("");
					vipInfo.setComment(iType == TYPE_NEW ? "" : DimConst.vipInfo
							.getComment());
					// New registrations get state 0 when APP_VERSION is 0 and 2 otherwise; edits
					// keep the current state.
					vipInfo.setState(iType == TYPE_NEW ? DimConst.APP_VERSION == 0 ?
							0 : 2 : DimConst.vipInfo.getState());
					 vipInfo.setInviteMan(iType == TYPE_NEW ? getInviteMan()
							: DimConst.vipInfo.getInviteMan());
					 vipInfo.setJobType((Integer)tvJobType.getTag());

					byte[] pic;
					// An empty image tag uploads no picture; otherwise the named file's bytes are
					// sent.
					if (((String) ivVipImg.getTag()).equals("")) {
						pic = null;
					} else {
						pic = SystemComm.getByteFromFile((String) ivVipImg
								.getTag());
					}
					// A positive result means success; each negative code below has its own
					// message, and 0 or any other code shows nothing and keeps the screen open.
					int iResult = insOrUpVip(iType, vipInfo.getVipID(),
							vipInfo.toJson().toString(), pic);
					if (iResult > 0) {
						// The record is reloaded by device code (getType 0) and only a successful
						// reload replaces the shared record and closes the screen.
						TVipInfo aVipInfo = getVipInfo(0,
								SystemComm.getIMECode(VipDetail_PF.this));
						if (aVipInfo != null) {
							if (iType == TYPE_NEW) {
								SystemComm.showHint(VipDetail_PF.this, "注册成功,请等待审核结果..");
							} else {
								SystemComm.showHint(VipDetail_PF.this, "操作成功");
							}
							DimConst.vipInfo = aVipInfo;
							// RESULT_OK tells the caller that DimConst.vipInfo now holds the fresh
							// record.
							setResult(RESULT_OK);
							finish();
						} else {
							SystemComm.showHint(VipDetail_PF.this,
									"从云端获取会员资料失败!");
						}
					} else if (iResult == -11) {
						SystemComm.showHint(VipDetail_PF.this, "接口验证失败!");
					} else if (iResult == -12) {
						SystemComm.showHint(VipDetail_PF.this, "更新云端数据失败!");
					} else if (iResult == -1) {
						SystemComm.showHint(VipDetail_PF.this, "该手机识别码已被注册,不能重复注册");
					} else if (iResult == -2) {
						SystemComm.showHint(VipDetail_PF.this, "该手机号码已被注册,不能重复注册");
					} else if (iResult == -3) {
						SystemComm.showHint(VipDetail_PF.this, "注册会员失败,请重试!");
					} else if (iResult == -4) {
						SystemComm.showHint(VipDetail_PF.this, "更新会员资料失败,请重试!");
					}
				}
			}
		});

	

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		

		ivVipImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picture can only be changed in new mode.
				if(iType != TYPE_NEW){
					SystemComm.showHint(VipDetail_PF.this, "注册后不能修改该信息,请联系总部确认");
				} else{
					String[] sActList = { "拍照", "从相册选择", "删除图片","取消" };
					int iResult = SystemComm.showComboBox(VipDetail_PF.this, sActList,"请选择操作");
					if (iResult >= 0) {
						if(iResult == 3) {
							return;
						}
						if (iResult == 0) {
							try {
								Intent cameraIntent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								// Built from the same cache path and name as cameraUri, which
								// onActivityResult uses to locate the photo.
								Uri imageUri = Uri.fromFile(new File(
										DimConst.PUB_CACHEPATH, "cameratemp.jpg"));
								cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
										imageUri);
								startActivityForResult(cameraIntent, SEL_TAKE_PIC);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (iResult == 1) {
							try {
								Intent intent = new Intent();
								intent.setType("image/*");
								intent.setAction(Intent.ACTION_GET_CONTENT);
								startActivityForResult(intent, SEL_PICK_PIC);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
							}
						} else if (iResult == 2) {
							// Deleting restores the placeholder and clears the tag, which
							// ErrorExists then reports as a missing picture.
							ivVipImg.setImageDrawable(getResources().getDrawable(
									R.drawable.img_addpic));
							ivVipImg.setTag("");
						}
					}
				}
			}
		});
	}

	/**
	 * Returns true after showing a hint for the first failing check, in the order name, contact,
	 * phone, job type, address, password, picture; returns false only when every check passes.
	 */
	protected boolean ErrorExists() {
		if (tvName.getText().equals("")) {
			SystemComm.showHint(this, "请输入公司名称");
		} else if (tvCode.getText().equals("")) {
			SystemComm.showHint(this, "请输入注册人姓名");
		} else if (tvTel.getText().equals("")) {
			SystemComm.showHint(this, "请输入联系电话");
		}else if ((Integer) tvJobType.getTag() == 0){
			SystemComm.showHint(this, "请选择公司职位");
		}else if (tvAddress.getText().equals("")) {
			SystemComm.showHint(this, "请输入公司地址");
		} else if (tvPassword.getText().toString().equals("")) {
			SystemComm.showHint(this, "请输入密码");
		} else if (((String) ivVipImg.getTag()).equals("")) {
			SystemComm.showHint(this, "请选择图片");
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Each row layout holds children with the ids tvLabel and tvValue, so searching inside the row
	 * picks that row's pair.
	 */
	private void iniResource() {
		llTitle = (LinearLayout) findViewById(R.id.LLTitle);
		tvTitle = (TextView) llTitle.findViewById(R.id.tvTitle);
		btnSave = (Button) llTitle.findViewById(R.id.btnSave);
		btnBack = (Button) llTitle.findViewById(R.id.btnBack);

		llName = (LinearLayout) findViewById(R.id.llName);
		tvNameLabel = (TextView) llName.findViewById(R.id.tvLabel);
		tvName = (TextView) llName.findViewById(R.id.tvValue);

		llCode = (LinearLayout) findViewById(R.id.llCode);
		tvCodeLabel = (TextView) llCode.findViewById(R.id.tvLabel);
		tvCode = (TextView) llCode.findViewById(R.id.tvValue);

		llTel = (LinearLayout) findViewById(R.id.llTel);
		tvTelLabel = (TextView) llTel.findViewById(R.id.tvLabel);
		tvTel = (TextView) llTel.findViewById(R.id.tvValue);
		
		llJobType = (LinearLayout) findViewById(R.id.llJobType);
		tvJobTypeLabel = (TextView) llJobType.findViewById(R.id.tvLabel);
		tvJobType = (TextView) llJobType.findViewById(R.id.tvValue);

		llAddress = (LinearLayout) findViewById(R.id.llAddress);
		tvAddressLabel = (TextView) llAddress.findViewById(R.id.tvLabel);
		tvAddress = (TextView) llAddress.findViewById(R.id.tvValue);

		llInviteCode = (LinearLayout) findViewById(R.id.llInviteCode);
		tvInviteCodeLabel = (TextView) llInviteCode.findViewById(R.id.tvLabel);
		tvInviteCode = (TextView) llInviteCode.findViewById(R.id.tvValue);

		llPassword = (LinearLayout) findViewById(R.id.llPassword);
		tvPasswordLabel = (TextView) llPassword.findViewById(R.id.tvLabel);
		tvPassword = (TextView) llPassword.findViewById(R.id.tvValue);
		
		ivVipImg = (ImageView) findViewById(R.id.ivVipImg);
	}

	/**
	 * Opens InputText with the row's label and value and uses the row's view id as request code,
	 * so the clicked row needs an id and tvLabel and tvValue children; edit mode only shows a
	 * hint.
	 */
	protected View.OnClickListener textClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (iType == TYPE_NEW) {
				TextView tvLabel = (TextView) v.findViewById(R.id.tvLabel);
				TextView tvValue = (TextView) v.findViewById(R.id.tvValue);
	
				Intent intent = new Intent(VipDetail_PF.this, InputText.class);
				intent.putExtra("TITLE", tvLabel.getText().toString());
				intent.putExtra("VALUE", tvValue.getText().toString());
				intent.putExtra("INPUTTYPE", InputType.TYPE_CLASS_TEXT);
				startActivityForResult(intent, v.getId());
			} else{
				SystemComm.showHint(VipDetail_PF.this, "注册后不能修改该信息,请联系总部确认");
			}
		}
	};
	/**
	 * Same as textClickListener but opens InputText_Password, with no mode check.
	 */
	protected View.OnClickListener passwordClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TextView tvLabel = (TextView) v.findViewById(R.id.tvLabel);
			TextView tvValue = (TextView) v.findViewById(R.id.tvValue);

			Intent intent = new Intent(VipDetail_PF.this,InputText_Password.class);
			intent.putExtra("TITLE", tvLabel.getText().toString());
			intent.putExtra("VALUE", tvValue.getText().toString());
			intent.putExtra("INPUTTYPE", InputType.TYPE_CLASS_TEXT);
			startActivityForResult(intent, v.getId());
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == InputText.RESULT_OK) {
			// Text rows start the input screen with their own view id as request code, so the id
			// finds the row again here. The input screen's RESULT_OK means it returned a value.
			LinearLayout rl = (LinearLayout) findViewById(requestCode);
			TextView tv = (TextView) rl.findViewById(R.id.tvValue);
			String sResult = data.getStringExtra("RESULT");
			tv.setText(sResult);
		}
		// A gallery pick is resolved to an absolute file path and sent to the crop screen; the
		// return skips the later branches and the super call.
		if (requestCode == SEL_PICK_PIC && data != null) {
			Uri pickUri = data.getData();
			if (pickUri != null) {
				String sPicPath;
				try {
					sPicPath = SystemComm.getImageAbsolutePath(this,
							pickUri);
					Uri pickpicUri = Uri.fromFile(new File(sPicPath));
					startPhotoZoom(pickpicUri);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
		}
		if (requestCode == SEL_TAKE_PIC) {
			// The camera wrote to cameratemp.jpg, the same file cameraUri points at.
			if (resultCode == RESULT_OK) {
				// The camera file's path is turned back into a file URI for the crop screen.
				String sPicPath = SystemComm.getImageAbsolutePath(this,
						cameraUri);
				Uri takepicUri = Uri.fromFile(new File(sPicPath));
				startPhotoZoom(takepicUri);
			}
		}
		if (requestCode == SEL_CUT_PIC) {
			if (resultCode == RESULT_OK) {
				// The full cropped image is decoded, written as a compressed cuted.jpg and
				// recycled, then a screen-width copy of that file is shown.
				Bitmap bitmap = SystemComm.getImageFromDisk_ex(SystemComm
						.getImageAbsolutePath(this, cutedUri));
				String sFileName = "cuted.jpg";
				SystemComm.writeImageToDiskCompress(bitmap, sFileName);
				bitmap.recycle();

				Bitmap showBm = SystemComm.getImageFromDisk(sFileName,
						DimConst.PUB_SCREENWIDTH);

				// The current layout params are read and set again around the new bitmap.
				LinearLayout.LayoutParams lpImage = (LinearLayout.LayoutParams) ivVipImg
						.getLayoutParams();
				ivVipImg.setImageBitmap(showBm);
				ivVipImg.setLayoutParams(lpImage);
				// From now on save uploads cuted.jpg.
				ivVipImg.setTag(sFileName);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Starts the system crop action writing to cutedUri instead of returning the bitmap in the
	 * result (return-data false); the result arrives as SEL_CUT_PIC.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cutedUri);

		startActivityForResult(intent, SEL_CUT_PIC);
	}
	
	/**
	 * Parses the invite row as an integer, e.g. "123" gives 123, while an empty or non-numeric
	 * text throws and leaves 0.
	 */
	private int getInviteMan() {
		int iInviteCode = 0;
		try{
			iInviteCode = Integer.valueOf(tvInviteCode.getText().toString());
		} catch(Exception e){
			
		}
		return iInviteCode;
	}

	/**
	 * Calls regVip for a new member and editVip with VIPID otherwise, inside the waiting dialog's
	 * callback. The one-element array carries the callback's result out; it is read once
	 * showDialog returns and stays 0 if the callback never set it.
	 */
	protected int insOrUpVip(final int Type, final int VIPID,
			final String sVipInfo, final byte[] pic) {
		WaitingDialog wDialog = new WaitingDialog(this, "正在更新会员信息,请稍候!");
		final int[] iResult = new int[1];
		wDialog.showDialog(true, new WaitingDialog.ProgressCallBack() {
			@Override
			public void action() {
				if (Type == TYPE_NEW) {
					iResult[0] = CloudFunction.regVip(DimConst.PUB_SHOPID,
							sVipInfo, pic);
				} else {
					iResult[0] = CloudFunction.editVip(DimConst.PUB_SHOPID,
							VIPID, sVipInfo, pic);
				}
			}
		});
		return iResult[0];
	}

	/**
	 * Fetches a record by device code when getType is 0 and by phone number otherwise. Returns
	 * null when the response is empty, Err is non-zero, the JSON cannot be read or getInfoFromJSON
	 * rejects it; on success only the first element of Data is used.
	 */
	protected TVipInfo getVipInfo(final int getType, final String sValue) {
		TVipInfo vipInfo = null;
		WaitingDialog wDialog = new WaitingDialog(this, "正在获取会员信息,请稍候!");
		final String[] sResult = { "" };

		wDialog.showDialog(true, new WaitingDialog.ProgressCallBack() {
			@Override
			public void action() {
				if (getType == 0) {
					sResult[0] = CloudFunction.getVipInfoByIMEICode(
							DimConst.PUB_SHOPID, sValue);
				} else {
					sResult[0] = CloudFunction.getVipInfoByTel(
							DimConst.PUB_SHOPID, sValue);
				}
			}
		});
		if (!sResult[0].equals("")) {
			try {
				JSONObject vipObject = new JSONObject(sResult[0]);
				int result = vipObject.getInt("Err");
				if (result == 0) {
					JSONObject vipJsonObject = vipObject
							.getJSONArray("Data").getJSONObject(0);
					vipInfo = new TVipInfo();
					if (!vipInfo.getInfoFromJSON(vipJsonObject)) {
						vipInfo = null;
					}
				} else {
					vipInfo = null;
				}
			} catch (Exception e) {
				vipInfo = null;
			}
		}
		return vipInfo;
	}
}
