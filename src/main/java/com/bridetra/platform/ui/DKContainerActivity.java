/*
 * Hosts the SDK's web-based screens in a full-window activity that keeps them on a stack inside
 * one container layout, and also handles choosing, shrinking and uploading an image for those
 * screens. onCreate picks the first view from intent extras, registers two app-internal broadcast
 * receivers and registers the activity as UI controller; onDestroy undoes all three. An upload
 * broadcast stores the target URL and JSON, then a dialog starts the camera or the gallery.
 * onActivityResult passes the chosen image to zoomPic, which downsamples it, writes a JPEG and
 * calls uploadImg; the network callbacks then report the outcome to the current web view or as a
 * toast.
 */
package com.bridetra.platform.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ScreenUtils;
import com.baidu.platformsdk.utils.ToastUtils;
import com.bridetra.platform.DKPlatformInternal;
import com.bridetra.platform.controllermanager.BridgeInterface;
import com.bridetra.platform.controllermanager.EventType;
import com.bridetra.platform.controllermanager.ViewType;
import com.bridetra.platform.floatview.DKFloatReservedWebView;
import com.bridetra.platform.floatview.DKFloatWebView;
import com.bridetra.platform.net.INetListener;
import com.bridetra.platform.net.NetManager;
import com.bridetra.platform.netresponse.BaseResult;
import com.bridetra.platform.netresponse.UploadResult;
import com.bridetra.platform.util.Constants;
import com.bridetra.platform.util.MyLogger;
import com.bridetra.platform.util.Utils;
import com.bridetra.platform.view.DKBaseView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Stack;

import org.json.JSONException;

/**
 * Implements BridgeInterface so outside code can drive its views, and INetListener to receive the
 * upload result.
 */
@SuppressLint("SimpleDateFormat")
public class DKContainerActivity extends FragmentActivity implements BridgeInterface, INetListener {
	private static final String TAG = "DKContainerActivity";
	
	private static MyLogger mLogger = MyLogger.getLogger(DKContainerActivity.class.getName());
	/**
	 * Views in display order; the top entry is the one currently attached to mViewContainer.
	 */
	private Stack<DKBaseView> mViewStack;
	/**
	 * The only parent of the displayed view; every switch removes all children before adding one.
	 */
	private RelativeLayout mViewContainer;
	/**
	 * Set by onUICommand for every event other than going back.
	 */
	private int mViewId;
	/**
	 * Most recently created view from initView; each lifecycle callback below is forwarded to it.
	 */
	private DKBaseView mBaseView = null;
	/**关闭activity用到的广播变量*/
	private static String  action = "com.bridetra.close";
	/**关闭activity用到的广播*/
	private CloseReceiver closeReceiver;
	
	/**上传游戏图片使用的广播常量*/
	private static String  uploadAction = "com.bridetra.uploadimg";
	/**上传游戏图片用到的广播*/
	private UploadBroadcastReceiver uploadReceiver;
	/**照相保存到地址*/
	private static final File PHOTO_DIR = new File(Utils.UPLOAD_DIR);
	/**
	 * Holds the decoded image between the two decode passes in zoomPic and the JPEG write.
	 */
	private Bitmap mBitmap;
	/**
	 * First the camera output file, then after zoomPic the compressed tmp.jpg that uploadImg
	 * sends.
	 */
	private File mCurrentPhotoFile;// 照相机拍照得到的图片 
	/**上传图片使用的url*/
	private String url;
	/**
	 * JSON from the upload broadcast, sent with the image; url and json must both be non-null for
	 * uploadImg to send.
	 */
	private String json;
	private boolean isRegist = false;
	
	/**
	 * Static handle to the latest created instance, set at the end of onCreate.
	 */
	public static Context dkContainerContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLogger.getLogger(TAG).e("onCreate");
		super.onCreate(savedInstanceState);
		this.setContentView(ResourceHelper.getLayoutId(this, "dk_container"));
		mViewContainer = (RelativeLayout) findViewById(ResourceHelper.getId(this, "dk_viewcontainer"));
		mViewStack = new Stack<DKBaseView>();
		
		// The view type comes from sdk_view_id matched against ViewType values; if neither type
		// matches and function_code is not 10001, no view is added and the container stays empty.
		int viewId = this.getIntent().getIntExtra("sdk_view_id", 0);
		this.getIntent().getIntExtra("auto_login_state", 0);
		if (ViewType.VT_FloatView.getValue() == viewId) {
			String operateUrl = getIntent().getStringExtra("dk_operate_url");
			initView(ViewType.VT_FloatView, operateUrl);
		} else if (ViewType.VT_FloatReservedView.getValue() == viewId) {
			String operateUrl = getIntent().getStringExtra("dk_operate_url");
			initView(ViewType.VT_FloatReservedView, operateUrl);
		} else if (this.getIntent().getIntExtra("function_code", 0) == 10001) {
			initView(ViewType.VT_FloatReservedView, getIntent().getStringExtra("dk_operate_url"));
		}
		
		// Stretches the window to fill the screen whatever size the layout resource declares.
		this.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		registerCloseReceiver();
		registerUploadReceiver();
		dkContainerContext = this;
		// Registers this activity as UI controller; onDestroy removes it again.
		DKPlatformInternal.getInstance().getControllerManager().setUIController(this);
	}

	/**
	 * Going back shows the second-from-top view and pops the top, so the stack and the container
	 * stay in step; with one view or none nothing changes.
	 */
	@Override
	public void onUICommand(ViewType viewType, EventType event, Object obj, int viewId) {
		if (EventType.ET_BackToLastView == event) {
			mLogger.d(mViewStack.toString());
			DKBaseView view = findPenultView();
			if(view != null){
				mViewContainer.removeAllViews();
				mViewContainer.addView(view.getView());
				popView();
			}
			mLogger.d(mViewStack.toString());
		} else {
			mViewId = viewId;
		}
	}

	/**
	 * Other view types leave mBaseView unchanged, so the previous view is re-added if one exists.
	 */
	@Override
	public void initView(ViewType viewType, Object data) {
		switch (viewType) {
			case VT_FloatView:
				mBaseView =  new DKFloatWebView(this);
				break;
			case VT_FloatReservedView:
				mBaseView =  new DKFloatReservedWebView(this);
				break;
		}
		if(mBaseView!=null)
			addView(data, mBaseView);
	}

	/**
	 * Initialises the view with its data before attaching it full size and pushing it, making it
	 * the new top of the stack.
	 */
	public void addView(Object data, DKBaseView view) {
		view.initWithData(data);
		mViewContainer.removeAllViews();
		mViewContainer.addView(view.getView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		pushView(view);
	}

	/**
	 * Views are found by hash code, so viewId must be the hashCode of a stacked view; zero or
	 * negative ids are ignored.
	 */
	@Override
	public void updateView(EventType event, Object data, int viewId) {
		if (viewId <= 0)
			return;

		DKBaseView view = findStackViewById(viewId);
		if (view != null)
			view.updateWithData(event, data);
		else
			mLogger.d("update view failed because couldn't find view by viewid");
	}

	/**
	 * Receivers and the controller registration are dropped before the view is destroyed and the
	 * stack emptied.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceivers();
		DKPlatformInternal.getInstance().getControllerManager().removeUIController(this);
		
		if(mBaseView!=null)
			mBaseView.onDestroy();
		mLogger.d("onDestroy");
		clearViewStack();
	}

	/**
	 * Hides the soft keyboard before the view pauses.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		hideKeyBoard();
		
		if(mBaseView!=null)
			mBaseView.onPause();
		mLogger.d("onPause");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if(mBaseView!=null)
			mBaseView.onRestart();
		mLogger.d("onRestart");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if(mBaseView!=null)
			mBaseView.onResume();
		mLogger.d("onResume");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if(mBaseView!=null)
			mBaseView.onStart();
		mLogger.d("onStart");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if(mBaseView!=null)
			mBaseView.onStop();
		hideKeyBoard();
		mLogger.d("onStop");
	}

	/**
	 * Back inside a DKFloatWebView is handed to that view and consumed, so it never leaves the
	 * activity from here; otherwise with two or more stacked views it returns to the previous
	 * view, and with one it falls through to the default behaviour.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			//在webview中，不能直接退到后面的activity中。
			if(mBaseView instanceof DKFloatWebView){
				((DKFloatWebView) mBaseView).back();
				return true;
			}else if(mViewStack.size()>1){
				DKBaseView lastView = findLastView();
				this.onUICommand(lastView.getViewType(),EventType.ET_BackToLastView,null,lastView.getViewId());
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Linear search from the bottom of the stack; the first view whose hashCode equals viewId
	 * wins.
	 */
	private DKBaseView findStackViewById(final int viewId) {
		for(DKBaseView view : mViewStack){
			if(view.hashCode() == viewId)
				return view;
		}
		return null;
	}

	// 弹出栈
	private void popView() {
		mViewStack.pop();
	}

	// 压入栈
	private void pushView(DKBaseView view) {
		mViewStack.push(view);
	}

	public void clearViewStack() {
		while (!mViewStack.isEmpty()) {
			mViewStack.pop();
		}
	}

	public int getViewCount() {
		return mViewStack.size();
	}
	
	/**
	 * Returns null unless at least two views are stacked, e.g. with three views it returns index
	 * 1.
	 */
	private DKBaseView findPenultView(){
		int size = mViewStack.size();
		DKBaseView view = null;
		if(size>1){
			view = mViewStack.get(size-2);
		}
		return view;
	}
	
	private DKBaseView findLastView(){
		int size = mViewStack.size();
		DKBaseView view = null;
		if(size>0){
			view = mViewStack.get(size-1);
		}
		return view;
	}

	/**
	 * Does nothing when no view has focus, since there is then no window token to hide the
	 * keyboard from.
	 */
	public void hideKeyBoard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null){
			View currFocus = getCurrentFocus();
			if(currFocus != null){
				imm.hideSoftInputFromWindow(currFocus.getApplicationWindowToken(), 0);
			}
		}
	}
	/**
	 * 注册广播接收器
	 */
	private void registerUploadReceiver(){
		uploadReceiver = new UploadBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(uploadAction);
		// Registered as not exported, so other apps cannot deliver this action to it.
		this.registerReceiver(uploadReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
	}
	
	/**
	 * 注销广播接收器
	 */
	private void unregisterReceivers(){
		if(null != uploadReceiver){
			this.unregisterReceiver(uploadReceiver);
		}
		if(null != closeReceiver){
			this.unregisterReceiver(closeReceiver);
		}
	}
	/**
	 * 注册关闭当前activity的广播接收器
	 */
	private void registerCloseReceiver() {
		// Any broadcast with the close action finishes this activity.
		closeReceiver = new CloseReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(action);
		this.registerReceiver(closeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
	}
	 
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	/**当游戏客户端需要上传图片的时候调用*/
	public class UploadBroadcastReceiver extends BroadcastReceiver
	{
		/**
		 * Labels are looked up once, when the receiver is built in onCreate, through resource
		 * names rather than R constants.
		 */
		String select_image = getResources().getString(ResourceHelper.getStringId(DKContainerActivity.this,"dk_upload_select_image"));
		String from_camera = getResources().getString(ResourceHelper.getStringId(DKContainerActivity.this,"dk_upload_from_camera"));
		String from_photo = getResources().getString(ResourceHelper.getStringId(DKContainerActivity.this,"dk_upload_from_photo"));
		String dk_cancel = getResources().getString(ResourceHelper.getStringId(DKContainerActivity.this,"dk_cancel"));
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(null != intent){
				url = intent.getStringExtra("upload_url");
				json = intent.getStringExtra("json");
			}
			// Item 0 starts the camera and item 1 the gallery; the cancel button only closes the
			// dialog.
			new AlertDialog.Builder(DKContainerActivity.this)
			.setTitle(select_image)
			.setItems(new String[] { from_camera, from_photo },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case 0:
										getPicFromCamera();
										break;
									case 1:
										getPicFromPhoto();
										break;
									}
								}
							}).setNegativeButton(dk_cancel, null).show();
			
		}
	}
	/** 拍照获取图片*/
	private void getPicFromCamera() {
		// Without mounted external storage nothing happens and no dialog result arrives.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			PHOTO_DIR.mkdir();
			// mkdir creates only the last directory level, so the parent of PHOTO_DIR must already
			// exist.
			mCurrentPhotoFile = new File(PHOTO_DIR,getPhotoFileName());
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Log.i("gp", Uri.fromFile(mCurrentPhotoFile).toString());
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(mCurrentPhotoFile));
			// Request code 0 tells onActivityResult that the image is in mCurrentPhotoFile rather
			// than in the result intent.
			startActivityForResult(intent, 0);
		}
	}
	/** 从图库获取图片*/
	private void getPicFromPhoto() {
		Intent intent;
		try {
			intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			// Request code 1 marks a gallery pick whose URI arrives in the result intent; if
			// starting the picker throws, nothing is shown.
			startActivityForResult(intent, 1);
		} catch (Exception e) {
		}
	}
	/**按当前时间生成图片文件名
	 * @return photoFileName
	 * */ 
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		// Quoted text is literal, so the name is tmp, an underscore, eight date digits, an
		// underscore, six time digits, then .jpg.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'tmp'_yyyyMMdd_HHmmss");
		return dateFormat.format(date) + ".jpg";
	}
	
	/**拍照上传、获取相册上传 后处理的图片
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed pickers end here, so nothing is uploaded.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 0:
			if (mCurrentPhotoFile != null) {
				zoomPic(Uri.fromFile(mCurrentPhotoFile));
			}
			break;
		case 1:
			// A gallery result carries the picked image as the intent's data URI.
			Uri originalUri = data.getData();
			if (originalUri != null) {
				zoomPic(originalUri);
			}
			break;
		default:
			break;

		}
	}
	/**上传图片*/
	private void uploadImg() {
		// url and json come only from the upload broadcast, so without it no request is sent.
		if (url != null && json != null) {
			try {
				Utils.jsonToMap(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Method id 105 and form field Filedata go with the file; the reply arrives in
			// onNetResponse or onNetResponseErr.
			NetManager.getHttpConnect().uploadRequest(url, 105, json,
					"Filedata", mCurrentPhotoFile, this);
			
		}
	}
	@Override
	public void onNetResponse(int methodId, BaseResult result, int extra) {
		// Assumes every reply passed here is an UploadResult; a non-null error string is handed to
		// the web view only if it is a DKFloatWebView.
		UploadResult response = (UploadResult) result;
		if (null != response.getErrorString() && mBaseView instanceof DKFloatWebView) {// 上传图片的返回信息
			((DKFloatWebView) mBaseView).uploadCallback(response.getErrorString());
		}
	}
	@Override
	public void onNetResponseErr(int methodId, int errorCode, int extra,
			String message) {
		// Any network error, whatever its code, shows the same fixed toast.
		ToastUtils.showToast(this, "图片上传失败！");
	}
	/**关闭当前activity时的广播接收器*/
	public class CloseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Finishes the outer activity, not the receiver.
			DKContainerActivity.this.finish();
		}
	}
	/** 把图片放到SD卡中以便于上传
	 * @param uri  图片所在的uri
	 * 图片长边超过屏幕时按比例缩小，否则像素数超过50万时缩小为1/4
	 * */
	private void zoomPic(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds only the size is read into outWidth and outHeight and no
			// pixels are allocated, so the first decode returns null.
			options.inJustDecodeBounds = true;
			InputStream in = this.getContentResolver().openInputStream(uri);
			mBitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			int old_bmp_height = options.outHeight;
			int old_bmp_width = options.outWidth;
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();

			// For a 4000x3000 landscape image on a 1080-wide display: 4000/1080 is 3 in integer
			// division, times 4 gives 12; a 600x900 portrait image on a 1920-high display fits,
			// but is 540 kilopixels, over 500, so gives 4. Square images keep 1.
			options.inSampleSize = 1;
			int kiloPixels = (old_bmp_height * old_bmp_width) / 1000;
			if (old_bmp_width > old_bmp_height) {
				if (old_bmp_width > width) {
					options.inSampleSize = (old_bmp_width / width) * 4;
				} else if (kiloPixels > 500) {
					options.inSampleSize = 4;
				}
			} else if (old_bmp_width < old_bmp_height) {
				if (old_bmp_height > height) {
					options.inSampleSize = (old_bmp_height / height) * 4;
				} else if (kiloPixels > 500) {
					options.inSampleSize = 4;
				}
			}
			// The stream was consumed by the bounds pass, so it is reopened for the real decode
			// with the chosen sample size.
			options.inJustDecodeBounds = false;

			in = this.getContentResolver().openInputStream(uri);
			mBitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			System.gc();
			if (mBitmap != null) {

				PHOTO_DIR.mkdir();
				// Each processed image overwrites the same tmp.jpg, and mCurrentPhotoFile now
				// points at it so uploadImg sends the compressed copy.
				mCurrentPhotoFile = new File(PHOTO_DIR, "tmp.jpg");
				if(mCurrentPhotoFile.exists()){
					mCurrentPhotoFile.delete();
				}
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(mCurrentPhotoFile);
					// JPEG at quality 50; if compress reports failure, the exception ends the
					// method before any upload.
					if (!mBitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos))
						throw new IOException("image not written");
					fos.flush();
					fos.close();
				} catch (Exception e) {
					if (fos != null)
						fos.close();
					return;
				}
				// Runs only once the file is fully written and closed; an exception from opening
				// or decoding also ends the method, without an upload or a message.
				uploadImg();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Caches screen size in Constants on first use, then fills the width in portrait and in
	 * landscape sets the window width to the screen height.
	 */
	private void setOrientation(Configuration newConfig) {
		if(Constants.screen_height == 0){
			Constants.screen_height = ScreenUtils.getScreenHeight(this);
		}
		if(Constants.screen_width == 0){
			Constants.screen_width = ScreenUtils.getScreenWidth(this);
		}
		Log.i("setOrientation", "width = " + Constants.screen_width
				+ "-----height = " + Constants.screen_height);
		// Portrait means width below height; equal sides take the landscape branch.
		if (Constants.screen_width < Constants.screen_height){
			LayoutParams lp = getWindow().getAttributes();
			if (lp == null) {
				lp = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
			} else {
				lp.width = LayoutParams.MATCH_PARENT;
			}
			getWindow().setAttributes(lp);
		}
		else {
			LayoutParams lp = getWindow().getAttributes();
			int height = Constants.screen_height;
			if (lp == null) {
				lp = new LayoutParams(height, LayoutParams.MATCH_PARENT);
			} else {
				lp.width = height;
			}
			getWindow().setAttributes(lp);
		}
	}

	@Override
	public void onDownLoadProgressCurSize(long curSize, long totalSize, int downId) {
		
	}

	@Override
	public void onDownLoadStatus(DownLoadStatus status, int downId) {
		
	}

	@Override
	public void onError(EventType event, int errCode, int extra) {
		
	}
}
