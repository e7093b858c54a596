/*
 * State of one block check: isBlock 0 pending, 1 blocked, 2 allowed.
 */
package com.pelsavio.trendvpn.core

import com.pelsavio.trendvpn.IBlockRecord
import kotlinx.coroutines.Job

data class BlockInfo(
    var isBlock: Int,
    val time: Long,
    var job: Job? = null,
    var blockRecord: IBlockRecord? = null
)
