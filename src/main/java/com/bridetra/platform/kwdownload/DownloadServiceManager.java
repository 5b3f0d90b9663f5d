/*
 * Keeps one process-wide DownloadServiceManager that binds to DownloadService and hands it out
 * together with a MessagePump. init must run first: it stores the Application, creates the pump
 * and starts an asynchronous bind with auto-create. Once the connection comes up, the service is
 * taken from its binder and asked to resume its tasks. Until that callback arrives,
 * getDownloadService returns null.
 */
package com.bridetra.platform.kwdownload;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.bridetra.platform.download.DownloadService;
import com.bridetra.platform.kwdownload.message.MessagePump;
import com.bridetra.platform.ui.DownloadManagerActivity;

public class DownloadServiceManager {

	public static boolean downloadNetWorkDialogShow = false;

	public Application getApplication() {
		return application;
	}

	private DownloadService mDownloadService;

	private ServiceConnection mServiceConnection;

	private Application application;

	public static final int REQUESTCODE_STORAGE = 1003;

	PermissionListener mlistener;

	public interface PermissionListener {
		void permissCallback();
	}

	private DownloadServiceManager() {
	}

	/**
	 * The holder class is initialized only on the first call, so the instance is created lazily
	 * and only once.
	 */
	public static DownloadServiceManager getInstance() {
		return DownloadServiceManagerInstance.instance;
	}

	private static class DownloadServiceManagerInstance {
		static final DownloadServiceManager instance = new DownloadServiceManager();
	}

	private MessagePump mMessagePump;

	/**
	 * Must come before the other calls, since binding and resuming use the stored Application.
	 */
	public void init(Application application) {
		this.application = application;
		mMessagePump = new MessagePump();
		bindDownloadService();
	}

	private void bindDownloadService() {
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Cleared so callers see null while the service is gone.
				mDownloadService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				try {
					// Only a DownloadService.Binder is accepted; any other binder leaves the
					// service null, and failures while resuming are printed and ignored.
					if (service instanceof DownloadService.Binder) {
						mDownloadService = ((DownloadService.Binder) service).getDownloadService();
						mDownloadService.initResumeTask(getApplication());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};

		application.bindService(new Intent(application, DownloadService.class),
				mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	private void unBindService() {
		application.unbindService(mServiceConnection);
	}

	public MessagePump getMessagePump() {
		if ( mMessagePump == null ) {
			mMessagePump = new MessagePump() ;
		}
		return mMessagePump ;
	}

	public DownloadService getDownloadService() {
		// Binds only when no connection object exists yet; the result stays null until
		// onServiceConnected has run.
		if ( mServiceConnection == null ) {
			bindDownloadService();
		}
		return mDownloadService ;
	}

	/** Opens the download manager screen. */
	public void startDownloadManagerActivity(Activity activity) {
		activity.startActivity(new Intent(activity, DownloadManagerActivity.class));
	}
}
