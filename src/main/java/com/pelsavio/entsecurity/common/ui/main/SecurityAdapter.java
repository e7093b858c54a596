/*
 * Shows security findings from SecurityViewModel as group rows, each holding ChildTag rows, in a
 * RecyclerView. Counts and lookups read the view model's group list on every call, so that list is
 * the only source of row data. A tap on a child row goes one of four ways: the password-promotion
 * action, a settings action, a risky app that opens PrivacyAppDetail, or a plain entry whose
 * detail dialog can remove it through runAppAction. refresh() asks the base adapter to rebuild its
 * items, and the diff callbacks defined here decide which rows match and which changed.
 */
package com.pelsavio.entsecurity.common.ui.main;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.ui.SystemPwdHintActivity;
import com.pelsavio.entsecurity.common.ui.security.PrivacyAppDetail;
import com.pelsavio.entsecurity.common.utility.BaseLightDarkActivity;

import app.about.AppInfo;
import app.about.DeviceUtils;
import app.click.ExpandableRecyclerAdapter;

import app.permission.ConfigKeys;

/**
 * Serves as its own ItemDiffCallback and is registered as such in the constructor.
 */
public class SecurityAdapter extends ExpandableRecyclerAdapter implements ExpandableRecyclerAdapter.ItemDiffCallback {
    /**
     * Used to build dialogs, inflate rows and launch screens. ChildViewHolder is an inner class so
     * its handlers can reach this field and runAppAction.
     */
    public final BaseLightDarkActivity activity;
    /**
     * Comes from the activity's ViewModelProvider, so it is shared with anything else scoped to
     * the same activity and survives configuration changes.
     */
    public final SecurityViewModel viewModel;

    public class ChildViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView descView;
        public final ImageView iconView;
        public final ImageView actionView;
        public final ImageView statusView;
        public final ImageView statusSubView;

        /**
         * The tag bound last. It is replaced on every bindItem as the holder is recycled.
         */
        public SecurityViewModel.ChildTag item;
        /**
         * A snapshot of item taken when the detail dialog opens, so the confirm button acts on
         * that entry even if the holder is rebound while the dialog is showing.
         */
        private SecurityViewModel.ChildTag dialogItem;

        public ChildViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tv_title);
            descView = itemView.findViewById(R.id.tv_desc);
            iconView = itemView.findViewById(R.id.img_icon);
            actionView = itemView.findViewById(R.id.img_action);
            statusView = itemView.findViewById(R.id.img_status);
            statusSubView = itemView.findViewById(R.id.img_status_sub);

            // The whole row and the action icon have separate handlers with different routing,
            // described below.
            itemView.setOnClickListener(this::onItemClick);
            actionView.setOnClickListener(this::onActionClick);
        }

        private void onDeleteConfirmed(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
            // Runs with the tag that was bound when the dialog was shown, so removal uses that
            // package name and its scan risk level.
            runAppAction(dialogItem.packageName, dialogItem.scanItem.getRiskLevel());
        }

        private void onItemClick(View v) {
            // Skips taps on a holder that has not been bound yet.
            if (activity == null || item == null) {
                return;
            }

            // This fixed action string is checked before the settings branch, so it opens the
            // password hint screen rather than a generic action launch.
            if (!TextUtils.isEmpty(item.packageName) && item.packageName.equals("android.app.action.SET_NEW_PASSWORD.PROMOTE")) {
                SystemPwdHintActivity.startIfPasswordWeak(activity);
                return;
            }

            // Settings actions launch by their action string, and entries with an empty
            // packageName also land here and do nothing. Otherwise a positive scan risk level
            // opens PrivacyAppDetail, passing appType 2 for package files and 1 for the rest, with
            // packageName as both package and file path. A risk level of zero or below falls
            // through to the dialog.
            if (item.isSettingsAction() || TextUtils.isEmpty(item.packageName)) {
                if (!TextUtils.isEmpty(item.packageName)) {
                    ConfigKeys.startActionActivityByAction(activity, item.packageName, false, item.confirmAction);
                }
            } else if (item.scanItem.getRiskLevel() > 0) {
                //risk item
                PrivacyAppDetail.start(activity, item.packageName, item.title.toString(),
                        item.packageName, item.isPackageFile() ? 2 : 1, item.scanItem.getLeakBits(),
                        item.scanItem.getRiskLevel(), false);
            } else {
                AlertDialog.Builder builder = activity.createAlertDialogBuilder();
                // details are shown as a bullet list, one line per entry
                String msg = item.isPackageFile() ? (item.packageName + "\n\n") : "";
                if (!item.isPackageFile()) {
                    msg += "\u2022 " + activity.getString(R.string.version) + ": " + item.versionName + "\n\n";
                }
                msg += "\u2022 " + item.desc.toString().replace("\n", "\n\n\u2022 ");
                // Example: a desc of "Perm: a,b" becomes "• Perm: a,b" and then "• Perm\n   a\n
                // b". Each ": " and each run of commas turns into a new line indented by three
                // spaces.
                msg = msg.replace(": ", "\n   ").replaceAll("[,]+", "\n   ");

                // Must be set before the dialog can be confirmed, because onDeleteConfirmed reads
                // it.
                dialogItem = item;
                builder.setIcon(item.icon).setTitle(item.title).setMessage(msg)
                        .setPositiveButton(item.isPackageFile() ? R.string.delete : R.string.uninstall, this::onDeleteConfirmed);
                activity.showDialog(builder);
            }
        }

        /**
         * For app entries the action icon removes the item at once, with none of the confirmation
         * dialog that a row tap shows.
         */
        private void onActionClick(View v) {
            if (activity == null) {
                return;
            }

            // Here the password-promotion check sits inside the settings branch, while onItemClick
            // checks it first.
            if (item.isSettingsAction()) {
                if (item.packageName.equals("android.app.action.SET_NEW_PASSWORD.PROMOTE")) {
                    SystemPwdHintActivity.startIfPasswordWeak(activity);
                    return;
                }

                ConfigKeys.startActionActivityByAction(activity, item.packageName, false, item.confirmAction);
            } else {
                // With an empty package name nothing is removed. bindContent also hides this icon
                // for such rows.
                if (!TextUtils.isEmpty(item.packageName)) {
                    runAppAction(item.packageName, item.scanItem.getRiskLevel());
                }
            }
        }

        /**
         * item has to be assigned before bindContent, which reads this.item for the risk badge,
         * action icon, visibility and background.
         */
        public void bindItem(SecurityViewModel.ChildTag item) {
            this.item = item;
            bindContent(item.title, item.desc, item.icon);
        }

        public void bindContent(CharSequence title, CharSequence desc, Drawable icon) {
            titleView.setText(title);
            descView.setText(desc);

            iconView.setImageDrawable(icon);
            // With an icon, statusView shows as a badge beside it. Without one, statusSubView
            // takes its place. Both get the same risk drawable below.
            iconView.setVisibility(icon != null ? View.VISIBLE : View.GONE);

            statusView.setVisibility(icon != null ? View.VISIBLE : View.GONE);
            statusSubView.setVisibility(icon != null ? View.GONE : View.VISIBLE);

            applyBackground(itemView);

            // PERMISSION_MISSED rows show the switcher graphic whatever isSettingsAction returns.
            if (item.risk == SecurityViewModel.RiskLevel.PERMISSION_MISSED) {
                actionView.setImageResource(R.drawable.btn_switcher_combined);
            } else {
                actionView.setImageResource(item.isSettingsAction() ? R.mipmap.img_setting : R.mipmap.img_delete);
            }

            actionView.setVisibility(TextUtils.isEmpty(item.packageName) ? View.GONE : View.VISIBLE);

            int resId;
            // HIGH_1, HIGH_2 and PERMISSION_MISSED share the high badge, and any level not listed
            // gets the low badge.
            switch (item.risk) {
                case FATAL:
                    resId = R.drawable.ic_risk_fatal;
                    break;
                case HIGH_1:
                case HIGH_2:
                case PERMISSION_MISSED:
                    resId = R.drawable.ic_risk_high;
                    break;
                case MEDIUM:
                    resId = R.drawable.ic_risk_medium;
                    break;
                default:
                    resId = R.drawable.ic_risk_low;
                    break;
            }

            statusView.setImageResource(resId);
            statusSubView.setImageResource(resId);
        }

        /**
         * Chooses a background shape from isFirst and isLast. A lone child gets the full shape; a
         * run of children gets top, middle and bottom pieces.
         */
        public final void applyBackground(View holder) {
            if (item == null) {
                return;
            }

            if (item.isFirst && item.isLast) {
                holder.setBackgroundResource(R.drawable.ic_item_bg_full);
            } else if (item.isFirst) {
                holder.setBackgroundResource(R.drawable.ic_item_bg_top);
            } else if (item.isLast) {
                holder.setBackgroundResource(R.drawable.ic_item_bg_bottom);
            } else {
                holder.setBackgroundResource(R.drawable.ic_item_bg_middle);
            }
        }
    }

    /**
     * Static, so it has no access to the adapter or activity. Everything it shows comes from the
     * bound GroupTag.
     */
    public static class GroupViewHolder extends ExpandableViewHolder {
        public TextView titleView;
        public ImageView iconView;
        public ImageView infoView;

        public SecurityViewModel.GroupTag group;

        public GroupViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tv_title);
            iconView = itemView.findViewById(R.id.img_icon);
            infoView = itemView.findViewById(R.id.img_info);
        }

        public void bindViews(int iconRes, int titleRes, int descRes) {
            iconView.setImageResource(iconRes);
            titleView.setText(titleRes);

            // The info icon appears only when the group has a click listener. Passing a null
            // listener replaces one left over from an earlier binding of this recycled holder.
            infoView.setVisibility(group.clickListener != null ? View.VISIBLE : View.GONE);
            infoView.setOnClickListener(group.clickListener);
        }

        /**
         * group is stored first because bindViews reads group.clickListener.
         */
        public void bindGroup(SecurityViewModel.GroupTag group) {
            this.group = group;
            bindViews(group.iconRes, group.titleRes, group.descRes);
        }
    }

    /**
     * Configures the base adapter and registers itself as the diff callback before any refresh can
     * run.
     */
    public SecurityAdapter(BaseLightDarkActivity activity) {
        this.activity = activity;
        this.viewModel = new ViewModelProvider(activity).get(SecurityViewModel.class);
        setExpandable(false);
        setDiffCallback(this);
    }

    /**
     * If refreshItems throws, the trace is printed and notifyDataSetChanged forces a full redraw
     * from the current view model data.
     */
    public void refresh() {
        try {
            refreshItems();
        } catch (Exception e) {
            e.printStackTrace();
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean areItemsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
        return oldItem.equals(newItem);
    }

    @Override
    public boolean areContentsTheSame(@NonNull Object oldItem, @NonNull Object newItem) {
        // Child tags compare through isSameTag to decide whether a row needs rebinding, and other
        // items fall back to equals.
        if (oldItem instanceof SecurityViewModel.ChildTag && newItem instanceof SecurityViewModel.ChildTag) {
            return ((SecurityViewModel.ChildTag) oldItem).isSameTag(newItem);
        }

        return oldItem.equals(newItem);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Unlike getChildCount, there is no range check here, so positions must be within the
        // counts. A group with null children yields null.
        SecurityViewModel.GroupTag group = (SecurityViewModel.GroupTag) (viewModel.getGroups().get(groupPosition));
        return group.children == null ? null : group.children.get(childPosition);
    }

    @Override
    public int getChildCount(int groupPosition) {
        try {
            // Positions at or beyond the group count, and any exception while reading, give 0.
            if (getGroupCount() > 0 && groupPosition < getGroupCount()) {
                SecurityViewModel.GroupTag group = (SecurityViewModel.GroupTag) (viewModel.getGroups().get(groupPosition));
                return group.children == null ? 0 : group.children.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public Object getGroupItem(int groupPosition) {
        // Positions at or beyond the list size return null instead of throwing.
        if (viewModel.getGroups() != null && viewModel.getGroups().size() > groupPosition) {
            return (SecurityViewModel.GroupTag) (viewModel.getGroups().get(groupPosition));
        }

        return null;
    }

    @Override
    public int getGroupCount() {
        return (viewModel == null || viewModel.getGroups() == null) ? 0 : viewModel.getGroups().size();
    }

    @Override
    public boolean isGroupExpandable(int groupPosition) {
        // Reports every group as expandable whenever the group list exists, without looking at the
        // position.
        return (viewModel == null || viewModel.getGroups() == null) ? false : true;
    }

    @Override
    public void bindPlainItem(@NonNull RecyclerView.ViewHolder h, Object item) {
        ((ChildViewHolder) h).bindItem((SecurityViewModel.ChildTag) item);
        Log.debug("SecurityAdapter", "onBindChildViewHolder: " + item + ", " + h.getLayoutPosition());
    }

    @Override
    public void bindExpandableItem(@NonNull ExpandableViewHolder h, Object o) {
        ((GroupViewHolder) h).bindGroup((SecurityViewModel.GroupTag) o);
    }

    @Override
    public RecyclerView.ViewHolder createPlainViewHolder(@NonNull ViewGroup parent) {
        // attachToRoot is false so RecyclerView attaches the row itself. parent only supplies the
        // layout params.
        return new ChildViewHolder(getInflater().inflate(R.layout.security_child_item, parent, false));
    }

    @Override
    public ExpandableViewHolder createExpandableViewHolder(@NonNull ViewGroup parent) {
        return new GroupViewHolder(getInflater().inflate(R.layout.security_group_item, parent, false));
    }

    public final LayoutInflater getInflater() {
        return activity.getLayoutInflater();
    }

    /**
     * Shared by the dialog confirmation and the action icon. It uses the application context from
     * AppInfo and passes false as the last flag, whereas PrivacyAppDetail passes true for files.
     */
    public final void runAppAction(String packageName, int riskLevel) {
        DeviceUtils.removeApp(AppInfo.appContext, packageName, riskLevel, false);
    }

}
