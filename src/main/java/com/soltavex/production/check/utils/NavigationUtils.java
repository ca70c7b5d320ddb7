/*
 * Opens the test screen for a device product, chosen by the product name string. Each known name
 * starts exactly one activity. The battery and bloom HJ products share one activity and are told
 * apart by an int "type" extra. An empty, null or unrecognised name shows a short toast instead of
 * navigating.
 */
package com.soltavex.production.check.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.soltavex.production.check.R;
import com.soltavex.production.check.activity.AccompanyingBedActivity;
import com.soltavex.production.check.activity.BfMeterToolActivity;
import com.soltavex.production.check.activity.BloomTestActivity;
import com.soltavex.production.check.activity.CarportActivity;
import com.soltavex.production.check.activity.CarportPlus485Activity;
import com.soltavex.production.check.activity.CarportPlusActivity;
import com.soltavex.production.check.activity.HjTestActivity;
import com.soltavex.production.check.activity.HorseLockBleTestActivity;
import com.soltavex.production.check.activity.HorseLockTestActivity;
import com.soltavex.production.check.activity.KeyboxTestActivity;
import com.soltavex.production.check.activity.MulUpgradeActivity;
import com.soltavex.production.check.activity.NBCableScooterToolActivity;
import com.soltavex.production.check.activity.NBScooterToolActivity;
import com.soltavex.production.check.activity.PersonalTestActivity;
import com.soltavex.production.check.activity.TransmissionTestActivity;
import com.soltavex.production.check.activity.ULockTestActivity;
import com.soltavex.production.check.activity.XMScooterToolActivity;

public class NavigationUtils
{
	
	/**
	 * These values are matched with exact, case-sensitive string equality, so
	 * "Accompanying_bed_lock" must keep its capital A and "scooter_nb_cable-lock" its hyphen.
	 */
	private static final String TYPE_METER_BF = "meter_bf";
	private static final String TYPE_SCOOTER_XM = "scooter_xm";
	private static final String TYPE_SCOOTER_SN = "scooter_nb";
	private static final String TYPE_SCOOTER_SN_CABLE_LOCK = "scooter_nb_cable-lock";
	private static final String TYPE_BIKE_LOCK_BLUE = "bike_ble";
	private static final String TYPE_BIKE_LOCK_3_IN_1 = "bike_gprs_ble";
	private static final String TYPE_BLOOM = "cable_lock";
	private static final String TYPE_PERSONAL = "personal_lock";
	private static final String TYPE_U_LOCK = "u_lock";
	private static final String TYPE_CARPORT = "park_lock";
	private static final String TYPE_CARPORT_PLUS = "park_lock_plus";
	private static final String TYPE_485_CARPORT_PLUS = "park_lock_485";
	private static final String TYPE_KEY_BOX = "keybox";
	private static final String TYPE_SCOOTER_SN_UPGRADE = "scooter_nb_upgrade";
	private static final String TYPE_BLOOM_LOCK_HJ = "bloom_lock_hj";
	private static final String TYPE_BATTERY_LOCK_HJ = "battery_lock_hj";
	private static final String TYPE_TRANSMISSION = "transmission";
	private static final String TYPE_ACCOMPANYING_BED_LOCK = "Accompanying_bed_lock";


	/**
	 * No new-task flag is added to any intent, so context is expected to be an Activity; starting
	 * an activity from a non-Activity context requires that flag on Android.
	 */
	public static void nav(Context context, String productName)
	{
		// This check also covers null, which would otherwise throw a NullPointerException when the
		// switch evaluates its string.
		if (TextUtils.isEmpty(productName))
		{
			Toast.makeText(context, context.getString(R.string.product_empty), Toast.LENGTH_SHORT).show();
			return;
		}
		switch (productName)
		{
			case TYPE_METER_BF:
				context.startActivity(new Intent(context, BfMeterToolActivity.class));
				break;

			case TYPE_SCOOTER_XM:
				context.startActivity(new Intent(context, XMScooterToolActivity.class));
				break;

			// Matching is exact, so "scooter_nb_upgrade" and "scooter_nb_cable-lock" reach their
			// own cases below and never this one, even though they share its prefix.
			case TYPE_SCOOTER_SN:
				context.startActivity(new Intent(context, NBScooterToolActivity.class));
				break;

			case TYPE_SCOOTER_SN_CABLE_LOCK:
				context.startActivity(new Intent(context, NBCableScooterToolActivity.class));
				break;

			case TYPE_SCOOTER_SN_UPGRADE:
				context.startActivity(new Intent(context, MulUpgradeActivity.class));
				break;

			// "bike_gprs_ble" and "bike_ble" lead to two different activities.
			case TYPE_BIKE_LOCK_3_IN_1:
				context.startActivity(new Intent(context, HorseLockTestActivity.class));
				break;

			case TYPE_BIKE_LOCK_BLUE:
				context.startActivity(new Intent(context, HorseLockBleTestActivity.class));
				break;

			case TYPE_BLOOM:
				context.startActivity(new Intent(context, BloomTestActivity.class));
				break;

			case TYPE_PERSONAL:
				context.startActivity(new Intent(context, PersonalTestActivity.class));
				break;

			case TYPE_U_LOCK:
				context.startActivity(new Intent(context, ULockTestActivity.class));
				break;

			case TYPE_CARPORT:
				context.startActivity(new Intent(context, CarportActivity.class));
				break;

			case TYPE_CARPORT_PLUS:
				context.startActivity(new Intent(context, CarportPlusActivity.class));
				break;

			case TYPE_485_CARPORT_PLUS:
				context.startActivity(new Intent(context, CarportPlus485Activity.class));
				break;
			
			// Both HJ products open HjTestActivity; the "type" extra is 1 here and 0 for
			// battery_lock_hj, and that value is the only thing that distinguishes them.
			case TYPE_BLOOM_LOCK_HJ:
				Intent bloomIntent = new Intent(context, HjTestActivity.class);
				bloomIntent.putExtra("type", 1);
				context.startActivity(bloomIntent);
				break;
			
			case TYPE_KEY_BOX:
				context.startActivity(new Intent(context, KeyboxTestActivity.class));
				break;

			case TYPE_TRANSMISSION:
				context.startActivity(new Intent(context,TransmissionTestActivity.class));
				break;

			case TYPE_ACCOMPANYING_BED_LOCK:
				context.startActivity(new Intent(context,AccompanyingBedActivity.class));
				break;
			
			// Intent.putExtra returns the same intent, so the extra can be chained inline here,
			// unlike the separate variable used for the bloom case.
			case TYPE_BATTERY_LOCK_HJ:
				context.startActivity(new Intent(context, HjTestActivity.class).putExtra("type", 0));
				break;
			
			// Any other value ends here, including names that differ only in case or have extra
			// whitespace, such as "Keybox" or "u_lock ".
			default:
				Toast.makeText(context, context.getString(R.string.device_not_support), Toast.LENGTH_SHORT).show();
				break;
		}
	}
}
