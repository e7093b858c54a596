/*
 * Lists past log entries from a cursor that LogCollectionController supplies, and each row shows
 * the entry's token and time. onCreate builds a LogAdapter, which loads the cursor and installs
 * it. onResume requeries that cursor so the list shows newer entries, and onDestroy closes it.
 * newView stores each row's two TextViews in a ViewHolder tag, and bindView reads them back.
 */
package com.pelsavio.entsecurity.common.support;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.utility.BaseTitleActivity;

import java.text.DateFormat;

import support.LogCollectionController;

public class LogHistoryActivity extends BaseTitleActivity {
    public LogAdapter adapter = null;

    public class LogAdapter extends SimpleCursorAdapter {

        public Cursor cursor;

        /**
         * The super constructor gets a null cursor and empty column and view mappings, because
         * bindView fills the rows itself. The real cursor is loaded afterwards and handed over
         * through applyCursor.
         */
        public LogAdapter(Context context, int layout) {
            // do not set any cursor now
            super(context, layout, null, new String[] {}, new int[] {});
            cursor = LogCollectionController.getLogCursor(getApplicationContext());
            applyCursor();
        }

        /**
         * A closed cursor is not requeried. The notify call goes through the activity's adapter
         * field, which is this same adapter once onCreate has assigned it.
         */
        public void refresh() {
            // requery the cursor so it reflects the current log entries
            if (cursor != null && !cursor.isClosed()) {
                cursor.requery();
            }
            getAdapter(LogHistoryActivity.this).notifyDataSetChanged();
        }

        public void applyCursor() {
            // changeCursor swaps in the cursor field and closes any cursor the adapter held
            // before.
            changeCursor(cursor);
        }

        @Override
        public void bindView(View row, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) row.getTag();

            // DateFormat.format receives the time as a boxed Long and treats it as epoch
            // milliseconds. getInstance uses the short date and time style of the default locale.
            long time = LogCollectionController.getLogTime(cursor);
            String token = LogCollectionController.getToken(cursor);
            String tokenStr = getString(R.string.log_token, token);

            holder.tokenView.setText(tokenStr);
            holder.timeView.setText(DateFormat.getInstance().format(time));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // super.newView inflates the layout passed to the constructor. The holder is kept as
            // the row's tag so bindView can skip the findViewById lookups when the row is
            // recycled.
            View row = super.newView(context, cursor, parent);
            ViewHolder holder = new ViewHolder();
            holder.timeView = row.findViewById(R.id.tv_log_time);
            holder.tokenView = row.findViewById(R.id.tv_log_token);
            row.setTag(holder);

            return row;
        }

    }

    public static class ViewHolder {
        public TextView tokenView;
        public TextView timeView;
    }

    public static LogAdapter getAdapter(LogHistoryActivity activity) {
        return activity.adapter;
    }

    public ListView listView = null;

    /**
     * The view is looked up lazily and cached, so it must not be called before setContentView in
     * onCreate.
     */
    public ListView getListView() {
        if (listView == null) {
            this.listView = findViewById(android.R.id.list);
        }
        return this.listView;
    }

    public void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.log_history);
        getListView().setEmptyView(findViewById(R.id.empty));

        adapter = new LogAdapter(this, R.layout.log_history_item);
        setListAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        // Closes whatever cursor the adapter currently holds, before the super call.
        if (adapter != null && adapter.getCursor() != null && !adapter.getCursor().isClosed()) {
            adapter.getCursor().close();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate, so adapter is set. The first resume also requeries the cursor that
        // was just loaded.
        adapter.refresh();
    }
}
