/*
 * Binds each stored DeviceEntity into an item_device_qr row that shows its QR code and MAC
 * address; the IMEI is not displayed.
 */
package com.soltavex.production.check.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.soltavex.production.check.R
import com.soltavex.production.check.db.DeviceEntity

class DeviceAdapter : BaseQuickAdapter<DeviceEntity, BaseViewHolder>(R.layout.item_device_qr) {
    override fun convert(helper: BaseViewHolder, item: DeviceEntity) {
        helper.setText(R.id.tv_code, item.qrCode)
            .setText(R.id.tv_mac, item.mac)
    }
}
