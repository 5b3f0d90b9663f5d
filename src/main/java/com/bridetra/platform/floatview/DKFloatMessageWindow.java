/*
 * Shows a timed one-line banner at the top of the host window, driven by a campaign stored in
 * shared preferences: title, link, start and end time, remaining show count and repeat interval in
 * minutes. showFloatWindow removes any earlier banner and pending timers, reloads that data, then
 * checks the time window and count. If both pass it decrements the count, sizes layout params to
 * the screen, inflates the view, slides it in and records a view event. One Handler schedules both
 * the hide that follows the scrolling text and the next show after interval plus display time. The
 * registered listener fires at most once, when a show ends, is skipped or its link is opened.
 */
package com.bridetra.platform.floatview;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.platformsdk.analytics.BiRecorder;
import com.baidu.platformsdk.resource.ResourceHelper;
import com.baidu.platformsdk.utils.ScreenUtils;
import com.bridetra.platform.DKPlatformInternal;
import com.bridetra.platform.ui.DKContainerActivity;
import com.bridetra.platform.util.SharedPreferenceUtil;
import com.bridetra.platform.view.EasySpan;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class DKFloatMessageWindow {
    /**
     * Created eagerly; every caller of getInstance shares the context, timer and campaign state
     * below.
     */
    private static DKFloatMessageWindow instance = new DKFloatMessageWindow();
    private WindowManager.LayoutParams params;     //定义浮动窗口布局参数
    private WindowManager manager;                 //创建WindowManager管理
    private LinearLayout linearLayout;
    private Context context;
    private int viewMargin;
    private int viewWidth;
    private LayoutInflater layoutInflater;
    private int screenWidth;
    private Handler handler;
    private String title;
    private String link = "";
    private String startTime;
    private String endTime;
    /**
     * Remaining show count. It is checked before each show, decremented in memory only and never
     * written back, so a later showFloatWindow starts again from the stored value.
     */
    private int frequency;
    /**
     * Minutes between shows; zero or less means no repeat is scheduled.
     */
    private int interval;
    // 默认显示6秒
    private int showTime = 6000;
    private View messageView;
    /**
     * Cleared right after it is invoked, so each registration is notified at most once.
     */
    private DKFloatWindow.FloatWindowCallbackListener callbackListener;

    private DKFloatMessageWindow() {

    }

    public static DKFloatMessageWindow getInstance() {
        return instance;
    }

    public void setContext(Context cxt) {
        context = cxt;
    }

    public void setCallbackListener(DKFloatWindow.FloatWindowCallbackListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    public void removeContext() {
        context = null;
    }

    /**
     * resetFloatView must run before initData so a visible banner and a pending repeat from an
     * earlier call are gone before state is reloaded.
     */
    public void showFloatWindow() {
        if (context == null) {
            return;
        }
        resetFloatView();
        initData();
        initFloatWindow();
    }

    private void onCallback() {
        if (callbackListener != null) {
            callbackListener.callBack();
            callbackListener = null;
        }
    }

    /**
     * Used both for the first show and for each timer-driven repeat. Example: stored count 2
     * checks 2, 1 and 0, decrementing to 1, 0 and -1, so the banner appears three times and no
     * fourth repeat is queued.
     */
    private void initFloatWindow() {
        if (context == null) {
            onCallback();
            return;
        }
        if (isSupportShow()) {
            frequency--;
            initFloatView(context);
        } else {
            onCallback();
        }
    }

    /**
     * Start and end must both be set, now must lie strictly between them, and the count must not
     * be negative. Any failure deletes the stored campaign and clears the banner, so nothing shows
     * again until new data is saved.
     */
    private boolean isSupportShow() {
        if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) {
            removeData();
            resetFloatView();
            return false;
        }
        long start = parseDate(startTime);
        long end = parseDate(endTime);
        long currentTime = System.currentTimeMillis();
        if ((currentTime > start)
                && (currentTime < end)
                && (frequency >= 0)) {
            return true;
        } else {
            removeData();
            resetFloatView();
            return false;
        }
    }

    /**
     * Uses the device default time zone. A parse failure yields 0, which makes the start check
     * always pass and the end check always fail.
     */
    private long parseDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long milSecond = 0;
        try {
            Date parsed = format.parse(date);
            milSecond = parsed.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return milSecond;
    }

    private void initData() {
        title = SharedPreferenceUtil.getInstance(context).getString("dk_float_message_title");
        link = SharedPreferenceUtil.getInstance(context).getString("dk_float_message_link");
        startTime = SharedPreferenceUtil.getInstance(context).getString("dk_float_message_starttime");
        endTime = SharedPreferenceUtil.getInstance(context).getString("dk_float_message_endtime");
        frequency = SharedPreferenceUtil.getInstance(context).getInteger("dk_float_message_popupfrequency");
        interval = SharedPreferenceUtil.getInstance(context).getInteger("dk_float_message_popupinterval");
    }

    /**
     * Removes the same six keys that initData reads.
     */
    private void removeData() {
        SharedPreferenceUtil.getInstance(context).removeKey("dk_float_message_title");
        SharedPreferenceUtil.getInstance(context).removeKey("dk_float_message_link");
        SharedPreferenceUtil.getInstance(context).removeKey("dk_float_message_starttime");
        SharedPreferenceUtil.getInstance(context).removeKey("dk_float_message_endtime");
        SharedPreferenceUtil.getInstance(context).removeKey("dk_float_message_popupfrequency");
        SharedPreferenceUtil.getInstance(context).removeKey("dk_float_message_popupinterval");
    }

    /**
     * The window is not focusable, so it does not take key input from the app beneath it.
     */
    private void initFloatView(Context context) {
        manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay();

        params = new WindowManager.LayoutParams();     //定义浮动窗口布局参数

        // 屏幕顶部
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        //基于gravity顶部的坐标
        params.y = 0;
        //基于gravity左边的坐标
        params.x = 0;
        //设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        //设置浮动窗口背景透明
        params.format = PixelFormat.TRANSLUCENT;
        //设置悬浮窗的Type
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        setViewLocation(context, params);

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        showFloatView(context);
    }

    /**
     * Sets screenWidth and viewWidth, which computeShowTime reads later. Portrait (height greater
     * than width) leaves a 24dp total margin, otherwise 240dp; height is 36dp and the top offset
     * 15dp. Example: 1080px wide at density 3 in portrait gives 1080 - 72 = 1008px.
     */
    private void setViewLocation(Context context, WindowManager.LayoutParams wmParams) {
        screenWidth = getScreenWidth(context);
        int screenHeight = getScreenHeight(context);
        int margin = 15;    // 屏幕与tab的边距
        int marginTop = ScreenUtils.dp2px(context, margin);
        if ((screenHeight - screenWidth) > 0) {
            viewMargin = ScreenUtils.dp2px(context, 24);
        } else {
            viewMargin = ScreenUtils.dp2px(context, 240);
        }

        viewWidth = screenWidth - viewMargin;
        wmParams.width = viewWidth;
        wmParams.height = ScreenUtils.dp2px(context, 36);
        wmParams.y = marginTop;
    }

    /**
     * An empty title ends the cycle at once, before any event is recorded or any view is added.
     */
    private void showFloatView(final Context context) {
        messageView = LayoutInflater.from(context).inflate(ResourceHelper.getLayoutId(context, "dk_dialog_float_message"),
                null);
        TextView floatMessageTitle = (TextView) messageView.findViewById(ResourceHelper.getId(context, "tv_message"));
        // 查看详情
        TextView floatMessageDetails = (TextView) messageView.findViewById(ResourceHelper.getId(context,
                "tv_float_mes_details"));
        if (TextUtils.isEmpty(title)) {
            onCallback();
            return;
        }
        HashMap<String, String> extraParams = new HashMap<String, String>();
        extraParams.put("actionname", "float_msg_view_show");
        extraParams.put("url", link == null ? "" : link);
        BiRecorder.record("sdkvdetail", extraParams);

        // Acts only when a link is set. It opens the page, hides the banner and ends the cycle; a
        // pending repeat stays queued.
        floatMessageDetails.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(link)) {
                    inWebViewPage(link);
                    hideFloatView();
                    onCallback();
                    HashMap<String, String> extraParams = new HashMap<String, String>();
                    extraParams.put("actionname", "float_msg_view_click");
                    extraParams.put("url", link == null ? "" : link);
                    BiRecorder.record("sdkvdetail", extraParams);
                }
            }
        });

        // 根据文字内容动态获取消息通知显示时长
        showTime = computeShowTime(floatMessageTitle, title);
        // The show time is computed first because EasySpan receives it as its duration.
        SpannableString spannableString = new SpannableString(title);
        EasySpan easySpan = new EasySpan(floatMessageTitle);
        easySpan.setDuration(showTime);
        easySpan.setEasySpanListener(new EasySpan.EasySpanListener() {

            @Override
            public void over() {
                try {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            hideFloatView();
                            onCallback();
                        }
                    }, 3000);
                } catch (Exception e) {

                }
            }
        });
        int count = title.length();
        // The span covers the whole title, from 0 to its length.
        spannableString.setSpan(easySpan, 0, count, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        floatMessageTitle.setText(spannableString, TextView.BufferType.SPANNABLE);
        // Started before the view is added, which also creates the handler used by the over()
        // callback above.
        startTimer();
        ObjectAnimator animator = initAnim(messageView, floatMessageTitle);

        manager.addView(messageView, params);
        // The animation starts only after addView, once the view is attached.
        animator.start();
    }

    private ObjectAnimator initAnim(View view, TextView floatMessageTitle) {
        // Slides the view from 400px above its place down to it over 800 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", -400f, 0);
        animator.setDuration(800);
        return animator;
    }

    /**
     * Usable width is the banner width minus 123dp. Text that fits shows for 6000 ms; longer text
     * gets length * 400 * (1 - 1/ratio). Example: 30 characters at ratio 2 gives 12000 - 6000 =
     * 6000 ms, and at ratio 3 gives 12000 - 4000 = 8000 ms.
     */
    private int computeShowTime(TextView messageTitle, String msg) {
        String content = msg.trim();
        int availableWidth = viewWidth - ScreenUtils.dp2px(context, 123);
        int count = msg.length();
        float textWidth = messageTitle.getPaint().measureText(content);
        float widthRatio = textWidth / availableWidth;
        if (widthRatio <= 1) {
            return 6000;
        } else {
            float showTime = count * 400;
            return (int) (showTime - showTime / widthRatio);
        }
    }

    /**
     * 设置一个定时器 通知公告下次展示时间时间
     */
    private void startTimer() {
        // Reusing the handler drops every queued hide and repeat first, so only one repeat is ever
        // pending. The no-argument Handler binds to the calling thread's looper.
        if (handler == null) {
            handler = new Handler();
        } else {
            handler.removeCallbacksAndMessages(null);
        }
        // The repeat delay adds this show's duration. Example: interval 5 and showTime 6000 give
        // 300000 + 6000 = 306000 ms.
        if (interval > 0 && frequency >= 0) {
            // interval以分钟为单位，加上本次的显示时长
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initFloatWindow();
                }
            }, interval * 60 * 1000 + showTime);
        }
    }

    /**
     * messageView is kept after removal, so a second call reaches removeViewImmediate with a
     * detached view; the exception that raises is swallowed.
     */
    private void hideFloatView() {
        try {
            if ((manager != null) && (messageView != null)) {
                manager.removeViewImmediate(messageView);
            }
        } catch (Exception e) {

        }

    }

    /**
     * 关闭float view
     */
    public void closeFloatWindow() {
        // Unlike the other end paths, this one does not notify the listener. It also drops the
        // context, so later showFloatWindow calls return until setContext runs again.
        hideFloatView();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        removeContext();
    }

    /**
     * Keeps the context and campaign data, unlike closeFloatWindow.
     */
    private void resetFloatView() {
        hideFloatView();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Reports pixels for the current orientation, which setViewLocation relies on to tell portrait
     * from landscape.
     */
    private int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    private int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Launches the container activity from the stored context and passes the link as an extra only
     * when it is non-empty.
     */
    public void inWebViewPage(String link) {
        Intent intent = new Intent(context, DKContainerActivity.class);
        intent.putExtra("function_code", 10001);
        if (!TextUtils.isEmpty(link)) {
            intent.putExtra("dk_operate_url", link);
        }
        DKPlatformInternal.getInstance().getControllerManager().invokeActivity(context, intent, null);
    }
}
