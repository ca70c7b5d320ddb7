/*
 * Runs the shared LockScreenTest tests on HorseLockBleTestActivity for customer 1005 and bench
 * lock 05. The power line is the battery percentage, and the end of an upgrade is heard as the
 * lock's restart.
 */
package com.soltavex.production.check.activity;

import com.soltavex.production.check.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HorseLockBleTestActivityTest extends LockScreenTest {

    @Before
    public void setUp() {
        open(HorseLockBleTestActivity.class, "1005", "AA:BB:CC:00:00:05");
    }

    @Override
    String power() {
        return s(R.string.power) + ": " + lock.battery + "%";
    }

    @Override
    String upgradeEnd() {
        return "restart";
    }
}
