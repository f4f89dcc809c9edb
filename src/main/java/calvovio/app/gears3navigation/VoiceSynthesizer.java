/*
 * Speaks navigation text into a WAV file with Android TextToSpeech, then, when synthesis of an
 * utterance completes, converts it to AAC and sends it to whichever watch link is active. initTts
 * must run first; the engine then calls onInit asynchronously to set language and speech rate.
 * speakToFile names each file from a static counter and records the latest id and path in fields.
 * The completion listener reads those fields later, so only the most recent utterance is sent.
 * Sending an immediate utterance also moves MapsNotificationReader.nextSpeechTime earlier.
 */
package calvovio.app.gears3navigation;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.File;
import java.util.Locale;

public class VoiceSynthesizer implements TextToSpeech.OnInitListener {

    /**
     * Stays null if construction in initTts failed; both speakToFile and finalize check for that.
     */
    private TextToSpeech tts;
    private String audioFilePath = "";
    /**
     * Holds the id of the most recent utterance; the completion listener compares against it to
     * decide whether to send.
     */
    private String utteranceId = "totts";
    /**
     * Set to 1 when the default locale is usable and -1 when onInit falls back to English. It
     * keeps the default 0 until onInit succeeds.
     */
    public static int languageStatus;
    /**
     * Static, so ids keep rising across instances, giving PLAYvoice1, then DELAYEDvoice2, and so
     * on.
     */
    private static int utteranceCounter = 0;

    /**
     * The engine initializes asynchronously, so tts exists right away but speech settings take
     * effect only once onInit runs.
     */
    public void initTts(Context mainContext)
    {
        try
        {
            tts = new TextToSpeech(mainContext, this);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Null or empty text synthesizes nothing, yet the listener is still installed and the return
     * value reuses the previous utteranceId. Each call replaces the previous completion listener.
     */
    public String speakToFile(Context mainContext, String text, boolean playImmediately) {
        try {
            if ((text != null) && (tts != null) && (text.length() > 0)) {
                utteranceCounter++;
                utteranceId = playImmediately ? "PLAYvoice"+utteranceCounter : "DELAYEDvoice"+utteranceCounter;

                File outputFile = new File(mainContext.getExternalCacheDir().getAbsolutePath(), utteranceId + ".wav");
                audioFilePath = outputFile.getAbsolutePath();
                Log.e("Voice", utteranceId+" text:["+text+"] outputFile:"+audioFilePath );

                // Lollipop and later take a File plus an id argument; older versions take a path
                // string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tts.synthesizeToFile(text, null, outputFile, utteranceId);
                } else {
                    tts.synthesizeToFile(text, null, audioFilePath);
                }
            }
        } catch(Exception ex) { ex.printStackTrace(); }

        // Once the wav is written, convert it to AAC and hand it to whichever watch service is connected
        if (tts != null) tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener()
        {
            @Override
            public void onUtteranceCompleted(String uid)
            {
                try
                {
                    Log.e("Voice", "onUtteranceCompleted: " + utteranceId + " mAudioFilename: " + audioFilePath);
                    // The wav of the utterance that completed, named as speakToFile names it; it
                    // may be older than the last audioFilePath. The AAC file sits beside it with
                    // only the extension swapped, for example PLAYvoice3.wav becomes PLAYvoice3.aac.
                    String audioFileWav = new File(mainContext.getExternalCacheDir().getAbsolutePath(), uid + ".wav").getAbsolutePath();
                    String audioFileAAC = audioFileWav.replace(".wav", ".aac");
                    AudioConverter.ConversionResult result = AudioConverter.convertToAac(audioFileWav, audioFileAAC);

                    double speechAudioDuration = result.durationSeconds;
                    Log.e("Voice", "uid.equals(mUtteranceID): " + uid + " " + utteranceId);

                    // Completions of older utterances are converted but not sent, because
                    // utteranceId already holds a newer id.
                    if (uid.equals(utteranceId))
                    {
                        Log.e("Voice","Device.watchFileTransferAgent: "+WatchSettingsManager.watchStatus+ " "+ WatchMessenger.consumerSessionActive +  " "+WatchMessenger.providerSessionActive);
                        if ((WatchMessenger.consumerSessionActive)||(WatchMessenger.providerSessionActive))
                        {
                            // "PROVIDER" routes through the consumer service; "NA" picks whichever
                            // session is active, consumer first.
                            if ((WatchSettingsManager.watchStatus.equals("PROVIDER"))||((WatchSettingsManager.watchStatus.equals("NA"))&&(WatchMessenger.consumerSessionActive)))
                            {
                                ConsumerServiceNew consumerService = ConsumerServiceNew.getInstance();
                                if (consumerService != null) {
                                    Log.e("Voice", "ConsumerServiceNew.sendFile: " + audioFilePath);
                                    consumerService.sendFile(audioFileAAC);

                                    // Example: a repeatIntervalSeconds of 10 and a 2.5 s clip pull
                                    // nextSpeechTime back by 12500 ms.
                                    if (playImmediately) MapsNotificationReader.nextSpeechTime -= (long)((MapsNotificationReader.repeatIntervalSeconds+speechAudioDuration) * 1000);
                                }
                            }
                            else if ((WatchSettingsManager.watchStatus.equals("CONSUMER"))||((WatchSettingsManager.watchStatus.equals("NA"))&&(WatchMessenger.providerSessionActive)))
                            {
                                ProviderServiceNew providerService = ProviderServiceNew.getInstance();
                                if (providerService != null) {
                                    Log.e("Voice", "ProviderServiceNew.sendFile: " + audioFilePath);
                                    providerService.sendFile(audioFileAAC);

                                    if (playImmediately) MapsNotificationReader.nextSpeechTime -= (long)((MapsNotificationReader.repeatIntervalSeconds+speechAudioDuration) * 1000);
                                }
                            }

                            try
                            {
                                // Deletes the WAV at the latest recorded path; the AAC file is
                                // left in place.
                                if (audioFilePath != null)
                                {
                                    File tmpVoice = new File(audioFilePath);
                                    tmpVoice.delete();
                                }
                            } catch(Exception ex) { ex.printStackTrace(); }
                        }
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        // Returns the expected AAC name, for example "PLAYvoice3.aac", before synthesis has
        // finished.
        return utteranceId + ".aac";
    }

    /**
     * Stops and releases the engine when the object is finalized.
     */
    @Override
    public void finalize() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    @Override
    public void onInit(int status)
    {
        try
        {
            if (status == TextToSpeech.SUCCESS)
            {
                int result = tts.setLanguage(Locale.getDefault());
                // A rate below 1.0 makes speech slower than the engine's normal rate.
                tts.setSpeechRate(0.84f);
                if (result == TextToSpeech.LANG_MISSING_DATA	|| result == TextToSpeech.LANG_NOT_SUPPORTED)
                {
                    Log.e("Voice", "This Language is not supported");
                    languageStatus = -1;
                    // Falls back to English so speech still works when the default locale lacks
                    // data.
                    tts.setLanguage(Locale.ENGLISH);
                }
                else {
                    languageStatus = 1;
                }
            }
            else
            {
                Log.e("Voice","Initilization Failed!");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
