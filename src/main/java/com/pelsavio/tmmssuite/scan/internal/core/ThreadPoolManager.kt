/*
 * Process-wide scheduler for scan work. Scan and post-scan runnables go into two unbounded queues,
 * and two looping workers started at construction move them onto executors. Scan tasks run on a
 * pool of up to 9 threads, while post-scan tasks run one at a time, in submission order, on a
 * single-thread executor. The shared paused flag stops only the scan loop, and pause empties both
 * queues.
 */
package com.pelsavio.tmmssuite.scan.internal.core

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class ThreadPoolManager {
    private val mScanTasksQueue = LinkedBlockingQueue<Runnable>()
    private val mPostScanTasksQueue = LinkedBlockingQueue<Runnable>()
    private val isPaused = AtomicBoolean(false)

    private val scanTaskWorker = ScanTaskWorker()
    private val postScanTaskWorker = PostScanTaskWorker()

    // 被拒绝的任务重新放回扫描队列
    private val mThreadPoolExecutor = ThreadPoolExecutor(
        5,
        9,
        20 * 60 * 1000L,
        TimeUnit.MICROSECONDS,
        ArrayBlockingQueue(3)
    ) { runnable, executor -> addScanTask(runnable) }

    private var mFixedThreadPool: Executor = Executors.newSingleThreadExecutor()

    init {
        mThreadPoolExecutor.execute(scanTaskWorker)
        mThreadPoolExecutor.execute(postScanTaskWorker)
    }

    fun addPostScanTask(postRunnable: Runnable?) {
        try {
            postRunnable?.let { mPostScanTasksQueue.put(it) }
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * Null runnables are ignored; the queue is unbounded, so put returns at once.
     */
    fun addScanTask(scanRunnable: Runnable?) {
        try {
            scanRunnable?.let { mScanTasksQueue.put(it) }
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    @Synchronized
    fun resume() {
        isPaused.set(false)
    }

    /** Pausing drops the tasks queued so far; tasks submitted while paused run once the pool resumes. */
    @Synchronized
    fun pause() {
        isPaused.set(true)
        mScanTasksQueue.clear()
        mPostScanTasksQueue.clear()
    }

    /**
     * While paused it polls every 500 ms instead of taking, so tasks stay queued until resume. A
     * take already waiting when pause begins still hands on the next task.
     */
    private inner class ScanTaskWorker : Runnable {
        private lateinit var runnable: Runnable

        override fun run() {
            while (true) {
                if (isPaused.get()) {
                    Thread.sleep(500)
                    continue
                }

                try {
                    runnable = mScanTasksQueue.take()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                mThreadPoolExecutor.execute(runnable)
            }
        }
    }

    private inner class PostScanTaskWorker : Runnable {
        private lateinit var runnable: Runnable

        override fun run() {
            while (true) {
                try {
                    runnable = mPostScanTasksQueue.take()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
                mFixedThreadPool.execute(runnable)
            }
        }
    }

    companion object {
        /**
         * Created on first use, which is also when both worker loops start.
         */
        val instance : ThreadPoolManager by lazy { ThreadPoolManager() }
    }
}
