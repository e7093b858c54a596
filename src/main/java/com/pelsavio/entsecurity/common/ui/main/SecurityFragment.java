/*
 * Runs the security screen, which has a scan progress circle, a scanning panel, a result summary
 * and a bottom sheet listing security groups. It reacts to scan, wifi and app events from
 * EventBus. A SecurityViewModel scoped to the activity holds the risk level, the groups and the
 * saved sheet state. A ScanResultViewModel scoped to the fragment supplies three LiveData lists
 * that are fed into it. Event handlers, LiveData observers and timed Handler posts all end in the
 * same view-update methods, and most of those methods return early once getActivity() is null.
 * Config refreshes are throttled and run in the background, then return to the UI thread.
 */
package com.pelsavio.entsecurity.common.ui.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelsavio.android.base.util.Log;
import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.scanner.ScanResultViewModel;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.tmmssuite.scan.internal.Scan;
import com.pelsavio.entsecurity.common.ui.security.ScanOperationActivity;
import com.pelsavio.entsecurity.common.utility.BaseLightDarkActivity;
import com.pelsavio.entsecurity.common.utility.CircleProgress;
import com.pelsavio.unified.event.BaseEvent;
import com.pelsavio.unified.helpers.FirebaseTracker;
import com.pelsavio.unified.helpers.TimeUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.support.BackgroundExecutor;

import java.util.List;

import monitor.SdCardFileHandler;
import monitor2.SdCardObserver;

import app.token.SaasNetApi;

import org.greenrobot.eventbus.ThreadMode;

import app.zenderen.UserUtil;
import app.zenderen.AndroidUtils;
import app.about.AppInfo;
import app.about.DeviceUtils;

import event.model.AppScanEvent;
import event.model.WifiCheckEvent;

public class SecurityFragment extends Fragment {

	private static final String TAG = "SecurityFragment";

	/**
	 * Runs the delayed summary, retry and post-scan runnables; onDestroyView clears every pending
	 * post so none of them touch views that are gone.
	 */
	public Handler handler;
	/**
	 * Scoped to the activity, so the risk level and the saved sheet state outlive this fragment's
	 * view.
	 */
	public SecurityViewModel viewModel;
	public ScanResultViewModel scanResultViewModel;

	public BottomSheetBehavior<View> bottomSheetBehavior;
	public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback;
	public View bottomSheetView;
	/**
	 * Static, so a ratio lowered by one instance for a short screen is still in effect for later
	 * instances.
	 */
	public static float halfExpandedRatio = 0.5f;

	public View noDataView;
	public View scanningView;
	public View resultSummaryView;

	public Button backToScanButton;
	public TextView thingsToFixText;
	public TextView lastScannedText;
	public TextView lastScannedTextInSheet;
	public TextView scannedAppText;
	public RecyclerView recyclerView;
	public TextView scanButtonText;

	public CircleProgress progressCircle = null;
	public TextView progressText = null;
	public View progressView;

	public SecurityAdapter adapter;
	/**
	 * Set to 0 when a scan starts and to the current time when one completes; onDestroyView
	 * reports the elapsed time only while this is positive.
	 */
	public long scanStartTime = TimeUtils.now();

	/**
	 * onCreateView already refreshes the data and runs checkDataShow, so the first onResume skips
	 * that work.
	 */
	public boolean isFirstResume = true;
	/**
	 * Updated only when a refresh is accepted, so a run of rejected calls does not push the 350 ms
	 * window forward.
	 */
	public long lastRefreshTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.info(TAG, "onCreate " + this);
		Log.info(TAG, "UserId: " + UserUtil.getUserId());
		handler = new Handler();
		// Checks first because register() rejects a subscriber that is already registered.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		// Runs before the view exists, so the LiveData observers and the protection-level check
		// are in place before updateViews reads the view model.
		initViewModel();
	}

	@Override
	public void onAttach(@NonNull Context context) {
		Log.info(TAG, "onAttach " + getActivity());
		super.onAttach(context);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.info(TAG, "onActivityCreated " + getActivity());
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.info(TAG, "onCreateView: " + this);

		View view = inflater.inflate(R.layout.fragment_security, container, false);
		try {
			Resources res = getResources();
			DisplayMetrics metrics = res.getDisplayMetrics();
			// Sets the ratio from the screen height in dp. For example, 550 dp is not below 500
			// but is below 600, so the ratio becomes 0.47. Any failure here leaves the ratio
			// unchanged.
			float heightDp = AndroidUtils.pxToDp(getContext(), metrics.heightPixels);

			Log.info(TAG, "onCreateView, windowHeight: " + heightDp);
			// smaller half-expanded ratio on short screens
			if (heightDp < 500) {
				halfExpandedRatio = 0.42f;
			} else if (heightDp < 600) {
				halfExpandedRatio = 0.47f;
			}
		} catch (Exception ignored) {
		}

		// initViews must run first, because every later call here uses the views and the adapter
		// it assigns.
		initViews(view);
		updateViews();
		bindClickListeners();
		refreshConfigDataThrottled("onCreateView");
		checkDataShow();
		return view;
	}

	@Override
	public void onDestroy() {
		Log.info(TAG, "onDestroy: " + this);
		super.onDestroy();
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	public void onDestroyView() {
		Log.info(TAG, "onDestroyView " + this);
		super.onDestroyView();
		if (bottomSheetBehavior != null && bottomSheetCallback != null) {
			bottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallback);
		}
		if (handler != null) {
			// Passing null removes every pending runnable and message on this Handler.
			handler.removeCallbacksAndMessages(null);
		}
		// If a scan is still running, scanStartTime is 0 and nothing is reported.
		if (scanStartTime > 0) {
			SaasNetApi.reportDuration("17", TimeUtils.now() - scanStartTime);
		}
	}

	@Override
	public void onResume() {
		Log.info(TAG, "onResume " + getActivity());
		super.onResume();

		if (isFirstResume) {
			isFirstResume = false;
		} else {
			refreshConfigDataThrottled("onResume");
			checkDataShow();
		}
		// Runs on every resume, including the first, and queues two summary refreshes.
		scheduleScanResultSummary("onResume");

		// Starts the SD card observer only when the device reports it is ready to scan.
		if (DeviceUtils.isScanReady(getContext())) {
			SdCardObserver.start(SdCardFileHandler.getInstance());
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onMessageEvent(BaseEvent event) {
		Log.debug(TAG, "onMessageEvent, " + event.toString() +
				", ScanUtil.isScanRunning: " + ScanManager.isScanRunning());

		// MAIN_ORDERED delivers events on the main thread in posting order, so an event can arrive
		// after the fragment has detached.
		if (getContext() == null ||
				getActivity() == null) {
			Log.warn(TAG, "Fragment detached");
			return;
		}

		switch (event.getType()) {
			// Prepares the view model, switches to the scanning panel at 1%, and collapses the
			// sheet for the duration of the scan.
			case ACTION_APP_SCAN_STARTED: {
				viewModel.preAppScan();
				setScanProgress(1);

				showScanningView();
				refreshConfigDataThrottled("ACTION_APP_SCAN_STARTED");
				// Lowers the ratio to 0.4 during the scan; showSummaryPanel restores
				// halfExpandedRatio afterwards.
				bottomSheetBehavior.setHalfExpandedRatio(0.4f);
				bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
				adapter.refresh();
				// Zero marks a scan in progress, so onDestroyView skips the duration report.
				scanStartTime = 0;
			}
			break;
			case ACTION_APP_SCANNED: {
				AppScanEvent appScanEvent = (AppScanEvent) event;
				if (ScanManager.isFlagged(appScanEvent.getScanResult())) {
					// A forced result that arrives while no full scan is running rebuilds the
					// whole list and returns early, so the global level is not raised here.
					if (appScanEvent.isForced() && !ScanManager.isScanRunning()) {
						viewModel.preAppScan();
						scanResultViewModel.refreshList("real time app scanned", true);
						return;
					}
					viewModel.increaseGlobalLevel(appScanEvent.getScanResult());
				}

				if (ScanManager.isScanRunning()) {
					scannedAppText.setText(appScanEvent.getDisplayName());
					// The scanner's getSignatureVersion value is shown as the progress percentage
					// while the scan runs.
					setScanProgress(ScanManager.getScanner().getSignatureVersion());
				}
			}
			break;
			case ACTION_APP_SCAN_COMPLETED: {
				setScanProgress(100);
				postScanView();
				// The duration reported in onDestroyView is measured from this point.
				scanStartTime = TimeUtils.now();
			}
			break;
			case ACTION_PROTECTION_LEVEL_CHANGED:
			case ACTION_RELOAD_SCAN_RESULT: {
				// A rebuild happens only when the scan is idle and the result model is ready;
				// otherwise the event is dropped.
				if (!ScanManager.isScanRunning() && scanResultViewModel.isReady()) {
					viewModel.preAppScan();
					scanResultViewModel.refreshList("reload scan result", false);
				}
			}
			break;
			case ACTION_WIFI_CHECKED: {
				// The wifi group is always added, but the list and summary redraw only when the
				// scan is idle and results are ready.
				viewModel.addWifiGroup((WifiCheckEvent) event);
				if (!ScanManager.isScanRunning() && scanResultViewModel.isReady()) {
					adapter.refresh();
					updateScanResultSummary("ACTION_WIFI_CHECKED", false);
				}
			}
			break;
			case ACTION_WIFI_CLOSED: {
				// Removes the view model's wifi group object from its group list.
				viewModel.getGroups().remove(viewModel.getWifiGroup());
				if (!ScanManager.isScanRunning() && scanResultViewModel.isReady()) {
					adapter.refresh();
					updateScanResultSummary("ACTION_WIFI_CLOSED", false);
				}
			}
			break;
			case ACTION_APP_TRUSTED:
			case ACTION_APP_REMOVED: {
				// The event's toString() is passed as the refresh reason.
				scanResultViewModel.refreshList(event.toString(), true);
			}
			break;
		}
	}

	public final void bindClickListeners() {
		progressView.setOnClickListener(this::onScanButtonClick);
		resultSummaryView.setOnClickListener(this::expandSheet);
		backToScanButton.setOnClickListener(this::collapseSheet);
	}

	public final void scheduleScanResultSummary(String reason) {
		if (handler != null) {
			// Posts the same runnable twice, at 1 s and at 3 s. Each run updates the summary only
			// if no scan is running at that moment.
			Runnable runnable = () -> SecurityFragment.this.updateScanResultSummaryIfIdle(reason);
			handler.postDelayed(runnable, 1000);
			handler.postDelayed(runnable, 3000);
		}
	}


	public final void initViews(View view) {
		Log.info(TAG, "initViews");

		initBottomSheet(view);
		initRecyclerView(view);
		backToScanButton = view.findViewById(R.id.btn_back_to_scan);
		noDataView = view.findViewById(R.id.ly_no_data);
		scanningView = view.findViewById(R.id.ly_scanning);
		resultSummaryView = view.findViewById(R.id.ly_result_summary);
		thingsToFixText = view.findViewById(R.id.tv_things_to_fix);
		lastScannedText = view.findViewById(R.id.tv_last_scanned);
		scannedAppText = view.findViewById(R.id.tv_scanned_app);
		// Shows the scanned app name only when AppInfo.showScanDetails is set.
		scannedAppText.setVisibility(AppInfo.showScanDetails ? View.VISIBLE : View.GONE);

		View imgHistory = view.findViewById(R.id.img_history);
		imgHistory.setOnClickListener(this::openScanHistory);

		progressCircle = view.findViewById(R.id.progress);
		progressText = view.findViewById(R.id.tv_progress);
		progressCircle.setStrokeCapRound(false);
		// A device that has been scanned before starts with a full circle rather than an empty
		// one.
		if (ScanManager.getScanConfig().getLastScanTime() > 0) {
			progressCircle.setMainProgress(100);
		}
		scanButtonText = view.findViewById(R.id.btn_scan);
		progressView = view.findViewById(R.id.ly_progress);
	}

	public final void initBottomSheet(View view) {
		bottomSheetView = view.findViewById(R.id.security_bottomSheet);
		// With fitToContents set to false, the half-expanded state is available, at the height
		// given by halfExpandedRatio.
		bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
		bottomSheetBehavior.setFitToContents(false);
		bottomSheetBehavior.setHalfExpandedRatio(halfExpandedRatio);
		lastScannedTextInSheet = bottomSheetView.findViewById(R.id.tv_last_scanned);

		bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(@NonNull View view, int i) {
				// remember the sheet state so it can be restored with the view
				if (getViewModel(SecurityFragment.this) != null) {
					// Saves each new sheet state in the activity-scoped view model, so updateViews
					// can restore it when the view is rebuilt.
					getViewModel(SecurityFragment.this).setScanStatus(i);
				}
			}

			@Override
			public void onSlide(@NonNull View view, float v) {
			}
		};
		bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);
	}

	public final void initRecyclerView(View view) {
		recyclerView = view.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		// The host activity must be a BaseLightDarkActivity, or this cast throws.
		adapter = new SecurityAdapter((BaseLightDarkActivity) getActivity());
		recyclerView.setAdapter(adapter);
	}

	public final void initViewModel() {
		Log.debug(TAG, "initViewModel");

		// Observers use the activity as their lifecycle owner, so they stay active as long as the
		// activity does, not just the fragment.
		viewModel = ViewModelProviders.of(requireActivity()).get(SecurityViewModel.class);
		viewModel.getGlobalLevelData().observe(requireActivity(), this::updateProgressColors);

		scanResultViewModel = ViewModelProviders.of(this).get(ScanResultViewModel.class);
		// Each list is first passed to the view model and then triggers a view update that waits
		// for the result model to be ready.
		scanResultViewModel.getItems().observe(requireActivity(), this::onVirusDbUpdated);
		scanResultViewModel.getSummaries().observe(requireActivity(), this::onRepackDbUpdated);
		scanResultViewModel.getEntries().observe(requireActivity(), this::onPrivacyDbUpdated);

		// When the stored protection level differs from the one cached in the view model, the
		// cache is updated and the result list is rebuilt.
		if (ScanManager.getScanSettings().getProtectionLevel() != viewModel.getProtectionLevelData().getValue()) {
			Log.debug(TAG, "ProtectionLevel changed");
			viewModel.setProtectionLevel(ScanManager.getScanSettings().getProtectionLevel());
			viewModel.preAppScan();
			scanResultViewModel.refreshList("protectionLevel changed", false);
		}
	}

	private void onVirusDbUpdated(List data) {
		viewModel.updateVirusDb(data);
		updateScanResultViewWhenReady("updateVirusDb");
	}

	private void onRepackDbUpdated(List data) {
		viewModel.updateRepackDb(data);
		updateScanResultViewWhenReady("updateRepackDb");
	}

	private void onPrivacyDbUpdated(List data) {
		viewModel.updatePrivacyDb(data);
		updateScanResultViewWhenReady("updatePrivacyDb");
	}

	public final void updateViews() {
		if (viewModel == null) {
			return;
		}
		try {
			if (viewModel.getScanStatusData() != null) {
				// Restores the sheet state saved by the callback. Any exception while doing so is
				// printed, and setup carries on.
				bottomSheetBehavior.setState(viewModel.getScanStatusData().getValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		viewModel.initGlobalLevel();
		updateProgressColors(viewModel.getGlobalLevelData().getValue());
		if (ScanManager.isScanRunning()) {
			showScanningView();
			// A running scan whose scanner value is 0 still shows 1%, so the circle is never empty
			// during a scan.
			setScanProgress(ScanManager.getScanner().getSignatureVersion() > 0 ? ScanManager.getScanner().getSignatureVersion() : 1);
		} else {
			scanButtonText.setText(R.string.scan);
			// When idle, the circle is empty only if the level is UNKNOWN; any computed level
			// shows it full.
			setScanProgress(viewModel.getGlobalLevelData().getValue() == SecurityViewModel.RiskLevel.UNKNOWN ? 0 : 100);
		}
	}

	public final void updateProgressColors(SecurityViewModel.RiskLevel level) {
		if (progressCircle == null) {
			return;
		}
		Log.debug(TAG, "updateProgressColors, ScanUtil.isScanRunning: " + ScanManager.isScanRunning());

		// Compares ordinals, so this depends on the order the RiskLevel constants are declared in.
		// Levels up to SAFE use one of two palettes, depending on whether a scan is running;
		// levels after SAFE up to HIGH_1 use the second palette; later levels use the third.
		if (level.ordinal() <= SecurityViewModel.RiskLevel.SAFE.ordinal()) {
			if (ScanManager.isScanRunning()) {
				progressCircle.setColors(R.color.circle_progress_begin, R.color.circle_progress_end);
			} else {
				progressCircle.setColors(R.color.circle_progress_begin1, R.color.circle_progress_end1);
			}
		} else if (level.ordinal() <= SecurityViewModel.RiskLevel.HIGH_1.ordinal()) {
			progressCircle.setColors(R.color.circle_progress_begin2, R.color.circle_progress_end2);
		} else {
			progressCircle.setColors(R.color.circle_progress_begin3, R.color.circle_progress_end3);
		}
	}

	/**
	 * Target of the single 300 ms retry in updateScanResultViewWhenReady; updateScanResultView
	 * returns quietly if the results are still not ready.
	 */
	private void updateScanResultViewLater(String reason) {
		updateScanResultView(reason);
	}

	private void updateScanResultSummaryIfIdle(String reason) {
		if (getActivity() == null) {
			return;
		}
		if (!ScanManager.isScanRunning()) {
			updateScanResultSummary(reason, false);
		}
	}

	public final void updateScanResultSummary(String reason, boolean loadingScanHistory) {
		if (getActivity() == null) {
			return;
		}
		Log.info(TAG, "updateScanResultSummary, reason: " + reason +
				", ScanUtil.isScanRunning: " + ScanManager.isScanRunning() + ", loadingScanHistory: " + loadingScanHistory);

		// Chooses the singular string for exactly one item and the plural otherwise. For example,
		// 3 items gives security_to_fix_plural formatted with 3.
		int itemCount = viewModel.getItemCount();
		if (thingsToFixText != null) {
			if (itemCount > 0) {
				int toFixStringId = itemCount == 1 ? R.string.security_to_fix : R.string.security_to_fix_plural;
				thingsToFixText.setText(getString(toFixStringId, itemCount));
			} else {
				thingsToFixText.setText(getString(R.string.device_protected));
			}
		}

		// The count text is hidden, but keeps its space, until a scan has ever completed; both
		// last-scanned labels show the same text.
		if (ScanManager.getScanConfig().getLastScanTime() > 0) {
			thingsToFixText.setVisibility(View.VISIBLE);
			String lastScanned = getString(R.string.last_scanned, ScanManager.getLastScanDescription());
			if (lastScannedText != null) {
				lastScannedText.setText(lastScanned);
			}
			if (lastScannedTextInSheet != null) {
				lastScannedTextInSheet.setText(lastScanned);
			}
		} else {
			thingsToFixText.setVisibility(View.INVISIBLE);
			if (lastScannedText != null) {
				lastScannedText.setText(R.string.never_scanned);
			}
			if (lastScannedTextInSheet != null) {
				lastScannedTextInSheet.setText(R.string.never_scanned);
			}
		}

		// When idle and not loading history, the computed level replaces the stored one; during a
		// scan or a history load, it goes through raiseGlobalLevel instead.
		SecurityViewModel.RiskLevel level = viewModel.calcGlobalLevel();

		if (!ScanManager.isScanRunning() && !loadingScanHistory) {
			viewModel.setGlobalLevel(level);
		} else {
			viewModel.raiseGlobalLevel(level);
		}

		// The text color comes from the level just computed, while the circle colors below use the
		// stored LiveData value, which can differ after raiseGlobalLevel.
		int color;
		if (level == SecurityViewModel.RiskLevel.FATAL ||
				level == SecurityViewModel.RiskLevel.HIGH_2) {
			color = R.color.risk_fatal;
		} else if (level == SecurityViewModel.RiskLevel.SAFE) {
			color = R.color.risk_safe;
		} else {
			color = R.color.risk_medium;
		}

		updateProgressColors(viewModel.getGlobalLevelData().getValue());
		thingsToFixText.setTextColor(requireActivity().getColor(color));
	}

	public static SecurityViewModel getViewModel(SecurityFragment fragment) {
		return fragment.viewModel;
	}

	private void onScanButtonClick(View view) {
		if (ScanManager.isScanRunning()) {
			Scan.stopAgent();
			// Stopping sets the progress to 1 and disables the button with a "stopping" label
			// until postScanView enables it again on completion.
			ScanManager.setScanProgress(1);

			progressView.setEnabled(false);
			scanButtonText.setText(R.string.stopping);
		} else {
			ScanManager.startScan("user clicked");
		}
		FirebaseTracker.logAction(FirebaseTracker.Action.EV_Scan_Click);
	}

	public final void showScanningView() {
		if (getActivity() == null) {
			return;
		}
		updateProgressColors(viewModel.getGlobalLevelData().getValue());

		scanButtonText.setText(R.string.stop);
		progressText.setVisibility(View.VISIBLE);
		scanningView.setVisibility(View.VISIBLE);
		resultSummaryView.setVisibility(View.GONE);
		// The sheet is made INVISIBLE, not GONE, and showSummaryPanel makes it visible again.
		bottomSheetView.setVisibility(View.INVISIBLE);
	}

	public final void refreshConfigDataThrottled(String reason) {
		long now = TimeUtils.now();
		// Rejects calls made less than 350 ms after the last accepted one, and every call while a
		// scan runs. For example, an accepted call at 1000 ms means a call at 1200 ms is ignored
		// and one at 1400 ms runs.
		if (now - lastRefreshTime < 350 || ScanManager.isScanRunning()) {
			Log.warn(TAG, "ignored refreshConfigData, " + reason + ", ScanUtil.isScanRunning: " + ScanManager.isScanRunning());
			return;
		}
		lastRefreshTime = now;
		// refreshConfigData adds the permission group on a background thread and then returns to
		// the UI thread.
		BackgroundExecutor.runInBackground(() -> refreshConfigData(reason));
	}

	public final void updateScanResultViewWhenReady(String reason) {
		if (getActivity() == null) {
			return;
		}
		if (scanResultViewModel.isReady() && adapter != null) {
			updateScanResultView(reason);
		} else {
			// Retries only once, 300 ms later; if the results are still not ready then, nothing
			// more happens.
			handler.postDelayed(() -> SecurityFragment.this.updateScanResultViewLater(reason), 300);
		}
	}

	public final void updateScanResultView(String reason) {
		if (getActivity() == null) {
			return;
		}
		if (!scanResultViewModel.isReady() || adapter == null) {
			return;
		}
		Log.info(TAG, "updateScanResultView: " + reason);
		viewModel.updateScanResult();
		adapter.refresh();
		updateScanResultSummary(reason, true);
		// Calls onResume directly, which runs its throttled refresh and queues two more summary
		// updates.
		onResume();
	}

	private void refreshConfigData(String reason) {
		if (getActivity() == null) {
			return;
		}
		Log.info(TAG, "refreshConfigData, " + reason + ", ScanUtil.isScanRunning: " + ScanManager.isScanRunning());
		// Runs off the UI thread and needs the host to be a BaseLightDarkActivity.
		viewModel.addPermissionGroup((BaseLightDarkActivity) getActivity());

		// The list and views are touched only back on the UI thread, after the permission group
		// has been added.
		BackgroundExecutor.runOnUiThread(this::refreshConfigDataIfActive);
	}

	private void refreshConfigDataIfActive() {
		if (getActivity() == null) {
			return;
		}
		// The adapter is refreshed on every call; the summary updates only when the scan is idle
		// and results are ready.
		adapter.refresh();

		if (!ScanManager.isScanRunning()
				&& scanResultViewModel.isReady()) {
			updateScanResultSummary("refreshConfigData", false);
		}

		checkDataShow();
	}

	private void showSummaryPanel() {
		if (getActivity() == null) {
			return;
		}
		resultSummaryView.setVisibility(View.VISIBLE);
		bottomSheetView.setVisibility(View.VISIBLE);
		// The half-expanded ratio is set again because the scan-start handler lowered it to 0.4.
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
		bottomSheetBehavior.setHalfExpandedRatio(halfExpandedRatio);
	}

	public final void postScanView() {
		if (getActivity() == null) {
			return;
		}

		Log.info(TAG, "postScanView");
		scanButtonText.setText(R.string.scan);
		progressText.setVisibility(View.GONE);
		progressView.setEnabled(true);
		// Rebuilds the result list from the finished scan.
		scanResultViewModel.refreshList("postScanView", true);

		scanningView.setVisibility(View.GONE);
		if (handler != null) {
			// The data/no-data check runs at 250 ms, before the summary panel opens at 500 ms.
			handler.postDelayed(this::checkDataShowDelayed, 250);
			//show contents onto finishing
			handler.postDelayed(this::showSummaryPanel, 500);
		}
	}

	private void checkDataShowDelayed() {
		if (getActivity() == null) {
			return;
		}
		checkDataShow();
	}

	private void expandSheet(View view) {
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
	}

	private void collapseSheet(View view) {
		bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
	}

	@SuppressLint("SetTextI18n")
	public void setScanProgress(int percentage) {
		if (getActivity() == null) {
			return;
		}
		progressCircle.setMainProgress(percentage);
		progressText.setText(percentage + "%");
		Log.info(TAG, "setScanProgress: " + percentage);
	}

	private void openScanHistory(View view) {
		startActivity(new Intent(requireActivity(), ScanOperationActivity.class));
		FirebaseTracker.logAction(FirebaseTracker.Action.EV_ScanHistory_Click);
	}


	public final void checkDataShow() {
		if (getActivity() == null) {
			return;
		}
		int count = viewModel.getItemCount();
		// The empty view is shown only when both the view model's item count and the stored risk
		// count are zero or less; either one being positive shows the list.
		if (count <= 0 && ScanManager.getScanConfig().getRiskCount() <= 0) {
			recyclerView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
			Log.info(TAG, "checkDataShow NoDataView");
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
			Log.info(TAG, "checkDataShow RecyclerView");
		}
	}
}
