/*
 * Lists the download service's records as rows and rebuilds the list on each resume and on each
 * download-cancel message, so a cancelled download drops out. onCreate inflates the layout by
 * resource name, wires the back button to finish, and registers a MessageHelper for
 * DOWNLOAD_CANCEL only. onDestroy unregisters and clears that helper. showList empties the
 * container before adding rows, and shows the empty view whenever no row was added, including when
 * no download service is available.
 */
package com.bridetra.platform.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.baidu.platformsdk.resource.ResourceHelper;
import com.bridetra.platform.download.DownloadService;
import com.bridetra.platform.kwdownload.DownloadRecord;
import com.bridetra.platform.kwdownload.DownloadServiceManager;
import com.bridetra.platform.kwdownload.bean.DownloadEntity;
import com.bridetra.platform.kwdownload.message.Message;
import com.bridetra.platform.kwdownload.message.MessageCallback;
import com.bridetra.platform.kwdownload.message.MessageHelper;
import com.bridetra.platform.kwdownload.message.MessageType;
import com.bridetra.platform.kwdownload.weight.DownloadingView;

import java.util.List;

/**
 * The download manager screen: one DownloadingView row per download; a cancelled one leaves the list.
 */
public class DownloadManagerActivity extends Activity implements MessageCallback {
    private LinearLayout mList;
    private View mEmpty;
    /**
     * Registered in onCreate and unregistered in onDestroy; the activity receives its messages
     * through onReceiveMessage.
     */
    private MessageHelper mMessageHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceHelper.getLayoutId(this, "dk_download_manager"));
        mList = (LinearLayout) findViewById(ResourceHelper.getId(this, "dk_download_manager_list"));
        mEmpty = findViewById(ResourceHelper.getId(this, "dk_download_manager_empty"));
        findViewById(ResourceHelper.getId(this, "dk_download_manager_back")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        mMessageHelper = new MessageHelper();
        mMessageHelper.setMessageCallback(this);
        // Only the cancel type is attached before registering, so a cancelled download makes
        // onReceiveMessage rebuild the list.
        mMessageHelper.attachMessage(MessageType.DOWNLOAD_CANCEL);
        mMessageHelper.registerMessages();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding here rather than only in onCreate refreshes the list each time the screen
        // returns to the front.
        showList();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps cancel messages from reaching a destroyed
        // activity.
        mMessageHelper.unregisterMessages();
        mMessageHelper.clearMessages();
        super.onDestroy();
    }

    @Override
    public void onReceiveMessage(Message msg) {
        // The message itself is not read: any received message triggers a full rebuild.
        showList();
    }

    private void showList() {
        // Clearing first keeps a rebuild from appending a second copy of every row.
        mList.removeAllViews();
        DownloadService service = DownloadServiceManager.getInstance().getDownloadService();
        if (service != null) {
            // The list is requested with a null argument, and rows follow the order of the
            // returned list.
            List<DownloadRecord> records = service.getDownloadList(null);
            for (DownloadRecord record : records) {
                DownloadingView row = new DownloadingView(this);
                row.setDownloadEntity(new DownloadEntity(record, false));
                mList.addView(row);
            }
        }
        // With no service or no records the container has no children, so the empty view shows;
        // one record gives one child and hides it.
        mEmpty.setVisibility(mList.getChildCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
