package calvovio.app.gears3navigation;

import static calvovio.app.gears3navigation.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.samsung.android.sdk.accessory.Watch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Locale;

/** Vibration cues and spoken prompts reaching the watch. */
@RunWith(RobolectricTestRunner.class)
public class VoiceAndVibrationTest {
    private static final String SUB = "10 min · 5.2 km · 14:35 ETA";

    @Before
    public void reset() {
        resetLinkState();
        MapsNotificationReader.nextSpeechTime = 0;
        ReflectionHelpers.setStaticField(MapsNotificationReader.class, "lastVibrationTime", 0L);
        ReflectionHelpers.setStaticField(MapsNotificationReader.class, "lastVibrationInstruction", "");
        NLService.prefs = null;
        setNotificationAccess(true);
    }

    @After
    public void tearDown() {
        detachWatch();
    }

    @Test
    public void turnIconReachesWatchAsVibrationPatternWhenNear() {
        prefs().edit().putString("preferences_listpref_vibduration", "2").commit();
        NLService listener = connectedListener();
        StatusBarNotification far = post(listener, navigationNotification(MAPS, "2 km Turn right onto High St", null, SUB,
                raw(R.raw.normal_right_16)));
        assertFalse(String.join("", Watch.receivedTexts()).contains("p_pattern"));
        post(listener, later(far, "50 m Turn left onto Main St", raw(R.raw.normal_left_16)));
        String all = String.join("", Watch.receivedTexts());
        assertTrue(all.contains("\"p_pattern\":\"L\""));
        assertFalse(all.contains("p_vibration"));
    }

    @Test
    public void vibrationCodesPatternsAndGrowthRule() {
        // the first notification read loads the reference icons
        MapsNotificationReader.readMapsNotification(app(), navigationNotification(MAPS, "200 m Turn left onto Main St",
                null, SUB, raw(R.raw.normal_left_16)));
        String[][] codes = {{"-1", "0001"}, {"0", "0220"}, {"1", "0500"}, {"7", null}};
        for (String[] code : codes) {
            vibrationSetting(code[0]);
            MapsNotification n = vibrate("Turn " + code[0], 50, 0);
            assertEquals(code[1], n.vibration);
            assertNull(n.vibrationPattern);
        }
        vibrationSetting("0");
        assertEquals("0220", vibrate("Keep right", 100, 0).vibration);
        assertNull(vibrate("Keep right", 120, 0).vibration);
        assertEquals("0220", vibrate("Keep right", 130, 0).vibration);

        vibrationSetting("2");
        int[] icons = {R.raw.head_towards_16, R.raw.slight_left_16, R.raw.normal_right_16, R.raw.continue_16};
        String[] patterns = {null, "L", "R", "S"};
        for (int i = 0; i < icons.length; i++) {
            ReflectionHelpers.setStaticField(MapsNotificationReader.class, "lastVibrationTime", 0L);
            MapsNotification n = vibrate("Step " + i, 50, icons[i]);
            assertEquals(patterns[i], n.vibrationPattern);
            assertNull(n.vibration);
        }
        assertNull(vibrate("Step 9", 50, R.raw.normal_right_16).vibrationPattern); // within 4.5 s of the last one
    }

    @Test
    public void spokenPromptReachesWatchAsAacFile() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        prefs().edit().putBoolean("preferences_checkbox_voiceoutput", true).commit();
        NLService listener = startListener();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
        connectWatch();
        post(listener, navigationNotification(MAPS, "200 m Turn left onto Main St", null, SUB, raw(R.raw.normal_left_16)));
        File wav = tts.getLastSynthesizeToFile();
        assertTrue(tts.getLastSynthesizeToFileText().contains("Main St"));
        // the engine's part: it writes the wav and reports the utterance done
        writeWav(wav, 16000, 16, 16000);
        UtteranceProgressListener engine = tts.getUtteranceProgressListener();
        engine.onDone("PLAYvoice0"); // an older utterance is not sent
        idle();
        assertTrue(Watch.receivedFiles().isEmpty());
        String id = wav.getName().replace(".wav", "");
        engine.onDone(id);
        idle();
        assertEquals(1, Watch.receivedFiles().size());
        Watch.ReceivedFile file = Watch.receivedFiles().get(0);
        assertEquals(id + ".aac", file.name);
        assertEquals(0xFFF, (file.data[0] & 0xFF) << 4 | (file.data[1] & 0xF0) >> 4);
    }

    @Test
    public void aacConversionTakesDurationFromWavHeader() throws Exception {
        File wav = new File(app().getCacheDir(), "t.wav");
        String aac = new File(app().getCacheDir(), "t.aac").getPath();
        writeWav(wav, 16000, 16, 16000);
        assertEquals(0.5, AudioConverter.convertToAac(wav.getPath(), aac).durationSeconds, 1e-9);
        writeWav(wav, 8000, 8, 2000);
        assertEquals(0.25, AudioConverter.convertToAac(wav.getPath(), aac).durationSeconds, 1e-9);
        Files.write(wav.toPath(), "not audio".getBytes());
        assertThrows(IOException.class, () -> AudioConverter.convertToAac(wav.getPath(), aac));
    }

    private static NLService connectedListener() {
        NLService listener = startListener();
        connectWatch();
        return listener;
    }

    private static void connectWatch() {
        connectWatchToProvider("SM-R760");
        Watch.send(WATCH_HELLO);
        idleFor(3);
    }

    private static MapsNotification vibrate(String instruction, double meters, int icon) {
        MapsNotification n = new MapsNotification();
        n.instruction = instruction;
        n.distanceMeters = meters;
        if (icon != 0) {
            n.originalIconCropped = raw(icon);
        }
        return MapsNotificationReader.maybeVibrate(app(), n);
    }

    private static void vibrationSetting(String value) {
        prefs().edit().putString("preferences_listpref_vibduration", value).commit();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static Bitmap raw(int id) {
        return BitmapFactory.decodeStream(app().getResources().openRawResource(id));
    }

    private static StatusBarNotification later(StatusBarNotification s, String title, Bitmap icon) {
        StatusBarNotification next = navigationNotification(s.getPackageName(), title, null, SUB, icon);
        return new StatusBarNotification(s.getPackageName(), s.getOpPkg(), s.getId(), s.getTag(), s.getUid(), 0,
                next.getNotification(), s.getUser(), null, s.getPostTime() + 1000);
    }

    /** A PCM wav (mono) of dataBytes silent bytes. */
    private static void writeWav(File file, int rate, int bits, int dataBytes) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * bits / 8)
                .putShort((short) (bits / 8)).putShort((short) bits).put("data".getBytes()).putInt(dataBytes);
        Files.write(file.toPath(), b.array());
    }
}
