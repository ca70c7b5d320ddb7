/*
 * Renders FwInfoActivity.FwBean items as item_fw_info rows, one per bean, with the key in tv_key
 * and the value in tv_value.
 */
package com.soltavex.production.check.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.soltavex.production.check.R
import com.soltavex.production.check.activity.FwInfoActivity

class FwInfoAdapter : BaseQuickAdapter<FwInfoActivity.FwBean, BaseViewHolder>(R.layout.item_fw_info) {
    override fun convert(helper: BaseViewHolder, item: FwInfoActivity.FwBean) {
        helper.setText(R.id.tv_key, item.key)
            .setText(R.id.tv_value, item.value)
    }
}
