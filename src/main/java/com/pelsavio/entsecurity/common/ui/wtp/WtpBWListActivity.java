/*
 * Shows one URL allow or block list and lets the user add, edit and remove entries when the list
 * is local. The list type comes from the "wtp_list_type" intent extra: 0 and 2 are local lists, 10
 * and 12 are server lists. Every check uses listType >= 10 to make the server lists read-only,
 * with no add menu, no row options and no checkboxes. onCreate builds a TypedListViewModel for
 * that type, then setupViews binds the adapter to the model's item list, so every add, edit and
 * remove goes through the model. Row checkboxes fill selectedItems, which drives the bottom remove
 * bar.
 */
package com.pelsavio.entsecurity.common.ui.wtp;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.blockpage.TypedListViewModel;
import app.click.CommonAdapter;
import app.click.CommonViewHolder;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.utility.BaseListActivity;
import com.pelsavio.unified.helpers.FirebaseTracker;
import entity.BwListEntry;
import app.support.BackgroundExecutor;
import url.UrlUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public class WtpBWListActivity extends BaseListActivity<BwListEntry> {
    /**
     * Created in onCreate before setupViews, which reads getItems from it; every add, edit and
     * remove on this screen is a call on it.
     */
    public TypedListViewModel urlExceptionManager;
    /**
     * Read from the intent extra in onCreate, with a default of 2; values of 10 and above mark a
     * server list that this screen only displays.
     */
    public int listType;

    /**
     * Holds the entries whose checkbox is ticked. bindItem reads it to restore checks on recycled
     * rows, and removeSelected deletes these entries and then clears it. Membership uses
     * BwListEntry's equals and hashCode.
     */
    public final HashSet<BwListEntry> selectedItems = new HashSet<>();

    /**
     * Hidden while selectedItems is empty and shown once a row is checked.
     */
    public View bottomLayout;
    public Button actionButton;

    @Override
    public void onItemClicked(View v, Object obj, int nPos) {
        // Server lists (10 and 12) have no row options.
        if (listType >= 10) return;

        final BwListEntry item = (BwListEntry) obj;

        // Choice index 0 opens the edit dialog for this entry and index 1 deletes it.
        String[] items = new String[]{getString(R.string.edit), getString(R.string.delete)};
        final AlertDialog.Builder builder = createAlertDialogBuilder();
        builder
            .setTitle(R.string.options)
            .setSingleChoiceItems(items, -1, (dialog, index) -> {
                if (index == 0) {
                    showExceptionDialog(item);
                } else if (index == 1) {
                    // Delete goes through remove(id) with only the entry's id, the same call the
                    // bulk remove button uses.
                    urlExceptionManager.remove(item.getId());
                }

                // The options dialog is dismissed 500 ms after a choice rather than at once, so
                // for Edit the edit dialog is already showing when it closes.
                BackgroundExecutor.runDelayed(500, dialog::dismiss);
            })
            .setNegativeButton(R.string.cancel, null)
            .setCancelable(true);
        showDialog(builder);
    }

    @Override
    public void onItemCountChanged(int n) {
        // Shows the empty placeholder only when the list has no items.
        findViewById(R.id.empty).setVisibility(n > 0 ? View.GONE : View.VISIBLE);
    }

    @SuppressLint("SetTextI18n")
    public final void showExceptionDialog(final BwListEntry curItem) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.add_url_exception, null);
        AlertDialog.Builder builder = createAlertDialogBuilder();
        builder
            .setView(dialogView)
            .setCancelable(true)
            .setNegativeButton(R.string.cancel, (dialog, i) -> cancelDialog(dialog, i));

        if (curItem == null) {
            // reset default value
            ((EditText) (dialogView.findViewById(R.id.edit_name))).setText("");
            ((EditText) (dialogView.findViewById(R.id.edit_url))).setText("http://");
            builder.setTitle(getString(R.string.add))
                .setPositiveButton(R.string.save, (dialog, i) -> {
                    String name = ((EditText) dialogView.findViewById(R.id.edit_name)).getText().toString();
                    String url = ((EditText) dialogView.findViewById(R.id.edit_url)).getText().toString();
                    if (name.length() <= 0) name = "";
                    if (url.length() <= 0) url = "";
                    // The URL is normalized before validation, so the checked form is also the
                    // stored form; an invalid URL only shows a toast and saves nothing.
                    url = UrlUtils.normalizeUrl(url);
                    if (!UrlUtils.isValidUrl(url)) {
                        Toast.makeText(getApplicationContext(), R.string.invalid_url, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Besides the URL itself, its base and root forms are derived so each can be
                    // added as a separate entry.
                    String base_url = UrlUtils.getBaseUrl(url);
                    String root_url = UrlUtils.getRootUrl(base_url);
                    boolean dup_url = urlExceptionManager.contains(url);
                    boolean dup_base = urlExceptionManager.contains(base_url);
                    boolean dup_root = urlExceptionManager.contains(root_url);
                    // Fails only when all three forms are already listed. For example, if url is
                    // new but base and root already exist, only url is added.
                    if (dup_url && dup_base && dup_root) {
                        Toast.makeText(getApplicationContext(), R.string.add_exception_failed, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // add url part-by-part
                        if (!dup_url) {
                            urlExceptionManager.update(url, name);
                        }
                        // Base and root are skipped when empty or equal to a form already handled
                        // in this save, so one save never writes the same string twice.
                        if (!dup_base && !TextUtils.isEmpty(base_url) && !base_url.equals(url)) {
                            urlExceptionManager.update(base_url, name);
                        }
                        if (!dup_root && !TextUtils.isEmpty(root_url) && !root_url.equals(url) && !root_url.equals(base_url)) {
                            urlExceptionManager.update(root_url, name);
                        }
                    }
                });

        } else {
            // set current value
            ((EditText) (dialogView.findViewById(R.id.edit_name))).setText(curItem.getName());
            ((EditText) (dialogView.findViewById(R.id.edit_url))).setText(curItem.getUrl());
            builder.setTitle(getString(R.string.edit))
                .setPositiveButton(R.string.save, (dialog, i) -> {
                    String name = ((EditText) dialogView.findViewById(R.id.edit_name)).getText().toString();
                    String url = ((EditText) dialogView.findViewById(R.id.edit_url)).getText().toString();
                    if (name.length() <= 0) name = "";
                    if (url.length() <= 0) url = "";
                    url = UrlUtils.normalizeUrl(url);
                    if (!UrlUtils.isValidUrl(url)) {
                        Toast.makeText(getApplicationContext(), R.string.invalid_url, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Editing replaces the entry by id with the new URL and name; unlike add, it
                    // runs no duplicate check and adds no base or root entries.
                    urlExceptionManager.updateWithNote(curItem.getId(), url, name);
                });
        }
        showDialog(builder);
    }

    /**
     * Used as the Cancel listener of both the add and the edit dialog.
     */
    public static void cancelDialog(DialogInterface dialog, int i) {
        dialog.cancel();
    }

    public final void setupViews() {
        bottomLayout = findViewById(R.id.ly_bottom);
        actionButton = findViewById(R.id.btn_action);
        actionButton.setText(R.string.privacy_button_remove);
        // The label starts as the plain remove text; updateSelection appends the selection count
        // once rows are checked.
        actionButton.setOnClickListener(this::removeSelected);

        initRecyclerView(R.id.recyclerview, R.drawable.ic_divider_with_margin, true);

        setAdapter(new CommonAdapter<BwListEntry>(this, R.layout.trusted_app_item) {
            @SuppressLint("SetTextI18n")
            @Override
            public void bindItem(CommonViewHolder holder, BwListEntry item, List<Object> pl) {
                // Rows of server lists are disabled and get no checkbox, so nothing there can be
                // selected.
                holder.getItemView().setEnabled(listType < 10);
                holder.setText(R.id.tv_title, item.getName());
                holder.setText(R.id.tv_desc, item.getUrl());
                holder.setVisibility(R.id.appIcon, View.GONE);

                if (listType >= 10) {
                    holder.setVisibility(R.id.cb_check, View.GONE);
                } else {
                    // Checkbox state comes from selectedItems, not from the view, so recycled rows
                    // show the right state. The previous listener is cleared and the new one is set
                    // after setChecked, so the check above does not go through updateSelection.
                    holder.setOnCheckedChangeListener(R.id.cb_check, (CompoundButton.OnCheckedChangeListener) null);
                    holder.setChecked(R.id.cb_check, selectedItems.contains(item));
                    holder.setOnCheckedChangeListener(R.id.cb_check, (cv, isChecked) -> updateSelection(item, cv, isChecked));
                }
            }

            private void updateSelection(BwListEntry item, CompoundButton cv, boolean isChecked) {
                if (isChecked) selectedItems.add(item);
                else selectedItems.remove(item);

                // Example: with three rows checked, the bar is visible and the button is enabled
                // and labeled with the remove text plus " (3)"; unchecking every row hides the bar
                // and disables the button.
                bottomLayout.setVisibility(selectedItems.size() > 0 ? View.VISIBLE : View.GONE);
                actionButton.setEnabled(selectedItems.size() > 0);
                actionButton.setText(getString(R.string.privacy_button_remove) + " (" + selectedItems.size() + ")");
            }
        });

        // Rows come from the model's item list observed here rather than from a local copy.
        observeItems(urlExceptionManager.getItems());
    }

    private void removeSelected(View view) {
        // Deletes by id one entry at a time, then clears the selection and hides the bar.
        for (BwListEntry it : selectedItems) {
            urlExceptionManager.remove(it.getId());
        }

        Toast.makeText(this, getString(R.string.privacy_approve_removed), Toast.LENGTH_SHORT).show();
        bottomLayout.setVisibility(View.GONE);
        selectedItems.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trusted_items);

        // Defaults to 2, the local black list, when the extra is missing.
        listType = getIntent().getIntExtra("wtp_list_type", 2);

        String title = null;
        switch (listType) {
            case 0:
                title = getString(R.string.white_list);
                break;
            case 2:
                title = getString(R.string.black_list);
                break;
            case 10:
                title = getString(R.string.white_list);
                break;
            case 12:
                title = getString(R.string.black_list);
                break;
        }
        // Server lists get the server label appended; for example, type 12 shows the black list
        // title followed by the server text in parentheses.
        if (listType >= 10) {
            title += " (" + getString(R.string.server) + ")";
        }

        // Throws NullPointerException if the activity has no support action bar.
        Objects.requireNonNull(getSupportActionBar()).setTitle(title);

        // Must exist before setupViews runs, because setupViews reads its items.
        urlExceptionManager = new TypedListViewModel(listType);

        setupViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the local lists report their final row count as a user property; the server lists
        // report nothing.
        if (listType == 0) {
            FirebaseTracker.setUserProperty(FirebaseTracker.PROPERTY.UP_WhiteList_Count, adapter.getItemCount());
        } else if (listType == 2) {
            FirebaseTracker.setUserProperty(FirebaseTracker.PROPERTY.UP_BlackList_Count, adapter.getItemCount());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Server lists keep the base menu and get no add action.
        if (listType >= 10) {
            return super.onCreateOptionsMenu(menu);
        }

        getMenuInflater().inflate(R.menu.trusted_item_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (listType >= 10) {
            return super.onOptionsItemSelected(item);
        }

        Log.warn("BaseListActivity", "onOptionsItemSelected: " + item.getItemId());
        // The add item opens the dialog in add mode, with a null entry.
        if (item.getItemId() == R.id.menu_add) {
            showExceptionDialog(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (listType >= 10) {
            return super.onPrepareOptionsMenu(menu);
        }

        MenuItem item = menu.findItem(R.id.menu_add);
        // Forces the add action into the action bar instead of the overflow menu.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onPrepareOptionsMenu(menu);
    }
}
