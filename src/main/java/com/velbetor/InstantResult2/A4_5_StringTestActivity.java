/*
 * Shows every user-facing message string in a scrolling list under a settings title, and pops up
 * the tapped message in an alert dialog so its wording can be checked. The strings are resolved
 * once from the id table into stringList. The list adapter shares that list by reference, so its
 * order fixes the row order. The screen also creates a non-cancellable indeterminate progress
 * dialog, which is dismissed and released when the screen stops.
 */
package com.velbetor.InstantResult2;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.Velbetor_UI;

public class A4_5_StringTestActivity extends KeyEventActivity {
    private ProgressDialog popupDialog;
    private FrameLayout fl_top_bar;
    private Velbetor_UI.CustomListView list;
    private MyListAdapter adapter;
    private List<String> stringList;
    /**
     * Row order follows this table: position 0 shows the first entry, and the last of the 32 rows
     * shows the exit confirmation text.
     */
    private int[] stringIds = {
            R.string.CONNECTION_FAILED,
            R.string.PLEASE_SELECT_FILE,
            R.string.MOVE_COMPLETE,
            R.string.SAVE_COMPLETE,
            R.string.SAVE_FAILED,
            R.string.DELETE_FILE_SUCCESS,
            R.string.WIFI_IS_NOT_EXIST,
            R.string.NO_CONNECTION,
            R.string.NOT_CONNECT_TO_A_WIFI,
            R.string.RENAME_ONLY_ONE_FILE,
            R.string.PLEASE_SELECT_MOVE_FILE,
            R.string.PLEASE_SELECT_FILE_FOLDER,
            R.string.PLEASE_TYPE_NEW_NAME,
            R.string.MAIL_ACCOUNT_NOT_ACCESS,
            R.string.ADD_FILE_SUCCESS,
            R.string.IMAGE_IS_NOT_EXIST,
            R.string.ENTER_PASSWORD,
            R.string.PASSWORD_LENGTH_ERROR,
            R.string.SETTING_SUCCESS,
            R.string.SETTING_FAILED,
            R.string.SETTING_FAILED_AND_REASON,
            R.string.PLEASE_PRESS_WPS_BUTTON,
            R.string.PASSWORD_NOT_MATCH,
            R.string.INPUT_AT_LEASE_8_CHARS,
            R.string.WAIT_AND_RERUN_STR,
            R.string.NOT_CONNECT_TO_AN_AP,
            R.string.NO_SCANNER,
            R.string.CONNECTION_FAILED_STR1,
            R.string.SCAN_WARNING,
            R.string.SCAN_ERROR1,
            R.string.SCAN_ERROR2,
            R.string.CHECK_EXIT
    };

    /**
     * This must run before the adapter is built, because the adapter keeps the list reference it
     * finds at construction and would otherwise hold null.
     */
    private void init() {
        stringList = new ArrayList<String>();

        for (int stringId : stringIds)
            stringList.add(getString(stringId));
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
                // Position indexes stringList directly, which is valid because the adapter reports
                // exactly that list's size.
                showMyAlertDialog(true, stringList.get(position), null);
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
    void myStart() {
    }

    @Override
    void myRestart() {
    }

    @Override
    void myResume() {
        // This is the same bookkeeping as the other settings screens: only a HOME marker is
        // switched to SETTING, and the bottom button is redrawn.
        if (my.now_act == MyData.HOME) {
            my.now_act = MyData.SETTING;
            changeBtnBg(MyData.HOME, my.now_act);
        }
    }

    @Override
    void myPause() {
    }

    @Override
    void myStop() {
        // The dialog is dismissed while the screen stops, and clearing the field makes any later
        // stop skip this block.
        if (popupDialog != null) {
            popupDialog.dismiss();
            popupDialog = null;
        }
    }

    @Override
    void myDestroy() {
    }

    private class MyListAdapter extends MyBaseAdapter {
        private List<String> list;

        public MyListAdapter(Context context) {
            super(context, R.layout.main, R.id.mainlayout);

            // The adapter shares the outer list rather than copying it, so getCount and the bound
            // rows reflect stringList as init filled it.
            list = stringList;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public void myView_create(final ViewHolder holder, int position) {
            // Each row has four slots: the 100-high container, an 85 by 80 icon frame left empty
            // on this screen, the label 20 from the left edge and the arrow 20 from the right.
            holder.v = new View[4];
            holder.v[0] = ui.createFrameLayout(holder.main, 0, LayoutParams.FILL_PARENT, 100, Gravity.CENTER, 0, 0, 0, 0);
            holder.v[1] = ui.createFrameLayout((FrameLayout) holder.v[0], 0, 85, 80, Gravity.CENTER_VERTICAL | Gravity.LEFT, 20, 2, 0, 0);
            holder.v[2] = ui.createTextView((FrameLayout) holder.v[0], 0, "", 30, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, R.color.black, Gravity.CENTER_VERTICAL | Gravity.LEFT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 20, 0, 0, 0);
            ((TextView) holder.v[2]).setTypeface(my.font_face);
            holder.v[3] = ui.createImageView((FrameLayout) holder.v[0], 0, R.drawable.form_arrow, 0, 0, 0, 0, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 20, 0, null);
        }

        @Override
        public void myView_setting(ViewHolder holder, int position) {
            TextView tv_label = (TextView) holder.v[2];

            // This guards against a row being bound at a position past the list end; such a row
            // keeps its old text.
            if (position < list.size()) {
                tv_label.setText(list.get(position));
                // The text colour is set on every bind, so a reused row always shows black.
                tv_label.setTextColor(Color.BLACK);
            }
        }
    }

}
