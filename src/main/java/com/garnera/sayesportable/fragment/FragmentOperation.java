/*
 * Runs the control screen for a portable device reached over Bluetooth Low Energy. It finds the
 * device, connects to it, sends short ASCII commands when buttons are tapped, and redraws the
 * screen from the status frames the device sends back. Scan callbacks from app.manager fill
 * list_device. When the scan ends, a remembered address or the first device found is passed to
 * connectDevice, which makes this fragment the broadcast delegate. onReceive then handles connect,
 * disconnect, service discovery and data, and each data frame is parsed into shared fields that
 * setInterface draws. isConnected gates every button. current_level and isTimeRun decide whether
 * mTicker counts the elapsed-time display, so the views and mTicker must exist before any of these
 * callbacks arrive.
 */
package com.garnera.sayesportable.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnera.sayesportable.activity.R;
import com.garnera.sayesportable.app.App;
import com.garnera.sayesportable.app.AppManager;
import com.garnera.sayesportable.models.ConnectState;
import com.garnera.sayesportable.params.BLEDevice;
import com.garnera.sayesportable.params.CubicBLEDevice;
import com.garnera.sayesportable.views.UpdateDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes its Context and App through a constructor, which the suppressed lint check would otherwise
 * flag. It registers itself as scan listener of app.manager when constructed and as broadcast
 * delegate of each CubicBLEDevice it creates.
 */
@SuppressLint("ValidFragment")
public class FragmentOperation extends Fragment implements AppManager.RFStarManageListener,
        BLEDevice.RFStarBLEBroadcastReceiver, UpdateDialog.OnCustomDialogListener {
    private final String TAG = "FragmentOperation";
    private View view_main;

    /**
     * The six mode buttons. Their order in list_views ties index i to mode number i + 1.
     */
    private RelativeLayout rlayout_qiao;
    private RelativeLayout rlayout_rou;
    private RelativeLayout rlayout_chui;
    private RelativeLayout rlayout_jiu;
    private RelativeLayout rlayout_chui_jiu;
    private RelativeLayout rlayout_zuhe;

    private RelativeLayout rlayout_level_red;
    private RelativeLayout rlayout_level_add;
    private RelativeLayout rlayout_settime;
    private RelativeLayout rlayout_pause;
    private RelativeLayout rlayout_close;
    /**
     * Buttons disabled while paused. Pause and close are left out so the user can still resume or
     * power off.
     */
    private RelativeLayout[] rlayout_array;
    /**
     * Mode buttons in mode order. setInterface and setOnPause pick the highlighted one as
     * current_model - 1.
     */
    private List<View> list_views;

    private ImageView img_level;
    private ImageView img_blue_state;
    /**
     * Indexed directly by the level, so it needs 11 entries for levels 0 to 10.
     */
    private final int[] level_imgs = {R.drawable.img_num_0, R.drawable.img_num_1,
            R.drawable.img_num_2, R.drawable.img_num_3, R.drawable.img_num_4, R.drawable.img_num_5,
            R.drawable.img_num_6, R.drawable.img_num_7, R.drawable.img_num_8, R.drawable.img_num_9,
            R.drawable.img_num_10};

    /**
     * Ten battery bars. The first power_num of them are shown.
     */
    private final int[] power_views = {R.id.view_power_01, R.id.view_power_02, R.id.view_power_03,
            R.id.view_power_04, R.id.view_power_05, R.id.view_power_06, R.id.view_power_07,
            R.id.view_power_08, R.id.view_power_09, R.id.view_power_10};
    /**
     * Index into settime_img, cycled 0, 1, 2, 0 by setTimeClose and overwritten by the last digit
     * of each status frame.
     */
    private int current_settime = 0;
    private final int[] settime_img = {R.drawable.img_settime_null, R.drawable.img_settime_15,
            R.drawable.img_settime_30};
    /**
     * Set by a pause tap and cleared by every parsed status frame in onReceive.
     */
    private boolean isPause = false;// false为播放状态

    private App app;
    private Context context;
    private List<BluetoothDevice> list_device;
    private Dialog mdialog;
    private Toast customToast;
    /**
     * Tells whether mTicker is currently scheduled. Every start path checks it so the runnable is
     * never posted twice.
     */
    private boolean isTimeRun = false;
    private int power_num;// 电量格数
    private int current_level;// 当前档位
    private int current_model;// 当前模式
    private ProgressDialog progressDialog;
    /**
     * Built once by showFallDialog and reused.
     */
    private Dialog onFallDialog;
    private Handler disDialogHandler;

    private TextView tv_time;
    /**
     * Elapsed-time counters advanced by mTicker and formatted by getTime.
     */
    private int hour = 0;
    private int minute = 0;
    private int sec = 0;
    private Handler stepTimeHandler;
    private Runnable mTicker;
    private long startTime = 0;
    /**
     * Gates all button clicks. It becomes true on a GATT connect and after each status frame, and
     * false on a disconnect.
     */
    private boolean isConnected = false;
    private String currentTime = "00:00:00";

    /**
     * Decides whether a disconnect starts a new scan. updateCallBack sets it false; a connect or a
     * scan start sets it true again.
     */
    public boolean isSearch = true;

    /**
     * Registers with the manager before any view exists, so a scan callback that arrives before
     * onCreateView would touch views that are still null.
     */
    public FragmentOperation(Context context, App app) {
        super();
        this.context = context;
        this.app = app;
        app.manager.setRFstarBLEManagerListener(this);
        list_device = new ArrayList<BluetoothDevice>();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds a fresh view tree on each call and rebuilds stepTimeHandler. The level shows zero
     * until the first status frame arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        current_level = 0;
        initView();
        // This must run after initView, because the ticker writes to tv_time.
        startRunTime();
        return view_main;
    }

    /**
     * Inflates without a parent, looks up all buttons and wires one shared click listener. The
     * list_views order must match mode numbers 1 to 6.
     */
    private void initView() {
        list_views = new ArrayList<View>();
        view_main = LayoutInflater.from(context).inflate(R.layout.fragment_operation, null);
        rlayout_qiao = (RelativeLayout) view_main.findViewById(R.id.rlayout_qiao);
        rlayout_rou = (RelativeLayout) view_main.findViewById(R.id.rlayout_rou);
        rlayout_chui = (RelativeLayout) view_main.findViewById(R.id.rlayout_chui);

        rlayout_jiu = (RelativeLayout) view_main.findViewById(R.id.rlayout_jiu);
        rlayout_chui_jiu = (RelativeLayout) view_main.findViewById(R.id.rlayout_chui_jiu);
        rlayout_zuhe = (RelativeLayout) view_main.findViewById(R.id.rlayout_zuhe);

        rlayout_level_red = (RelativeLayout) view_main.findViewById(R.id.rlayout_level_red);
        rlayout_level_add = (RelativeLayout) view_main.findViewById(R.id.rlayout_level_add);
        rlayout_settime = (RelativeLayout) view_main.findViewById(R.id.rlayout_settime);
        rlayout_pause = (RelativeLayout) view_main.findViewById(R.id.rlayout_pause);
        rlayout_close = (RelativeLayout) view_main.findViewById(R.id.rlayout_close);

        img_level = (ImageView) view_main.findViewById(R.id.img_level_num);
        img_blue_state = (ImageView) view_main.findViewById(R.id.img_blue_state);
        tv_time = (TextView) view_main.findViewById(R.id.tv_time);
        // setListener calls getActivity(), so this needs the fragment attached, which holds during
        // onCreateView.
        setListener(new OnRlayoutClick());
        rlayout_array = new RelativeLayout[]{rlayout_qiao, rlayout_rou, rlayout_chui, rlayout_jiu,
                rlayout_chui_jiu, rlayout_zuhe, rlayout_level_add, rlayout_level_red,
                rlayout_settime};
        list_views.add(rlayout_qiao);
        list_views.add(rlayout_rou);
        list_views.add(rlayout_chui);
        list_views.add(rlayout_jiu);
        list_views.add(rlayout_chui_jiu);
        list_views.add(rlayout_zuhe);
    }

    /**
     * Gives the same listener instance to all eleven buttons and registers this fragment with
     * UpdateDialog so updateCallBack is called. It runs from initView and again on every status
     * frame, which restores any listener that setRlayoutBackground or setOnPause removed.
     */
    private void setListener(View.OnClickListener listener) {
        rlayout_qiao.setOnClickListener(listener);
        rlayout_rou.setOnClickListener(listener);
        rlayout_chui.setOnClickListener(listener);
        rlayout_jiu.setOnClickListener(listener);
        rlayout_chui_jiu.setOnClickListener(listener);
        rlayout_zuhe.setOnClickListener(listener);
        rlayout_level_red.setOnClickListener(listener);
        rlayout_level_add.setOnClickListener(listener);
        rlayout_settime.setOnClickListener(listener);
        rlayout_pause.setOnClickListener(listener);
        rlayout_close.setOnClickListener(listener);
        UpdateDialog.get(context,
                getActivity().getResources().getString(R.string.btn_update_device), app)
                .setCustomDialogListener(this);
    }

    // 点击按钮发生后所有界面的背景状态
    private void setRlayoutBackground(View view) {
        // A new mode starts at level 0, matching the current_level = 0 the click handler sets.
        img_level.setBackgroundResource(level_imgs[0]);
        view.setBackgroundResource(R.color.btn_function_s);
        // The selected mode loses its listener, so tapping it again sends nothing. Every other
        // mode button gets a fresh listener and the normal colour.
        view.setOnClickListener(null);
        for (int i = 0; i < list_views.size(); i++) {
            if (list_views.get(i) != view) {
                list_views.get(i).setOnClickListener(new OnRlayoutClick());
                list_views.get(i).setBackgroundResource(R.color.btn_function_n);
            }
        }
    }

    // 档位调节
    private void updateLevel(View view) {
        // The level stays within 0..10. The > 0 guard here and the < 10 guard below keep i - 1 and
        // i + 1 inside level_imgs, which has 11 entries.
        if (view == rlayout_level_red && current_level > 0) {
            // Only i == current_level matches, so the body runs once. Example: at level 3 the
            // image becomes level_imgs[2] and "SB102" is sent.
            for (int i = 0; i < level_imgs.length; i++) {
                if (current_level == i) {
                    img_level.setBackgroundResource(level_imgs[i - 1]);
                    if (app.manager.cubicBLEDevice != null) {
                        app.manager.cubicBLEDevice.writeValue("ffe5", "ffe9",
                                ("SB10" + (current_level - 1)).getBytes());
                    }
                }
            }
            // Decremented only after the command carries the new value, which is current_level -
            // 1.
            current_level--;
            // Dropping to level 0 stops the elapsed-time counter.
            if (current_level == 0) {
                stepTimeHandler.removeCallbacks(mTicker);
                isTimeRun = false;
            }

        } else if (view == rlayout_level_add && current_level < 10) {
            // The command always holds three digits after "SB". Level 3 becomes 4 and sends
            // "SB104". Level 9 takes the "SB1" branch and sends "SB110" for level 10.
            for (int i = 0; i < level_imgs.length; i++) {
                String msg = null;
                if (current_level == i) {
                    img_level.setBackgroundResource(level_imgs[i + 1]);
                    if (current_level == 9) {
                        msg = "SB1" + (current_level + 1);
                        app.manager.cubicBLEDevice
                                .writeValue("ffe5", "ffe9", msg.getBytes());
                    } else {
                        if (app.manager.cubicBLEDevice != null) {
                            msg = "SB10" + (current_level + 1);
                        }
                        app.manager.cubicBLEDevice
                                .writeValue("ffe5", "ffe9", msg.getBytes());
                    }
                    Log.i(TAG, msg);
                }
            }
            // Incremented after the send, so the command above already carries current_level + 1.
            current_level++;
            // The first rise above level 0 starts the counter. run() updates the text at once and
            // then schedules itself.
            if (!isTimeRun) {
                isTimeRun = true;
                mTicker.run();
            }
        }
    }

    // 根据蓝牙返回的数据进行界面的调整
    @SuppressWarnings("deprecation")
    private void setInterface(String resultsub) {
        // A new listener is attached to all buttons on every frame, which undoes any disabling
        // from a pause or an earlier mode choice.
        setListener(new OnRlayoutClick());
        // 初始化硬件，复位
        if (resultsub.equals("SB")) {
            // This progress dialog is dismissed by stopProgressDialog at the end of this same
            // method.
            startProgressDialog("正在初始化...");
            refTime();
            // For an "SB" frame this replaces the timer digit parsed in onReceive, so both timer
            // icon updates below show index 0.
            current_settime = 0;
            isPause = false;
            rlayout_settime.findViewById(R.id.img_settime).setBackgroundResource(
                    settime_img[current_settime]);
            rlayout_pause.findViewById(R.id.img_pause).setBackgroundResource(R.drawable.img_pause);
            ((TextView) rlayout_pause.findViewById(R.id.tv_pause)).setText(getResources()
                    .getString(R.string.tv_pause));
        }
        // 电量不足被强制关机
        if (resultsub.equals("SC")) {
            showToast("电量不足！30秒后将自动关机！");
            Log.i(TAG, "电量不足！30秒后将自动关机！");
        }
        // 电极片脱落状态（暂停提醒）
        if (resultsub.equals("SD")) {
            showFallDialog();
            Log.i(TAG, "电极片已脱落！");
        }
        // 电量设置
        for (int i = 0; i < power_views.length; i++) {
            if (i < power_num) {
                view_main.findViewById(power_views[i]).setVisibility(View.VISIBLE);
            } else {
                view_main.findViewById(power_views[i]).setVisibility(View.GONE);
            }
        }
        // 点击按钮颜色
        for (int i = 0; i < list_views.size(); i++) {
            if (i == current_model - 1) {
                list_views.get(i).setOnClickListener(null);
                setRlayoutBackground(list_views.get(i));
            }
        }
        // 档位
        for (int i = 0; i < level_imgs.length; i++) {
            if (current_level == i) {
                img_level.setBackgroundResource(level_imgs[i]);
            }
        }
        rlayout_level_red.setBackgroundResource(R.drawable.selector_rlayout_level_red);
        rlayout_level_add.setBackgroundResource(R.drawable.selector_rlayout_level_add);
        // 定时关机
        rlayout_settime.setBackgroundResource(R.drawable.selector_rlayout_other);
        rlayout_settime.findViewById(R.id.img_settime).setBackgroundResource(
                settime_img[current_settime]);
        // 计时
        if (current_level > 0 && !isTimeRun) {
            mTicker.run();
            isTimeRun = true;
        } else if (current_level == 0) {
            stepTimeHandler.removeCallbacks(mTicker);
            isTimeRun = false;
        }
        // "SH000" is sent back after every handled status frame.
        if (app.manager.cubicBLEDevice != null) {
            app.manager.cubicBLEDevice.writeValue("ffe5", "ffe9", "SH000".getBytes());
        }
        stopProgressDialog();
        // Set here as well as on GATT connect, so buttons work once a frame has been drawn.
        isConnected = true;
    }

    // 记时定时器开启
    private void startRunTime() {
        // Creates the Handler on the calling thread, which is the UI thread when called from
        // onCreateView. mTicker is created only once and reads the stepTimeHandler field each
        // time, so after the view is rebuilt it posts on the newest handler.
        tv_time.setText(currentTime);
        stepTimeHandler = new Handler();
        if (mTicker == null) {
            mTicker = new Runnable() {
                public void run() {
                    // The text is formatted before sec++, so the first tick shows 00:00:00 and the
                    // next one shows 00:00:01.
                    currentTime = getTime();
                    sec++;
                    tv_time.setText(currentTime);
                    long now = SystemClock.uptimeMillis();
                    // Aligns the next tick to the next whole second of uptime. Example: now 12345
                    // gives next 13000. If now is exactly 13000, next is 14000.
                    long next = now + (1000 - now % 1000);
                    stepTimeHandler.postAtTime(mTicker, next);
                }
            };
        }
    }

    // 记时归0
    private void refTime() {
        hour = 0;
        minute = 0;
        sec = 0;
        currentTime = "00:00:00";
        tv_time.setText(currentTime);
    }

    //记时
    private String getTime() {
        if (sec == 60) {
            sec = 0;
            minute++;
        }
        if (minute == 60) {
            minute = 0;
            hour++;
        }
        if (hour == 60) {
            minute = 0;
            hour = 0;
            sec = 0;
        }

        // Adding the int 0 to "" gives "0", so hour 5 becomes "05".
        String string_hour = hour < 10 ? 0 + "" + hour : String.valueOf(hour);
        String string_minute = minute < 10 ? 0 + "" + minute : String.valueOf(minute);
        String string_sec = sec < 10 ? 0 + "" + sec : String.valueOf(sec);
        return string_hour + ":" + string_minute + ":" + string_sec;
    }

    // 将毫秒数格式化为时:分:秒，达到100小时时显示00:00:00
    public String showTimeCount(long time) {
        if (time >= 360000000) {
            return "00:00:00";
        }
        long hourc = time / 3600000;
        String strHour = "0" + hourc;
        strHour = strHour.substring(strHour.length() - 2, strHour.length());

        long minutec = (time - hourc * 3600000) / 60000;
        String strMinute = "0" + minutec;
        strMinute = strMinute.substring(strMinute.length() - 2, strMinute.length());

        long secc = (time - hourc * 3600000 - minutec * 60000) / 1000;
        String strSec = "0" + secc;
        strSec = strSec.substring(strSec.length() - 2, strSec.length());
        return strHour + ":" + strMinute + ":" + strSec;
    }

    // 可暂停可开始运行, true 暂停,false开始
    @SuppressWarnings("deprecation")
    private void setOnPause(View view) {
        if (!isPause) {
            isPause = true;
            view.findViewById(R.id.img_pause).setBackgroundResource(R.drawable.img_start);
            ((TextView) view.findViewById(R.id.tv_pause)).setText("开始");
            // 全部禁用
            for (int i = 0; i < rlayout_array.length; i++) {
                rlayout_array[i].setOnClickListener(null);
            }
            if (app.manager.cubicBLEDevice != null) {
                app.manager.cubicBLEDevice.writeValue("ffe5", "ffe9", "SD100".getBytes());
            }
            stepTimeHandler.removeCallbacks(mTicker);
            isTimeRun = false;
            showToast("暂停");
        } else {
            isPause = false;
            view.findViewById(R.id.img_pause).setBackgroundResource(R.drawable.img_pause);
            ((TextView) view.findViewById(R.id.tv_pause)).setText("暂停");
            // 启用原来
            for (int i = 0; i < list_views.size(); i++) {
                // Unlike setRlayoutBackground, this gives the selected mode a listener too, so
                // tapping it after a resume sends its mode command again.
                if (current_model == i + 1) {
                    list_views.get(i).setBackgroundResource(R.color.btn_function_s);
                } else {
                    list_views.get(i).setBackgroundResource(R.color.btn_function_n);
                }
                list_views.get(i).setOnClickListener(new OnRlayoutClick());
            }
            rlayout_level_red.setBackgroundResource(R.drawable.selector_rlayout_level_red);
            rlayout_level_red.setOnClickListener(new OnRlayoutClick());

            rlayout_level_add.setBackgroundResource(R.drawable.selector_rlayout_level_add);
            rlayout_level_add.setOnClickListener(new OnRlayoutClick());

            rlayout_settime.setBackgroundResource(R.drawable.selector_rlayout_other);
            rlayout_settime.setOnClickListener(new OnRlayoutClick());
            if (app.manager.cubicBLEDevice != null) {
                if (current_level == 10) {
                    app.manager.cubicBLEDevice.writeValue("ffe5", "ffe9",
                            ("SB1" + current_level).getBytes());
                } else {
                    app.manager.cubicBLEDevice.writeValue("ffe5", "ffe9",
                            ("SB10" + current_level).getBytes());
                }
            }
            if (!isTimeRun && current_level != 0) {
                mTicker.run();
                isTimeRun = true;
            }
            showToast("开始");
        }
    }

    // 定时关机
    private void setTimeClose() {
        switch (current_settime) {
            case 0:
                current_settime++;
                rlayout_settime.findViewById(R.id.img_settime).setBackgroundResource(
                        settime_img[current_settime]);
                // 15分钟后关机
                showToast("15分钟后关机");
                if (app.manager.cubicBLEDevice != null) {
                    app.manager.cubicBLEDevice.writeValue("ffe5", "ffe9", "SC115".getBytes());
                }
                break;
            case 1:
                current_settime++;
                rlayout_settime.findViewById(R.id.img_settime).setBackgroundResource(
                        settime_img[current_settime]);
                // 30分钟后关机
                showToast("30分钟后关机");
                if (app.manager.cubicBLEDevice != null) {
                    app.manager.cubicBLEDevice.writeValue("ffe5", "ffe9", "SC130".getBytes());
                }
                break;
            case 2:
                current_settime = 0;
                rlayout_settime.findViewById(R.id.img_settime).setBackgroundResource(
                        settime_img[current_settime]);
                // 取消定时关机
                showToast("取消定时关机");
                if (app.manager.cubicBLEDevice != null) {
                    app.manager.cubicBLEDevice.writeValue("ffe5", "ffe9", "SC100".getBytes());
                }
                break;
        }
    }

    // 显示提示Toast
    private void showToast(String text) {
        if (customToast == null) {
            customToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            customToast.setText(text);
            customToast.setDuration(Toast.LENGTH_SHORT);
        }
        customToast.show();
    }

    // 显示进度框，10秒后自动关闭
    private void startProgressDialog(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        if (progressDialog.isShowing()) {
            progressDialog.setMessage(msg);
        } else {
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(msg);
            progressDialog.show();
            if (disDialogHandler == null) {
                disDialogHandler = new Handler();
            }
            disDialogHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }, 10000);
        }
    }

    // 关闭进度框
    private void stopProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // 电极片脱落弹窗
    private void showFallDialog() {
        if (onFallDialog == null) {
            onFallDialog = new AlertDialog.Builder(context).setTitle("提示！")
                    .setMessage("电极片已脱落！")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
        }
        if (!onFallDialog.isShowing()) {
            onFallDialog.show();
        }
    }

    // 弹出对话框
    private void createDialog(String title, String msg, String btntext) {
        mdialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(btntext,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                app.manager.isEdnabled((Activity) context);
                                startScanBlue();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        mdialog.show();
    }

    // 显示对话框
    private void showDialog(String msg, String title, String btntext) {
        if (mdialog == null) {
            createDialog(msg, title, btntext);
        } else if (!mdialog.isShowing()) {
            createDialog(msg, title, btntext);
        }
    }

    /**
     * Casting context to Activity requires the fragment to have been built with an Activity. A
     * scan starts here only while disconnected and when isEdnabled returns false.
     */
    @Override
    public void onResume() {
        if (mdialog != null && mdialog.isShowing()) {
            mdialog.dismiss();
        }
        if (!isConnected && !app.manager.isEdnabled((Activity) context)) {
            app.manager.startScanBluetoothDevice();
        }
        super.onResume();
    }

    /**
     * Relies on onCreateView having run, since stepTimeHandler and mTicker are created there. The
     * ticker is removed before the device is disconnected.
     */
    @Override
    public void onDestroy() {
        stepTimeHandler.removeCallbacks(mTicker);
        if (app.manager.cubicBLEDevice != null) {
            app.manager.cubicBLEDevice.disconnectedDevice();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the broadcast action. A connect shows a progress dialog until the first status
     * frame's setInterface dismisses it, or until the 10-second timeout. A disconnect stops the
     * counter and rescans when isSearch allows. Service discovery reads "ffe0"/"ffe4" and enables
     * notifications on it, and data on an "ffe4" uuid is parsed as a status frame.
     */
    @Override
    public void onReceive(Context context, Intent intent,
                          String macData, String uuid) {
        final String action = intent.getAction();
        if ("com.garnera.sayesportable.service.ACTION_GATT_CONNECTED".equals(action)) {
            showToast("连接成功");
            isConnected = true;
            isSearch = true;
            // 改变蓝牙连接状态
            img_blue_state.setBackgroundResource(R.drawable.img_blue_on);
            startProgressDialog("正在初始化...");
            Log.i(TAG, "---------- 连接完成");
        } else if ("com.garnera.sayesportable.service.ACTION_GATT_DISCONNECTED".equals(action)) {
            Log.i(TAG, "---------- 连接断开");
            // 改变蓝牙连接状态
            img_blue_state.setBackgroundResource(R.drawable.img_blue_off);
            stepTimeHandler.removeCallbacks(mTicker);
            isTimeRun = false;
            isConnected = false;
            if (isSearch) {
                startScanBlue();
                // The reconnect dialog is shown only if the manager reports that it is scanning
                // after the scan request.
                if (app.manager.isScanning) {
                    startProgressDialog("正在重新连接...");
                }
            }
        } else if ("com.garnera.sayesportable.service.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            // 获取蓝牙服务，并激活notification
            if (app.manager.cubicBLEDevice != null) {
                app.manager.cubicBLEDevice.readValue("ffe0", "ffe4");
                app.manager.cubicBLEDevice.setNotification("ffe0", "ffe4", true);
            }
        } else if ("com.garnera.sayesportable.service.ACTION_DATA_AVAILABLE".equals(action)) {
            // 当你执行了setNotification之后，就是这里接收数据
            if (uuid.contains("ffe4")) {
                // The status frame layout is described in the existing comment below.
                byte[] data = intent.getByteArrayExtra("com.garnera.sayesportable.service.EXTRA_DATA");
                // A status frame is ASCII: two-letter prefix, two digits of power bars, one digit
                // of mode, the level, and one last digit of the timer setting. For example
                // "SB053101" gives prefix "SB", power 5, mode 3, level 10 and timer 1. The level
                // takes every character between index 5 and the last one, so it can be one or two
                // digits. Frames shorter than 7 bytes are ignored.
                if (data.length >= 7) {
                    try {
                        String result = new String(data, "utf-8");
                        String resultsub = result.substring(0, 2);
                        Log.i(TAG, result);
                        power_num = Integer.parseInt(result.substring(2, 4));
                        current_model = Integer.parseInt(result.substring(4, 5));
                        current_level = Integer.parseInt(result.substring(5,
                                result.length() - 1));
                        current_settime = Integer.parseInt(result.substring(result.length() - 1,
                                result.length()));
                        Log.i(TAG, result + "\n" + power_num
                                + "电量" + "\n" + current_model + "模式"
                                + "\n" + current_level + "档位" + "\n" + current_settime + "定时");
                        setInterface(resultsub);
                        // Any status frame clears isPause, so the next pause tap pauses rather
                        // than resumes.
                        isPause = false;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Called for each scan result, and every result is added, duplicates included. With no saved
     * address the scan stops at the first result. Otherwise it stops once the saved address
     * appears anywhere in list_device.
     */
    @Override
    public void RFstarBLEManageListener(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.i(TAG, "*************正在搜索");
        Log.i(TAG, device.getName() + "\n" + device.getAddress());
        list_device.add(device);//先添加设备
        ConnectState.get().reload();
        if (!ConnectState.get().getDevice_address().equals("")) {//有MAC地址则找到该设备后停止搜索
            for (int i = 0; i < list_device.size(); i++) {
                if (list_device.get(i).getAddress().equals(ConnectState.get().getDevice_address())) {
                    app.manager.stopScanBluetoothDevice();
                    return;
                }
            }
        } else {
            app.manager.stopScanBluetoothDevice();
        }
    }

    /**
     * Clears results from any earlier scan so RFstarBLEManageStopScan only chooses among this
     * scan's devices.
     */
    @Override
    public void RFstarBLEManageStartScan() {
        Log.i(TAG, "*************开始搜索");
        startProgressDialog("正在搜索设备...");
        isSearch = true;
        list_device.clear();
    }

    /**
     * Picks what to connect after a scan. With no results it offers a rescan. With a saved address
     * it connects the first matching entry, or offers a rescan if none matches. With no saved
     * address it connects the first device found.
     */
    @Override
    public void RFstarBLEManageStopScan() {
        Log.i(TAG, "*************搜索完成");
        stopProgressDialog();
        app.manager.isScanning = false;
        if (list_device.size() < 1) {
            showDialog("未找到可用设备", "请确保设备已打开并靠近手机", "重新搜索");
        } else {
            ConnectState.get().reload();
            if (!ConnectState.get().getDevice_address().equals("")) {
                for (int i = 0; i < list_device.size(); i++) {
                    if (list_device.get(i).getAddress()
                            .equals(ConnectState.get().getDevice_address())) {
                        connectDevice(list_device.get(i));
                        return;
                    }
                }
                showDialog("未找到可用设备", "请确保设备已打开并靠近手机", "重新搜索");
            } else {
                connectDevice(list_device.get(0));
            }
        }
    }

    // 开始搜索
    private void startScanBlue() {
        app.manager.setRFstarBLEManagerListener(this);
        app.manager.startScanBluetoothDevice();
    }

    // 连接设备
    private void connectDevice(BluetoothDevice device) {
        app.manager.cubicBLEDevice = new CubicBLEDevice(app.getApplicationContext(), device);
        app.manager.cubicBLEDevice.setBLEBroadcastDelegate(this);
        ConnectState.get().setDevice_name(device.getName());
        ConnectState.get().setDevice_address(device.getAddress());
        ConnectState.get().save();
    }

    /**
     * Called through UpdateDialog's listener with a newly chosen device. It resets the counter,
     * the timer setting and the pause icon before connecting. With isSearch false, a disconnect
     * does not start a scan until a connect or scan start sets it true again.
     */
    @Override
    public void updateCallBack(BluetoothDevice device) {
        //进行计时归位，暂停恢复，定时关机模式恢复重置
        refTime();
        current_settime = 0;
        isPause = false;
        isSearch = false;
        rlayout_settime.findViewById(R.id.img_settime).setBackgroundResource(
                settime_img[current_settime]);
        rlayout_pause.findViewById(R.id.img_pause).setBackgroundResource(R.drawable.img_pause);

        connectDevice(device);//自动连接到新设备
    }

    /**
     * Every tap is ignored while disconnected, and a scan is offered instead. A mode tap resets
     * the level to 0, highlights the button, sends "SA10" plus the mode number and stores it.
     * Example: rlayout_rou sends "SA102" and sets current_model to 2.
     */
    class OnRlayoutClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (isConnected) {
                switch (view.getId()) {
                    case R.id.rlayout_qiao:
                        current_level = 0;
                        setRlayoutBackground(view);
                        if (app.manager.cubicBLEDevice != null) {
                            app.manager.cubicBLEDevice.writeValue("ffe5", "ffe9", "SA101".getBytes());
                        }
                        current_model = 1;
                        break;
                    case R.id.rlayout_rou:
                        current_level = 0;
                        setRlayoutBackground(view);
                        if (app.manager.cubicBLEDevice != null) {
                            app.manager.cubicBLEDevice.writeValue("ffe5", "ffe9", "SA102".getBytes());
                        }
                        current_model = 2;
                        break;
                    case R.id.rlayout_chui:
                        current_level = 0;
                        setRlayoutBackground(view);
                        if (app.manager.cubicBLEDevice != null) {
                            app.manager.cubicBLEDevice.writeValue("ffe5", "ffe9", "SA103".getBytes());
                        }
                        current_model = 3;
                        break;
                    case R.id.rlayout_jiu:
                        current_level = 0;
                        setRlayoutBackground(view);
                        if (app.manager.cubicBLEDevice != null) {
                            app.manager.cubicBLEDevice.writeValue("ffe5", "ffe9", "SA104".getBytes());
                        }
                        current_model = 4;
                        break;
                    case R.id.rlayout_chui_jiu:
                        current_level = 0;
                        setRlayoutBackground(view);
                        if (app.manager.cubicBLEDevice != null) {
                            app.manager.cubicBLEDevice.writeValue("ffe5", "ffe9", "SA105".getBytes());
                        }
                        current_model = 5;
                        break;
                    case R.id.rlayout_zuhe:
                        current_level = 0;
                        setRlayoutBackground(view);
                        if (app.manager.cubicBLEDevice != null) {
                            app.manager.cubicBLEDevice.writeValue("ffe5", "ffe9", "SA106".getBytes());
                        }
                        current_model = 6;
                        break;
                    case R.id.rlayout_settime:
                        setTimeClose();
                        break;
                    case R.id.rlayout_pause:
                        setOnPause(view);
                        break;
                    // Confirms before sending "SG100". The positive button needs no explicit
                    // dismiss because AlertDialog buttons dismiss the dialog themselves.
                    case R.id.rlayout_close:
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("提示！");
                        builder.setMessage("确定要关机吗？");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 关机
                                if (app.manager.cubicBLEDevice != null) {
                                    app.manager.cubicBLEDevice.writeValue("ffe5", "ffe9", "SG100".getBytes());
                                }
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                        break;
                    case R.id.rlayout_level_red:
                        updateLevel(view);
                        break;
                    case R.id.rlayout_level_add:
                        updateLevel(view);
                        break;
                    default:
                        break;
                }
                // Runs after any handled tap, so a mode change, which resets the level to 0, also
                // stops the counter.
                if (current_level == 0) {
                    stepTimeHandler.removeCallbacks(mTicker);
                    isTimeRun = false;
                }
            } else {
                // The first argument becomes the dialog title, and its positive button starts a
                // scan.
                showDialog("未连接设备", "是否现在连接？", "开始搜索");
            }
        }
    }
}
