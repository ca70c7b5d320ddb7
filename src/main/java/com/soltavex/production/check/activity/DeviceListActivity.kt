/*
 * Shows all stored DeviceEntity records in a vertical list with dividers: onCreate wires the
 * recycler view to a lazily built adapter, loads every row through LitePal and hands them to it.
 */
package com.soltavex.production.check.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.soltavex.production.check.R
import com.soltavex.production.check.adapter.DeviceAdapter
import com.soltavex.production.check.db.DeviceEntity

import kotlinx.android.synthetic.main.activity_device_list.*

import org.litepal.LitePal

class DeviceListActivity : AppCompatActivity() {

    private val adapter by lazy { DeviceAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_list)
        recycler_view.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recycler_view.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recycler_view.adapter = adapter
        // Loaded once per onCreate on the main thread, so later database changes do not appear
        // until the activity is recreated.
        val devices = LitePal.findAll(DeviceEntity::class.java)
        adapter.setNewData(devices)
        btn_back.setOnClickListener { finish() }

    }

}
