/*
 * Runs the download page for the WanKe client: it inflates a hint layout, starts
 * LoginDownloadManager with the configured download URL, and shows a percentage and a looping
 * animation while bytes arrive. The manager's listener and result callback write progress into
 * DownloadHandler's progress field. The handler polls that field every 200 ms and switches the
 * page to its finished state once it reaches 1. A failed download cancels everything and resets
 * the page to its hint layout with a toast, while createView chooses between installing an already
 * saved APK and starting a fresh download.
 */
package com.baidu.platformsdk.account.controller;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.platformsdk.account.download.LoginDownloadManager;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.controller.ViewController;
import com.baidu.platformsdk.protocol.ConstantSetting;
import com.baidu.platformsdk.utils.ScreenUtils;
import com.baidu.platformsdk.utils.ToastUtils;
import com.baidu.platformsdk.wxpay.IPayCallback;
import com.bridetra.platform.kwdownload.utils.PackageUtil;

import java.lang.ref.WeakReference;

public class LoginWanKeDownloadController {

	private ImageView wanKeIcon;
	private FrameLayout hintLayout;
	private TextView hintText;
	private TextView progressText ;
	private ImageView animView;
	private View rootView;
	private Animation loadingAnim;
	private DownloadHandler downloadHandler;
	private final ViewController controller;
	private final boolean autoStart;
	private AnimationDrawable downloadAnim;
	private TextView statusText;
	private LoginDownloadManager downloadManager;

	public LoginWanKeDownloadController(ViewController controller, boolean autoStart) {
		this.controller = controller;
		this.autoStart = autoStart;
		initViews(false);
	}

	private void initViews(boolean isOnLoginPage) {
		Context context = controller.getContext();
		rootView = LayoutInflater.from(context).inflate(
				ResourceHelper.getLayoutId(context, "bdp_controller_account_login_wanke_download"),
				null);
		hintText = (TextView) rootView.findViewById(ResourceHelper.getId(context, "tv_hint"));
		progressText = (TextView) rootView.findViewById(ResourceHelper.getId(context, "tv_progress"));
		hintLayout = (FrameLayout) rootView.findViewById(ResourceHelper.getId(context, "fl_hint"));
		wanKeIcon = (ImageView) rootView.findViewById(ResourceHelper.getId(context, "iv_wk_ic"));
		animView = (ImageView) rootView.findViewById(ResourceHelper.getId(context, "iv_anim"));
		// Freshly found views are put straight into the idle hint state for the given page.
		updateLayout(isOnLoginPage);
	}

	private void updateLayout(boolean isOnLoginPage) {
		// Resets to the idle state: hint shown, progress and animation hidden. On the login page
		// the hint box is hidden and the icon is 72 dp square; elsewhere the hint box shows and
		// the icon is 65 dp.
		progressText.setVisibility(View.GONE);
		hintText.setVisibility(View.VISIBLE);
		if (controller != null) {
			hintText.setText(ResourceHelper.getStringId(controller.getContext(),
					"bdp_login_wk_download_hint"));
		}
		animView.setVisibility(View.GONE);
		if (isOnLoginPage) {
			hintLayout.setVisibility(View.GONE);
			ViewGroup.LayoutParams lp = wanKeIcon.getLayoutParams();
			if (controller != null) {
				lp.width = lp.height = ScreenUtils.dp2px(controller.getContext(), 72);
			}
			wanKeIcon.setLayoutParams(lp);
		} else {
			hintLayout.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams lp = wanKeIcon.getLayoutParams();
			if (controller != null) {
				lp.width = lp.height = ScreenUtils.dp2px(controller.getContext(), 65);
			}
			wanKeIcon.setLayoutParams(lp);
		}
	}

	private void setProgressText(String progress) {
		if (progressText != null) {
			progressText.setText(progress);
		}
	}

	private void showDownloadComplete() {
		if (hintText != null && controller != null) {
			hintText.setText(ResourceHelper.getStringId(controller.getContext(), "bdp_account_download_succeed"));
			hintText.setVisibility(View.VISIBLE);
		}
		if (progressText != null) {
			progressText.setVisibility(View.GONE);
		}
		// The done image is applied only after prepareAnimation has created loadingAnim, which is
		// why createView prepares it before calling here; clearAnimation stops the spin first.
		if (animView != null & loadingAnim != null) {
			if (controller != null) {
				animView.clearAnimation();
				animView.setBackgroundResource(ResourceHelper.getDrawableId(controller.getContext(),
						"bdp_login_wk_download_ok"));
			}
		}
	}


	private void prepareAnimation() {
		if (loadingAnim == null) {
			// The animation is loaded once and reused, and a linear interpolator keeps its speed
			// constant through each cycle.
			loadingAnim = AnimationUtils.loadAnimation(controller.getContext(),
					ResourceHelper.getAnimId(controller.getContext(), "download_wk_anim"));
			LinearInterpolator linearInterpolator = new LinearInterpolator();
			loadingAnim.setInterpolator(linearInterpolator);
		}
	}

	public void startDownload() {
		// The page switches from the hint to a 0% label with the running animation.
		if (progressText != null && controller != null && animView != null) {
			progressText.setText("0%");
			progressText.setVisibility(View.VISIBLE);
			hintText.setVisibility(View.INVISIBLE);
			animView.setVisibility(View.VISIBLE);
			prepareAnimation();
			animView.startAnimation(loadingAnim);
		}
		// Pending polls from an earlier download are dropped before a new handler replaces this
		// one.
		if (downloadHandler != null) {
			downloadHandler.removeCallbacksAndMessages(null);
		}
		downloadHandler = new DownloadHandler(this);
		downloadHandler.sendEmptyMessageDelayed(DownloadHandler.REFRESH_PROGRESS, DownloadHandler.REFRESH_INTERVAL);
		// The callbacks write to this local handler, so a later startDownload cannot send this
		// download's progress to the new handler.
		final DownloadHandler progressHandler = downloadHandler;
		downloadManager = new LoginDownloadManager(controller.getContext(),
				new LoginDownloadManager.OnProgressListener() {
					@Override
					public void onProgress(long downloaded, long total) {
						// A total of zero or less is ignored rather than divided by. For example,
						// 512 of 2048 bytes gives 0.25 and the label 25%.
						if (total > 0) {
							progressHandler.progress = (double) downloaded / total;
							setProgressText((int) (progressHandler.progress * 100) + "%");
						}
					}
				});
		downloadManager.startWkDownload(ConstantSetting.getInstance().getWkDownloadUrl(), new IPayCallback() {
			@Override
			public void onCallback(int status, String desc) {
				if (status == 0) {
					// Success forces progress to 1, and the next poll turns that into the finished
					// state.
					progressHandler.progress = 1;
				} else {
					// On failure the transfer and polling stop, the page returns to the hint
					// layout and the description is shown as a long toast.
					cancelDownload();
					updateLayout(false);
					ToastUtils.showLongToast(controller.getContext(), desc);
				}
			}
		});
	}

	/**
	 * The download page: the finished state when the APK is already saved, else a new download.
	 */
	public View createView(Boolean apkAlreadyDownloaded) {
		View view = getView(false);
		if (apkAlreadyDownloaded) {
			prepareAnimation();
			animView.setVisibility(View.VISIBLE);
			showDownloadComplete();
			// The saved APK goes straight to the installer without a new download.
			PackageUtil.installApk(controller.getContext(), LoginDownloadManager.getWkSavePath(), null);
		} else {
			startDownload();
		}
		return view;
	}

	public void cancelDownload() {
		// Stops the transfer, any pending polls and the spinning animation; the labels are left as
		// they are.
		if (downloadManager != null) {
			downloadManager.cancel();
		}
		if (downloadHandler != null) {
			downloadHandler.removeCallbacksAndMessages(null);
		}
		if (animView != null) {
			animView.clearAnimation();
		}
	}

	public View getView(boolean isOnLoginPage) {
		// The first call inflates the view; later calls keep the same views and reapply the layout
		// for the given page.
		if (rootView == null) {
			initViews(isOnLoginPage);
		} else {
			updateLayout(isOnLoginPage);
		}
		return rootView;
	}

	private static class DownloadHandler extends Handler {

		private static final int REFRESH_PROGRESS = 1;
		private static final int REFRESH_INTERVAL = 200;
		/**
		 * A weak reference lets the controller be collected while delayed messages are still
		 * queued; once it is cleared, polling stops.
		 */
		private final WeakReference<LoginWanKeDownloadController> controllerRef;
		/**
		 * Fraction done, from 0 to 1, written by the download callbacks and read on each poll.
		 */
		private double progress;

		public DownloadHandler(LoginWanKeDownloadController controller) {
			controllerRef = new WeakReference<LoginWanKeDownloadController>(controller);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (controllerRef == null || controllerRef.get() == null) {
				return;
			}
			// The next poll is queued before the check so polling continues. Once progress reaches
			// 1, removeCallbacksAndMessages drops that queued poll, so the finished state is shown
			// once.
			sendEmptyMessageDelayed(REFRESH_PROGRESS, REFRESH_INTERVAL);
			LoginWanKeDownloadController controller = controllerRef.get();
			// The download manager raises progress as bytes arrive; 1 is the finished file.
			if (progress >= 1) {
				removeCallbacksAndMessages(null);
				controller.showDownloadComplete();
			}
		}

	}

}
