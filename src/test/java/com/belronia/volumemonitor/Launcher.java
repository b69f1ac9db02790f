// The start: runs the app under Robolectric, its host here, as the launcher does, with the user
// allowing both permissions. Not named like a test, so `mvn test` skips it. Run:
//   mvn -B test -Dtest=Launcher -Dpcm=FILE   (16-bit little-endian mono PCM as the microphone; silence without it)
package com.belronia.volumemonitor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        String pcm = System.getProperty("pcm");
        if (pcm != null) {
            ShortBuffer samples = ByteBuffer.wrap(Files.readAllBytes(Paths.get(pcm)))
                    .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                    for (int i = 0; i < size; i++) {
                        if (!samples.hasRemaining()) {
                            samples.rewind();
                        }
                        buffer[offset + i] = samples.get();
                    }
                    return size;
                }
            });
        }
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        app.destroy();
    }
}
