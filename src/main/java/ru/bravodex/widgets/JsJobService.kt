/*
 * Runs the widgets' headless JS task as an asynchronous job. onStartJob builds a task config from
 * the reason extra and, on the UI thread, starts the task on the current React context, or starts
 * the host and waits for its context. start records the context and task id and listens for the
 * task's finish. done ends the job once, whether it is reached by that finish, by onStopJob or by
 * a startup error.
 */
package ru.bravodex.widgets

import android.app.job.JobParameters
import android.app.job.JobService
import android.util.Log
import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener

/**
 * JobService, запускающий фоновую JS-задачу виджетов и завершающий работу,
 * когда задача закончилась или система остановила работу.
 */
class JsJobService : JobService(), HeadlessJsTaskEventListener {

    /**
     * Set by the first done call so that listener removal and jobFinished run at most once per
     * job.
     */
    private var finished = false
    private var reactContext: ReactContext? = null
    /**
     * Stays -1 until startTask returns, so no finish event can match before the task has started.
     */
    private var taskId = -1
    private var params: JobParameters? = null

    override fun onStartJob(p: JobParameters): Boolean {
        params = p
        // Returning false tells JobScheduler there is no pending work when the application exposes
        // no React host.
        val host = (application as? ReactApplication)?.reactHost ?: return false

        val data = Arguments.createMap().apply {
            putString("reason", p.extras.getString("reason") ?: "refresh")
        }
        // Задача получает до 25 с и может выполняться при открытом приложении.
        val config = HeadlessJsTaskConfig(JsJob.TASK_KEY, data, 25_000L, true)

        // С хостом React работаем на UI-потоке.
        UiThreadUtil.runOnUiThread {
            try {
                val context = host.currentReactContext
                if (context != null) {
                    start(context, config)
                } else {
                    // The listener removes itself before starting the task, so later context
                    // initializations do not start it again.
                    host.addReactInstanceEventListener(object : ReactInstanceEventListener {
                        override fun onReactContextInitialized(ctx: ReactContext) {
                            host.removeReactInstanceEventListener(this)
                            start(ctx, config)
                        }
                    })
                    host.start()
                }
            } catch (e: Exception) {
                Log.w("BravodexWidgets", "JS без экрана не поднялся", e)
                done()
            }
        }
        // Работаем асинхронно — завершится коллбэком задачи или остановкой работы.
        return true
    }

    internal fun start(ctx: ReactContext, config: HeadlessJsTaskConfig) {
        UiThreadUtil.runOnUiThread {
            try {
                HeadlessJsTaskContext.getInstance(ctx).apply {
                    addTaskEventListener(this@JsJobService)
                    reactContext = ctx
                    taskId = startTask(config)
                }
            } catch (e: Exception) {
                Log.w("BravodexWidgets", "фоновая задача JS не стартовала", e)
                done()
            }
        }
    }

    override fun onHeadlessJsTaskStart(taskId: Int) {}
    override fun onHeadlessJsTaskFinish(taskId: Int) {
        // Finish events from other headless tasks on the same context are ignored.
        if (taskId == this.taskId) done()
    }

    private fun done() {
        if (finished) return
        finished = true
        try {
            reactContext?.let {
                HeadlessJsTaskContext.getInstance(it).removeTaskEventListener(this)
            }
        } catch (_: Exception) {}
        // needsReschedule is false, so the scheduler does not retry a run that was stopped or
        // failed.
        params?.let { jobFinished(it, false) }
    }

    override fun onStopJob(p: JobParameters): Boolean {
        done()
        return false
    }
}
