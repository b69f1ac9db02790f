/*
 * Samples the microphone through a single shared AudioRecord and turns the mean absolute sample
 * value into a decibel figure, which is reported periodically to one listener. The constructor
 * probes for a working capture configuration and caches it. startRecording and stopRecording
 * create and release the recorder under the object's lock. run, executed on its own thread, polls
 * on that same lock, reading a buffer and calling the listener only while the recording flag is
 * set. The listener is invoked on the polling thread, so receivers must move results to their own
 * thread.
 */
package com.belronia.volumemonitor;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

// Detect audio amplitude
public class AudioMeter implements Runnable {
    /**
     * Recording flag checked by run: it is 1 after startRecording and 0 after stopRecording
     * releases the recorder, and while it is 0 the loop only idles.
     */
    private int mIsOnRecording;

    /**
     * Callback for measurements; onReport gets the level already rounded to whole decibels and is
     * called from the thread executing run while that thread holds this meter's lock.
     */
    public static abstract class Listener {
        public static final int ERR_OK = 0;
        public static final int ERR_INIT_FAILED = 1;
        public static final int ERR_READ_FAILED = 2;

        public abstract void onReport(int db);
    }
    /**
     * Written through the synchronized setListener and read inside run's synchronized block, so a
     * change takes effect on the next poll; null means results are only logged.
     */
    private Listener inputListener = null;

    public static final int AMP_SILENCE = 0;
    public static final int AMP_WHISPER = 30;
    public static final int AMP_STREAM = 40; // a far away brook.
    public static final int AMP_QUIET_OFFICE = 50; // anyone in the room can speak normally.
    public static final int AMP_NORMAL_CONVERSATION = 60; // a typical conversation or light traffic at 5 metres or a washing machine.
    public static final int AMP_HAIR_DRYER = 70; // a car wash
    public static final int AMP_GARBAGE_DISPOSAL = 80; // a busy street or a motorcycle from 8 metres away.
    public static final int AMP_NORMAL_BREATHING = 10;
    public static final int AMP_MOSQUITO = 20;

    /**
     * Positive limit of a 16-bit PCM sample, used to normalize the raw average before taking the
     * logarithm.
     */
    private static final float MAX_REPORTABLE_AMP = 32767f;
    private static final float MAX_REPORTABLE_DB = 90.3087f;
    /* 90.3087f = 20 * Math.log10(32767);*/

    private int mBufferSize = AudioRecord.ERROR_BAD_VALUE;
    /**
     * Sample buffer allocated during probing with as many shorts as the minimum buffer size
     * returned for the chosen configuration; it is reused for every read, including after the
     * recorder is rebuilt from the cached settings.
     */
    private short[] mBuffer;
    private int mLocks = 0;
    /**
     * Cached capture settings from the first configuration that initialized; all three stay 0
     * until probing succeeds, which is how createAudioRecord decides whether it must probe again.
     */
    private int mSampleRate;
    private short mAudioFormat;
    private short mChannelConfig;

    private AudioRecord mAudioRecord;

    /**
     * Poll period for run in milliseconds, changed only through setTraceInterval.
     */
    private long mTraceInterval_msec = 200;

    /**
     * Lazy holder: the JVM initializes this class on the first getInstance call, building the
     * single meter and probing the microphone exactly once even across threads.
     */
    private static class InstanceHolder {
        private static final AudioMeter INSTANCE = new AudioMeter();
    }


    private final String TAG = "Netimizer_VolumeControl";

    /**
     * Private so that getInstance is the only way to obtain the meter; the probe here fills the
     * cached settings used by later restarts.
     */
    private AudioMeter() {

        createAudioRecord();
    }

    public static AudioMeter getInstance(){
        return InstanceHolder.INSTANCE;
    }

    /**
     * Accepts only values strictly between 100 and 10000 ms; for example, 100 and 10000 are
     * silently ignored and 150 is kept. run picks up the new value after its current sleep ends.
     */
    public void setTraceInterval(long IntervalMillisecond){
        if(IntervalMillisecond > 100 && IntervalMillisecond < 10000){
            mTraceInterval_msec = IntervalMillisecond;
        }
    }

    public synchronized void setListener(Listener listener) {
        inputListener = listener;
    }


    /**
     * Converts the mean absolute sample to decibels relative to one sample unit: 90.3087 +
     * 20·log10(raw/32767) equals 20·log10(raw). A raw mean of 3277 gives about 70.3 dB, and a raw
     * mean of 0 gives negative infinity from log10(0).
     */
    public float getAmplitude() {

        float r = getRawAmplitude() / MAX_REPORTABLE_AMP;
        return (float) (MAX_REPORTABLE_DB + 20.0 * Math.log10(r));
    }


    /**
     * Each call first runs stopRecording, which releases the recorder and zeroes mLocks, so a
     * fresh AudioRecord is built from the cached settings and started every time; calling it twice
     * restarts capture rather than nesting.
     */
    public synchronized void startRecording() {
        stopRecording();

        if (mAudioRecord == null)
            createAudioRecord();

        // If probing never found a working configuration, the recorder is still null here and the
        // caller gets an IllegalStateException.
        if (mAudioRecord == null || mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED)
            throw new IllegalStateException("startRecording() called on an " +
                    "uninitialized AudioRecord.");

        if (mLocks == 0)
            mAudioRecord.startRecording();

        mIsOnRecording = 1;
        mLocks++;
    }

    /**
     * Releases the native recorder and nulls it, so startRecording must rebuild it. Clearing
     * mIsOnRecording under the same lock stops run from reading from a released recorder.
     */
    public synchronized void stopRecording() {
        mLocks = 0;
        if(mLocks==0 && mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
            mIsOnRecording = 0;

            Log.d(TAG, "mAudioRecord to null");
        }
    }

    /**
     * Builds the recorder, either directly from the cached settings or by trying 8 sample rates, 2
     * encodings and 2 channel layouts (32 combinations) in array order and keeping the first that
     * reaches STATE_INITIALIZED. If none does, mAudioRecord is left null.
     */
    private void createAudioRecord() {

        if(mSampleRate > 0 && mAudioFormat > 0 && mChannelConfig > 0) {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    mSampleRate,
                    mChannelConfig,
                    mAudioFormat,
                    mBufferSize);
        }else {

            int[] mSampleRates = new int[]{8000, 11025, 16000, 22050, 32000, 44100, 47250, 48000};
            short[] mFormat = new short[]{AudioFormat.ENCODING_PCM_16BIT,AudioFormat.ENCODING_PCM_8BIT};
            short[] mChannels = new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};

            for (int sampleRate : mSampleRates) {
                for (short audioFormat : mFormat) {
                    for (short channelConfig : mChannels) {
                        try {

                            mBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

                            // A negative result is an error code meaning this combination is
                            // rejected, so the next one is tried.
                            if (mBufferSize < 0)
                                continue;

                            mBuffer = new short[mBufferSize];
                            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                                    sampleRate, channelConfig, audioFormat, mBufferSize);

                            if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                                mSampleRate = sampleRate;

                                mAudioFormat = audioFormat;
                                mChannelConfig = channelConfig;
                                return;
                            }
                            else
                            {
                                // A recorder that failed to initialize still holds native
                                // resources, so it is released before the next combination is
                                // tried.
                                mAudioRecord.release();
                                mAudioRecord = null;
                            }

                        }
                        catch (Exception e)
                        {

                            // The AudioRecord constructor can throw for unsupported parameters,
                            // and such combinations are skipped as well.
                            continue;
                        }

                    }
                }
            }
        }
    }

    /**
     * Poll loop for a dedicated thread: it sleeps, then, under the meter's lock, measures and
     * reports when recording, or switches to a 1 second idle period otherwise. It runs until the
     * thread is interrupted.
     */
    public void run() {

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        long SleepTime =mTraceInterval_msec;
        Log.d(TAG, "run - enter");

        while (true) {

            try {
                Thread.sleep(SleepTime);
            } catch (InterruptedException e) {
                // Restores the interrupt status that sleep cleared, then leaves the loop; this is
                // the loop's only exit.
                Thread.currentThread().interrupt();
                e.printStackTrace();
                break;
            }

            synchronized (this) {
                if(mIsOnRecording>0) {

                    SleepTime = mTraceInterval_msec;
                    // For silent input, Math.round turns negative infinity into Long.MIN_VALUE,
                    // and the int cast of that yields 0.
                    int CurVolume_dB = (int) Math.round((double) getAmplitude());
                    Log.d(TAG, CurVolume_dB + "dB");
                    if(inputListener != null) {
                        inputListener.onReport(CurVolume_dB);
                    }
                }else{
                    SleepTime = 1000;
                }
            }

        }
        Log.d(TAG, "run - catch interrupted");
        Log.d(TAG, "run - exit");
    }

    /**
     * Does a blocking read of one buffer and averages the absolute sample values over the samples
     * actually read; a negative read result (an error code) or zero samples both give 0. Math.abs
     * works on the int-promoted sample, so -32768 counts as 32768 without overflow.
     */
    private int getRawAmplitude() {

        if (mAudioRecord == null)
            createAudioRecord();

        int r = 0;

        int readSize = mAudioRecord.read(mBuffer, 0, mBufferSize);

        if (readSize < 0) {
            return 0;

        }

        for (int i = 0; i < readSize; i++) {
            r += Math.abs(mBuffer[i]);
        }

        if (readSize > 0)
            r /= readSize;

        return r;
    }

}
