package com.ralberix.declaim;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The stub server, started once per test run, and a wait on the main looper. */
public class Backend {

    private static StubServer server;

    public static synchronized StubServer start() throws IOException {
        if (server == null) {
            server = new StubServer(80, Files.createTempDirectory("stub-server").toFile(), new File("stubs/competitions.txt"));
        }
        return server;
    }

    /** stops the stub server, as a network failure would; the next start() starts it again */
    public static synchronized void stop() {
        server.stop();
        server = null;
    }

    /** a 16 kHz mono 16-bit WAV file of a sine tone of the given amplitude */
    public static File wav(int amplitude, double seconds) throws IOException {
        int samples = (int) (16000 * seconds);
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 16000)));
        }
        File file = File.createTempFile("voice", ".wav");
        Files.write(file.toPath(), wav.array());
        return file;
    }

    /** runs the main looper until the condition holds; fails after 10 s */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("condition not met in 10 s", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
