/*
 * Shows the bike lock test screen by inflating its layout on creation and defines no other
 * behavior.
 */
package com.soltavex.production.check.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.soltavex.production.check.R

/**
 * 具体单车锁测试
 */
class BikeLockTestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bike_lock)
    }
}
