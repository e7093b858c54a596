/*
 * Walks the user through a queue of permission and system-setting types, one at a time. For each
 * type it opens the matching settings screen or runtime permission request, then polls until the
 * state matches what is required. onCreate reads the queue from the intent and chooses between a
 * full confirm screen with progress and an invisible dialog-styled window that requests at once. A
 * background thread calls checkCurrentAction every 500 ms; each satisfied type is removed and the
 * next one is requested or displayed on the main thread. The activity finishes from onResume or
 * onNewIntent once the queue is empty, and clearing polling stops the thread.
 */
package com.pelsavio.entsecurity.common.permission

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import app.about.DeviceUtils
import app.zenderen.AndroidUtils
import com.pelsavio.android.base.util.Log
import com.pelsavio.entsecurity.R
import com.pelsavio.entsecurity.common.utility.BaseTitleActivity
import com.pelsavio.entsecurity.common.vpn.VpnAgentActivity
import com.pelsavio.unified.helpers.DeviceAdminHelper
import app.permission.ConfigKeys

/**
 * Check the required state of the action. Automatically fill in the list with the next item if it has the status.
 * Request the next state when the current state has been triggered.
 * Close the dialog when all states are as required.
 */
class SystemActionActivity : BaseTitleActivity() {
    /**
     * True shows the full layout with an allow button and progress, so the request waits for a
     * tap; false uses an empty dialog window and requests immediately.
     */
    private var confirmDialog = false
    private var actionKey: String? = null
    /**
     * Current type, always the head of actionTypeList; its sign decides needGranted, and 0 means
     * "open the settings screen named by actionKey".
     */
    private var actionType: Int = 0
    /**
     * Remaining queue. Satisfied types are removed from the front, and it is non-null after
     * onCreate.
     */
    private var actionTypeList: ArrayList<Int>? = null

    private var iconView: ImageView? = null
    private var titleView: TextView? = null
    private var descView: TextView? = null
    private var progressText: TextView? = null
    private var progressBar: ProgressBar? = null

    private val tag = "SystemActionActivity"
    /**
     * Loop condition for the polling thread; cleared when the queue empties, for unknown types and
     * in onDestroy.
     */
    private var polling = true
    /**
     * The state the current type must reach: true means granted, false means turned off, as for
     * the negative developer-settings types.
     */
    private var needGranted: Boolean = true
    /**
     * Skips the onResume that directly follows onCreate, so the empty-queue and last-item checks
     * run only after returning from a settings screen.
     */
    private var skipFirstResume = true
    /**
     * Size of the queue at start, used as the progress denominator; it stays at least 1 because it
     * is only set from a non-empty list.
     */
    private var totalCount = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        confirmDialog = intent.getBooleanExtra("ACTION_CONFIRM", false)
        Log.info(tag, "onCreate, needConfirmDialog: $confirmDialog")

        // The no-title feature must be requested before super.onCreate and before any content is
        // set.
        if (!confirmDialog)
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)

        if (confirmDialog) {
            setContentView(R.layout.activity_sys_action)
            setTitle(R.string.permission_all_title)

            iconView = findViewById(R.id.img_permission)
            titleView = findViewById(R.id.tv_permission)
            descView = findViewById(R.id.tv_permission_desc)
            progressText = findViewById(R.id.tv_permission_progress)
            progressBar = findViewById(R.id.progress)
        } else {
            setTheme(R.style.MyDialogNoTitle)
            setContentView(R.layout.empty_view)
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        actionKey = intent.getStringExtra("ACTION_KEY")
        actionTypeList = intent.getIntegerArrayListExtra("ACTION_TYPE_LIST")
        Log.info(tag, "actionTypeList: $actionTypeList")
        val list = actionTypeList
        // A non-empty ACTION_TYPE_LIST wins; otherwise the single ACTION_TYPE becomes a one-item
        // queue so later code can always treat actionTypeList as the queue.
        if (list != null && list.count() > 0) {
            totalCount = list.count()
            actionType = list[0]

        } else {
            actionType = intent.getIntExtra("ACTION_TYPE", 0)
            actionTypeList = ArrayList()

            actionTypeList?.add(actionType)
        }

        // Only the first type counts 0 as needing a granted state; later types use actionType > 0.
        needGranted = actionType >= 0

        if (confirmDialog) {
            findViewById<View>(R.id.btn_allow)?.setOnClickListener {
                startRequest()
            }
            updateProgress()
        } else {
            startRequest()
        }

        // Type 0 has no state to poll: startRequest has already opened the named settings screen,
        // so the activity finishes right away.
        if (actionType != 0) {
            startPolling()
        } else
            finish()
    }

    private fun startPolling() {
        // The loop stops on the first exception from checkCurrentAction, but a failed sleep only
        // logs and the loop continues.
        Thread {
            while (polling) {
                try {
                    checkCurrentAction()
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    break
                }
                try {

                    AndroidUtils.sleep(500)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }

        }.start()
    }


    @SuppressLint("SetTextI18n")
    private fun updateProgress() {
        val granted = ConfigKeys.checkPermission(this, actionType)
        Log.info(tag, "updateProgress, $actionType, $granted")
        if (granted) {
            Toast.makeText(
                this, getString(
                    R.string.permission_granted,
                    getString(ConfigKeys.getTitleRes(actionType))
                ), Toast.LENGTH_SHORT
            ).show()
        }

        // The position is how many types have been removed plus one, capped at the total. For
        // example, with a total of 3: 3 remaining gives 1, 1 remaining gives 3, and 0 remaining
        // would give 4, capped to 3.
        val cur = if (totalCount - actionTypeList!!.count() + 1 > totalCount) totalCount else (totalCount - actionTypeList!!.count() + 1)

        iconView?.setImageResource(ConfigKeys.getIconRes(actionType))
        titleView?.setText(ConfigKeys.getTitleRes(actionType))
        descView?.setText(ConfigKeys.getDescriptionRes(actionType))

        progressText?.text = "$cur / $totalCount"
        // Integer percent, so with 1 of 3 done the bar shows 33.
        progressBar?.progress = (cur * 100) / totalCount
        progressBar?.invalidate()
    }

    /**
     * Synchronized because both the polling thread and startRequest on the main thread call this
     * and both change actionType and actionTypeList.
     */
    @Synchronized
    private fun checkCurrentAction() {
        val granted = ConfigKeys.checkPermission(this, actionType)
        Log.verbose(tag, "checkCurrentAction: $actionType, granted: $granted, needed: $needGranted")
        if (granted == needGranted) {
            if (confirmDialog) {
                runOnUiThread {
                    updateProgress()
                }
                // When off the main thread, the 100 ms pause gives the posted progress update time
                // to show before the type is removed from the queue.
                if (!DeviceUtils.isMainThread()) {
                    AndroidUtils.sleep(100)
                }
            }
            // In Kotlin, remove on a list of Int removes by value, so the first entry equal to the
            // current type is dropped rather than an index.
            actionTypeList?.takeIf { it.isNotEmpty() }?.remove(actionType)

            if (confirmDialog) {
                Handler(Looper.getMainLooper()).postDelayed({
                    startActivity(
                        Intent(
                            this@SystemActionActivity,
                            SystemActionActivity::class.java
                        )
                    )
                }, 100)
            }

            // An empty queue stops polling and relaunches this activity class after 100 ms; if
            // that intent reaches the running instance, onNewIntent finishes it.
            if (actionTypeList.isNullOrEmpty()) {
                polling = false
                Handler(Looper.getMainLooper()).postDelayed({
                    startActivity(
                        Intent(
                            this@SystemActionActivity,
                            SystemActionActivity::class.java
                        )
                    )
                }, 100)
            }
            else {
                actionType = actionTypeList!![0]
                // In non-confirm mode, runOnUiThread runs startRequest at once when already on the
                // main thread. startRequest may call back into this method, so several
                // already-satisfied types can be skipped in one chain.
                needGranted = actionType > 0

                if (confirmDialog) {
                    runOnUiThread {
                        updateProgress()
                    }
                }
                else {
                    runOnUiThread {
                        startRequest()
                    }
                }
            }
        }
    }

    @SuppressLint("BatteryLife")
    private fun startRequest() {
        Log.info(tag, "startRequest, $actionType, $actionKey, needed: $needGranted")
        if (confirmDialog) {
            updateProgress()
        }

        // A type already in the required state is not requested; checkCurrentAction removes it and
        // moves to the next one.
        if (actionType != 0 && ConfigKeys.checkPermission(this, actionType) == needGranted) {
            checkCurrentAction()
            return
        }

        when (actionType) {
            -1020, -1010 -> {
                AndroidUtils.openDevelopmentSettings(this, false)
            }

            0 -> {
                // Open the settings screen named by the action key
                if (actionKey != null && !actionKey.isNullOrBlank()) {
                    Log.info(tag, "goto $actionKey")
                    if (!AndroidUtils.startSettingsAction(this, actionKey!!, true)) {
                        // If the named action could not be started, a key in the android.settings
                        // namespace falls back to the Settings app's launcher entry.
                        if (actionKey!!.startsWith("android.settings.")) {
                            val intent = Intent(Intent.ACTION_MAIN)
                            intent.addCategory(Intent.CATEGORY_LAUNCHER)
                            intent.setPackage("com.android.settings")
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                            try {
                                startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
            200 -> AndroidUtils.startSettingWithPackage(
                this,
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                false
            )
            210 -> {
                // When requestPermissionsWithRationale returns true, the app details screen is
                // opened as well. The same pattern is used for the storage, location, phone and
                // camera types.
                if (requestPermissionsWithRationale(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)))
                    AndroidUtils.startSettingWithPackage(
                        this,
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        false
                    )
            }
            220 -> {
                if (requestPermissionsWithRationale(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)))
                    AndroidUtils.startSettingWithPackage(
                        this,
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        false
                    )
            }
            230 -> {
                // READ_PHONE_NUMBERS is added to the request only on Android Q and later.
                val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS)
                else arrayOf(Manifest.permission.READ_PHONE_STATE)
                if (requestPermissionsWithRationale(permissions))
                    AndroidUtils.startSettingWithPackage(this,
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, false)
            }
            240 -> {
                if (requestPermissionsWithRationale(arrayOf(Manifest.permission.CAMERA)))
                    AndroidUtils.startSettingWithPackage(
                        this,
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        false
                    )
            }
            410 -> AndroidUtils.openSetNewPasswordSettings(this, false)
            301 -> AndroidUtils.startSettingWithPackage(
                this,
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                false
            )
            302 -> AndroidUtils.startSettingsAction(
                this,
                Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                false
            )
            303 -> {
                try {
                    // On Android 13 and later, the notification permission must pass
                    // requestPermissionsWithRationale first; otherwise nothing is opened.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        !requestPermissionsWithRationale(arrayOf(Manifest.permission.POST_NOTIFICATIONS)))
                        return
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val intent = Intent()
                        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                        // The package is passed under both the older app_package/app_uid extras
                        // and the provider extra key. Below Android Q nothing is opened for this
                        // type.
                        intent.putExtra("app_package", packageName)
                        intent.putExtra("app_uid", applicationInfo.uid)

                        intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
                        startActivity(intent)
                    }
                } catch (se: Exception) {
                    se.printStackTrace()
                }
            }
            305 -> {
                AndroidUtils.startSettingsAction(
                    this,
                    Settings.ACTION_ACCESSIBILITY_SETTINGS,
                    false
                )
            }
            306 -> {
                // The all-files access screen is opened only on Android R and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    AndroidUtils.startSettingWithPackage(
                        this,
                        Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        false
                    )
                }
            }
            307 -> {
                AndroidUtils.startSettingWithPackage(this, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, false)
            }
            308 -> {
                DeviceAdminHelper.requestAdminActivation(this)
            }
            309 -> {
                VpnAgentActivity.launchVpnAgent(this)
            }
            else -> {
                // Unknown types end the flow at once and stop polling.
                polling = false
                finish()
            }
        }
    }

    override fun onDestroy() {
        // Clearing the flag lets the polling thread exit after its current check and sleep.
        polling = false
        super.onDestroy()
        Log.info(tag, "onDestroy")
    }

    override fun onResume() {
        super.onResume()
        Log.info(tag, "onResume, actionTypeList: $actionTypeList")
        if (skipFirstResume) {
            skipFirstResume = false
        }
        else if (actionTypeList.isNullOrEmpty()) {
            finish()
            Log.debug(tag, "finish onResume")
        }
        else if (!confirmDialog && actionTypeList!!.count() <= 1)
            finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        Log.info(tag, "onNewIntent, actionTypeList: $actionTypeList")
        if (actionTypeList.isNullOrEmpty()) {
            finish()
            Log.debug(tag, "finish onNewIntent")
        }
    }
}
