/*
 * Stand-in for the Chivox scoring engine (a native library and a cloud service that can't be had
 * here, and no served package scores Mandarin pronunciation). Credentials are not checked. On
 * stop it scores each pinyin syllable of the request's refText by the loudness of its share of
 * the audio fed (16-bit mono PCM, or MP3 when the audioType says so, decoded with JLayer) and
 * hands the callback a JSON result: silence scores 0.
 */
package com.chivox;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

public class AIEngine {

    public static final int AIENGINE_MESSAGE_TYPE_JSON = 1;

    /** the RMS loudness that scores 100 */
    private static final double FULL_SCORE_RMS = 3000;

    public interface aiengine_callback {
        int run(byte[] id, int type, byte[] data, int size);
    }

    private static class Session {
        String refText;
        String audioType;
        byte[] id;
        aiengine_callback callback;
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
    }

    private static final Map<Long, Session> engines = new HashMap<Long, Session>();
    private static long nextEngine = 1;
    private static int nextToken = 1;

    /**
     * In this stub, cfg and context are ignored and each call gets a new handle, counting up from
     * 1. The vendor's engine, by contrast, is created from the settings passed in cfg.
     */
    public static synchronized long aiengine_new(String cfg, Context context) {
        long engine = nextEngine++;
        engines.put(engine, null);
        return engine;
    }

    public static synchronized int aiengine_delete(long engine) {
        if (!engines.containsKey(engine)) return -1;
        engines.remove(engine);
        return 0;
    }

    public static synchronized int aiengine_start(long engine, String param, byte[] id, aiengine_callback callback, Object usrdata) {
        if (!engines.containsKey(engine)) return -1;
        Session session = new Session();
        try {
            JSONObject request = new JSONObject(param);
            session.refText = request.getJSONObject("request").optString("refText").trim();
            session.audioType = request.getJSONObject("audio").optString("audioType");
        } catch (Exception e) {
            return -1;
        }
        byte[] token = String.format("%032x", nextToken++).getBytes();
        System.arraycopy(token, 0, id, 0, Math.min(token.length, id.length));
        session.id = id;
        session.callback = callback;
        engines.put(engine, session);
        return 0;
    }

    public static synchronized int aiengine_feed(long engine, byte[] data, int size) {
        Session session = engines.get(engine);
        if (session == null) return -1;
        session.audio.write(data, 0, size);
        return 0;
    }

    public static int aiengine_stop(long engine) {
        Session session;
        synchronized (AIEngine.class) {
            session = engines.get(engine);
            if (session == null) return -1;
            engines.put(engine, null);
        }
        byte[] result;
        try {
            result = score(session).getBytes("utf-8");
        } catch (Exception e) {
            return -1;
        }
        session.callback.run(session.id, AIENGINE_MESSAGE_TYPE_JSON, result, result.length);
        return 0;
    }

    private static String score(Session session) throws Exception {
        byte[] pcm = "mp3".equals(session.audioType) ? decodeMp3(session.audio.toByteArray()) : session.audio.toByteArray();
        String[] syllables = session.refText.isEmpty() ? new String[0] : session.refText.split("\\s+");
        int samples = pcm.length / 2;
        JSONArray details = new JSONArray();
        int total = 0;
        for (int i = 0; i < syllables.length; i++) {
            int from = samples * i / syllables.length, to = samples * (i + 1) / syllables.length;
            int middle = (from + to) / 2;
            int initial = loudness(pcm, from, middle), vowel = loudness(pcm, middle, to);
            int score = loudness(pcm, from, to);
            details.put(new JSONObject().put("char", syllables[i]).put("score", score).put("tonescore", vowel)
                    .put("phone", new JSONArray().put(new JSONObject().put("score", initial))
                            .put(new JSONObject().put("score", vowel))));
            total += score;
        }
        int overall = syllables.length == 0 ? 0 : total / syllables.length;
        JSONObject result = new JSONObject().put("overall", overall).put("pron", overall).put("details", details);
        return new JSONObject().put("tokenId", new String(session.id).trim()).put("refText", session.refText)
                .put("result", result).toString();
    }

    /** MP3 frames as 16-bit little-endian mono PCM, the channels of each frame averaged */
    private static byte[] decodeMp3(byte[] mp3) throws Exception {
        Bitstream frames = new Bitstream(new ByteArrayInputStream(mp3));
        Decoder decoder = new Decoder();
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        Header header;
        while ((header = frames.readFrame()) != null) {
            SampleBuffer samples = (SampleBuffer) decoder.decodeFrame(header, frames);
            int channels = samples.getChannelCount();
            short[] buffer = samples.getBuffer();
            for (int i = 0; i + channels <= samples.getBufferLength(); i += channels) {
                int sum = 0;
                for (int c = 0; c < channels; c++) sum += buffer[i + c];
                pcm.write(sum / channels);
                pcm.write((sum / channels) >> 8);
            }
            frames.closeFrame();
        }
        return pcm.toByteArray();
    }

    /** the loudness of samples [from, to) as a score of 0 to 100 */
    private static int loudness(byte[] pcm, int from, int to) {
        if (to <= from) return 0;
        double sum = 0;
        for (int i = from; i < to; i++) {
            short sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += (double) sample * sample;
        }
        double rms = Math.sqrt(sum / (to - from));
        return (int) Math.min(100, Math.round(rms * 100 / FULL_SCORE_RMS));
    }
}
