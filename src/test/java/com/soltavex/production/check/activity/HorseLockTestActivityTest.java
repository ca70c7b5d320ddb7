/*
 * Runs LockScreenTest's shared tests on HorseLockTestActivity for customer 1006 and bench lock 06,
 * with power shown in volts. It turns three base-class jobs into tests by overriding them with
 * @Test, and adds a test for speed modes, speed limits and the batch upgrade screen.
 */
package com.soltavex.production.check.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.soltavex.production.check.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HorseLockTestActivityTest extends LockScreenTest {

    @Before
    public void setUp() {
        open(HorseLockTestActivity.class, "1006", "AA:BB:CC:00:00:06");
    }

    @Override
    String power() {
        // Integer division drops two digits before the division by 10.0. For example, 11000 gives
        // 110 and then "11.0v", and 11050 also gives "11.0v".
        return s(R.string.power) + ": " + lock.voltage / 100 / 10.0 + "v";
    }

    @Test
    public void modifiesIpAndApnAndSwitchesTheLights() {
        // The base method has no @Test, so this override is what makes JUnit run it for this
        // screen.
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

    @Test
    public void setsTheSpeedModesAndLimitsAndOpensTheBatchUpgrade() {
        connectByCode(lock.mac);
        int[] buttons = {R.id.btn_low_speed, R.id.btn_medium_speed, R.id.btn_high_speed};
        // The low, medium and high buttons set speedMode to 1, 2 and 3, in that order.
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            assertEquals(String.valueOf(i + 1), lock.state.get("speedMode"));
        }
        click(R.id.btn_speed_limit);
        // The limit dialog is found under the empty tag. The values 8, 15 and 25 reach the lock as
        // "8,15,25".
        dialog("", R.id.btn_confirm, R.id.et_low_speed, "8", R.id.et_medium_speed, "15", R.id.et_high_speed, "25");
        assertEquals("8,15,25", lock.state.get("speedLimits"));

        click(R.id.btn_mul_upgrade);
        assertEquals(BikeMulUpgradeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
