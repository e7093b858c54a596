package app.scan.api

import android.content.Context

/**
 * 扫描更新接口
 */
interface UpdateInfoApi {
    /**
     * 更新来源名称
     */
    val name: String

    /**
     * 更新描述文本
     */
    val description: CharSequence?

    val isEnabled: Boolean

    /**
     * createScanner accepts a null context and may return null, so check the result.
     */
    val isSupported: Boolean

    /**
     * 创建更新扫描器
     *
     * @param ctx Android 上下文
     * @param parallel 是否启用并行扫描
     * @return 更新任务接口实例
     */
    fun createScanner(ctx: Context?, parallel: Boolean): UpdateTaskApi?
}
