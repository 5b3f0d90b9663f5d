/*
 * Shows one row of a download list: setDownloadEntity fetches the current record for the entity's
 * game id from the shared download service, maps its stored status to a view status, and
 * setButtonUI shows the matching controls. While attached, the view listens for broadcast
 * download, install and network messages, and it changes its controls only for messages about its
 * own game id or package name. Taps on the status icon or button pause, resume, install or open
 * through the service and PackageUtil. Tapping the row toggles a cancel strip, whose text opens a
 * confirmation dialog that cancels the task. mStatus is the state the click handlers read, and it
 * is written only by setDownloadEntity and setButtonUI.
 */
package com.bridetra.platform.kwdownload.weight;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.LogUtils;
import com.baidu.platformsdk.utils.NetworkUtils;
import com.baidu.platformsdk.utils.ToastUtils;
import com.baidu.platformsdk.widget.ConfirmDialog;
import com.bridetra.platform.download.DownloadService;
import com.bridetra.platform.kwdownload.DownloadRecord;
import com.bridetra.platform.kwdownload.DownloadServiceManager;
import com.bridetra.platform.kwdownload.bean.DownloadEntity;
import com.bridetra.platform.kwdownload.message.Message;
import com.bridetra.platform.kwdownload.message.MessageCallback;
import com.bridetra.platform.kwdownload.message.MessageHelper;
import com.bridetra.platform.kwdownload.message.MessageType;
import com.bridetra.platform.kwdownload.utils.FileUtil;
import com.bridetra.platform.kwdownload.utils.PackageUtil;
import com.squareup.picasso.Picasso;

import java.io.File;

public class DownloadingView extends LinearLayout implements MessageCallback {

    /**
     * Stays null until setDownloadEntity runs, so the click handlers and the network message
     * branches check it before use.
     */
    private DownloadService mDownloadService;
    protected File mFile;
    /**
     * Starts at 1, which matches none of the STATUS_ constants. Until a record is bound, both
     * click switches fall through to their default case and do nothing.
     */
    private int mStatus = 1;
    private TextView mTitle;
    private TextView progressText;
    private TextView mDownloadCancel;
    private TextView percentText;
    /**
     * Holds the package name from the most recent PACKAGE_INSTALL message, including messages
     * about other packages.
     */
    private String mPkg;
    private ProgressBar progressBar;
    private Context mContext;
    /**
     * Replaced by the record carried in each DOWNLOAD_DOWNLOADING message for this game, so
     * progress text always reads the latest lengths and speed.
     */
    private DownloadRecord mDownloadRecord;
    private Button btnDownloadStatus;
    private ImageView ivDownloadStatus;
    private ImageView mImageView;

    private TextView tvDownloadStatus;
    /**
     * A new helper is created on every attach, so a row that is detached and attached again
     * registers with a fresh one.
     */
    private MessageHelper mMessageHelper;

    /**
     * Hidden or shown by tapping the row, and hidden again by tapping the strip itself.
     */
    private RelativeLayout mLlDownloadActionCancel;

    private LinearLayout mLlAction;
    public DownloadingView(Context context) {
        this(context, null);
    }

    public DownloadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so init runs once per instance and every child view
     * exists before setDownloadEntity is called.
     */
    public DownloadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        init();
    }

    /**
     * The downloadEntity argument must be non-null, because it is dereferenced even when the
     * service is missing. Only the game id is taken from the entity's record; the record itself is
     * reloaded from the service. If the service or the entity's record is null, mDownloadRecord
     * keeps whatever it already held.
     */
    public void setDownloadEntity(DownloadEntity downloadEntity) {
        mDownloadService = DownloadServiceManager.getInstance().getDownloadService();
        if (mDownloadService != null && downloadEntity.getDownloadRecord() != null) {
            mDownloadRecord = mDownloadService.getDownloadRecordById(downloadEntity
                    .getDownloadRecord().getGameId());

        }
        if (mDownloadRecord != null) {
            // Picasso loads the icon asynchronously, so the image may appear after the rest of the
            // row is filled in.
            Picasso.with(getContext()).load(mDownloadRecord.getIconUrl()).into(mImageView);
            // Fills the progress bar and texts from the fetched lengths. For a waiting record,
            // setButtonUI then overwrites the percent text with the waiting label.
            setProgress();

            mTitle.setText(mDownloadRecord.getGameName());
            // record status: 0 prepare, 1 downloading, 2 paused, 3 finished, 4 broken
            int status = mDownloadRecord.getStatus();
            // A stored status outside 0 to 4 leaves mStatus unchanged, and setButtonUI then hits
            // its default case, so the controls keep their current look.
            if (status == 0)
                mStatus = DownloadingView.STATUS_WAITING;
            else if (status == 1)
                mStatus = DownloadingView.STATUS_DOWNLOADING;
            else if (status == 4)
                mStatus = DownloadingView.STATUS_DOWNLOAD_ERR;
            else if (status == 2)
                mStatus = DownloadingView.STATUS_PAUSE;
            else if (status == 3) {

                // For a finished record, checkInstalledVersion supplies the view status directly, so it
                // must return one of the STATUS_ values, such as STATUS_INSTALL or STATUS_OPEN,
                // for the switches below to act on it.
                mStatus = PackageUtil.checkInstalledVersion(getContext(), mDownloadRecord.getPackageName(), mDownloadRecord.getVersionCode());
            }
            // When NetworkUtils.isNetworkAvailable(context) is false, a downloading record is shown as paused instead.
            if (mStatus == STATUS_DOWNLOADING && !NetworkUtils.isNetworkAvailable(getContext())) {
                mStatus = DownloadingView.STATUS_PAUSE;

            }

            setButtonUI(mStatus);
        }
        // Runs even when no record was found.
        optShow(downloadEntity.isOptFlag());
    }

    /**
     * Inflates the row layout and looks up every child by resource name through ResourceHelper. A
     * renamed layout id makes findViewById return null here, and the listener setup below would
     * then fail.
     */
    private void init() {

        // Passing this view as the root attaches the inflated children directly to this
        // LinearLayout, so the findViewById calls below search inside it.
        LayoutInflater.from(getContext()).inflate(
                ResourceHelper.getLayoutId(getContext(), "dk_download_list_item"), this);
        progressBar = (ProgressBar) findViewById(ResourceHelper.getId(getContext(),
                "manager_activity_download_list_item_progress"));
        progressText = (TextView) findViewById(ResourceHelper.getId(getContext(),
                "manager_activity_download_list_item_text_progress"));
        percentText = (TextView) findViewById(ResourceHelper.getId(getContext(),
                "manager_activity_download_list_item_text_percent"));
        mLlAction = (LinearLayout) findViewById(ResourceHelper
                .getId(getContext(), "download_item_action_layout"));
        ivDownloadStatus = (ImageView) findViewById(ResourceHelper
                .getId(getContext(), "download_item_action_iv"));
        tvDownloadStatus = (TextView) findViewById(ResourceHelper
                .getId(getContext(), "download_item_action_tv"));

        btnDownloadStatus = (Button) findViewById(ResourceHelper.getId(getContext(), "btn_game_download_text"));
        mImageView = (ImageView) findViewById(ResourceHelper.getId(getContext(),
                "manager_activity_download_list_item_icon"));
        mTitle = (TextView) findViewById(ResourceHelper.getId(getContext(),
                "manager_activity_download_list_item_name"));
        mLlDownloadActionCancel = (RelativeLayout) findViewById(ResourceHelper
                .getId(getContext(), "download_item_action_cancel"));

        mDownloadCancel = (TextView) findViewById(ResourceHelper.getId(getContext(), "download_item_action_cancel_textview"));
        // The cancel label is set here in code rather than taken from a string resource.
        mDownloadCancel.setText("取消下载");
        // Hides the strip only once a record is bound; before that, taps on the strip leave it
        // visible.
        mLlDownloadActionCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDownloadService == null || mDownloadRecord == null) {
                    return;
                }
                mLlDownloadActionCancel.setVisibility(GONE);
            }
        });
        // Opens the delete dialog only when a service and a record are both present, because the
        // dialog's confirm button uses them.
        mDownloadCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDownloadService == null || mDownloadRecord == null) {
                    return;
                }
                showDeleteConfirmDialog();
            }
        });

        // setButtonUI makes this button visible only in the install and open states, so only those
        // two cases act. The other cases are empty.
        btnDownloadStatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mStatus) {
                    case STATUS_DOWNLOADING:

                        break;
                    case STATUS_PAUSE:

                        break;
                    case STATUS_WAITING:

                        break;
                    case STATUS_DOWNLOAD_ERR:

                        break;
                    case STATUS_INSTALL:
                        // When the path is set but the file is gone, the task is removed by
                        // package name and a toast is shown. An empty path skips this check and
                        // goes straight to installApk.
                        if (!TextUtils.isEmpty(mDownloadRecord.getFileDestPath())) {
                            File file = new File(mDownloadRecord.getFileDestPath());
                            if (!file.exists()) {
                                mDownloadService.removeDownloadTask(mDownloadRecord
                                        .getPackageName());
                                ToastUtils.showToast(getContext(), "文件不存在");
                                return;
                            }
                        }
                        PackageUtil.installApk(getContext(),
                                mDownloadRecord.getFileDestPath(), mDownloadRecord);
                        break;
                    case STATUS_OPEN:
                        PackageUtil.startApp(getContext(), mDownloadRecord.getPackageName());
                        break;
                    default:
                        break;
                }
            }
        });
        // Works as a toggle. Downloading pauses by game id, while paused or failed resumes with
        // the whole record, and waiting does nothing. mStatus is not changed here; the row updates
        // when the matching DOWNLOAD_ message arrives.
        ivDownloadStatus.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View v) {
                if (mDownloadService == null || mDownloadRecord == null) {

                    return;
                }
                switch (mStatus) {
                    case STATUS_DOWNLOADING:

                        mDownloadService.pauseDownloadTask(mDownloadRecord.getGameId());
                        break;
                    case STATUS_PAUSE:

                        mDownloadService.resumeDownloadTask(getContext(), mDownloadRecord);

                        break;
                    case STATUS_WAITING:

                        break;
                    case STATUS_DOWNLOAD_ERR:

                        mDownloadService.resumeDownloadTask(getContext(), mDownloadRecord);
                        break;
                    // Repeats the install branch of the button listener, so both controls behave
                    // the same for a finished download.
                    case STATUS_INSTALL:
                        if (!TextUtils.isEmpty(mDownloadRecord.getFileDestPath())) {
                            File file = new File(mDownloadRecord.getFileDestPath());
                            if (!file.exists()) {
                                mDownloadService.removeDownloadTask(mDownloadRecord
                                        .getPackageName());
                                ToastUtils.showToast(getContext(), "文件不存在");
                                return;
                            }
                        }
                        PackageUtil.installApk(getContext(),
                                mDownloadRecord.getFileDestPath(), mDownloadRecord);

                        break;
                    case STATUS_OPEN:
                        PackageUtil.startApp(getContext(), mDownloadRecord.getPackageName());
                        break;
                    default:
                        break;
                }
            }
        });

        // Tapping anywhere on the row that no child handles shows the cancel strip if it is
        // hidden, and hides it otherwise.
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mLlDownloadActionCancel.getVisibility() == GONE) {
                    mLlDownloadActionCancel.setVisibility(VISIBLE);
                } else {
                    mLlDownloadActionCancel.setVisibility(GONE);
                }

            }
        });
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every attachMessage call must come before registerMessages, which registers the types
        // gathered so far.
        mMessageHelper = new MessageHelper();
        mMessageHelper.setMessageCallback(this);
        //添加自己需要的消息类型
        mMessageHelper.attachMessage(MessageType.DOWNLOAD_PAREPARE);
        mMessageHelper.attachMessage(MessageType.DOWNLOAD_CANCEL);
        mMessageHelper.attachMessage(MessageType.DOWNLOAD_DOWNLOADING);
        mMessageHelper.attachMessage(MessageType.DOWNLOAD_PAUSE);
        mMessageHelper.attachMessage(MessageType.DOWNLOAD_ERROR);
        mMessageHelper.attachMessage(MessageType.DOWNLOAD_COMPLETE);
        mMessageHelper.attachMessage(MessageType.PACKAGE_INSTALL);
        mMessageHelper.attachMessage(MessageType.NET_SWITCH_WIFI);
        mMessageHelper.attachMessage(MessageType.NET_SWITCH_NON);
        //注册所有自己添加的类型
        mMessageHelper.registerMessages();
    }

    @Override
    protected void onDetachedFromWindow() {
        //解除注册
        mMessageHelper.unregisterMessages();
        // The helper's types are unregistered first and then cleared. The next attach builds a new
        // helper in any case.
        mMessageHelper.clearMessages();
        super.onDetachedFromWindow();
    }

    /**
     * These view states (2, 4 to 8) use different numbers from the record status codes 0 to 4. A
     * record status must therefore go through the mapping in setDownloadEntity and never reach
     * setButtonUI directly.
     */
    private static final int STATUS_DOWNLOADING = 4;
    private static final int STATUS_PAUSE = 5;
    private static final int STATUS_WAITING = 2;
    private static final int STATUS_DOWNLOAD_ERR = 6;
    private static final int STATUS_INSTALL = 7;
    private static final int STATUS_OPEN = 8;

    /**
     * Uses long arithmetic before the int cast. For example, total 2000 and loaded 500 gives 50000
     * / 2000 = 25. A total of zero or less returns 0 instead of dividing.
     */
    public int getProgressValue(long totalSize, long loadingProgress) {

        return (totalSize <= 0) ? 0 : (int) (loadingProgress * 100l / totalSize);
    }

    /**
     * Stores the status and then swaps which controls are visible: the icon and label for
     * in-progress states, or the single button for install and open. The progress bar and text
     * show in every state but the error one.
     */
    private void setButtonUI(int status) {
        // Stored before the switch, so the click handlers see the new state even when the value
        // falls into the default case.
        mStatus = status;
        // Both views are made visible again on every call, because the error state hides them.
        progressText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        switch (mStatus) {
            case STATUS_WAITING:
                ivDownloadStatus.setVisibility(View.VISIBLE);
                tvDownloadStatus.setVisibility(View.VISIBLE);
                btnDownloadStatus.setVisibility(View.GONE);
                ivDownloadStatus.setImageResource(ResourceHelper.getDrawableId(getContext(),"dk_btn_download_pending_selector"));
                tvDownloadStatus.setText(ResourceHelper.getStringId(getContext(),"dk_label_waiting"));
                percentText.setText("等待下载");
                break;
            case STATUS_DOWNLOADING:
                // Redraws progress from the record that the DOWNLOAD_DOWNLOADING handler has just
                // put in place.
                setProgress();
                ivDownloadStatus.setVisibility(View.VISIBLE);
                tvDownloadStatus.setVisibility(View.VISIBLE);
                btnDownloadStatus.setVisibility(View.GONE);
                ivDownloadStatus.setImageResource(ResourceHelper.getDrawableId(getContext(),"dk_btn_download_pause_selector"));
                tvDownloadStatus.setText(ResourceHelper.getStringId(getContext(),"dk_label_pause"));
                break;
            case STATUS_PAUSE:
                ivDownloadStatus.setVisibility(View.VISIBLE);
                tvDownloadStatus.setVisibility(View.VISIBLE);
                btnDownloadStatus.setVisibility(View.GONE);
                percentText.setText("已暂停");
                ivDownloadStatus.setImageResource(ResourceHelper.getDrawableId(getContext(),"dk_btn_download_resume_selector"));
                tvDownloadStatus.setText(ResourceHelper.getStringId(getContext(),"dk_resume"));
                Log.e("majia", "暂停下载");

                break;

            case STATUS_DOWNLOAD_ERR:
                ivDownloadStatus.setVisibility(View.VISIBLE);
                tvDownloadStatus.setVisibility(View.VISIBLE);
                btnDownloadStatus.setVisibility(View.GONE);
                // Passes a resource id, so the TextView looks up the localized failure text
                // itself.
                percentText.setText(ResourceHelper.getStringId(getContext(),"dk_download_failed_and_try"));
                // The error state hides the progress bar and progress text; any other state shows
                // them again.
                progressText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                ivDownloadStatus.setImageResource(ResourceHelper.getDrawableId(getContext(),"dk_btn_download_retry_selector"));
                tvDownloadStatus.setText(ResourceHelper.getStringId(getContext(),"dk_try_again"));
                break;
            // The icon and label are updated here even though they are hidden, so only the button
            // with its open-game text is seen.
            case STATUS_OPEN:
                percentText.setText("下载完成");
                ivDownloadStatus.setVisibility(View.GONE);
                tvDownloadStatus.setVisibility(View.GONE);
                btnDownloadStatus.setVisibility(View.VISIBLE);
                btnDownloadStatus.setTextColor(Color.parseColor("#ffffff"));
                btnDownloadStatus.setText(ResourceHelper.getStringId(getContext(), "dk_open_game"));
                ivDownloadStatus.setImageResource(ResourceHelper.getDrawableId(getContext(),"dk_btn_download_retry_selector"));
                tvDownloadStatus.setText(ResourceHelper.getStringId(getContext(),"dk_open_game"));
                break;
            case STATUS_INSTALL:
                percentText.setText("下载完成");
                ivDownloadStatus.setVisibility(View.GONE);
                tvDownloadStatus.setVisibility(View.GONE);
                btnDownloadStatus.setVisibility(View.VISIBLE);
                btnDownloadStatus.setTextColor(Color.parseColor("#ffffff"));
                btnDownloadStatus.setText(ResourceHelper.getStringId(getContext(),"dk_install"));
                // A finished download shows a full bar and the file length on both sides of the
                // slash, for example the same formatted size twice. This relies on mDownloadRecord
                // being set.
                if (progressBar != null) {
                    progressBar.setProgress(100);
                    progressText.setText(FileUtil.formatFileSize(getContext(), mDownloadRecord.getFileLength())
                            + "/" + FileUtil.formatFileSize(getContext(), mDownloadRecord.getFileLength()));
                }
                ivDownloadStatus.setImageResource(ResourceHelper.getDrawableId(getContext(),"dk_btn_download_install_selector"));
                tvDownloadStatus.setText(ResourceHelper.getStringId(getContext(),"dk_install"));

                break;
            default:
                break;
        }
    }

    @Override
    public void onReceiveMessage(Message message) {
        // Messages that arrive before a record is bound are dropped.
        if (mDownloadRecord == null) {
            return;
        }
        if (message.mType == MessageType.OPT_TRUE) {
            LogUtils.logDebug("download", "optShow---->" + mDownloadRecord.getGameName());
        }
        switch (message.mType) {

            case DOWNLOAD_PAREPARE:
                // For the prepare, pause and error types, mData holds the game id as a Long. For
                // the downloading and complete types, it holds a whole DownloadRecord.
                if ((Long) message.mData == mDownloadRecord.getGameId()) {
                    setButtonUI(STATUS_WAITING);
                }
                break;
            case DOWNLOAD_CANCEL:

                break;
            case DOWNLOAD_DOWNLOADING:
                // Every attached row gets every progress message, so the id check keeps each row
                // on its own task.
                DownloadRecord updateRecord = (DownloadRecord) message.mData;
                if (updateRecord.getGameId() == mDownloadRecord.getGameId()) {
                    mDownloadRecord = updateRecord;
                    setButtonUI(STATUS_DOWNLOADING);
                }
                break;
            case DOWNLOAD_PAUSE:
                if ((Long) message.mData == mDownloadRecord.getGameId()) {
                    setButtonUI(STATUS_PAUSE);
                }
                break;
            case DOWNLOAD_ERROR:
                if ((Long) message.mData == mDownloadRecord.getGameId()) {
                    setButtonUI(STATUS_DOWNLOAD_ERR);
                }
                break;
            case DOWNLOAD_COMPLETE:
                DownloadRecord completedRecord = (DownloadRecord) message.mData;
                // Switches to install without replacing the held record. The size text in the
                // install state therefore uses the file length this view already has.
                if (completedRecord.getGameId() == mDownloadRecord.getGameId()) {
                    setButtonUI(STATUS_INSTALL);
                }
                break;
            case PACKAGE_INSTALL:

                mPkg = (String) message.mData;
                // An install is matched by package name, not by game id, because the message
                // carries only the package.
                if (mPkg.equals(mDownloadRecord.getPackageName())) {
                    setButtonUI(STATUS_OPEN);
                }
                break;
            case NET_SWITCH_WIFI:
                if (mDownloadService != null) {
                    // The record is read again from the service, because the held copy may be
                    // older than the service's current status.
                    DownloadRecord downloadRecord = mDownloadService.getDownloadRecordById(mDownloadRecord.getGameId());
                    if (downloadRecord != null) {
                        // resume paused downloads once wifi is back
                        if (downloadRecord.getStatus() == 2) {
                            mDownloadService.resumeDownloadTask(getContext(), downloadRecord);
                        }
                    }
                }
                break;
            case NET_SWITCH_NON:
                // Only asks the service to pause. The row changes when the resulting
                // DOWNLOAD_PAUSE message for this game arrives.
                if (mDownloadService != null) {
                    DownloadRecord downloadRecord = mDownloadService.getDownloadRecordById(mDownloadRecord.getGameId());
                    if (downloadRecord != null) {
                        // pause downloading or preparing tasks when the network is lost
                        if (downloadRecord.getStatus() == 1 || downloadRecord.getStatus() == 0) {
                            mDownloadService.pauseDownloadTask(mDownloadRecord.getGameId());
                        }
                    }
                }
                break;

        }
    }

    /**
     * Only asks for a redraw; isOpt is not read here.
     */
    private void optShow(boolean isOpt) {
        invalidate();
    }

    /**
     * A file length of 0 counts as not started, which also avoids dividing by zero. Otherwise, for
     * example, 3 MB downloaded of 12 MB gives 300 / 12 = 25 percent, with the current speed shown
     * per second.
     */
    private void setProgress() {

        if (mDownloadRecord.getFileLength() == 0) {
            percentText.setText("等待下载");
            progressBar.setProgress(0);
            progressText.setText("");
        } else {
            int progress = (int) (mDownloadRecord.getDownloadedLength() * 100l / mDownloadRecord
                    .getFileLength());
            percentText.setText(FileUtil.formatFileSize(getContext(),
                    mDownloadRecord.getDownloadSpeed()) + "/s");
            progressBar.setProgress(progress);
            progressText.setText(FileUtil.formatFileSize(getContext(),
                    mDownloadRecord.getDownloadedLength())
                    + "/" + FileUtil.formatFileSize(getContext(), mDownloadRecord.getFileLength()));
        }
    }


    /**
     * Button A only closes the dialog. Button B cancels the task and then closes it.
     */
    private void showDeleteConfirmDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(getContext());
        dialog.setTitle("删除确认");

        dialog.setContent("是否删除当前下载任务");
        dialog.setButtonA("取消", new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setButtonB("确定", new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancels by the game id of the record bound at the moment of the tap.
                // DOWNLOAD_CANCEL messages leave this row unchanged.
                mDownloadService.cancelDownloadTask(mDownloadRecord.getGameId());
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
