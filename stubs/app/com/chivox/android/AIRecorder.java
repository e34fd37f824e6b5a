/*
 * Stand-in for the Chivox recorder (the device's microphone can't be had here). The microphone
 * hears the WAV file named by the system property "declaim.microphone" (16 kHz mono 16-bit), and
 * silence when it is unset or used up. A recording is written to its path as such a WAV file;
 * playback plays the last one through an AudioTrack.
 */
package com.chivox.android;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AIRecorder {

    public static final String MICROPHONE = "declaim.microphone";

    private static final int SAMPLE_RATE = 16000;
    /** 100 ms of sound */
    private static final int CHUNK = SAMPLE_RATE * 2 / 10;

    public interface Callback {
        void onStarted();

        void onStopped();

        void onData(byte[] data, int size);
    }

    private volatile boolean recording = false;
    private volatile boolean playing = false;
    private String lastPath;

    public int start(final String path, final Callback callback) {
        stop();
        recording = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                record(path, callback);
            }
        }).start();
        return 0;
    }

    private void record(String path, Callback callback) {
        callback.onStarted();
        ByteArrayOutputStream taken = new ByteArrayOutputStream();
        InputStream microphone = null;
        try {
            String source = System.getProperty(MICROPHONE);
            if (source != null) {
                microphone = new FileInputStream(source);
                microphone.skip(44);
            }
            while (recording) {
                byte[] chunk = new byte[CHUNK];
                if (microphone != null) {
                    int len = 0, n;
                    while (len < CHUNK && (n = microphone.read(chunk, len, CHUNK - len)) > 0) len += n;
                }
                callback.onData(chunk, CHUNK);
                taken.write(chunk, 0, CHUNK);
                Thread.sleep(100);
            }
            if (microphone != null) microphone.close();
            File file = new File(path);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(wavHeader(taken.size()));
                taken.writeTo(out);
            }
            lastPath = path;
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        recording = false;
        callback.onStopped();
    }

    private static byte[] wavHeader(int dataSize) {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(dataSize);
        return header.array();
    }

    /** @return 0 when the last recording starts playing, -1 when there is none */
    public int playback() {
        if (lastPath == null || !new File(lastPath).exists()) return -1;
        stop();
        playing = true;
        final String path = lastPath;
        new Thread(new Runnable() {
            @Override
            public void run() {
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, CHUNK * 2, AudioTrack.MODE_STREAM);
                try (InputStream in = new FileInputStream(path)) {
                    in.skip(44);
                    track.play();
                    byte[] chunk = new byte[CHUNK];
                    int len;
                    while (playing && (len = in.read(chunk)) > 0) {
                        track.write(chunk, 0, len);
                    }
                    track.stop();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                track.release();
                playing = false;
            }
        }).start();
        return 0;
    }

    public boolean isRunning() {
        return recording || playing;
    }

    /** ends a recording or a playback */
    public void stop() {
        recording = false;
        playing = false;
    }
}
