/*
 * Robolectric tests that launch MainActivity against a fake microphone and check the shown level,
 * the permission toasts, the command broadcasts, the permission request and the receiver's removal
 * on destroy. The microphone source installed before each test reads the static amplitude and
 * reading fields, which the audio reading thread and the test thread share, so both are volatile
 * and amplitude is reset each time. Helpers idle the main looper before reading the level text, so
 * that updates posted from the reading thread reach the view first.
 */
package com.belronia.volumemonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PACKAGE = "com.belronia.volumemonitor.";
    /**
     * The denied toast lists these in this order, so the launch-denied test depends on it.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
    // held by the apps that send the commands
    private static final String COMMAND = PACKAGE + "permission.COMMAND";

    // the microphone: a square wave of this amplitude, whose mean absolute sample is the amplitude itself
    private static volatile short amplitude = 3277;
    // while this latch is open, the next read counts it down as it begins and takes 300 ms
    private static volatile CountDownLatch reading;

    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void microphone() {
        // Each read fills all requested samples, alternating +amplitude and -amplitude, and
        // reports a full read by returning size.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // The latch is counted down once, so only the first read after it opens is slowed;
                // later reads return at once.
                if (reading != null && reading.getCount() > 0) {
                    reading.countDown();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the reading thread can still see that it
                        // was interrupted.
                        Thread.currentThread().interrupt();
                    }
                }
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                }
                return size;
            }
        });
        // Amplitude is static and several tests change it, so each test starts from 3277 again.
        amplitude = 3277;
    }

    @After
    public void close() {
        // A test may already have destroyed the activity itself, and destroying it twice is
        // avoided here.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.destroy();
        }
    }

    /**
     * Without allow nothing is granted, so the permission check reports both permissions as
     * denied.
     */
    private MainActivity launch(boolean allow) {
        if (allow) {
            shadowOf(application).grantPermissions(PERMISSIONS);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private String level() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) controller.get().findViewById(R.id.tv_decibel)).getText().toString();
    }

    private void awaitLevel(String expected) throws InterruptedException {
        // Polls every 20 ms for up to 10 s; the assertion after the loop gives the failure message
        // on timeout.
        for (long end = System.currentTimeMillis() + 10000; !expected.equals(level()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(expected, level());
    }

    // several trace intervals pass with the signal changed, and the display keeps its level
    private void assertLevelStays(String expected) throws InterruptedException {
        // Samples every 50 ms for 1.5 s, and every sample must match.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(50)) {
            assertEquals(expected, level());
        }
    }

    private void broadcast(Intent intent) {
        // The broadcast is only queued; idling the main looper runs the receiver before the test
        // goes on.
        application.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchAllowedToastsAndMeasures() throws Exception {
        launch(true);
        assertEquals("Permission Granted", ShadowToast.getTextOfLatestToast());
        // An amplitude of 3277 is expected to show as 70dB.
        awaitLevel("70dB");
    }

    @Test
    public void launchDeniedToastsTheDeniedPermissionsAndMeasuresNothing() {
        MainActivity activity = launch(false);
        // The denied list is appended as a bracketed, comma-separated list after a newline.
        assertEquals("Permission Denied\n[" + PERMISSIONS[0] + ", " + PERMISSIONS[1] + "]",
                ShadowToast.getTextOfLatestToast());
        // Even a permitted start command must not create a recorder while the audio permissions
        // are denied.
        shadowOf(application).grantPermissions(COMMAND);
        broadcast(new Intent(PACKAGE + "MEASURE_START").putExtra("delay", 500L));
        assertNull(activity.m_AudioRecorder);
    }

    @Test
    public void levelFollowsTheSignalAndSilenceShowsZero() throws Exception {
        launch(true);
        awaitLevel("70dB");
        // A tenfold lower amplitude is expected to show 20 dB less: 3277 gives 70dB, 328 gives
        // 50dB.
        amplitude = 328;
        awaitLevel("50dB");
        amplitude = 0;
        awaitLevel("0dB");
    }

    @Test
    public void stopButtonFreezesTheLevelAndStartResumes() throws Exception {
        MainActivity activity = launch(true);
        awaitLevel("70dB");
        // Stop pressed while the meter reads the microphone: that reading is the last one shown
        reading = new CountDownLatch(1);
        assertTrue(reading.await(10, TimeUnit.SECONDS));
        amplitude = 328;
        activity.findViewById(R.id.btn_stop).performClick();
        amplitude = 3277;
        assertLevelStays("50dB");
        activity.findViewById(R.id.btn_start).performClick();
        awaitLevel("70dB");
    }

    @Test
    public void stopAndStartBroadcastsFreezeAndResumeTheLevel() throws Exception {
        launch(true);
        awaitLevel("70dB");
        // a sender without the command permission is ignored
        broadcast(new Intent(PACKAGE + "MEASURE_STOP"));
        amplitude = 328;
        awaitLevel("50dB");
        shadowOf(application).grantPermissions(COMMAND);
        broadcast(new Intent(PACKAGE + "MEASURE_STOP"));
        amplitude = 3277;
        assertLevelStays("50dB");
        // a delay outside 100..10000 ms leaves the interval as it was
        broadcast(new Intent(PACKAGE + "MEASURE_START").putExtra("delay", 20000L));
        awaitLevel("70dB");
        amplitude = 0;
        awaitLevel("0dB");
    }

    @Test
    public void getPhoneNumberBroadcastLogsTheSimNumber() {
        launch(true);
        shadowOf(application).grantPermissions(COMMAND);
        shadowOf(application.getSystemService(TelephonyManager.class)).setLine1Number("5550123");
        broadcast(new Intent(PACKAGE + "GET_PHONE_NUMBER"));
        // The number is checked through the log line under this tag rather than through a field.
        assertTrue(ShadowLog.getLogsForTag("Netimizer_VolumeControl").stream()
                .anyMatch(log -> log.msg.equals("phone Number : 5550123")));
    }

    @Test
    public void permissionCheckAsksForMissingPermissionsAndResultCachesTheNumber() {
        MainActivity activity = launch(false);
        // an interrupted request answers with empty arrays
        activity.onRequestPermissionsResult(PermissionCheckUtils.MY_PERMISSION_REQUEST_PHONE, new String[0], new int[0]);
        // Only RECORD_AUDIO is granted here, yet the request is expected to name READ_PHONE_STATE
        // first and then RECORD_AUDIO.
        shadowOf(application).grantPermissions(PERMISSIONS[0]);
        PermissionCheckUtils.PermissionCheck(activity, activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionCheckUtils.MY_PERMISSION_REQUEST_PHONE, request.requestCode);
        assertArrayEquals(new String[] {PERMISSIONS[1], PERMISSIONS[0]}, request.requestedPermissions);

        shadowOf(application).grantPermissions(PERMISSIONS);
        shadowOf(application.getSystemService(TelephonyManager.class)).setLine1Number("5550199");
        // With both granted, the result handler reads the SIM number into the static PHONE_NUMBER
        // field.
        activity.onRequestPermissionsResult(PermissionCheckUtils.MY_PERMISSION_REQUEST_PHONE, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("5550199", PermissionCheckUtils.PHONE_NUMBER);
    }

    @Test
    public void permissionCheckAsksNothingWhenGranted() {
        MainActivity activity = launch(true);
        PermissionCheckUtils.PermissionCheck(activity, activity);
        // Null means no permission request was made at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void emptySimNumberIsNull() {
        shadowOf(application).grantPermissions(PERMISSIONS);
        // An empty line-1 number is reported as null, not as an empty string.
        shadowOf(application.getSystemService(TelephonyManager.class)).setLine1Number("");
        assertNull(PermissionCheckUtils.getPhoneNumber(application));
    }

    @Test
    public void destroyUnregistersTheReceiver() {
        launch(true);
        controller.destroy();
        // After destroy no receiver matches the start action any more.
        assertTrue(shadowOf(application).getReceiversForIntent(new Intent(PACKAGE + "MEASURE_START")).isEmpty());
    }
}
