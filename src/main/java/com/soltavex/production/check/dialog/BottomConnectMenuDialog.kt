/*
 * Bottom sheet offering two choices, scan a QR code or search, and reports the tap to a caller-set
 * listener. onCreateView inflates the layout, then onViewCreated wires both buttons.
 */
package com.soltavex.production.check.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.soltavex.production.check.R

/**
 * 连接菜单弹窗：扫码或搜索
 */
class BottomConnectMenuDialog : BottomSheetDialogFragment() {

    interface OnBottomMenuListener {
        fun onScanQr()
        fun onSearch()
    }

    /**
     * Nullable and not saved with the fragment, so if it is unset or lost on recreation, a tap
     * only dismisses the sheet.
     */
    private var listener: OnBottomMenuListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_bottom_connect_menu, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LinearLayout>(R.id.btn_scan_qr).setOnClickListener {
            // Dismisses before notifying and allows state loss, so a tap arriving after the state
            // is saved does not throw.
            dismissAllowingStateLoss()
            listener?.onScanQr()
        }
        requireView().findViewById<LinearLayout>(R.id.btn_search).setOnClickListener {
            dismissAllowingStateLoss()
            listener?.onSearch()
        }
    }

    fun setOnBottomMenuListener(listener: OnBottomMenuListener?) {
        this.listener = listener
    }
}
