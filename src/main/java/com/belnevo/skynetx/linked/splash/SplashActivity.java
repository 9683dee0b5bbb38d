/*
 * Decides at launch whether to show the welcome splash or go straight into the app, based on the
 * user stored by PrefsHelper. With no stored user id it shows the splash layout and starts a
 * looping background video and a logo animation. After SPLASH_SCREEN_DELAY it calls
 * goToNextScreen, which, if there is still no user, staggers the welcome fade-ins, and the
 * continue button then opens ValidationActivity. With a stored user it routes at once to
 * ReviewInfoActivity or MainActivity and finishes.
 */
package com.belnevo.skynetx.linked.splash;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.belnevo.skynetx.linked.R;
import com.belnevo.skynetx.linked.account.ReviewInfoActivity;
import com.belnevo.skynetx.linked.entities.User;
import com.belnevo.skynetx.linked.main.MainActivity;
import com.belnevo.skynetx.linked.persistence.PrefsHelper;
import com.belnevo.skynetx.linked.utils.Constants;
import com.belnevo.skynetx.linked.validation.ValidationActivity;
import com.yqritc.scalablevideoview.ScalableVideoView;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;

public class SplashActivity extends Activity implements View.OnClickListener {

    private ScalableVideoView mBackground;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Location locationA = new Location("gps");
        locationA.setLatitude(38.9583945);
        locationA.setLongitude(-77.3594467);
        locationA.setAccuracy(10.0F);

        Location locationB = new Location("network");
        locationB.setLatitude(38.9583263);
        locationB.setLongitude(-77.3594583);
        locationB.setAccuracy(12.0F);

        Log.v("TEST", "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA::::" + locationA.distanceTo(locationB));

        // Crashlytics is started before any screen decision, so both branches below run with it
        // initialised.
        Fabric.with(this, new Crashlytics());
        User currentUser = PrefsHelper.getUser(this);

        // A user object without an id counts as no user, the same test goToNextScreen applies.
        if (currentUser == null || currentUser.id == null ) {
            setContentView(R.layout.activity_splashscreen);
            findViewById(R.id.continue_button).setOnClickListener(this);

            /*Set update colour status on SO Lollypop or over*/
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                // add FLAG_TRANSLUCENT_STATUS flag:
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window:
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // finally change the color
                window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.black));
            }
            prepareBackground();
            startLogoAnimation();
            // With SPLASH_SCREEN_DELAY at 1000 ms, the routing check runs one second after
            // onCreate, while the logo animation and video are already under way.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextScreen();
                }
            }, Constants.SPLASH_SCREEN_DELAY);

        } else {
            // Returning users never get a layout; goToNextScreen starts the next activity and
            // finishes this one immediately.
            goToNextScreen();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.continue_button:
                // The splash is not finished here, so Back from ValidationActivity returns to it.
                startActivity(new Intent(this, ValidationActivity.class));
                break;
        }
    }

    private void prepareBackground() {
        mBackground = (ScalableVideoView) findViewById(R.id.splash_bg);
        try {
            mBackground.setRawData(R.raw.welcome_opener);
            mBackground.setLooping(true);
            // Playback starts only once the media player reports it is prepared; if setRawData
            // throws IOException the error is printed and the background is never started.
            mBackground.prepareAsync(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mBackground.start();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startLogoAnimation() {
        ImageView logo = (ImageView) findViewById(R.id.loading_icon_iv);
        Animation fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move_up);
        logo.startAnimation(fadeAnimation);
    }

    private void startTitleAnimation() {
        TextView title = (TextView)findViewById(R.id.welcome_title);
        Animation fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
        title.startAnimation(fadeAnimation);
        title.setVisibility(View.VISIBLE);
    }

    private void startButtonAnimation() {
        Button button = (Button)findViewById(R.id.continue_button);
        Animation fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_move);
        button.startAnimation(fadeAnimation);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Timings are relative to this call: title at 1200 ms, button at 2100 ms. Reached through the
     * delayed goToNextScreen, that puts the title about 2.2 s and the button about 3.1 s after
     * onCreate.
     */
    private void animateWelcome() {
        Animation fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade);
        // mBackground must already be set by prepareBackground, which onCreate calls before
        // scheduling the path that leads here.
        mBackground.startAnimation(fadeAnimation);
        mBackground.setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startTitleAnimation();
            }
        }, 1200);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startButtonAnimation();
            }
        }, 2100);
    }

    private void goToNextScreen() {
        User currentUser = PrefsHelper.getUser(this);
        if (currentUser != null && currentUser.id != null) {
            //We already have a user. Check whether its profile has a name
            if (currentUser.name == null || currentUser.name.equals("")) {
                //User has no name yet. Show the review info screen
                startActivity(new Intent(this, ReviewInfoActivity.class));
                // Passing 0 for both animations suppresses the activity transition, so the splash
                // hands over without a slide or fade.
                overridePendingTransition(0, 0);
            } else {
                //User is complete. Go to MainActivity
                startActivity(new Intent(this, MainActivity.class));
                overridePendingTransition(0, 0);
            }
            // Finishing drops the splash from the back stack, so Back from the next screen does
            // not return here.
            finish();
        } else {
            //No user yet. Show the welcome animation
            animateWelcome();
        }
    }
}
