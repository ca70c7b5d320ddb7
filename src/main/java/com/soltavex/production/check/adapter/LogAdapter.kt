/*
 * Lists LogBean entries, one adapter_log_item row per entry, showing a formatted time and the log
 * text.
 */
package com.soltavex.production.check.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.soltavex.production.check.R
import com.soltavex.production.check.bean.LogBean
import com.soltavex.production.check.utils.DateTimeUtil

class LogAdapter : BaseQuickAdapter<LogBean, BaseViewHolder>(R.layout.adapter_log_item) {
    override fun convert(holder: BaseViewHolder, item: LogBean) {
        // The pattern passed to DateTimeUtil has no seconds field, so entries within the same
        // minute show identical times.
        holder.setText(R.id.log_time_tv, DateTimeUtil.formatDateTime(item.timestamp, "yyyy-MM-dd HH:mm"))
            .setText(R.id.log_content_tv, item.logString)

    }

}
