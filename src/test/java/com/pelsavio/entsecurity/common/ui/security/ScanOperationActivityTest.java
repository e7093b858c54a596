package com.pelsavio.entsecurity.common.ui.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.entsecurity.R;
import com.pelsavio.entsecurity.common.db.ScanOperationRepository;
import com.pelsavio.entsecurity.common.scanner.ScanManager;
import com.pelsavio.tmmssuite.scan.constants.ProtectionLevel;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import app.about.AppInfo;
import app.zenderen.GlobalState;
import repository.RepositoryProvider;

/**
 * The scan history screen, opened by the Security tab's history icon: the operations tab lists the
 * stored scan operations, the detections tab the stored threats and the privacy risks at or above
 * the protection level; a threat opens its details, a privacy risk the privacy detail.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanOperationActivityTest {

    @Test
    public void listsOperationsAndDetectionsAtTheProtectionLevel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GlobalState.setContext(app);
        AppInfo.appContext = app;
        MMKV.initialize(app);
        ScanManager.getScanSettings().setProtectionLevel(ProtectionLevel.MEDIUM);
        // the stores are process-wide: this test's rows carry a mark of their own
        String mark = UUID.randomUUID().toString().substring(0, 8);
        long now = System.currentTimeMillis();
        // written as ScanCallbackImpl (operation) and ScanResultDBWriter (detections) write them
        Executors.newSingleThreadExecutor().submit(() -> {
            ScanOperationRepository.getRepository().addEntry(0, 0, "scan " + mark);
            RepositoryProvider.scanHistoryRepository().insertHistory("com.example.threat", "threat " + mark, "/data/app/t.apk",
                    now, 1, 1, null, 0, "AndroidOS_Sample.A,Threat", null, 0, null);
            RepositoryProvider.scanHistoryRepository().insertHistory("com.example.leaky", "leaky " + mark, "/data/app/l.apk",
                    now - 1, 1, 1, "3", 2, null, null, 0, null);
            RepositoryProvider.scanHistoryRepository().insertHistory("com.example.minor", "minor " + mark, "/data/app/m.apk",
                    now - 2, 1, 1, "4", 1, null, null, 0, null);
        }).get();

        ScanOperationActivity history = Robolectric.buildActivity(ScanOperationActivity.class,
                new Intent(app, ScanOperationActivity.class)).setup().get();
        List<View> operations = rowsWith(history.scanLogList, mark);
        assertEquals(1, operations.size());
        assertEquals(app.getString(R.string.on_demand), text(operations.get(0), R.id.base_tv_12));

        history.appDetectionButton.performClick();
        List<View> detections = rowsWith(history.appDetectionList, mark);
        assertEquals(2, detections.size());
        assertEquals("threat " + mark + ": AndroidOS_Sample.A", text(detections.get(0), R.id.base_tv_21));
        assertEquals("leaky " + mark + ": " + app.getString(R.string.medium_privacy), text(detections.get(1), R.id.base_tv_21));

        detections.get(0).performClick();
        assertTrue(((TextView) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message))
                .getText().toString().contains("AndroidOS_Sample.A,Threat"));
        detections.get(1).performClick();
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(PrivacyAppDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("3", detail.getStringExtra("KEY_LEAK_BITS"));
    }

    /** The list's rows (laid out) whose text carries the mark, waiting up to 10 s for the stores' data. */
    private static List<View> rowsWith(RecyclerView list, String mark) throws InterruptedException {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < 100 && rows.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 20000);
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                if (text(row, R.id.base_tv_21).contains(mark)) rows.add(row);
            }
            if (rows.isEmpty()) Thread.sleep(100);
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
