/*
 * Runs a full-screen landscape shooting game over a camera preview. A menu leads to a weapon
 * chooser; picking a weapon calls RunState, which loads that weapon's images, sound and effect
 * placement and turns on face detection. Each touch on the main view then fires startGun.
 * OnFaceDetect stores the face position in FaceX/FaceY, and startGun reads it to place blood and
 * explosion images over the face. The launcher and katana stay locked until a rewarded Unity Ads
 * video completes, after which onVideoCompleted stores the unlock through SFun and opens the
 * weapon held in state.
 */
package com.valroro.snipersimulator;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;
import com.wazzapps.sendstatlib.SendStat;

import java.util.Random;

public class MainActivity extends AppCompatActivity implements IUnityAdsListener, CameraView.CameraViewCallback {

    /**
     * Set from stored preferences at start or when state 3 is run; while false, the launcher
     * button offers an ad instead of selecting the weapon.
     */
    private boolean LauncherOpened = false;
    private boolean KatanaOpened = false;
    private CameraView camera;
    private SFun sFun;
    private int displayH;
    private int displayW;
    private Drawable sfx;
    private TranslateAnimation trD;
    private TranslateAnimation trU;
    private AlphaAnimation flash;
    Vibrator vibrator;
    /**
     * Face centre from the latest OnFaceDetect call; both are reset to 0 when no face is reported,
     * and startGun treats that as having no target.
     */
    float FaceX, FaceY;
    /**
     * Selected weapon, matching the chooser buttons: 1 gun, 2 mgun, 3 launcher, 4 katana. It is 0
     * before any choice, and is shared by the click handlers, startGun and RunState.
     */
    private int state = 0;

    /**
     * Counts returns to the menu by Back; only the return made when the count is 1 uses WAStat's
     * ad, and all others use adV.
     */
    private int countGames = 0;
    public GAdv adV;
    public SendStat WAStat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, and the fullscreen and
        // keep-screen-on flags apply to the whole activity window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Must follow setContentView, because setSizes edits layout params of views found in the
        // inflated layout.
        setSizes();

        sFun = new SFun(this);
        // A non-empty stored value marks the weapon as unlocked in an earlier run; getVar yields
        // "" both for a missing key and for a failed read.
        if (!sFun.getVar("launcher").equals("")) {
            LauncherOpened = true;
            ((ImageView) findViewById(R.id.launcher)).setImageDrawable(getResources().getDrawable(R.mipmap.ic_3));
        }
        if (!sFun.getVar("katana").equals("")) {
            KatanaOpened = true;
            ((ImageView) findViewById(R.id.katana)).setImageDrawable(getResources().getDrawable(R.mipmap.ic_4));
        }

        camera = (CameraView) findViewById(R.id.camera);
        // The activity receives OnFaceDetect and OnShot from the camera view, so the callback is
        // registered before open.
        camera.setCallback(this);
        camera.open();

        vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);

        adV = new GAdv(this);
        WAStat = new SendStat(this);
        WAStat.setLayout(R.id.inflate_layout);
        WAStat.requestData();

        UnityAds.init(this, getString(R.string.unityN), this);
        UnityAds.changeActivity(this);

        // Gives startGun a sound before any weapon is chosen; RunState releases mp and replaces it
        // per weapon.
        mp = MediaPlayer.create(this, R.raw.gun);
        mp2 = MediaPlayer.create(this, R.raw.explosion);

        findViewById(R.id.button1_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                findViewById(R.id.chooseScreen).setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.button2_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Tries the store app's market scheme first; if no activity can handle it, the
                    // same search opens as a web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Studio")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Example+Studio")));
                }
            }
        });

        findViewById(R.id.gun).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is set before RunState, which reads it again and also writes it.
                state = 1;
                RunState(state);
            }
        });

        findViewById(R.id.mgun).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state = 2;
                RunState(state);
            }
        });

        findViewById(R.id.launcher).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state = 3;
                // The state is set even while the weapon is locked, so that onVideoCompleted knows
                // which weapon to unlock and open.
                if (!LauncherOpened) {
                    if (UnityAds.canShow()) {
                        UnityAds.setZone("rewardedVideoZone");
                        UnityAds.show();
                    } else {
                        Toast toast_text = Toast.makeText(getApplicationContext(), getString(R.string.notdownload), Toast.LENGTH_SHORT);
                        toast_text.show();
                    }
                } else {
                    RunState(state);
                }
            }
        });

        findViewById(R.id.katana).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state = 4;
                if (!KatanaOpened) {
                    if (UnityAds.canShow()) {
                        UnityAds.setZone("rewardedVideoZone");
                        UnityAds.show();
                    } else {
                        Toast toast_text = Toast.makeText(getApplicationContext(), getString(R.string.notdownload), Toast.LENGTH_SHORT);
                        toast_text.show();
                    }
                } else {
                    RunState(state);
                }
            }
        });

        setAnimations();

        // A press fires one shot. In state 2 it also starts the akRun loop 100 ms later and a
        // repeating vibration that runs until release: wait 0, on 100 ms, off 200 ms, then repeat
        // from index 0.
        findViewById(R.id.main).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        if (state != 2) {
                            startGun();
                        } else {
                            startGun();
                            touched = true;
                            akHandle.postDelayed(akRun, 100);
                            long pattern[] = {0, 100, 200};
                            vibrator.vibrate(pattern, 0);
                        }

                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        // Release or a cancelled gesture clears touched and removes the pending
                        // post, so the akRun loop ends.
                        touched = false;
                        akHandle.removeCallbacks(akRun);
                        if (vibrator.hasVibrator()) {
                            vibrator.cancel();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Returning true consumes the press so the view keeps receiving the matching UP or
                // CANCEL event.
                return true;
            }
        });
    }

    /**
     * Fires one shot: recoil, muzzle flash and gunshot sound. In states 1 to 3 it adds a blood
     * image at the last face position, and in state 3 a delayed explosion image and sound.
     */
    private void startGun() {
        camera.enableFlash(true);
        if (state != 2) {
            // State 2 relies on the repeating pattern started on touch instead of a per-shot
            // pulse.
            vibrator.vibrate(100);
        }
        // clearAnimation lets a new shot restart recoil and flash even while the previous ones are
        // still running during automatic fire.
        findViewById(R.id.weapon).clearAnimation();
        findViewById(R.id.weapon).startAnimation(trD);

        findViewById(R.id.fx).setVisibility(View.VISIBLE);
        findViewById(R.id.fx).clearAnimation();
        findViewById(R.id.fx).startAnimation(flash);

        if (mp != null) {
            // Rewinding makes each shot play from the start, even if the previous sound has not
            // finished.
            mp.seekTo(0);
            mp.start();
        }
        camera.enableFlash(false);
        // Launcher explosion, sized at 30% of screen width. It stays transparent for 1000 ms,
        // fades in over 500 ms, fades back out over 500 ms (REVERSE with one repeat) and is
        // removed at 2000 ms. Its sound starts at 500 ms.
        if (state == 3) {
            final ImageView image = new ImageView(this);
            image.setLayoutParams(new RelativeLayout.LayoutParams((int) (displayW * 0.3), (int) (displayW * 0.3)));
            image.setScaleX(1);
            image.setScaleY(1);
            image.setImageDrawable(getResources().getDrawable(R.mipmap.explosion));
            ((RelativeLayout) findViewById(R.id.bloodlayout)).addView(image);
            // The view has not been laid out yet, so getWidth/getHeight are still 0 here; its
            // layout size centres the image on the face.
            image.setX(FaceX - image.getLayoutParams().width / 2);
            image.setY(FaceY - image.getLayoutParams().height / 2);
            AlphaAnimation flash2 = new AlphaAnimation(0, 1);
            flash2.setDuration(500);
            flash2.setStartOffset(1000);
            flash2.setFillAfter(true);
            flash2.setRepeatCount(1);
            flash2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ((RelativeLayout) findViewById(R.id.bloodlayout)).removeView(image);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            flash2.setRepeatMode(Animation.REVERSE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A new player is created for each explosion after releasing the previous one,
                    // so repeated launcher shots each restart the sound.
                    if (mp2 != null) mp2.release();
                    mp2 = MediaPlayer.create(MainActivity.this, R.raw.explosion);
                    mp2.seekTo(0);
                    mp2.start();
                }
            }, 500);
            image.startAnimation(flash2);
        }

        // A coordinate of exactly 0 on either axis counts as no face.
        if (FaceX != 0 && FaceY != 0) {
            int Bid = 0;
            final Random rgen = new Random();
            // Picks one of five blood images with equal chance.
            int ri = rgen.nextInt(5);
            switch (ri) {
                case 0: {
                    Bid = R.mipmap.blood1;
                    break;
                }
                case 1: {
                    Bid = R.mipmap.blood2;
                    break;
                }
                case 2: {
                    Bid = R.mipmap.blood3;
                    break;
                }
                case 3: {
                    Bid = R.mipmap.blood4;
                    break;
                }
                case 4: {
                    Bid = R.mipmap.blood5;
                    break;
                }
            }
            // The katana (state 4) shows only its full-width effect and adds no blood image.
            if (state == 1 || state == 2 || state == 3) {
                final ImageView image = new ImageView(this);
                // For example, with a 1280-wide screen the image is 384 px square in states 1 and
                // 2 and 512 px in state 3.
                if (state < 3)
                    image.setLayoutParams(new RelativeLayout.LayoutParams((int) (displayW * 0.3), (int) (displayW * 0.3)));
                else
                    image.setLayoutParams(new RelativeLayout.LayoutParams((int) (displayW * 0.4), (int) (displayW * 0.4)));
                image.setScaleX(1);
                image.setScaleY(1);
                image.setImageDrawable(getResources().getDrawable(Bid));
                // Kept hidden until the delayed start below, so the blood appears after the shot
                // rather than with it.
                image.setVisibility(View.INVISIBLE);
                ((RelativeLayout) findViewById(R.id.bloodlayout)).addView(image);
                image.setX(FaceX - image.getLayoutParams().width / 2);
                image.setY(FaceY - image.getLayoutParams().height / 2);
                // Cycles through 0 to 4, one step per blood image.
                bloodPatten = (bloodPatten + 1) % 5;
                final AlphaAnimation flash2 = new AlphaAnimation(1, 0);
                flash2.setDuration(1500);
                flash2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ((RelativeLayout) findViewById(R.id.bloodlayout)).removeView(image);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                flash2.setFillAfter(true);
                // In state 3 the blood appears at 1500 ms, when the explosion reaches full opacity
                // (1000 ms offset plus 500 ms fade-in); otherwise it appears after 200 ms. It then
                // fades out over 1500 ms and removes itself.
                if (state == 3) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            image.setVisibility(View.VISIBLE);
                            image.clearAnimation();
                            image.startAnimation(flash2);
                        }
                    }, 1500);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            image.setVisibility(View.VISIBLE);
                            image.clearAnimation();
                            image.startAnimation(flash2);
                        }
                    }, 200);
                }
            }
        }
    }

    /**
     * Builds the recoil and flash animations once; startGun restarts the same objects on every
     * shot.
     */
    private void setAnimations() {
        // Recoil: 100 ms shift of 10 px right and up. On end, trU moves the weapon back.
        trD = new TranslateAnimation(0, 10, 0, -10);
        trD.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.weapon).startAnimation(trU);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        trD.setDuration(100);
        trD.setFillAfter(true);
        // Return leg of the recoil, also 100 ms; fillAfter keeps each leg's end offset so the
        // weapon does not jump between them.
        trU = new TranslateAnimation(10, 0, -10, 0);
        trU.setDuration(100);
        trU.setFillAfter(true);
        // Muzzle flash: it fades in over 100 ms and back out over 100 ms (REVERSE with one
        // repeat), 200 ms in total, and is left at alpha 0.
        flash = new AlphaAnimation(0, 1);
        flash.setDuration(100);
        flash.setFillAfter(true);
        flash.setRepeatCount(1);
        flash.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        flash.setRepeatMode(Animation.REVERSE);
    }

    int bloodPatten = 0;

    /**
     * Set between press and release in state 2; akRun reschedules itself only while it is true.
     */
    private boolean touched = false;

    /**
     * Created during construction on the main thread, so akRun and its startGun calls run on the
     * UI thread.
     */
    Handler akHandle = new Handler();

    // Automatic fire: shoots again every 100 ms while touched is set
    Runnable akRun = new Runnable() {
        @Override
        public void run() {
            startGun();
            if (touched) akHandle.postDelayed(akRun, 100);
        }
    };

    /**
     * Stores the screen size for later layout maths and sets both menu buttons to half the screen
     * height in width, keeping each image's height-to-width ratio. For example, height 720 and a
     * 400×100 image give a 360×90 button.
     */
    private void setSizes() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        displayH = displaymetrics.heightPixels;
        displayW = displaymetrics.widthPixels;
        BitmapDrawable bd1 = (BitmapDrawable) getResources().getDrawable(R.mipmap.start);
        float ratio1 = (float) bd1.getBitmap().getHeight() / bd1.getBitmap().getWidth();
        BitmapDrawable bd2 = (BitmapDrawable) getResources().getDrawable(R.mipmap.more);
        float ratio2 = (float) bd2.getBitmap().getHeight() / bd2.getBitmap().getWidth();
        findViewById(R.id.button1_start).getLayoutParams().width = (int) (displayH * 0.5);
        findViewById(R.id.button1_start).getLayoutParams().height = (int) (displayH * 0.5 * ratio1);
        findViewById(R.id.button2_more).getLayoutParams().width = (int) (displayH * 0.5);
        findViewById(R.id.button2_more).getLayoutParams().height = (int) (displayH * 0.5 * ratio2);

    }

    /**
     * Reached only from onVideoCompleted. It stores the unlock for the weapon held in state so
     * later launches start with it unlocked, then opens that weapon.
     */
    private void openChoose() {
        if (state == 3) {
            sFun.setVar("launcher", "1");
        } else if (state == 4) {
            sFun.setVar("katana", "1");
        }
        RunState(state);
    }

    /**
     * Switches to weapon stateId. It resumes the camera, swaps mp for the weapon's sound, sets the
     * weapon and effect images, sizes and places the fx view relative to the screen, then hides
     * the chooser and shows the game view with face detection on.
     */
    private void RunState(int stateId) {
        camera.resumeCamera();
        state = stateId;
        // The previous gun player is released before a new one replaces it, so only one is held at
        // a time.
        if (mp != null) mp.release();
        switch (state) {
            case 1: {
                sfx = getResources().getDrawable(R.mipmap.shot_1);
                ((ImageView) findViewById(R.id.weapon)).setImageDrawable(getResources().getDrawable(R.mipmap.weapon_1));
                mp = MediaPlayer.create(this, R.raw.gun);
                // For example, with a 1280-wide screen the fx view is 256 px wide at x = 576.
                findViewById(R.id.fx).getLayoutParams().width = (int) (displayW * 0.2);
                findViewById(R.id.fx).setX((float) (displayW * 0.45));
                findViewById(R.id.fx).setY((float) (displayH * 0.1));
                break;
            }
            case 2: {
                sfx = getResources().getDrawable(R.mipmap.shot_2);
                ((ImageView) findViewById(R.id.weapon)).setImageDrawable(getResources().getDrawable(R.mipmap.weapon_2));
                findViewById(R.id.fx).getLayoutParams().width = (int) (displayW * 0.2);
                findViewById(R.id.fx).setX((float) (displayW * 0.32));
                findViewById(R.id.fx).setY((float) (displayH * 0.5));
                mp = MediaPlayer.create(this, R.raw.mgun);
                break;
            }
            case 3: {
                sfx = getResources().getDrawable(R.mipmap.fire);
                ((ImageView) findViewById(R.id.weapon)).setImageDrawable(getResources().getDrawable(R.mipmap.weapon_3));
                ((ImageView) findViewById(R.id.launcher)).setImageDrawable(getResources().getDrawable(R.mipmap.ic_3));
                mp = MediaPlayer.create(this, R.raw.grenade);
                findViewById(R.id.fx).getLayoutParams().width = (int) (displayW * 0.4);
                findViewById(R.id.fx).setX((float) (displayW * 0.25));
                findViewById(R.id.fx).setY((float) (displayH * 0.15));
                // Covers the case where the launcher is opened from openChoose, so later clicks
                // skip the ad.
                LauncherOpened = true;
                break;
            }
            case 4: {
                sfx = getResources().getDrawable(R.mipmap.blood);
                ((ImageView) findViewById(R.id.weapon)).setImageDrawable(getResources().getDrawable(R.mipmap.weapon_4));
                ((ImageView) findViewById(R.id.katana)).setImageDrawable(getResources().getDrawable(R.mipmap.ic_4));
                mp = MediaPlayer.create(this, R.raw.katana);
                // The katana effect spans the whole width from the top-left corner.
                findViewById(R.id.fx).getLayoutParams().width = displayW;
                findViewById(R.id.fx).setX(0);
                findViewById(R.id.fx).setY(0);

                KatanaOpened = true;
                break;
            }
        }
        ((ImageView) findViewById(R.id.fx)).setImageDrawable(sfx);
        // The fx view stays hidden until startGun shows it for a shot.
        findViewById(R.id.fx).setVisibility(View.INVISIBLE);
        findViewById(R.id.explosionFx).setVisibility(View.INVISIBLE);
        findViewById(R.id.chooseScreen).setVisibility(View.INVISIBLE);
        findViewById(R.id.main).setVisibility(View.VISIBLE);
        camera.startFaceDetection(true);
    }

    MediaPlayer mp;
    MediaPlayer mp2;

    @Override
    protected void onStop() {
        // Stops vibration and any pending automatic fire so neither continues while the activity
        // is not visible.
        vibrator.cancel();
        akHandle.removeCallbacks(akRun);
        if (camera != null) camera.onPause();
        super.onStop();
    }

    @Override
    public void onResume() {
        if (camera != null) camera.onResume();
        // The camera is resumed a second time 500 ms after onResume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                camera.resumeCamera();
            }
        }, 500);
        super.onResume();
    }

    @Override
    public void onPause() {
        ((FrameLayout) findViewById(R.id.surfaceView)).removeAllViews();
        super.onPause();
    }

    /* Unity Ads */
    @Override
    public void onHide() {
    }

    @Override
    public void onShow() {
    }

    @Override
    public void onVideoStarted() {
    }

    /**
     * This is the only path in the code that unlocks a weapon.
     */
    @Override
    public void onVideoCompleted(String s, boolean b) {
        openChoose();
    }

    @Override
    public void onFetchCompleted() {
    }

    @Override
    public void onFetchFailed() {
    }

    @Override
    public void onBackPressed() {
        // Outside the menu, Back returns to the menu and shows an ad instead of leaving; from the
        // menu it leaves as usual.
        if (findViewById(R.id.menu).getVisibility() != View.VISIBLE) {
            if (countGames == 1) {
                WAStat.showAD(150);
            } else {
                adV.showAD(150);
            }
            countGames++;

            // Sounds are paused and face detection is stopped because the game view is hidden.
            if (mp != null) mp.pause();
            if (mp2 != null) mp2.pause();
            findViewById(R.id.main).setVisibility(View.INVISIBLE);
            findViewById(R.id.chooseScreen).setVisibility(View.INVISIBLE);
            findViewById(R.id.menu).setVisibility(View.VISIBLE);
            camera.startFaceDetection(false);
        } else super.onBackPressed();
    }

    @Override
    public void OnShot(Bitmap bitmap) {

    }

    /**
     * A null frame means no face: the coordinates are reset to 0 so startGun skips the blood
     * images, and the iv view is hidden.
     */
    @Override
    public void OnFaceDetect(Bitmap frame, float x, float y) {
        if (frame != null) {
            findViewById(R.id.iv).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.iv)).setImageBitmap(frame);
            FaceX = x;
            FaceY = y;
        } else {
            FaceX = 0;
            FaceY = 0;
            findViewById(R.id.iv).setVisibility(View.INVISIBLE);
        }
    }
}
