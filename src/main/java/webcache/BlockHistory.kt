package webcache

import app.risk.BlockInfo
import com.pelsavio.android.base.util.Log

/**
 * Block-history log: one log line per recorded block.
 */
object BlockHistory {
    fun record(detail: String?, info: BlockInfo, method: Int, cacheHit: Boolean) {
        Log.info("BlockHistory", "detail: $detail, method: $method, cacheHit: $cacheHit, $info")
    }
}
