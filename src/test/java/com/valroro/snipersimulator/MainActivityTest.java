/*
 * Robolectric tests that drive MainActivity in landscape through its screens, one fresh activity
 * per test from launch(). The helpers stand in for the device. camera() reads CameraView's private
 * Camera by reflection, and report() feeds that camera's shadow a preview frame and then a face
 * list through the listener CameraView registered. CameraView then maps the first face to view
 * coordinates and passes it on. Touches go to R.id.main. Time moves only when a test advances the
 * main looper's shadow, so delayed effects such as splats, explosions and repeated shots are
 * checked at chosen moments.
 */
package com.valroro.snipersimulator;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.unity3d.ads.android.UnityAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job of the game screen, run through MainActivity as the app joins it. The test reports the
 * camera's frames and faces, as the device would, through the listeners the app registered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MainActivityTest {
    /**
     * Kept beside the activity so tests can drive the lifecycle later (pause, stop, restart,
     * resume).
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Read after setup and used to compute the expected sizes and positions, which the activity
     * derives from the display.
     */
    private int displayW;
    private int displayH;

    @Before
    public void launch() {
        // Gives every media source a 150 ms duration and no preparation delay, so the players the
        // activity creates can be prepared and played under ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        // UnityAds keeps videoReady in a static field that outlives a test, so each test starts
        // with no video ready and the locked weapons stay locked.
        UnityAds.setVideoReady(false);
        // setup() takes the activity through create, start and resume, so the camera and its
        // preview are in place before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        displayW = activity.getResources().getDisplayMetrics().widthPixels;
        displayH = activity.getResources().getDisplayMetrics().heightPixels;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * Returns the resource id that the ImageView's drawable was created from, as recorded by
     * Robolectric's shadow drawable.
     */
    private int pictureOf(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Returns null while CameraView is paused, because CameraView.onPause nulls the field, and a
     * new Camera after it reopens.
     */
    private Camera camera() {
        return ReflectionHelpers.getField(view(R.id.camera), "camera");
    }

    /** A preview frame, then a report of the given faces, in the camera's -1000..1000 space. */
    private void report(Rect... rects) {
        // 640*480*3/2 = 460800 bytes is an NV21 frame for a 640x480 preview. CameraView keeps it
        // as frame, and frameBitmap reads width*height = 307200 luminance bytes from it, so a
        // shorter buffer would overrun.
        shadowOf(camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        Camera.Face[] faces = new Camera.Face[rects.length];
        for (int i = 0; i < rects.length; i++) {
            faces[i] = new Camera.Face();
            faces[i].rect = rects[i];
        }
        // mFaceListener is the platform Camera's private field set by setFaceDetectionListener.
        // Calling it directly reaches CameraView.onFaceDetection, as a device report would.
        Camera.FaceDetectionListener listener = ReflectionHelpers.getField(camera(), "mFaceListener");
        listener.onFaceDetection(faces, camera());
    }

    /**
     * The weapon buttons sit on the choose screen, which only the start button brings up.
     */
    private void choose(int weapon) {
        view(R.id.button1_start).performClick();
        view(weapon).performClick();
    }

    private void touch(int action) {
        // Action at (100, 100) with down and event times 0 and no meta state; only the action
        // matters to these tests.
        view(R.id.main).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, 100, 0));
    }

    private void idle(long millis) {
        // Runs every main-looper task that falls due within the given span of fake time.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private RelativeLayout blood() {
        return (RelativeLayout) view(R.id.bloodlayout);
    }

    @Test
    public void launchShowsTheMenuSizedFromTheDisplayWithTheCameraOpen() {
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.chooseScreen).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.main).getVisibility());
        // start.png and more.png are 240x80.
        for (int id : new int[]{R.id.button1_start, R.id.button2_more}) {
            // The buttons keep the pictures' 3:1 ratio: a 480-pixel-high display gives 240 by 80.
            assertEquals(displayH / 2, view(id).getWidth());
            assertEquals(displayH / 2 / 3, view(id).getHeight());
        }
        assertFalse(shadowOf(camera()).isReleased());
        // The single child is the SurfaceView that CameraView.addPreview added when it opened the
        // camera.
        assertEquals(1, ((FrameLayout) view(R.id.surfaceView)).getChildCount());
    }

    @Test
    public void startShowsTheWeaponChoice() {
        view(R.id.button1_start).performClick();
        assertEquals(View.INVISIBLE, view(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.chooseScreen).getVisibility());
    }

    @Test
    public void moreOpensTheStoreOrElseTheWebPage() {
        view(R.id.button2_more).performClick();
        // Robolectric starts any intent while activity checking is off, so the market link is
        // taken on the first click.
        assertEquals("market://search?q=pub:Example+Studio",
                shadowOf(activity).getNextStartedActivity().getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Example+Studio"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checking on, starting an intent that nothing resolves throws. The market intent has
        // no resolver, so the click falls back to the web intent registered above.
        shadowOf(activity.getApplication()).checkActivities(true);
        view(R.id.button2_more).performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void gunAndMachineGunShowTheirWeaponFlashAndSound() {
        int[][] weapons = {
                // button, weapon, flash, sound, flash x and y in hundredths of the display
                {R.id.gun, R.mipmap.weapon_1, R.mipmap.shot_1, R.raw.gun, 45, 10},
                {R.id.mgun, R.mipmap.weapon_2, R.mipmap.shot_2, R.raw.mgun, 32, 50}};
        for (int[] weapon : weapons) {
            // Captured before choosing, so the check below can see that choosing a weapon ends the
            // player it replaces.
            MediaPlayer previous = activity.mp;
            choose(weapon[0]);
            assertEquals("the last weapon's sound is let go", ShadowMediaPlayer.State.END, shadowOf(previous).getState());
            assertEquals(View.INVISIBLE, view(R.id.chooseScreen).getVisibility());
            assertEquals(View.VISIBLE, view(R.id.main).getVisibility());
            assertEquals(weapon[1], pictureOf(R.id.weapon));
            assertEquals(weapon[2], pictureOf(R.id.fx));
            assertEquals(weapon[3], shadowOf(activity.mp).getSourceResId());
            assertEquals((int) (displayW * 0.2), view(R.id.fx).getLayoutParams().width);
            // Example: on an 800-pixel-wide display the gun's flash sits at 800*45/100 = 360.0.
            assertEquals((float) (displayW * weapon[4] / 100.0), view(R.id.fx).getX(), 0.01);
            assertEquals((float) (displayH * weapon[5] / 100.0), view(R.id.fx).getY(), 0.01);
            // Back leaves play for the menu, so the next choose() can press start again.
            activity.onBackPressed();
        }
    }

    @Test
    public void faceReportsReachTheGameAtTheMappedPoint() {
        choose(R.id.gun);
        // The centre (500, -500) maps through CameraView as (500+1000)/2000 = 0.75 of the width
        // and (-500+1000)/2000 = 0.25 of the height.
        report(new Rect(400, -600, 600, -400));
        assertEquals(0.75f * view(R.id.camera).getWidth(), activity.FaceX, 0.01);
        assertEquals(0.25f * view(R.id.camera).getHeight(), activity.FaceY, 0.01);
        assertEquals(View.VISIBLE, view(R.id.iv).getVisibility());
        // The bitmap width comes from the preview width that CameraView.frameBitmap reads, 640
        // here.
        assertEquals(640, ((BitmapDrawable) ((ImageView) view(R.id.iv)).getDrawable()).getBitmap().getWidth());

        // An empty face array makes CameraView report (null, 0, 0), which hides the picture and
        // resets the face point.
        report();
        assertEquals(0, activity.FaceX, 0);
        assertEquals(View.INVISIBLE, view(R.id.iv).getVisibility());
    }

    @Test
    public void aShotRecoilsFlashesSoundsVibratesAndBleedsAtTheFace() {
        choose(R.id.gun);
        touch(MotionEvent.ACTION_DOWN);
        assertTrue(view(R.id.weapon).getAnimation() != null);
        assertEquals(View.VISIBLE, view(R.id.fx).getVisibility());
        assertTrue(activity.mp.isPlaying());
        assertEquals(100, shadowOf(activity.vibrator).getMilliseconds());
        // No face has been reported yet, so the shot has no target.
        assertEquals("no face, no blood", 0, blood().getChildCount());

        // A rect centred on the origin maps to the centre of the camera view.
        report(new Rect(-100, -100, 100, 100));
        touch(MotionEvent.ACTION_DOWN);
        View splat = blood().getChildAt(0);
        // The splat is added at once but stays hidden until the 200 ms below have passed.
        assertEquals(View.INVISIBLE, splat.getVisibility());
        idle(200);
        assertEquals(View.VISIBLE, splat.getVisibility());
        assertEquals(activity.FaceX - splat.getLayoutParams().width / 2, splat.getX(), 0);
        assertTrue(Arrays.asList(R.mipmap.blood1, R.mipmap.blood2, R.mipmap.blood3, R.mipmap.blood4, R.mipmap.blood5)
                .contains(shadowOf(((ImageView) splat).getDrawable()).getCreatedFromResId()));
        // 1800 ms after the shot the splat has faded and been taken out of the layout.
        idle(1600);
        assertEquals("faded and removed", 0, blood().getChildCount());
    }

    @Test
    public void launcherExplodesAtTheFaceAndKatanaLeavesNoSplat() {
        // The launcher is locked, so choosing it needs a ready video. The stub shows that video as
        // watched at once and clears readiness.
        UnityAds.setVideoReady(true);
        choose(R.id.launcher);
        assertEquals(R.mipmap.fire, pictureOf(R.id.fx));
        report(new Rect(-100, -100, 100, 100));
        touch(MotionEvent.ACTION_DOWN);
        ImageView explosion = (ImageView) blood().getChildAt(0);
        // The explosion is added before the splat, so it takes index 0 and the splat index 1.
        View splat = blood().getChildAt(1);
        assertEquals(R.mipmap.explosion, shadowOf(explosion.getDrawable()).getCreatedFromResId());
        assertEquals(1000, explosion.getAnimation().getStartOffset());
        idle(500);
        assertEquals(R.raw.explosion, shadowOf(activity.mp2).getSourceResId());
        assertTrue(activity.mp2.isPlaying());
        assertEquals(View.INVISIBLE, splat.getVisibility());
        // By 1500 ms the splat is shown, after the explosion animation's 1000 ms offset.
        idle(1000);
        assertEquals(View.VISIBLE, splat.getVisibility());
        assertEquals((int) (displayW * 0.4), splat.getLayoutParams().width);
        MediaPlayer firstExplosion = activity.mp2;
        touch(MotionEvent.ACTION_DOWN);
        // Half a second after a second shot, the first explosion player has been released, so only
        // one plays at a time.
        idle(500);
        assertEquals("one explosion player at a time", ShadowMediaPlayer.State.END, shadowOf(firstExplosion).getState());

        activity.onBackPressed();
        // Lets the launcher's scheduled tasks run out before another weapon is chosen.
        idle(5000);
        // Needed again because the stub's show() cleared readiness on the launcher's unlock.
        UnityAds.setVideoReady(true);
        choose(R.id.katana);
        assertEquals(R.mipmap.blood, pictureOf(R.id.fx));
        report(new Rect(-100, -100, 100, 100));
        touch(MotionEvent.ACTION_DOWN);
        // The katana's flash is the blood picture itself, so no splat is added at the face.
        assertEquals(0, blood().getChildCount());
    }

    @Test
    public void machineGunFiresEvery100msUntilRelease() {
        choose(R.id.mgun);
        report(new Rect(-100, -100, 100, 100));
        touch(MotionEvent.ACTION_DOWN);
        assertArrayEquals(new long[]{0, 100, 200}, shadowOf(activity.vibrator).getPattern());
        // Repeat index 0 loops the pattern from its start: wait 0 ms, vibrate 100 ms, pause 200
        // ms, for as long as fire is held.
        assertEquals(0, shadowOf(activity.vibrator).getRepeat());
        // Task by task: while fire is held its animations never stop, and idleFor would not return.
        long end = SystemClock.uptimeMillis() + 350;
        while (shadowOf(activity.getMainLooper()).getNextScheduledTaskTime().toMillis() <= end) {
            shadowOf(activity.getMainLooper()).runOneTask();
        }
        // A shot at the press and one every 100 ms after it fall at 0, 100, 200 and 300 ms, so
        // four splats.
        assertEquals(4, blood().getChildCount());
        touch(MotionEvent.ACTION_UP);
        assertTrue(shadowOf(activity.vibrator).isCancelled());
        assertFalse("no more shots", activity.akHandle.hasCallbacks(activity.akRun));

        touch(MotionEvent.ACTION_DOWN);
        // A cancelled gesture must end fire like a release, or the shots would go on with no
        // finger down.
        touch(MotionEvent.ACTION_CANCEL);
        assertTrue(shadowOf(activity.vibrator).isCancelled());
        assertFalse("a cancelled hold fires no more", activity.akHandle.hasCallbacks(activity.akRun));
    }

    @Test
    public void lockedWeaponsWaitForAWatchedVideoAndStayUnlocked() {
        // Columns: button, its locked icon, its unlocked icon, the weapon picture shown in play.
        int[][] weapons = {{R.id.launcher, R.mipmap.ic_3_locked, R.mipmap.ic_3, R.mipmap.weapon_3},
                {R.id.katana, R.mipmap.ic_4_locked, R.mipmap.ic_4, R.mipmap.weapon_4}};
        for (int[] weapon : weapons) {
            choose(weapon[0]);
            assertEquals(activity.getString(R.string.notdownload), ShadowToast.getTextOfLatestToast());
            assertEquals(weapon[1], pictureOf(weapon[0]));
            // With no video ready the choice only shows the toast and the choose screen stays up,
            // so the same button can be pressed again directly.
            assertEquals(View.INVISIBLE, view(R.id.main).getVisibility());

            UnityAds.setVideoReady(true);
            view(weapon[0]).performClick();
            assertEquals(View.VISIBLE, view(R.id.main).getVisibility());
            assertEquals(weapon[2], pictureOf(weapon[0]));
            assertEquals(weapon[3], pictureOf(R.id.weapon));
            activity.onBackPressed();
        }
        // The unlock is stored through SFun as "1", and a new SFun reads it back.
        assertEquals("1", new SFun(activity).getVar("launcher"));
        assertEquals("1", new SFun(activity).getVar("katana"));

        // A second activity built in the same test reads the stored unlocks and shows both icons
        // unlocked from the start.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.mipmap.ic_3, pictureOf(R.id.launcher));
        assertEquals(R.mipmap.ic_4, pictureOf(R.id.katana));
    }

    @Test
    public void backReturnsToTheMenuAndStopsTheGameThenLeaves() {
        choose(R.id.gun);
        touch(MotionEvent.ACTION_DOWN);
        activity.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.main).getVisibility());
        assertFalse(activity.mp.isPlaying());
        report(new Rect(-100, -100, 100, 100));
        // After back, a face report no longer moves the game's face point.
        assertEquals("face reports stopped", 0, activity.FaceX, 0);

        view(R.id.button1_start).performClick();
        activity.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.menu).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.chooseScreen).getVisibility());
        // Back from the choose screen only returns to the menu; a third back finishes the
        // activity.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopReleasesTheCameraAndResumePutsThePreviewBack() {
        Camera.Parameters faces = camera().getParameters();
        // The platform key behind getMaxNumDetectedFaces. Without it CameraView.startFaceDetection
        // would never start detection on this camera, and the check that it is on again after
        // resume would have nothing to test.
        faces.set("max-num-detected-faces-hw", 1);
        camera().setParameters(faces);
        choose(R.id.mgun);
        touch(MotionEvent.ACTION_DOWN);
        Camera before = camera();
        // CameraView.onPause stops the preview, releases the camera and nulls its field, so a
        // later camera() returns a new instance.
        controller.pause().stop();
        assertTrue(shadowOf(activity.vibrator).isCancelled());
        assertTrue(shadowOf(before).isReleased());
        assertFalse("no more shots", activity.akHandle.hasCallbacks(activity.akRun));
        // With its camera gone, CameraView.onResume opens a new one. That puts back a SurfaceView
        // if the container is empty and restarts face detection if it was on before.
        controller.restart().resume();
        idle(500);

        FrameLayout surfaceView = (FrameLayout) view(R.id.surfaceView);
        assertEquals(1, surfaceView.getChildCount());
        assertNotSame(before, camera());
        assertTrue(shadowOf(camera()).isPreviewing());
        SurfaceHolder holder = ((SurfaceView) surfaceView.getChildAt(0)).getHolder();
        // Calling each callback the fake holder registered stands in for the surface being
        // created. CameraView.surfaceCreated then sets the preview display on the new camera.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) surfaceView.getChildAt(0)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertSame(holder, shadowOf(camera()).getPreviewDisplay());
        assertTrue("face detection on again", ReflectionHelpers.<Boolean>getField(camera(), "mFaceDetectionRunning"));

        // A pause and resume without a stop must still leave exactly one preview surface and a
        // camera that is not released.
        controller.pause().resume();
        assertEquals(1, surfaceView.getChildCount());
        assertFalse(shadowOf(camera()).isReleased());
    }

    @Test
    public void flashSwitchesTheTorchOnlyWhereOffered() {
        CameraView cameraView = (CameraView) view(R.id.camera);
        cameraView.enableFlash(true);
        // The shadow parameters offer no torch at first, so CameraView.enableFlash(true) leaves
        // the flash mode alone.
        assertFalse(Camera.Parameters.FLASH_MODE_TORCH.equals(camera().getParameters().getFlashMode()));

        Camera.Parameters parameters = camera().getParameters();
        // Once the torch is offered, enableFlash switches between torch and off.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF);
        camera().setParameters(parameters);
        cameraView.enableFlash(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        cameraView.enableFlash(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
    }

    @Test
    public void sFunStoresStringsAndTellsATabletFromAPhone() {
        SFun sFun = new SFun(activity);
        // A key never set reads back as an empty string.
        assertEquals("", sFun.getVar("launcher"));
        sFun.setVar("launcher", "1");
        assertEquals("1", sFun.getVar("launcher"));
        assertFalse(sFun.isTablet());

        // Adds the extra-large screen qualifier, which the activity built next picks up, so SFun
        // sees a tablet.
        RuntimeEnvironment.setQualifiers("+xlarge");
        assertTrue(new SFun(Robolectric.buildActivity(MainActivity.class).setup().get()).isTablet());
    }
}
