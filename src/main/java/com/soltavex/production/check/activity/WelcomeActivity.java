/*
 * Shows a splash screen with the version number, fades in the icon, then routes the user once the
 * fade ends. When the animation finishes, PermissionHelper is asked for storage and camera
 * permission groups. One callback leads to nav() and the other closes the screen. nav() reads a
 * saved token and login date from SharedPreferences. It opens LoginActivity when there is no
 * token, and HomeActivity when the token is present and the date has not passed. Otherwise it
 * shows a non-cancelable expiry dialog.
 */
package com.soltavex.production.check.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.soltavex.production.check.R;
import com.soltavex.production.check.utils.CommonUtils;
import com.soltavex.production.check.utils.DateTimeUtil;
import com.soltavex.production.check.utils.PermissionHelper;
import com.soltavex.production.check.utils.SharedPreferencesUtil;

import java.text.ParseException;

public class WelcomeActivity extends AppCompatActivity {
    private static final String TAG = WelcomeActivity.class.getSimpleName();

    @BindView(R.id.iv_icon)
    ImageView ivIcon;
    @BindView(R.id.tv_version)
    TextView tvVersion;

    /**
     * Kept as a field so the confirm handler can dismiss the dialog it belongs to.
     */
    private AlertDialog loginDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ButterKnife.bind(this);

        // The version text is "v" followed by whatever CommonUtils returns for argument 2.
        tvVersion.setText("v" + CommonUtils.getVersionInfo(this, 2));

        initAnim();
    }

    private void initAnim() {
        // Fades the icon from half to full opacity over 1000 ms. Routing waits for onAnimationEnd,
        // so the splash is visible for at least that long.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
        alphaAnimation.setDuration(1000);
        ivIcon.startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Routing and closing are left to PermissionHelper's callbacks, so nav() only runs
                // through the first lambda.
                PermissionHelper.request(() -> {
                    nav();
                }, () -> {
                    finish();
                }, new String[]{"android.permission-group.STORAGE", "android.permission-group.CAMERA"});
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void nav() {
        String token = SharedPreferencesUtil.getSp().getSP("TOKEN");
        long loginDate = SharedPreferencesUtil.getSp().getSP_Long("LOGIN_DATE");
        // currentDate stays 0 if parsing fails. The expiry test below then only passes when
        // loginDate is negative, so a parse failure lets the token through.
        long currentDate = 0;
        try {
            currentDate = DateTimeUtil.currentDateParserLong();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(token)) {
            // The session counts as expired only when today's value is strictly greater. For
            // example, loginDate 100 and currentDate 101 shows the dialog, while 100 and 100 goes
            // to HomeActivity.
            if (currentDate > loginDate) {
                // setCancelable(false) forces the user through the confirm button, which deletes
                // TOKEN, opens LoginActivity and closes this screen.
                loginDialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.login_has_expired)
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, (dialog, which) -> {
                            SharedPreferencesUtil.getSp().removeSP("TOKEN");
                            startActivity(new Intent(this, LoginActivity.class));
                            loginDialog.dismiss();
                            finish();
                        })
                        .create();
                loginDialog.show();
                // Returning here skips the finish() below, so this activity stays behind the
                // dialog until the user confirms.
                return;
            }
            startActivity(new Intent(this, HomeActivity.class));
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
        // Reached on both non-dialog paths, so the welcome screen is removed from the back stack
        // after either start.
        finish();
    }
}
