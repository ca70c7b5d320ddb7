/*
 * Runs LockScreenTest's shared IP/APN/lights, log and external-lock scenarios on the U-lock
 * screen, which opens with "1009" and its MAC before each test.
 */
package com.soltavex.production.check.activity;

import com.soltavex.production.check.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ULockTestActivityTest extends LockScreenTest {

    @Before
    public void setUp() {
        open(ULockTestActivity.class, "1009", "AA:BB:CC:00:00:09");
    }

    @Override
    String power() {
        // Uses the same power formula as the transmission screen: voltage / 100, then / 10.0, with
        // a lowercase "v".
        return s(R.string.power) + ": " + lock.voltage / 100 / 10.0 + "v";
    }

    @Test
    public void modifiesIpAndApnAndSwitchesTheLights() {
        super.modifiesIpAndApnAndSwitchesTheLights();
    }

    @Test
    public void readsAndUploadsTheLog() {
        super.readsAndUploadsTheLog();
    }

    @Test
    public void controlsTheExternalLocksAndShowsTheCarInformation() {
        super.controlsTheExternalLocksAndShowsTheCarInformation();
    }
}
