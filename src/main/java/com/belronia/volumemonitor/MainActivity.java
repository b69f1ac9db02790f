/*
 * Screen that starts and stops microphone level monitoring and shows the latest decibel value.
 * Once the runtime permissions are granted, or at once on API levels below 23, InitModules takes
 * the shared AudioMeter, attaches a listener and starts its polling thread, and doStart begins
 * capture. Both the buttons and broadcasts protected by a custom permission drive doStart and
 * doStop. Readings arrive on the meter's thread and reach the TextView on the main thread through
 * a Handler.
 */
package com.belronia.volumemonitor;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private Button btnStart, btnStop;
    private TextView tvDecibel;
    private Thread mThread;
    private BroadcastReceiver mCommandBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_main);

        // On API 23 and up, monitoring starts only from the permission callback, so until then
        // m_AudioRecorder is null and doStart and doStop do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            checkPermission();
        }

        btnStart = (Button) findViewById(R.id.btn_start);
        btnStop = (Button) findViewById(R.id.btn_stop);
        tvDecibel = (TextView) findViewById(R.id.tv_decibel);

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doStart();
            }
        });

        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doStop();
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(GETPHONENUMBER);
        filter.addAction(MEASURESTART);
        filter.addAction(MEASURESTOP);

        // Remote command channel: the action selects logging the phone number, starting with an
        // optional interval, or stopping.
        mCommandBroadcastReceiver= new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {

                if(GETPHONENUMBER.equals(intent.getAction())){
                    Log.d(TAG, "phone Number : "+PermissionCheckUtils.getPhoneNumber(getApplicationContext()));
                }

                if(MEASURESTART.equals(intent.getAction())){

                    doStart();

                    // The delay extra sets the poll period in ms and defaults to 200; AudioMeter
                    // ignores values outside 101 to 9999. It is applied after doStart, and only
                    // once the meter exists.
                    long traceIntervalValue = intent.getLongExtra("delay",200);

                    if(m_AudioRecorder !=null){
                        m_AudioRecorder.setTraceInterval(traceIntervalValue);
                    }

                }

                if(MEASURESTOP.equals(intent.getAction())){
                    doStop();
                }
            }
        };

        // Only senders holding COMMANDPERMISSION can deliver these broadcasts; the receiver stays
        // registered for the activity's lifetime and is removed in onDestroy.
        this.registerReceiver(mCommandBroadcastReceiver,filter,COMMANDPERMISSION,null);

        // Below API 23 permissions are granted at install time, so setup runs directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){

            InitModules();
            Log.d(TAG, "phone Number : "+ PermissionCheckUtils.getPhoneNumber(getApplicationContext()));
            doStart();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping first releases the recorder. The interrupt then breaks run out of its sleep and
        // ends the thread. The listener is cleared because the meter is a process-wide singleton
        // that would otherwise keep posting readings to this activity.
        doStop();
        if (this.mThread != null) {
            this.mThread.interrupt();
        }
        if(m_AudioRecorder !=null){
            m_AudioRecorder.setListener(null);
        }
        this.unregisterReceiver(this.mCommandBroadcastReceiver);
    }

    private final String TAG = "Netimizer_VolumeControl";

    private final String GETPHONENUMBER = "com.belronia.volumemonitor.GET_PHONE_NUMBER";
    private final String MEASURESTART = "com.belronia.volumemonitor.MEASURE_START";
    private final String MEASURESTOP = "com.belronia.volumemonitor.MEASURE_STOP";
    private final String COMMANDPERMISSION = "com.belronia.volumemonitor.permission.COMMAND";
    private String[] permission = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE
    };

    AudioMeter m_AudioRecorder;
    private int mAudioDecibel = 0;
    /**
     * Created during activity construction on the main thread, so posted runnables run on the UI
     * thread, where tvDecibel may be touched.
     */
    private final Handler myHandler = new Handler();
    /**
     * Shows the latest value stored by the listener; repeated posts just redraw whatever
     * mAudioDecibel holds when they run.
     */
    final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if(tvDecibel!=null)
                tvDecibel.setText(String.valueOf(mAudioDecibel)+"dB");
        }
    };

    /**
     * Asks for the audio recording and phone state permissions through TedPermission; the result
     * arrives in permissionlistener.
     */
    private void checkPermission() {

        TedPermission.with(getApplicationContext())
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setPermissions(permission)
                .check();
    }

    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            Toast.makeText(MainActivity.this, "Permission Granted", Toast.LENGTH_SHORT).show();

            // A grant triggers the same setup as the pre-23 path in onCreate.
            InitModules();
            Log.d(TAG, "phone Number : "+PermissionCheckUtils.getPhoneNumber(getApplicationContext()));
            doStart();

        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            Toast.makeText(MainActivity.this, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Handles the request issued by PermissionCheckUtils.PermissionCheck, where grantResults[0] is
     * READ_PHONE_STATE (the first entry of that request); on a grant, the phone number is read
     * into the static field.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PermissionCheckUtils.MY_PERMISSION_REQUEST_PHONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionCheckUtils.getTelephonyManager(getApplicationContext());
                }
                return;
            }
        }
    }

    /**
     * The null check means repeated grants do not start a second polling thread for this activity.
     * The listener stores the reading and posts the UI update instead of touching views from the
     * meter thread.
     */
    public void InitModules() {

        if (m_AudioRecorder == null) {
            m_AudioRecorder = AudioMeter.getInstance();

            m_AudioRecorder.setListener(new AudioMeter.Listener() {
                @Override
                public void onReport(int db) {
                    mAudioDecibel = db;
                    myHandler.post(updateRunnable);
                }
            });

            mThread = new Thread(m_AudioRecorder);
            mThread.start();

        }
    }

    /**
     * Does nothing before InitModules has run, and can throw IllegalStateException when no
     * recorder configuration worked.
     */
    public void doStart(){
        if(m_AudioRecorder !=null){
            m_AudioRecorder.startRecording();
        }
    }

    /**
     * Does nothing before InitModules has run; afterwards it releases the recorder so the polling
     * thread drops to its idle period.
     */
    public void doStop() {
        if(m_AudioRecorder !=null){
            m_AudioRecorder.stopRecording();
        }
    }
}
