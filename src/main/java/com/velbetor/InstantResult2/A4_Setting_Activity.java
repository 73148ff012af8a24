/*
 * Presents the settings menu as a four-row list: Wi-Fi setting, scan setting, information and
 * registration. Tapping one of the first three shows a blocking progress dialog and opens that sub
 * screen for a result, with the row position doubling as the request code. The registration row
 * hands a web address to a viewer app. A returning result either closes this screen (exit flag or
 * no data) or, for Wi-Fi and scan, shows a success or failure alert. On resume, a TestThread
 * starts while the local connection is up but the remote side is not; stopping closes its socket
 * and hides the dialog.
 */
package com.velbetor.InstantResult2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetor.InstantResult2.tools.TestThread;

import java.util.Arrays;
import java.util.List;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Velbetor_UI;

public class A4_Setting_Activity extends KeyEventActivity {
    private static final boolean isDebug = false;
    /**
     * These values are both list positions and request codes, so they must match the order of the
     * setting_list array and of draw_labels.
     */
    private static final int WIFI_SETTING = 0, SCAN_SETTING = 1, INFORMATION = 2, REGISTER = 3;

    private ProgressDialog popupDialog;
    private FrameLayout fl_top_bar;
    private Velbetor_UI.CustomListView list;
    private MyListAdapter adapter;
    private Drawable[] draw_labels;

    private TestThread testThread;

    private void init() {
        // This array is indexed by list position in myView_setting, so its entries follow the
        // WIFI_SETTING to REGISTER order, and setting_list may have no more than four rows.
        draw_labels = new Drawable[4];

        draw_labels[0] = ui.readBitmapDrawableForWR(R.drawable.wifi);
        draw_labels[1] = ui.readBitmapDrawableForWR(R.drawable.scan_00);
        draw_labels[2] = ui.readBitmapDrawableForWR(R.drawable.information);
        draw_labels[3] = ui.readBitmapDrawableForWR(R.drawable.register);
    }

    @Override
    void myCreateView() {
        init();

        main.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.bg));

        popupDialog = new ProgressDialog(context);
        popupDialog.setCancelable(false);
        popupDialog.setIndeterminate(true);
        popupDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_rotate));

        fl_top_bar = ui.createFrameLayout(main, R.drawable.top_bar_bg, 0, 0, Gravity.TOP, 0, 0, 0, 0);

        TextView tv_title = ui.createTextView(fl_top_bar, 0, getString(R.string.SETTING), 36, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Color.WHITE, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
        tv_title.setTypeface(my.font_face);
        tv_title.setShadowLayer(1, 2, 2, Color.BLACK);

        adapter = new MyListAdapter(context);

        list = ui.createListView(main, null, null, 1, null, -1, 755, Color.rgb(0, 138, 181), null, 0, -1, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 85, 0, 0, new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < adapter.getCount()) {
                    // Null once the screen is destroyed, hence the check.
                    if (popupDialog != null)
                        popupDialog.show();

                    switch (position) {
                        case WIFI_SETTING:
                            Intent wifiIntent = new Intent(context, A4_1_Wifi_Setting_Activity.class);
                            startActivityForResult(wifiIntent, WIFI_SETTING);
                            activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                            break;
                        case SCAN_SETTING:
                            Intent scanIntent = new Intent(context, A4_2_Scan_Setting_Activity.class);
                            startActivityForResult(scanIntent, SCAN_SETTING);
                            activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                            break;
                        case INFORMATION:
                            Intent infoIntent = new Intent(context, A4_4_InformationActivity.class);
                            startActivityForResult(infoIntent, INFORMATION);
                            activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                            break;
                        case REGISTER:
                            // This row is started without requesting a result, so nothing returns
                            // to onActivityResult for it, and the progress dialog stays up until
                            // this screen stops.
                            Uri uri = Uri.parse("https://www.product-site.example/register");
                            Intent registerIntent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(registerIntent);
                            break;
                    }
                }
            }
        }, null);

        list.setDivider(new ColorDrawable(context.getResources().getColor(R.color.list_divider)));
        list.setDividerHeight(1);
        list.setAdapter(adapter);

        createBottom(main);
    }

    @Override
    void myChangeView(boolean isLandscape) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child that finishes without setting a result intent delivers null data, which is
        // treated like an exit. The information screen's confirmed back sets isExiting, so leaving
        // there closes this screen too.
        if (data == null || data.getBooleanExtra("isExiting", false)) {
            activity.finish();
            exit();
        } else {
            // Only the Wi-Fi and scan requests are handled here; an information result with data
            // falls through and shows nothing.
            switch (requestCode) {
                case WIFI_SETTING:
                case SCAN_SETTING:
                    // A missing isSuccess extra counts as failure, so the failure alert is shown.
                    if (data.getBooleanExtra("isSuccess", false))
                        showMyAlertDialog(false, getString(R.string.SETTING_SUCCESS), null);
                    else
                        showMyAlertDialog(true, getString(R.string.SETTING_FAILED), null);
                    break;
            }
        }
    }

    @Override
    void myStart() {
    }

    @Override
    void myRestart() {
    }

    @Override
    void myResume() {
        if (my.now_act == MyData.HOME) {
            my.now_act = MyData.SETTING;
            changeBtnBg(MyData.HOME, my.now_act);
        }

        // A test thread starts only when three things hold: the local connection is up, the remote
        // info is missing or reports disconnected, and no earlier thread is held unless it has
        // been interrupted.
        if (my != null && my.isConnected()) {
            /* Must check the remote info is null or not. */
            if ((my.remoteInfo == null || !my.remoteInfo.isConnected()) && (testThread == null || testThread.isInterrupted())) {
                testThread = new TestThread(my, activity, context);
                testThread.start();
            }
        }
    }

    @Override
    void myPause() {
    }

    @Override
    void myStop() {
        if (testThread != null) {
            testThread.closeSocket();
            // Clearing the reference after closing the socket lets the next resume start a fresh
            // thread.
            testThread = null;
        }

        if (popupDialog != null) {
            popupDialog.dismiss();
        }
    }

    @Override
    void myDestroy() {
        // The dialog is kept until destroy so it can be shown again after a restart, which is why
        // the click handler checks it for null.
        popupDialog = null;
    }

    private class MyListAdapter extends MyBaseAdapter {
        private List<String> list;

        public MyListAdapter(Context context) {
            super(context, R.layout.main, R.id.mainlayout);

            // Row labels come from the setting_list resource, one row per entry.
            list = Arrays.asList(context.getResources().getStringArray(R.array.setting_list));
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public void myView_create(final ViewHolder holder, int position) {
            holder.v = new View[4];
            holder.v[0] = ui.createFrameLayout(holder.main, 0, LayoutParams.FILL_PARENT, 100, Gravity.CENTER, 0, 0, 0, 0);
            holder.v[1] = ui.createFrameLayout((FrameLayout) holder.v[0], 0, 85, 80, Gravity.CENTER_VERTICAL | Gravity.LEFT, 20, 2, 0, 0);
            // The label starts 150 from the left so it clears the icon frame, which spans 20 to
            // 105.
            holder.v[2] = ui.createTextView((FrameLayout) holder.v[0], 0, "", 30, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, R.color.black, Gravity.CENTER_VERTICAL | Gravity.LEFT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 150, 0, 0, 0);
            ((TextView) holder.v[2]).setTypeface(my.font_face);
            holder.v[3] = ui.createImageView((FrameLayout) holder.v[0], 0, R.drawable.form_arrow, 0, 0, 0, 0, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 20, 0, null);
        }

        @Override
        public void myView_setting(ViewHolder holder, int position) {
            FrameLayout fl_label = (FrameLayout) holder.v[1];
            TextView tv_label = (TextView) holder.v[2];
            ImageView arrow = (ImageView) holder.v[3];

            if (position < list.size()) {
                // draw_labels[position] puts each icon beside its label, which relies on the
                // shared ordering with setting_list.
                fl_label.setBackgroundDrawable(draw_labels[position]);
                tv_label.setText(list.get(position));
                tv_label.setTextColor(Color.BLACK);
                // The registration row shows no arrow and every other row does; visibility is
                // reset on each bind because rows are reused.
                arrow.setVisibility(position == REGISTER ? View.GONE : View.VISIBLE);
            }
        }
    }

}
