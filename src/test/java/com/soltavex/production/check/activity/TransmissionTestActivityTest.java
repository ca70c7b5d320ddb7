/*
 * Robolectric tests of the transmission-lock screen, driven through LockScreenTest's helpers
 * against a simulated lock whose settings and state maps the tests both read and preset. Before
 * each test the screen opens with "1017" and a MAC. The IP, APN, lights and log scenarios reuse
 * the parent's bodies. The two gear tests here connect by code, then work through the gear,
 * threshold and shifting controls, checking toasts, the firmware-info text and the values the lock
 * stores.
 */
package com.soltavex.production.check.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltavex.production.check.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransmissionTestActivityTest extends LockScreenTest {

    @Before
    public void setUp() {
        open(TransmissionTestActivity.class, "1017", "AA:BB:CC:00:00:11");
    }

    @Override
    String power() {
        // If voltage is an int, 12345 / 100 truncates to 123 and 123 / 10.0 gives 12.3, so the
        // expected line ends in "12.3v".
        return s(R.string.power) + ": " + lock.voltage / 100 / 10.0 + "v";
    }

    @Test
    public void modifiesIpAndApnAndSwitchesTheLights() {
        // Runs the parent's shared scenario as a test of this screen.
        super.modifiesIpAndApnAndSwitchesTheLights();
    }

    @Test
    public void readsAndUploadsTheLog() {
        super.readsAndUploadsTheLog();
    }

    @Test
    public void setsTheGearsAndTheMotorThreshold() {
        connectByCode(lock.mac);
        click(R.id.btn_total_gear);
        dialog("TotalGearDialog", R.id.btn_confirm, R.id.et_total_gear, "6");
        assertEquals(s(R.string.set_up_successfully), toast());
        assertTrue(text(R.id.tx_fw_info).contains("TOTALGEAR:6，"));
        click(R.id.btn_gear_position_value);
        dialog("GearPositionDialog", R.id.btn_confirm, R.id.et_which_gear, "2", R.id.et_gear_value, "410");
        click(R.id.btn_gear_position_value_two);
        dialog("GearPositionDialog", R.id.btn_confirm, R.id.et_which_gear, "2", R.id.et_gear_value, "390");
        click(R.id.btn_motor_protection_threshold);
        dialog("GearThresholdDialog", R.id.btn_confirm, R.id.et_gear_threshold, "350");
        assertEquals(s(R.string.set_up_successfully), toast());
        // The info text doubles as the failure message; the second gear-position button stored
        // DOWN2, the first UP2.
        assertTrue(text(R.id.tx_fw_info), text(R.id.tx_fw_info).endsWith("THRESHOLD:350，UP2:410，DOWN2:390，"));

        click(R.id.btn_gear_position_value);
        dialog("GearPositionDialog", R.id.btn_confirm, R.id.et_which_gear, "7", R.id.et_gear_value, "500");
        assertEquals(s(R.string.setup_failed), toast());
        // With the total at 6, gear 7 is refused and no UP7 key is stored.
        assertEquals(null, lock.settings.get("UP7"));

        click(R.id.btn_gear_position_value);
        dialog("GearPositionDialog", R.id.btn_confirm, R.id.et_which_gear, "2", R.id.et_gear_value, "3000000000");
        assertEquals(s(R.string.enter_whole_number), toast());
        // 3000000000 is above Java's int maximum of 2147483647, so the input is rejected as not a
        // whole number and UP2 keeps 410.
        assertEquals("410", lock.settings.get("UP2"));
    }

    @Test
    public void shiftsAndFineTunesTheGearsAndShowsTheStatusReport() {
        connectByCode(lock.mac);
        click(R.id.btn_switch_gear);
        dialog("SwitchGearDialog", R.id.btn_confirm, R.id.et_switch_gear, "5");
        assertEquals(s(R.string.set_up_successfully), toast());
        assertEquals(s(R.string.back_voltage) + ": 11.8V", text(R.id.tv_back_voltage));
        assertEquals(s(R.string.forward_voltage) + ": 12.1V", text(R.id.tv_forward_voltage));
        assertEquals(s(R.string.current_gear) + ": 5", text(R.id.tv_current_gear));
        assertEquals(s(R.string.gear_status) + ": " + s(R.string.idle), text(R.id.tv_gear_status));

        lock.settings.put("UP5", "600");
        click(R.id.btn_fine_tune_forward);
        click(R.id.btn_fine_tune_forward);
        click(R.id.btn_fine_tune_backward);
        // Two forward steps and one backward from 600 leave a net of one step, giving 601.
        assertEquals("601", lock.settings.get("UP5"));
        click(R.id.btn_upshift);
        assertEquals(s(R.string.current_gear) + ": 6", text(R.id.tv_current_gear));
        click(R.id.btn_downshift);
        click(R.id.btn_downshift);
        // From 6, two downshifts reach 4 in the lock's own state.
        assertEquals("4", lock.state.get("gear"));
        lock.state.put("gear", "8");
        click(R.id.btn_get_current_gear);
        assertEquals(s(R.string.current_gear) + ": 8", text(R.id.tv_current_gear));
        click(R.id.btn_upshift);
        assertEquals(s(R.string.setup_failed), toast());
        // With the gear preset to 8 directly in the lock, the upshift is refused and the gear
        // stays 8.
        assertEquals("8", lock.state.get("gear"));
    }
}
