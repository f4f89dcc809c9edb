/*
 * Turns status-bar notifications from several navigation apps into MapsNotification objects and
 * triggers speech and vibration for them. readMapsNotification is the entry point: it gathers
 * title, subtext, extras, icons and, through reflection, RemoteViews action values, picks a text
 * per package, and hands it to parseInstruction to split distance from instruction. Static state
 * is shared across calls: icon references loaded on the first call, instructionTracker for time
 * estimates, and the speech and vibration history that maybeSpeak and maybeVibrate use to avoid
 * repeats. Icons are matched by cropping, padding to 16 by 16 and scoring against references with
 * imageDifference.
 */
package calvovio.app.gears3navigation;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, so all callers in the process share one copy of the announcement flags,
 * the vibration and speech history, the reference icon sets and the tracker.
 */
public class MapsNotificationReader {

    public static double lastDistanceSample;
    /**
     * History that maybeVibrate uses to suppress repeats: the instruction text last vibrated for,
     * the smallest distance seen for it (reset to the current distance when the instruction
     * changes, -1 until the first call), and the wall-clock millisecond time of the last
     * vibration. That time is 0 until a vibration happens, so the first check sees an elapsed time
     * far above 180 s.
     */
    private static String lastVibrationInstruction = "";
    private static double lastVibrationDistance = -1;
    private static long lastVibrationTime = 0;
    /**
     * Instruction text that the announcement flags currently belong to. For public transport only
     * the part before the first "·" is stored, so a change in the trailing info alone does not
     * reset the flags.
     */
    private static String lastVoiceInstruction = "";
    /**
     * Millisecond times of the last speech and of the earliest next one. maybeSpeak sets
     * nextSpeechTime to lastSpeechTime plus repeatIntervalSeconds times 1000 and speaks only when
     * the current time is past it, so with the default 7.0 a speech at time t blocks all further
     * speech until t + 7000 ms.
     */
    private static long lastSpeechTime = 0;
    public static long nextSpeechTime = 0;
    /**
     * One-shot announcement flags for the current instruction. maybeSpeak clears near, mid, close
     * and far when the instruction text changes, but firstAnnounced is cleared only by
     * resetVoiceFlags, so the opening announcement happens once per reset rather than once per
     * instruction.
     */
    public static boolean firstAnnounced = false;
    public static boolean nearAnnounced = false;
    public static boolean midAnnounced = false;
    public static boolean closeAnnounced = false;
    public static boolean farAnnounced = false;
    public static double repeatIntervalSeconds = 7.0;
    /**
     * Selects which field parseDistanceSubText writes the converted remaining distance to: while
     * it is -1.0 the value goes to distanceRemainingMeters, any other value sends it to
     * distanceRemainingMetersSlot.
     */
    public static double distanceSlot = -1.0;

    /**
     * Shared across notifications: readMapsNotification restarts it when the instruction text
     * changes and feeds it distance samples, and both the vibration trigger and maybeSpeak read
     * estimateSecondsRemaining from it.
     */
    public static InstructionTracker instructionTracker = new InstructionTracker();

    private static ArrayList<Bitmap> leftIcons = new ArrayList<Bitmap>(); //reference icons used to detect the vibration pattern
    /**
     * Right and straight reference icons, filled together with the left ones on the first
     * readMapsNotification call. maybeVibrate checks left, then right, then straight, so an icon
     * close enough to references in two lists gets the pattern of the list checked first.
     */
    private static ArrayList<Bitmap> rightIcons = new ArrayList<Bitmap>();
    private static ArrayList<Bitmap> straightIcons = new ArrayList<Bitmap>();

    /**
     * Reference icon to spoken direction word, filled by loadVoiceIcons. Insertion order is kept
     * because buildSpeechString scans the entries in order and, on equal differences, keeps the
     * earlier entry.
     */
    private static LinkedHashMap<Bitmap,String> voiceIcons = new LinkedHashMap<Bitmap, String>();
    /**
     * Lowercased word to spoken replacement, built once from StreetSuffixMap.buildSuffixMap and
     * read by replaceAbbreviations. Until the first readMapsNotification call it is empty, so no
     * word is replaced.
     */
    private static LinkedHashMap<String,String> replacements = new LinkedHashMap<String, String>();

    /**
     * Set before the reference icons are decoded, so the loading block in readMapsNotification
     * runs at most once per process, even if a decode throws.
     */
    private static boolean iconsLoaded = false;

    /**
     * Returns the instruction part of a notification string from startPos onward. A startPos of
     * zero or less keeps the whole input untrimmed. One leading separator character is dropped, so
     * "200 m - Turn left" with startPos 6 first gives "- Turn left" and then "Turn left". Any
     * exception is printed and the text built so far is returned.
     */
    private static String extractInstructionText(String input,int startPos) {
        String instruction = "";
        try {
            if (startPos>0) {
                instruction = trimNonBreaking(input.substring(startPos));
            } else {
                instruction = input;
            }
            if (instruction.length()>=1) {
                if ("-\u2010\u2011\u2012\u2013-\u2013".indexOf(instruction.charAt(0))!=-1) { //char at 0 is one of the separator characters
                    instruction = trimNonBreaking(instruction.substring(1));
                }
            }
            Log.i("INFO", "posOfMeterSeparator message String:" + instruction);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instruction;
    }

    /**
     * Returns the trimmed text before posDistanceSeparator, or an empty string when the position
     * is 0 or negative. Example: "200 m Turn left" with position 5 gives "200 m".
     */
    private static String extractDistance(String mapsString,int posDistanceSeparator) {
        String cleanDistance = "";
        try {
            if (posDistanceSeparator>0) {
                cleanDistance = trimNonBreaking(mapsString.substring(0, posDistanceSeparator));
                Log.i("INFO", "posOfMeterSeparator distance String:" + cleanDistance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cleanDistance;
    }

    /**
     * Converts a distance string in the unit id from findDistanceUnit to meters. Only the first
     * whitespace-separated token is parsed. A comma counts as a decimal point when that token has
     * at most four characters and is dropped as a thousands separator otherwise: "1,5" with unitId
     * 0 gives 1500, "1,500" with unitId 3 also gives 1500. Unit 3 and unknown ids apply no factor.
     * Unparsable text returns 0.0, which the callers treat as no distance.
     */
    private static double distanceToMeters(String distance,int unitId) {
        double distanceMeters = 0.0;
        try {
            distance = distance.split("\\s+")[0]; //extract numbers only if postfix is attached
            double distanceOriginal = Double.parseDouble(distance.replaceAll(",",(distance.length()<=4 ? "." : "") ));
            distanceMeters = distanceOriginal;
            if (unitId==0) { distanceMeters=distanceMeters*1000; }
            if (unitId==1) { distanceMeters=distanceMeters*1609.34; }
            if (unitId==2) { distanceMeters=distanceMeters*0.3048; } //feet
            if (unitId==4) { distanceMeters=distanceMeters*0.9144; } //yards
            Log.i("distanceStringToMeters", "distanceOriginal:" + distanceOriginal + " :" + distanceMeters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return distanceMeters;
    }

    /**
     * Maps a unit label to an id 0..4 by comparing it case-insensitively with each "/"-separated
     * entry of the localized distance_units list followed by the English labels. The first equal
     * entry wins and its index modulo 5 is the id, which holds only while the resource list
     * contains whole groups of five in the order km, mi, ft, m, yd. Returns -1 when nothing
     * matches, for example for "left".
     */
    private static int findDistanceUnit(Context context,String textInput) {
        int result = -1;
        Log.i("Separator","distanceUnitFound:'"+textInput+"'");
        String distanceUnitString = context.getResources().getString(R.string.distance_units).toLowerCase(); //database of distance units translations + english as base string
        String distanceUnits[] = (distanceUnitString+" / km / mi / ft / m / yd ").toLowerCase().split("/"); //the index modulo 5 gives the unit id (0=km 1=mi 2=ft 3=m 4=yd)
        for (int i = 0; i < distanceUnits.length; i++) {
            String thisDistanceUnit = distanceUnits[i];
            // Entries are trimmed because the appended English list carries spaces around each
            // label; the list was lowercased above and the input is lowercased here, so case never
            // matters.
            if (trimNonBreaking(thisDistanceUnit).equals(textInput.toLowerCase())) { //found a match
                result = i % 5;
                Log.i("Separator", ":" + thisDistanceUnit + "==" + textInput);
                break;
            }
        }
        return result;
    }

    /**
     * Formats epoch milliseconds in the device's default time zone and locale; a new formatter is
     * built on each call.
     */
    public static String formatTime(long eta) {
        Date date = new Date(eta);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy MM dd HH:mm:ss.SSS");
        return sdf.format(date);
    }

    /**
     * Returns the smallest sub-bitmap holding every pixel whose ARGB value is not 0, so fully
     * transparent black borders are cut while any other color, opaque black included, counts as
     * content. The four scans run left, top, right, bottom, each limited by the bounds already
     * found. Example: a 10 by 10 image whose only non-zero pixels fill x 3..5 and y 4..6 returns a
     * 3 by 3 bitmap. An all-zero image keeps its initial bounds and the Math.min caps return it at
     * full size.
     */
    public static Bitmap cropBitmap(Bitmap inputBitmap) {
        int top = 0;
        int bottom = inputBitmap.getHeight();
        int left = 0;
        int right = inputBitmap.getWidth();
        int[] pixels;
        pixels = new int[inputBitmap.getWidth() * inputBitmap.getHeight()];
        inputBitmap.getPixels(pixels, 0, inputBitmap.getWidth(), 0, 0,
                inputBitmap.getWidth(), inputBitmap.getHeight());
        // Left edge: columns are scanned from x = 0 and the first column holding any non-zero
        // pixel ends both loops through the label.
        outerloop:
        for (int x = 0; x < inputBitmap.getWidth(); ++x) {
            for (int y = 0; y < inputBitmap.getHeight(); ++y) {
                if (pixels[x + (y * inputBitmap.getWidth())] != 0) {
                    left = x;
                    break outerloop;
                }
            }
        }
        outerloop:
        for (int y = 0; y < inputBitmap.getHeight(); ++y) {
            for (int x = left; x < inputBitmap.getWidth(); ++x) {
                if (pixels[x + (y * inputBitmap.getWidth())] != 0) {
                    top = y;
                    break outerloop;
                }
            }
        }
        // The right and bottom scans walk inward from the far edges and stop at left and top, so
        // they only look inside the area already bounded.
        outerloop:
        for (int x = inputBitmap.getWidth() - 1; x >= left; --x) {
            for (int y = inputBitmap.getHeight() - 1; y >= top; --y) {
                if (pixels[x + (y * inputBitmap.getWidth())] != 0) {
                    right = x;
                    break outerloop;
                }
            }
        }
        outerloop:
        for (int y = inputBitmap.getHeight() - 1; y >= top; --y) {
            for (int x = inputBitmap.getWidth() - 1; x >= left; --x) {
                if (pixels[x + (y * inputBitmap.getWidth())] != 0) {
                    bottom = y;
                    break outerloop;
                }
            }
        }
        // Bounds are inclusive pixel indices, hence the + 1 in width and height; the caps matter
        // only in the all-zero case, where right and bottom still equal the full width and height.
        return (Bitmap.createBitmap(inputBitmap, left, top, Math.min((right - left + 1),inputBitmap.getWidth()), Math.min((bottom - top + 1),inputBitmap.getHeight())));
    }

    /**
     * Returns a BitmapDrawable's own bitmap without redrawing it. Any other drawable, or a
     * BitmapDrawable without a bitmap, is drawn into a new ARGB_8888 bitmap of its intrinsic size;
     * a drawable reporting a width or height of 0 or less gets a 1 by 1 canvas, and setBounds
     * makes it fill whatever canvas was chosen.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        if ((drawable.getIntrinsicWidth() <= 0) || (drawable.getIntrinsicHeight() <= 0)) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); //single pixel for drawables without an intrinsic size
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Scores two bitmaps from 0 (identical) to 1 by averaging the per-pixel difference of the
     * lowest color byte, which is blue in Android's ARGB int. Bitmaps of different sizes are not
     * compared and score 1.0. For 16 by 16 icons the divisor is 16*16*255 = 65280, so the 0.1
     * threshold in maybeVibrate allows a summed difference of 6528, about 25 fully differing
     * pixels, and 0.005 allows about 326, roughly one pixel.
     */
    private static double imageDifference(Bitmap image1,
                                         Bitmap image2) {

        double difference = 1.0; //start assuming the images are totally different
        int w1 = image1.getWidth();
        int h1 = image1.getHeight();
        int w2 = image2.getWidth();
        int h2 = image2.getHeight();
        if (w1 == w2 && h1 == h2) {
            long diff = 0;
            for (int j = 0; j < h1; j++) {
                for (int i = 0; i < w1; i++) {
                    int pixel1 = image1.getPixel(i, j);
                    int pixel2 = image2.getPixel(i, j);
                    diff += colorChannelDifference(pixel1, pixel2);
                }
            }
            double n = w1 * h1 * 255L;
            difference = (double) diff / n;
        }
        return difference;
    }

    /**
     * Only the lowest 8 bits are compared; alpha, red and green are ignored, so two icons
     * differing only in those channels score 0.
     */
    private static int colorChannelDifference(int colorA, int colorB) {
        return Math.abs((colorA & 0xFF) - (colorB & 0xFF));
    }

    /**
     * Fits an icon to iconSizeTarget. Unpadded, an image no larger than the target keeps its size;
     * a larger non-square one gets the target as height and a width scaled by integer division, so
     * 120 by 60 with target 48 becomes 96 by 48; a larger square one becomes target by target.
     * Padded, the image is centered on a square of its larger side, which is scaled to target by
     * target only when bigger. A null input returns null; on an exception the last assigned image
     * is returned.
     */
    public static Bitmap resizeIcon(Bitmap imageInput, int iconSizeTarget, boolean padded) {
        Bitmap imageOutput = imageInput;

        try {
            if (imageInput != null) {
                imageOutput = imageInput;
                int newWidth = imageInput.getWidth();
                int newHeight = imageInput.getHeight();
                if (!padded) {
                    if ((imageInput.getHeight() > iconSizeTarget) || (imageInput.getWidth() > iconSizeTarget)) {
                        if (imageInput.getHeight() != imageInput.getWidth()) { //non-square image
                            // The integer division happens before Math.round, so the width is
                            // truncated, and it can exceed the target when the image is wider than
                            // tall.
                            newWidth = Math.round(iconSizeTarget * imageInput.getWidth() / imageInput.getHeight()); //simplified keeping fixed height
                            newHeight = iconSizeTarget;
                        } else { //square image
                            newHeight = Math.round(iconSizeTarget * imageInput.getHeight() / imageInput.getWidth()); //simplified keeping fixed width
                            newWidth = iconSizeTarget;
                        }
                    }
                } else { //padded
                    int outsideDimension = Math.max(imageInput.getHeight(), imageInput.getWidth());
                    // ARGB_4444 keeps only 4 bits per channel, so the blue values that
                    // imageDifference later compares are quantized once the picture is drawn onto
                    // this square.
                    Bitmap backdrop = Bitmap.createBitmap(outsideDimension, outsideDimension, Bitmap.Config.ARGB_4444);
                    Canvas canvas = new Canvas(backdrop);
                    // Offsets center the picture: a 40 by 20 image lands at (0, 10) on a 40 by 40
                    // square, and with target 16 the square then shrinks to 16 by 16.
                    canvas.drawBitmap(imageInput, (int) (0.5 * (outsideDimension - imageInput.getWidth())), (int) (0.5 * (outsideDimension - imageInput.getHeight())), null);
                    imageInput = backdrop;
                    if ((imageInput.getHeight() > iconSizeTarget) || (imageInput.getWidth() > iconSizeTarget)) {
                        newWidth = iconSizeTarget;
                        newHeight = iconSizeTarget;
                    } else {
                        newWidth = outsideDimension;
                        newHeight = outsideDimension;
                    }
                    imageOutput = imageInput;
                }
                imageOutput = Bitmap.createScaledBitmap(imageInput, newWidth, newHeight, true); //creates output image
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageOutput;
    }

    /**
     * Compresses the bitmap in the given format and quality and returns the bytes as Base64 text;
     * Base64.DEFAULT wraps long output with line breaks. A null bitmap gives an empty string.
     */
    public static String bitmapToBase64(Bitmap inputImage,Bitmap.CompressFormat outputFormat,int bitmapQuality) {
        String result = "";
        if (inputImage != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            inputImage.compress(outputFormat, bitmapQuality, byteArrayOutputStream);
            byte[] imagebytes = byteArrayOutputStream.toByteArray();
            result = Base64.encodeToString(imagebytes, Base64.DEFAULT);
        }
        return result;
    }

    /**
     * Chooses a bundled icon by looking for localized keywords in the instruction,
     * case-insensitively, in fixed order: left, right, continue or straight, U-turn, highway exit,
     * otherwise the generic maps icon. The first hit wins, so text containing both the left and
     * the right keyword gets the left icon. Any exception, such as a null instruction, also falls
     * back to the generic icon. The result is cropped and shrunk to
     * WatchSettingsManager.navIconSize like notification icons.
     */
    public static Bitmap iconForInstruction(Context context, String instruction) {
        Bitmap resultImage = null;
        try {
            if (instruction.toLowerCase().contains(context.getResources().getString(R.string.nav_left).toLowerCase())) {
                resultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.left3);
            } else if (instruction.toLowerCase().contains(context.getResources().getString(R.string.nav_right).toLowerCase())) {
                resultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.right3);
            } else if (instruction.toLowerCase().contains(context.getResources().getString(R.string.nav_continue).toLowerCase()) || instruction.toLowerCase().contains(context.getResources().getString(R.string.nav_straight).toLowerCase())) {
                resultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.continue3);
            } else if (instruction.toLowerCase().contains(context.getResources().getString(R.string.nav_uturn).toLowerCase())) {
                resultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.uturn3);
            } else if (instruction.toLowerCase().contains(context.getResources().getString(R.string.nav_highwayexit).toLowerCase())) {
                resultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.exit3);
            } else {
                resultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.maps3);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.maps3);
        }

        if (resultImage != null) {
            resultImage = resizeIcon(cropBitmap(resultImage), WatchSettingsManager.navIconSize, false);
        }
        return resultImage;
    }

    /**
     * Finds an arrival time in free text and returns it as written, or null. The clock separator
     * is ':' except for Finnish, Norwegian Bokmål, Swedish and Danish, which use '.'. Each
     * separator position is tried with up to two characters before and two after, and the last one
     * whose digits are numeric wins. An "am" or "pm" one space after the minutes is appended and
     * the result lowercased, so "Arrive 10:45 pm" gives "10:45 pm". Without a clock match, a "12 h
     * 30" form is accepted.
     */
    private static String extractEta(String subtextEta) {

        String extractedEta = null;
        char separator = 58; //eta separator depends on the language (':' vs '.')
        String language = Locale.getDefault().getLanguage();
        if (language.equals("fi") || language.equals("nb") || language.equals("sv") || language.equals("da")) {
            separator = 46;
        }

        if (subtextEta != null) {
            try {

                //keep only the part after the last dash
                int dashPos = subtextEta.lastIndexOf(" - ");
                // The spaced hyphen is looked for first; the other dash form is tried only when no
                // spaced hyphen exists.
                if (dashPos < 0) {
                    dashPos = subtextEta.lastIndexOf(" \u2013 ");
                }

                if (dashPos < 0) {
                    dashPos = subtextEta.lastIndexOf(" \u2013 ");
                }
                // Only text after the last spaced dash is searched, and only if at least three
                // characters follow it. dashPos + 3 skips the dash together with its two spaces.
                if ((dashPos > 0) && (subtextEta.length() > dashPos + 5)) {
                    subtextEta = subtextEta.substring(dashPos + 3);
                }

                int positionSeparatorEta = subtextEta.indexOf(separator);
                while (positionSeparatorEta >= 0) {
                    // Requires at least one character before the separator and two after it, so a
                    // separator at index 0 is skipped. A single-digit hour as in "at 9:05" still
                    // works because the window " 9:05" is trimmed before the numeric test.
                    if ((positionSeparatorEta >= 1) && (subtextEta.length() >= (positionSeparatorEta + 3))) { //something was found but not at first position
                        String extractedString = "";
                        if (positionSeparatorEta >= 2) {
                            extractedString = subtextEta.substring(positionSeparatorEta - 2, positionSeparatorEta + 3);
                        } else {
                            extractedString = subtextEta.substring(positionSeparatorEta - 1, positionSeparatorEta + 3);
                        }
                        extractedString = extractedString.trim();
                        // The separator is removed before the numeric test, so "10:45" is checked
                        // as "1045" and text such as "ab:cd" is rejected.
                        if (isNumeric(extractedString.replace("" + separator, ""))) { //it was a time
                            extractedEta = extractedString;
                            // Characters 4 and 5 after the separator are read, that is after two
                            // minute digits and one space; "10:45pm" written without the space is
                            // kept as "10:45".
                            if (subtextEta.length() >= (positionSeparatorEta + 6)) {
                                String amOrPmString = subtextEta.substring(positionSeparatorEta + 4, positionSeparatorEta + 6);
                                if (amOrPmString.toLowerCase().equals("am") || amOrPmString.toLowerCase().equals("pm")) {
                                    if (positionSeparatorEta >= 2) {
                                        extractedEta = subtextEta.substring(positionSeparatorEta - 2, positionSeparatorEta + 6).trim();
                                    } else {
                                        extractedEta = subtextEta.substring(positionSeparatorEta - 1, positionSeparatorEta + 6).trim();
                                    }
                                    extractedEta = extractedEta.toLowerCase();
                                }
                            }
                        }
                    }
                    // The search continues past every match, so when the text holds several times
                    // the last valid one is returned.
                    positionSeparatorEta = positionSeparatorEta + 1;
                    positionSeparatorEta = subtextEta.indexOf(separator, positionSeparatorEta);
                }

                if (extractedEta == null) {
                    // Fallback for times written with " h " between hours and minutes: the window
                    // spans two characters before the marker through two after it, so "12 h 30"
                    // with the marker at index 2 yields "12 h 30" and is checked as "1230".
                    int positionSeparatorEtaAlernate = subtextEta.indexOf(" h ");
                    while (positionSeparatorEtaAlernate >= 0) {
                        if ((positionSeparatorEtaAlernate >= 1) && (subtextEta.length() >= (positionSeparatorEtaAlernate + 5))) { //something was found but not at first position
                            String extractedString = "";
                            if (positionSeparatorEtaAlernate >= 2) {
                                extractedString = subtextEta.substring(positionSeparatorEtaAlernate - 2, positionSeparatorEtaAlernate + 5);
                            } else {
                                extractedString = subtextEta.substring(positionSeparatorEtaAlernate - 1, positionSeparatorEtaAlernate + 5);
                            }
                            extractedString = extractedString.trim();
                            if (isNumeric(extractedString.replace(" h " + "", ""))) { //it was a time
                                extractedEta = extractedString;
                            }
                        }
                        positionSeparatorEtaAlernate = subtextEta.indexOf(" h ", ++positionSeparatorEtaAlernate);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return extractedEta;
    }

    /**
     * Builds one MapsNotification from a posted notification and runs speech and vibration for it.
     * Sources are tried in order: the googleMaps* packages' large icon, title and subtext; then,
     * when text or icon is missing, the RemoteViews actions via reflection and the extras; then
     * per-package overrides. The final text goes through parseInstruction, the tracker is updated,
     * locusMapPackage and osmandPackage fields are re-read, maybeSpeak and maybeVibrate run, and a
     * head-towards icon can replace the distance text. geoveloPackage status notifications return
     * WatchMessenger.lastInstruction instead.
     */
    public static MapsNotification readMapsNotification(Context context, StatusBarNotification sbn) {
        MapsNotification mapsNotification = new MapsNotification();
        // Post time in milliseconds; it becomes the tracker's sample time, so samples follow when
        // notifications were posted rather than when they were processed.
        mapsNotification.timestamp = sbn.getPostTime();
        String sbText = "";
        // Notification.getLargeIcon returning an Icon and Icon.loadDrawable need API 23, hence the
        // M check; this branch reads only the googleMaps* packages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((sbn.getPackageName().equals(MapsPackages.googleMapsPackage)) || (sbn.getPackageName().equals(MapsPackages.googleMapsLitePackage)) || (sbn.getPackageName().equals(MapsPackages.googleMapsGmmPackage))) {
                try {
                    Notification n = sbn.getNotification();
                    if (n != null) {
                        if (n.actions != null) {
                            Notification.Action firstAction = n.actions[0]; //fails on an empty action list, skipping icon and title
                        }
                        android.app.Notification notification = sbn.getNotification();
                        // Placeholder only; the icon fields are set only inside the large-icon
                        // branch, so without a large icon mapsNotification.icon stays null and the
                        // fallback reading below runs.
                        Bitmap tempPic = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty3fullsize);
                        if ((notification != null)) {
                            if ((notification.getLargeIcon() != null)) {
                                try {
                                    tempPic = drawableToBitmap(notification.getLargeIcon().loadDrawable(context));
                                    Log.i("GOT tempPic from LargeIcon:", "" + tempPic.getHeight() + " " + tempPic.getWidth());
                                    double aspectRatio = (double) tempPic.getWidth() / (double) tempPic.getHeight();
                                    // A bitmap exactly 3/16 as wide as it is tall is swapped for
                                    // the bundled walking icon before cropping; the comparison is
                                    // exact, so 30 by 160 matches but 31 by 160 does not.
                                    if (aspectRatio == 3.0 / 16.0) { //walking
                                        tempPic = BitmapFactory.decodeResource(context.getResources(), R.drawable.walking);
                                    }
                                    mapsNotification.originalIconCropped = cropBitmap(tempPic); //save the original icon map before resize
                                    mapsNotification.icon = resizeIcon(mapsNotification.originalIconCropped, WatchSettingsManager.navIconSize, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (notification != null) {
                            if (sbn.getNotification().extras != null) {
                                CharSequence sbTextSequence = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
                                if (sbTextSequence != null) {
                                    sbText = sbTextSequence.toString();
                                }
                                // Subtext is read only when a title exists; parseDistanceSubText
                                // splits it into time remaining and distance remaining, and it is
                                // also searched for an ETA.
                                if (sbText.length() > 0) {
                                    if (sbn.getNotification().extras != null) {
                                        CharSequence subtextSequence = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
                                        if (subtextSequence != null) {
                                            mapsNotification.eta = extractEta(subtextSequence.toString());
                                            parseDistanceSubText(subtextSequence.toString(), mapsNotification, context);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        // One-time static load of the vibration reference icons, the voice icon map and the
        // abbreviation map, shared by all later calls. Both the current and the "_old" icon styles
        // are loaded so either style can match. The references score below 1.0 in imageDifference
        // only if they are 16 by 16 like the padded input.
        if (!iconsLoaded) {
            iconsLoaded = true;
            loadVoiceIcons(context);
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.normal_left_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.slight_left_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.sharp_left_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left1_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left2_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left3_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_left1_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_left2_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_slight_left_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_sharp_left_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_enter_left_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_turn_around2_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_left_16)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.normal_left_16_old)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.slight_left_16_old)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.sharp_left_16_old)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left1_16_old)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left2_16_old)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left3_16_old)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_left1_16_old)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_left2_16_old)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_slight_left_16_old)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_sharp_left_16_old)));
            leftIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_left_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.normal_right_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.slight_right_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.sharp_right_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right1_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right2_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right3_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_right1_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_right2_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_slight_right_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_sharp_right_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_enter_right_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_turn_around1_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_right_16)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.normal_right_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.slight_right_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.sharp_right_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right1_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right2_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right3_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_right1_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_right2_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_slight_right_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_sharp_right_16_old)));
            rightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_right_16_old)));
            straightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_straight1_16)));
            straightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_straight2_16)));
            straightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.continue_16)));
            straightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_16)));
            straightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_straight1_16_old)));
            straightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_straight2_16_old)));
            straightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.continue_16_old)));
            straightIcons.add(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_16_old)));

            replacements = StreetSuffixMap.buildSuffixMap();

        }



        // mapsString is the text that will be parsed; it starts as the title read above, which
        // stays empty for packages other than the googleMaps* ones.
        String mapsString = sbText;
        String tempMapsString = "";

        // The service's shared preferences are used when set, otherwise the default preferences of
        // this context.
        SharedPreferences prefs = NLService.prefs;
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        boolean useExtras = false;
        boolean publicTransportMode = false;

        Log.i("sbn.getPackageName()", sbn.getPackageName());
        Log.i("mapsIsRunning :", "received new notification");

        // For packages other than the googleMaps* ones the title is always empty here, so this
        // fallback reading always runs for them.
        if ((mapsString.length() == 0) || (mapsNotification.icon == null)) { //title or icon missing, read extras and content view
            // useExtras means the extras bundle exists on API 19 or above; it gates public
            // transport detection, the extras ETA search and the package-specific rebuilds below.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Log.i("android version:", "4.4/5.0+");
                try {
                    if (sbn.getNotification().extras != null) {
                        Log.d("READ EXTRAS", "Title: " + sbn.getNotification().extras.getCharSequence("android.title")
                                + " textLines: " + sbn.getNotification().extras.getCharSequence("android.textLines")
                                + " subText: " + sbn.getNotification().extras.getCharSequence("android.subText")
                                + " text: " + sbn.getNotification().extras.getCharSequence("android.text")
                                + " bigText: " + sbn.getNotification().extras.getCharSequence("android.bigText")
                                + " infoText: " + sbn.getNotification().extras.getCharSequence("android.infoText")
                                + " summaryText: " + sbn.getNotification().extras.getCharSequence("android.summaryText"));
                        useExtras = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                Bitmap tempPic = BitmapFactory.decodeResource(context.getResources(), R.drawable.empty3fullsize);
                Log.i("READ NOTIFICATION:", "INDIVIDUAL TRANSPORT...");
                // contentView is the notification's custom RemoteViews; its private mActions list
                // is read by reflection and, from each action, the private "value" and "bitmap"
                // fields. When those fields are absent nothing is collected and the extras path
                // below decides.
                RemoteViews views = sbn.getNotification().contentView;
                if (views != null) {
                    Field[] fields = views.getClass().getDeclaredFields();
                    int counterOfValuesFound = 0;
                    for (int i = 0; i < fields.length; i++) {
                        Field f = fields[i];
                        if (f.getName().equals("mActions")) {
                            f.setAccessible(true);
                            // read the values and bitmaps of the RemoteViews actions through reflection
                            List actions = (List) f.get(views);
                            for (Object action : actions) {
                                Field[] actionFields = action.getClass().getDeclaredFields();
                                final int fields_count = actionFields.length;
                                for (int j = 0; j < fields_count; j++) {
                                    Field actionField = actionFields[j];
                                    actionField.setAccessible(true);
                                    actionField.getName().contains("INTENT");
                                    // The first action value is searched for an ETA only while
                                    // none was found in the subtext.
                                    if ((actionField.getName().equals("value")) && (mapsNotification.eta == null)) {
                                        mapsNotification.eta = extractEta(actionField.get(action).toString());
                                    }
                                    Object value = "";
                                    if (actionField.getName().equals("value")) {
                                        value = actionField.get(action);
                                        try {
                                            tempMapsString += value.toString();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if (actionField.getName().equals("bitmap")) {
                                        value = actionField.get(action);
                                        try {
                                            BitmapFactory.decodeResource(context.getResources(), R.drawable.empty3fullsize);
                                            // A bitmap action becomes both tempPic, whose shape
                                            // later decides public transport mode, and the
                                            // notification icon; a later bitmap action replaces an
                                            // earlier one.
                                            tempPic = (Bitmap) value;
                                            Log.i("GOT tempPic from field:", "" + tempPic.getHeight() + " " + tempPic.getWidth());
                                            double aspectRatio = (double) tempPic.getWidth() / (double) tempPic.getHeight();
                                            Bitmap iconPic = tempPic;
                                            if (aspectRatio == 3.0 / 16.0) { //walking
                                                iconPic = BitmapFactory.decodeResource(context.getResources(), R.drawable.walking);
                                            }
                                            mapsNotification.originalIconCropped = cropBitmap(iconPic); //save the original icon map before resize
                                            mapsNotification.icon = resizeIcon(mapsNotification.originalIconCropped, WatchSettingsManager.navIconSize, false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Text is appended only while mapsString is empty, so normally
                                    // the first qualifying value becomes the text. For
                                    // sygicPackage up to two values are appended, while
                                    // counterOfValuesFound is 0 or 1, joined with no separator.
                                    if (((mapsString.equals("")) || ((sbn.getPackageName().equals(MapsPackages.sygicPackage)) && (counterOfValuesFound <= 1))) &&
                                            ((actionField.getName().equals("value")) && (!isNumeric(value.toString())) && (value.toString().trim().length() != 0))) { //ignore blank message and also messaging icon value if present
                                        Log.i("FINAL result before:", mapsString);
                                        mapsString += trimNonBreaking(value.toString());
                                        counterOfValuesFound++;
                                        Log.i("FINAL result after:", mapsString);
                                    }
                                }
                            }
                        }
                    }
                }

                //read extras fields and save it in a string
                if ((useExtras) && (tempPic.getHeight() != tempPic.getWidth())) { //non-square icon: build the string from title and text
                    // A missing title or text becomes an empty string, and non-breaking spaces
                    // become plain spaces so that the digit-letter spacing and the trimming below
                    // see ordinary text.
                    String titleVal = sbn.getNotification().extras.getCharSequence("android.title") != null ? sbn.getNotification().extras.getCharSequence("android.title").toString() : "";
                    String subText = sbn.getNotification().extras.getCharSequence("android.text") != null ? sbn.getNotification().extras.getCharSequence("android.text").toString() : ""; //some maps don't use text field
                    titleVal = titleVal.replace("\u00A0", " ");
                    subText = subText.replace("\u00A0", " ");
                    if (!subText.equals("null")) {
                        // Puts a space between a digit and a following ASCII letter, so "5min"
                        // becomes "5 min".
                        subText = subText.replaceAll("(?<=[0-9])(?=[A-Za-z])", " ");
                    }
                    if ((trimNonBreaking(titleVal).length() > 0) && (trimNonBreaking(subText).length() > 0)) { //both present
                        mapsString = titleVal + " · " + subText;
                    } else if (trimNonBreaking(titleVal).length() > 0) { //title only
                        mapsString = titleVal;
                    } else if (trimNonBreaking(subText).length() > 0) { //text only
                        mapsString = subText;
                    }
                    Log.i("READ NOTIFICATION:", "PUBLIC TRANSPORT:" + mapsString);
                    publicTransportMode = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mapsNotification.isPublicTransport = publicTransportMode;
        // mapsSuppressed mirrors public transport mode on every call, so the next non-transit
        // notification clears it again.
        WatchMessenger.mapsSuppressed = publicTransportMode;

        try {
            // Last ETA fallback: every extras value is turned into a string and searched, in the
            // bundle's key iteration order, until one yields a time.
            if ((mapsNotification.eta == null) && (useExtras)) {
                Bundle extras = sbn.getNotification().extras;
                if (extras != null) {
                    Set<String> keys = extras.keySet();
                    Iterator<String> it = keys.iterator();
                    while (it.hasNext()) {
                        String key = it.next();
                        Object extraValue = extras.get(key);
                        if (extraValue != null) {
                            if (mapsNotification.eta == null) {
                                Log.d("EXTRA", String.format("%s %s (%s)", key, extraValue.toString(), extraValue.getClass().getName()));
                                mapsNotification.eta = extractEta(extraValue.toString());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // calimotoPackage and geoveloPackage: text is rebuilt from title and text. When no
            // icon was found, the small icon is loaded from the posting app's resources, then from
            // the Icon object on API 23 and up, then from the android.picture extra, each tried
            // only while the earlier ones gave nothing; the keyword icon from iconForInstruction
            // is the last resort.
            if ((sbn.getPackageName().equals(MapsPackages.calimotoPackage)) || (sbn.getPackageName().equals(MapsPackages.geoveloPackage))) {
                if (useExtras) {
                    String titleVal = "null";
                    if (sbn.getNotification().extras.getCharSequence("android.title") != null) {
                        titleVal = sbn.getNotification().extras.getCharSequence("android.title").toString();
                    }
                    String subText = "null";
                    if (sbn.getNotification().extras.getCharSequence("android.text") != null) {
                        subText = sbn.getNotification().extras.getCharSequence("android.text").toString(); //some maps don't use text field
                    }
                    if ((!titleVal.equals("null")) && (!subText.equals("null"))) {
                        mapsString = titleVal + " · " + subText;
                    } else if (!titleVal.equals("null")) {
                        mapsString = titleVal;
                    } else if (!subText.equals("null")) {
                        mapsString = subText;
                    } else {
                        mapsString = "";
                    }

                    if (mapsNotification.icon == null) {
                        Bundle extras = sbn.getNotification().extras;
                        // EXTRA_SMALL_ICON holds a resource id of the posting app, so it is
                        // resolved through that package's Resources rather than this app's.
                        int smallIconId = extras.getInt(android.app.Notification.EXTRA_SMALL_ICON);
                        Bitmap tempPic = null;
                        try {
                            tempPic = drawableToBitmap(context.getPackageManager().getResourcesForApplication(sbn.getPackageName()).getDrawable(smallIconId));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (tempPic == null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    tempPic = drawableToBitmap(sbn.getNotification().getSmallIcon().loadDrawable(context));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (tempPic == null) {
                                if (extras.containsKey("android.picture")) {
                                    tempPic = (Bitmap) extras.get("android.picture");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        mapsNotification.originalIconCropped = cropBitmap(tempPic);  //save the original icon map before resize
                        mapsNotification.icon = resizeIcon(mapsNotification.originalIconCropped, WatchSettingsManager.navIconSize, false);
                    }
                    if (mapsNotification.icon == null) {
                        mapsNotification.icon = iconForInstruction(context, mapsString);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Runs after the previous block for the same two packages and replaces its mapsString
            // with the title and only the first line of the big text, joined by " - ".
            if ((sbn.getPackageName().equals(MapsPackages.calimotoPackage)) || (sbn.getPackageName().equals(MapsPackages.geoveloPackage))) {
                if (useExtras) {
                    String titleVal = "null";
                    if (sbn.getNotification().extras.getCharSequence("android.title") != null) {
                        titleVal = sbn.getNotification().extras.getCharSequence("android.title").toString();
                    }
                    String subText = "null";
                    if (sbn.getNotification().extras.getCharSequence("android.bigText") != null) {
                        subText = sbn.getNotification().extras.getCharSequence("android.bigText").toString();
                    }
                    if (!subText.equals("null")) {
                        subText = subText.split("\n")[0];
                    }
                    if ((!titleVal.equals("null")) && (!subText.equals("null"))) {
                        mapsString = titleVal + " - " + subText;
                    } else if (!titleVal.equals("null")) {
                        mapsString = titleVal;
                    } else if (!subText.equals("null")) {
                        mapsString = subText;
                    } else {
                        mapsString = "";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //do this check at the end
        try {
            // calimotoPackage only, after both blocks above, replacing their text: title words two
            // and three, each with a leading space, then "·" and the text. A title "In 300 meters
            // right" gives " 300 meters·" followed by the text, which parseInstruction later
            // splits at the dot into distance and instruction.
            if ((sbn.getPackageName().equals(MapsPackages.calimotoPackage)) && (useExtras)) {
                String titleVal = "null";
                if (sbn.getNotification().extras.getCharSequence("android.title") != null) {
                    titleVal = sbn.getNotification().extras.getCharSequence("android.title").toString();
                }
                String subText = "null";
                if (sbn.getNotification().extras.getCharSequence("android.text") != null) {
                    subText = sbn.getNotification().extras.getCharSequence("android.text").toString(); //some maps don't use text field
                }
                String fields[] = titleVal.split(" ");
                String result = "";
                for (int i = 1; i < Math.min(3, fields.length); i++) {
                    result += " " + fields[i];
                }
                mapsString = result + "·" + subText;
                if (mapsNotification.icon == null) {
                    mapsNotification.icon = iconForInstruction(context, mapsString);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //do this check at the end
        try {
            // If every source left the text blank, the plain text extra is used and, when no icon
            // exists yet, a keyword icon is chosen from it.
            if ((mapsString.trim().length() == 0) && (useExtras)) {
                mapsString = trimNonBreaking(sbn.getNotification().extras.getCharSequence("android.text").toString());
                if (mapsNotification.icon == null) {
                    mapsNotification.icon = iconForInstruction(context, mapsString);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //do this check at the end
        if (trimNonBreaking(mapsString).length() == 0) {
            mapsString = context.getString(R.string.nav_wait);
        }
        try {
            // Guarantees an icon by falling back to the generic bundled icon shrunk to the watch
            // size.
            if (mapsNotification.icon == null) {
                mapsNotification.icon = resizeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.maps3), WatchSettingsManager.navIconSize, false);
                if (sbn.getPackageName().equals(MapsPackages.googleMapsPackage)) {
                    // For Google Maps, having no icon at this point means rerouting.
                    // Rerouting suppresses voice and vibration.
                    mapsNotification.isRerouting = true; //rerouting mode, no icon found
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mapsString != null) {
            Log.i("readMapsNotification", mapsString);
        } else {
            Log.i("readMapsNotification", "NULL");
        }
        // trimNonBreaking removes surrounding spaces and every non-breaking space before distance
        // parsing.
        String instruction = trimNonBreaking(mapsString);

        mapsNotification = parseInstruction(mapsNotification, context, sbn.getPackageName(), instruction, publicTransportMode);
        // The tracker restarts whenever the parsed instruction differs from its label, taking this
        // notification's distance and time as the start. The sample below is recorded only when
        // the distance differs from lastDistance, so the first notification of a new instruction
        // is not recorded as a sample, and a zero distance, meaning none was parsed, never is.
        if (!instructionTracker.label.equals(mapsNotification.instruction)) {
            instructionTracker.label = mapsNotification.instruction;
            instructionTracker.lastDistance = mapsNotification.distanceMeters;
            instructionTracker.lastTime = mapsNotification.timestamp;
        }
        if (mapsNotification.distanceMeters != 0.0) {
            if (instructionTracker != null) {
                // The lastDistance comparison and the recordSample call run under the same lock on
                // the tracker object.
                synchronized (instructionTracker) {
                    if (instructionTracker.lastDistance!=mapsNotification.distanceMeters) {
                        instructionTracker.recordSample(mapsNotification.timestamp, mapsNotification.distanceMeters);
                    }
                }
            }
        }



        try {
            //parse the message text instead of notification fields
            if ((sbn.getPackageName().equals(MapsPackages.locusMapPackage)) && (instruction != null)) {
                String mapsFields[] = instruction.split(", ");
                mapsNotification.instruction = mapsFields[0];
                // Only the first letter is uppercased, so "turn left" becomes "Turn left".
                if (mapsNotification.instruction.length() >= 1) mapsNotification.instruction = mapsNotification.instruction.substring(0, 1).toUpperCase() + mapsNotification.instruction.substring(1);
                mapsNotification.distance = mapsFields[1];
                mapsNotification.distanceRemaining = mapsFields[2];
                try {

                    Bitmap tempPic = (Bitmap) sbn.getNotification().extras.get(Notification.EXTRA_LARGE_ICON);
                    if (tempPic != null) {
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.empty3fullsize);
                        Log.i("GOT tempPic from field:", "" + tempPic.getHeight() + " " + tempPic.getWidth());
                        double aspectRatio = (double) tempPic.getWidth() / (double) tempPic.getHeight();
                        if (aspectRatio == 3.0 / 16.0) { //walking
                            tempPic = BitmapFactory.decodeResource(context.getResources(), R.drawable.walking);
                        }
                        mapsNotification.originalIconCropped = cropBitmap(tempPic); //save the original icon map before resize
                        mapsNotification.icon = resizeIcon(mapsNotification.originalIconCropped, WatchSettingsManager.navIconSize, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //parse title and big text fields instead of notification object
        try {
            // osmandPackage: the distance is the title up to the first " • "; the big text's first
            // line is the instruction and its second line holds remaining distance, remaining time
            // and ETA separated by " • ". Each part has its own try, so a missing big text still
            // leaves the distance set and the large icon read.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (sbn.getPackageName().equals(MapsPackages.osmandPackage))) {
                try {
                    mapsNotification.distance = sbn.getNotification().extras.getCharSequence("android.title").toString().split(" • ")[0];
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String mapsFields[] = sbn.getNotification().extras.getCharSequence("android.bigText").toString().split("\n");
                    String infoFields[] = mapsFields[1].split(" • ");
                    mapsNotification.instruction = mapsFields[0];
                    mapsNotification.distanceRemaining = infoFields[0];
                    mapsNotification.timeRemaining = infoFields[1];
                    mapsNotification.eta = infoFields[2];
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {

                    Bitmap tempPic = (Bitmap) sbn.getNotification().extras.get(Notification.EXTRA_LARGE_ICON);
                    if (tempPic != null) {
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.empty3fullsize);
                        Log.i("GOT tempPic from field:", "" + tempPic.getHeight() + " " + tempPic.getWidth());
                        double aspectRatio = (double) tempPic.getWidth() / (double) tempPic.getHeight();
                        if (aspectRatio == 3.0 / 16.0) { //walking
                            tempPic = BitmapFactory.decodeResource(context.getResources(), R.drawable.walking);
                        }
                        mapsNotification.originalIconCropped = cropBitmap(tempPic); //save the original icon map before resize
                        mapsNotification.icon = resizeIcon(mapsNotification.originalIconCropped, WatchSettingsManager.navIconSize, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Speech runs before the vibration checks and before the geoveloPackage discard below, so
        // a discarded notification can still be spoken.
        maybeSpeak(context, mapsNotification);



        Log.i("sharedPref:", "" + prefs);
        String vibDuration = "0";
        if (prefs != null) {
            vibDuration = prefs.getString("preferences_listpref_vibduration", "0");
            prefs.getString("preferences_listpref_vibdistance", "3");
        }


        Log.i("VIBRATION_CHECK:", instruction.toLowerCase());
        try {
            // Vibration is considered only near the maneuver: when the tracker estimates 20 s or
            // less, or the parsed distance is 100 m or less and not 0. For example 150 m with an
            // estimate of 15 s qualifies, while 150 m with 40 s does not. Public transport and
            // rerouting notifications never vibrate through this check.
            if ((!mapsNotification.isPublicTransport) && (!mapsNotification.isRerouting)) { //not public transport or rerouting
                double secondsRemaining =0.0;
                secondsRemaining = instructionTracker.estimateSecondsRemaining();
                Log.i("VIBRATION_CANDIDATE","secondsRemaining:"+secondsRemaining+" pref.vibduration:"+vibDuration+" distanceMeters:"+mapsNotification.distanceMeters);
                if ((secondsRemaining<=20) || ((mapsNotification.distanceMeters<=100) && (mapsNotification.distanceMeters!=0))) {
                    mapsNotification = maybeVibrate(context,mapsNotification);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            // Public transport vibrates when the part before the first "·" differs from that of
            // the last instruction held by WatchMessenger, so changes only in the trailing info do
            // not trigger it.
            if ((WatchMessenger.lastInstruction != null && WatchMessenger.lastInstruction.instruction != null && mapsNotification.isPublicTransport) &&
                    (!(WatchMessenger.lastInstruction.instruction.split("·")[0]).equals(mapsNotification.instruction.split("·")[0]))) { //vibrate on instruction change on public transport
                mapsNotification = maybeVibrate(context, mapsNotification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Notifications whose instruction holds "min", "km/h" or "Your trip :" are dropped and
        // WatchMessenger.lastInstruction is returned in place of the new object, after speech and
        // vibration have already run.
        if (sbn.getPackageName().equals(MapsPackages.geoveloPackage)) { //special case for geovelo standard notification
            if ((mapsNotification.instruction != null) && ((mapsNotification.instruction.contains("min")) || (mapsNotification.instruction.contains("km/h")) || (mapsNotification.instruction.contains("Your trip :")))) {
                Log.i("readMapsNotification", "discarding geoveloMapsPackage");
                return WatchMessenger.lastInstruction;
            }
        }


        try {
            // When no distance was parsed, a padded 16 by 16 copy of the icon is compared with the
            // head_towards_16 reference; within 0.005 the distance text is replaced by the
            // localized head-towards phrase with its first letter uppercased.
            if (!mapsNotification.isPublicTransport && mapsNotification.distanceMeters<=0) {
                Bitmap inputIconCropped;
                if (mapsNotification.originalIconCropped!=null) {
                    Log.i("VIBRATION:", "originalIconCropped:" + mapsNotification.originalIconCropped.getHeight());
                    inputIconCropped = mapsNotification.originalIconCropped; //original map size, resize and square are done here
                 } else {
                    Log.i("VIBRATION:","icon:"+mapsNotification.icon.getHeight());
                    inputIconCropped = mapsNotification.icon; //resized size instead, 16x16, resize and square is done again
                }
                double headTowardsDifference = 1.0; //start assuming the images are totally different
                Bitmap iconHeadTowards16Resized = resizeIcon(inputIconCropped, 16, true);
                Bitmap iconHeadTowards16standard = BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.head_towards_16));
                headTowardsDifference =    imageDifference(iconHeadTowards16Resized,iconHeadTowards16standard);
                Log.i("VIBRATION:","difference head towards:"+headTowardsDifference);
                if (headTowardsDifference<=0.005) { //head towards icon
                    String newDirectionString = context.getString(R.string.instruction_head_towards);
                    newDirectionString = newDirectionString.substring(0, 1).toUpperCase() + newDirectionString.substring(1);
                    mapsNotification.distance = newDirectionString;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        Log.i("MAPS NOTIFICATION", mapsNotification.icon != null ? "ICON:" + mapsNotification.icon.getHeight() + "*" + mapsNotification.icon.getWidth() : "ICON:[NULL]");
        Log.i("MAPS NOTIFICATION", mapsNotification.distance != null ? "DISTANCE:" + mapsNotification.distance : "DISTANCE:[NULL]");
        Log.i("MAPS NOTIFICATION", mapsNotification.instruction != null ? "INSTRUCTION:" + mapsNotification.instruction : "INSTRUCTION:[NULL]");
        Log.i("MAPS NOTIFICATION", mapsNotification.eta != null ? "ETA:" + mapsNotification.eta : "ETA:[NULL]");
        Log.i("MAPS NOTIFICATION", mapsNotification.timeRemaining != null ? "TIME REMAINING:" + mapsNotification.timeRemaining : "TIME REMAINING:[NULL]");
        Log.i("MAPS NOTIFICATION", mapsNotification.distanceRemaining != null ? "DISTANCE REMAINING:" + mapsNotification.distanceRemaining : "DISTANCE REMAINING:[NULL]");
        Log.i("MAPS NOTIFICATION", mapsNotification.vibration != null ? "VIB:" + mapsNotification.vibration : "VIB:[NULL]");
        Log.i("MAPS NOTIFICATION", mapsNotification.vibrationPattern != null ? "VIB PATTERN:" + mapsNotification.vibrationPattern : "VIB PATTERN:[NULL]");

        return mapsNotification;

    }

    /**
     * Splits subtext of the form "time · distance" into timeRemaining and distanceRemaining and
     * converts the distance to meters. The unit is what remains after removing digits, dots,
     * commas and spaces: "1,2 km" leaves "km", id 0, giving 1200 m. An unknown unit stores -1.0,
     * and with fewer than two parts nothing is set. The same object is returned.
     */
    private static MapsNotification parseDistanceSubText(String subText, MapsNotification mapsNotification, Context context) {
        if (subText != null) {
            try {
                String mapsFields[] = subText.split("·");
                if (mapsFields.length >= 2) {
                    mapsNotification.timeRemaining = mapsFields[0].trim();
                    mapsNotification.distanceRemaining = mapsFields[1].trim();
                    String distanceUnitFound = mapsNotification.distanceRemaining;
                    distanceUnitFound = trimNonBreaking(distanceUnitFound.replaceAll("[\\., 0123456789]", ""));
                    int unitId = findDistanceUnit(context, distanceUnitFound);
                    double distanceMeters = -1.0;
                    if (unitId >= 0) distanceMeters = distanceToMeters(mapsNotification.distanceRemaining, unitId);
                    if (distanceSlot==-1.0) {
                        mapsNotification.distanceRemainingMeters = distanceMeters;
                    } else {
                        mapsNotification.distanceRemainingMetersSlot = distanceMeters;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mapsNotification;
    }

    /**
     * Clears all five announcement flags, including firstAnnounced, which the instruction-change
     * reset in maybeSpeak leaves set; after this call the next spoken instruction starts with the
     * opening announcement again.
     */
    public static void resetVoiceFlags() {
        nearAnnounced = false;
        midAnnounced = false;
        closeAnnounced = false;
        farAnnounced = false;
        firstAnnounced = false;
    }

    /**
     * Splits the input into distance text, instruction text, unit id and meters. It starts from an
     * empty distance and the whole input as instruction, so input without a recognizable distance
     * keeps that. Driving mode reads a leading number and unit; public transport mode reads a
     * parenthesized value after the last "·". calimotoPackage text is split at "·" in either mode.
     * Finally a space is put between digits and letters in the distance. Exceptions keep what was
     * set so far.
     */
    private static MapsNotification parseInstruction(MapsNotification mapsNotification, Context context, String packageName, String input, boolean publicTransportMode) {
        mapsNotification.distance = "";
        mapsNotification.instruction = input;
        try {
            if (!publicTransportMode) {
                // The first token decides the layout: with no letter, or a letter at its start,
                // the unit is expected as the second token, as in "200 m Turn left"; with a letter
                // after the first character, the unit is attached, as in "200m Turn left".
                int posOfFirstSeparator = indexOfSeparator(input, 0); //find the separator between meters and instruction
                if (posOfFirstSeparator > -1) {
                    //case 1, international meters and feet [nnnm or number space]
                    String firstToken = input.substring(0, posOfFirstSeparator);
                    // \p{Alpha} matches ASCII letters only, so a unit written in another script
                    // makes the first token count as having no letter and the unit is looked for
                    // in the second token.
                    Pattern pattern = Pattern.compile("\\p{Alpha}");
                    Matcher matcher = pattern.matcher(firstToken); // get a matcher object
                    int firstLetterPos = 0;
                    boolean found = true;
                    if (matcher.find()) {
                        firstLetterPos = matcher.start();
                    } else {
                        found = false;
                    }

                    // Trace for "200 m Turn left": first separator 3, second 5, unit "m" gives id
                    // 3, distance "200 m", instruction "Turn left", 200 meters. Text such as "Turn
                    // left onto" finds no unit in its second token "left", so the whole input
                    // stays the instruction.
                    if ((!found) || (found && (firstLetterPos < 1))) {

                        int posOfSecondSeparator = indexOfSeparator(input, posOfFirstSeparator + 1); //find the separator between distance unit and instruction
                        if (posOfSecondSeparator > -1) {
                            String distanceUnitFound = input.substring(posOfFirstSeparator, posOfSecondSeparator);
                            distanceUnitFound = trimNonBreaking(distanceUnitFound);
                            int unitId = -1;
                            Log.i("Separator", "distanceUnitFound check in second string:'" + distanceUnitFound + "'");
                            unitId = findDistanceUnit(context, distanceUnitFound);
                            // Only a recognized unit sets the distance fields; otherwise the
                            // defaults from the start of the method remain.
                            if (unitId >= 0) {
                                mapsNotification.distance = extractDistance(input, posOfSecondSeparator);
                                mapsNotification.instruction = extractInstructionText(input, posOfSecondSeparator + 1);
                                mapsNotification.distanceUnit = unitId;
                                mapsNotification.distanceMeters = distanceToMeters(mapsNotification.distance, unitId);
                            }
                        }
                    } else {
                        // Trace for "200m Turn left": first separator 4 and letter at 3 give unit
                        // "m"; the input is re-spaced to "200 m Turn left" so extractDistance at 5
                        // returns "200 m", while the instruction comes from the unspaced input at
                        // 5, "Turn left".
                        String distanceUnitFound = "";
                        int unitId = -1;
                        distanceUnitFound = trimNonBreaking(input.substring(firstLetterPos, posOfFirstSeparator)); //unit attached to the number
                        Log.i("Separator", "distanceUnitFound check in first string:'" + distanceUnitFound + "'");
                        unitId = findDistanceUnit(context, distanceUnitFound);
                        if (unitId >= 0) {
                            String spacedInput = input.substring(0, firstLetterPos) + " " + input.substring(firstLetterPos, input.length());
                            mapsNotification.distance = extractDistance(spacedInput, posOfFirstSeparator + 1);
                            mapsNotification.instruction = extractInstructionText(input, posOfFirstSeparator + 1);
                            mapsNotification.distanceUnit = unitId; //set distance unit (0=km 1=mi 2=ft 3=m 4=yd)
                            mapsNotification.distanceMeters = distanceToMeters(mapsNotification.distance, unitId);
                        }
                    }
                }
            } else {

                // Trace for "Bus 42 · Main St (3 min)": the last "·" is at 7 and the parentheses
                // hold "3 min", which has a digit, so distance is "3 min", transitInfo "Main St"
                // and instruction "Bus 42". Parentheses holding neither a digit nor the localized
                // "now" word leave the whole input as instruction.
                int posLastSeparator = input.lastIndexOf("·");
                String distanceInfo = "";
                String message = "";
                if (posLastSeparator>=0) {
                    distanceInfo = input.substring(posLastSeparator);
                    int posDistanceStart = distanceInfo.indexOf("(");
                    int posDistanceEnd = distanceInfo.indexOf(")",posDistanceStart+1);
                    if ((posDistanceStart>=0) && (posDistanceEnd>=0)) {
                        distanceInfo = distanceInfo.substring(posDistanceStart+1,posDistanceEnd);
                        boolean distanceInfoFound = (distanceInfo.matches(".*[0123456789].*")) || (distanceInfo.toLowerCase().indexOf(context.getResources().getString(R.string.now).toLowerCase())>=0);
                        if (distanceInfoFound) {
                            message = input.replace("("+distanceInfo+")","");
                            // The index comes from the input but is applied to message; that works
                            // because the removed parenthesized text lies after the last "·", so
                            // the dot keeps its position.
                            int posOfDistanceStart = input.lastIndexOf("·");
                            if (posOfDistanceStart>=0) {
                                mapsNotification.transitInfo = trimNonBreaking(message.substring(posOfDistanceStart+1));
                                message = message.substring(0,posOfDistanceStart);
                            }
                            distanceInfo = trimNonBreaking(distanceInfo);
                            message = trimNonBreaking(message);
                            mapsNotification.distance = distanceInfo;
                            mapsNotification.instruction = message;
                        } else {
                            mapsNotification.distance = "";
                            mapsNotification.instruction = input;
                        }
                    }
                }

            }

            // calimotoPackage text, built as "distance·instruction", overrides either mode.
            // "kilometers" is shortened before "meters", otherwise it would become "kilom".
            if ((packageName.equals(MapsPackages.calimotoPackage))) { //line app
                String mapsFields[] = input.split("·");
                mapsNotification.distance = mapsFields[0].replace("kilometers", "km").replace("meters", "m");
                mapsNotification.instruction = mapsFields[1];
            }

            // "200m" becomes "200 m"; only a digit directly followed by an ASCII letter gets the
            // space.
            mapsNotification.distance = mapsNotification.distance.replaceAll("(?<=[0-9])(?=[A-Za-z])", " ");


        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapsNotification;
    }

    /**
     * Returns the absolute index of the first whitespace or of one of three specific character
     * codes at or after startPos. When none is found the relative -1 is still offset, so the
     * result is startPos - 1, and only a search from 0 returns -1; a search from 5 that finds
     * nothing returns 4. A startPos past the end also returns startPos - 1 after the caught
     * exception.
     */
    public static int indexOfSeparator(String input,int startPos) {
        int index = -1;
        try {
            String substring = input.substring(startPos);
            for (int i = 0; i < substring.length(); i++) {
                if ((Character.isWhitespace(substring.charAt(i))) || (substring.charAt(i) == 160) || (substring.charAt(i) == 45) || (substring.charAt(i) == 8211)) {
                    index = i;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        index = index + startPos;
        return index;
    }

    /**
     * True for an optional sign, digits and at most one decimal point with a digit after it:
     * "1045", "-3.5" and ".5" pass, while "3.", "" and null fail.
     */
    public static boolean isNumeric(String input) {
        return (input != null) && input.matches("[-+]?\\d*\\.?\\d+");
    }

    public static String trimNonBreaking(String input) {
        return input.trim().replace("\u00A0", "");
    }



    /**
     * Sets vibration or vibrationPattern when a new vibration is due and records it. Due means the
     * instruction text changed, the distance grew past 1.25 times the smallest distance seen for
     * this instruction, or more than 180 s passed: with a minimum of 80 m, a reading of 110 m
     * exceeds 100 m and vibrates again. Preference values -1, 0 and 1 set a fixed vibration code,
     * 2 sets a direction pattern from the icon, any other value sets nothing. History is stored
     * only when something was set.
     */
    public static MapsNotification maybeVibrate(Context context, MapsNotification mapsNotification) {
        SharedPreferences prefs = NLService.prefs;
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // The preference is read on each call, so a changed setting applies to the next vibration.
        String vibDuration = prefs.getString("preferences_listpref_vibduration", "0");

        // With lastVibrationTime still 0 the elapsed time is the whole epoch time, far above 180
        // s.
        double elapsedMilliseconds = Calendar.getInstance().getTimeInMillis() - lastVibrationTime;
        float secondsSinceLastVibration = (float) (elapsedMilliseconds / 1000.0);

        // The minimum shrinks as the maneuver approaches and a new instruction restarts it from
        // the current distance; because this runs before the check below, a new instruction
        // compares against its own distance.
        if (lastVibrationInstruction.equals(mapsNotification.instruction)) {
            if (mapsNotification.distanceMeters < lastVibrationDistance) {
                lastVibrationDistance = mapsNotification.distanceMeters;
            }
        } else {
            lastVibrationDistance = mapsNotification.distanceMeters;
        }
        Log.i("VIBRATION:","preferences_listpref_vibration:"+vibDuration+"lastVibrationInstruction:"+lastVibrationInstruction+"  instruction:"+mapsNotification.instruction+"  distanceMeters:"+mapsNotification.distanceMeters+"  lastVibrationDistanceMeters:"+lastVibrationDistance+"  secondsSinceLastVibration:"+secondsSinceLastVibration);
        if ((!lastVibrationInstruction.equals(mapsNotification.instruction)) || ((lastVibrationDistance*1.25<mapsNotification.distanceMeters) || (secondsSinceLastVibration>180))) { //not the same instruction OR distance increse was more than 25% or enough seconds have passed
            if (vibDuration.equals("-1")) {
                Log.i("VIBRATION_ACTIVATE1:", vibDuration);
                mapsNotification.vibration = "0001";
                lastVibrationTime = Calendar.getInstance().getTimeInMillis();
            } else if (vibDuration.equals("0")) { //short
                Log.i("VIBRATION_ACTIVATE1:", vibDuration);
                mapsNotification.vibration = "0220";
                lastVibrationTime = Calendar.getInstance().getTimeInMillis();
            } else if (vibDuration.equals("1")) { //long
                Log.i("VIBRATION_ACTIVATE2:", vibDuration);
                mapsNotification.vibration = "0500";
                lastVibrationTime = Calendar.getInstance().getTimeInMillis();
            } else if (vibDuration.equals("2")) { //pattern
                // Pattern mode also needs 4.5 s since the last vibration, even when the
                // instruction changed.
                if (secondsSinceLastVibration>=4.5) {
                    Log.i("VIBRATION_ACTIVATE3:", vibDuration);
                    Bitmap inputIcon;
                    if (mapsNotification.originalIconCropped!=null) {
                        Log.i("VIBRATION:", "originalIconCropped:" + mapsNotification.originalIconCropped.getHeight());
                        inputIcon = mapsNotification.originalIconCropped; //original map size, resize and square are done here
                    } else {
                        Log.i("VIBRATION:","icon:"+mapsNotification.icon.getHeight());
                        inputIcon = mapsNotification.icon; //resized size instead, 16x16, resize and square is done again
                    }
                    // Padding to a 16 by 16 square gives the icon the size of the references; an
                    // icon whose padded square is smaller than 16 is not enlarged and then matches
                    // nothing, since imageDifference scores other sizes 1.0.
                    Bitmap inputIconResized = resizeIcon(inputIcon, 16, true);
                    // The first reference within 0.1 wins; once a pattern is set, the null checks
                    // skip all remaining comparisons, including the right and straight lists.
                    for (Bitmap iconLeft : leftIcons) {
                        if (mapsNotification.vibrationPattern == null) {
                            double difference = imageDifference(inputIconResized, iconLeft);
                            Log.i("VIBRATION:", "difference left:" + difference);
                            if (difference <= 0.1) {
                                mapsNotification.vibrationPattern = "L";
                            }
                        }
                    }
                    for (Bitmap iconRight : rightIcons) {
                        if (mapsNotification.vibrationPattern == null) {
                            double difference = imageDifference(inputIconResized, iconRight);
                            Log.i("VIBRATION:", "difference right:" + difference);
                            if (difference <= 0.1) {
                                mapsNotification.vibrationPattern = "R";
                            }
                        }
                    }
                    double headTowardsDifference = 1.0; //start assuming the images are totally different
                    if (mapsNotification.vibrationPattern ==null) { //eliminate head towards pictures for straight directions
                        Bitmap iconHeadTowards16standard = BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.head_towards_16));
                        headTowardsDifference = imageDifference(inputIconResized, iconHeadTowards16standard);
                        if (headTowardsDifference > 0.005) { //not a "head towards" instruction

                            for (Bitmap iconStraight : straightIcons) {
                                if (mapsNotification.vibrationPattern == null) {
                                    double difference = imageDifference(inputIconResized, iconStraight);
                                    Log.i("VIBRATION:", "difference straight:" + difference);
                                    if (difference <= 0.1) {
                                        mapsNotification.vibrationPattern = "S";
                                    }
                                }
                            }
                        }
                    }
                    // Anything unmatched defaults to "S" unless it matched head-towards; in that
                    // case no pattern is set, the history is not updated, and the next
                    // notification checks again.
                    if (mapsNotification.vibrationPattern ==null) {
                        if (headTowardsDifference > 0.005) { //instruction not matching with straight head towards
                            Log.i("VIBRATION:", "defaulting to straight");
                            mapsNotification.vibrationPattern = "S"; //default to straight
                        }
                    }
                }
            }
            // The history uses the current instruction and distance, and the time is stamped here
            // even for the fixed codes.
            if ((mapsNotification.vibrationPattern!=null) || (mapsNotification.vibration!=null)) {
                lastVibrationInstruction = mapsNotification.instruction;
                lastVibrationDistance = mapsNotification.distanceMeters;
                lastVibrationTime = Calendar.getInstance().getTimeInMillis();
            }
        }
        return mapsNotification;
    }

    /**
     * Speaks through NLService.voiceSynthesizer when voice output is enabled, the TTS language
     * status is LANG_COUNTRY_AVAILABLE, the notification is not rerouting, and WatchMessenger
     * reports maps present with a consumer or provider session active. Driving mode announces at
     * fixed points: at the start, when 1500 m or more away, between 27 and 17 s out, and between 8
     * and 3 s out. Public transport speaks the part before "·" whenever it changes. All speech
     * waits for nextSpeechTime.
     */
    public static MapsNotification maybeSpeak(Context context, MapsNotification mapsNotification) {
        try {
            SharedPreferences prefs = NLService.prefs;
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
            Boolean voiceOutputEnabled = prefs.getBoolean("preferences_checkbox_voiceoutput", false);
            Log.i("VOICE:", "preferences_checkbox_voiceoutput:" + voiceOutputEnabled + " VoiceOutput.languageSupported:" + VoiceSynthesizer.languageStatus + " mapsNotification.isRerouting:" + mapsNotification.isRerouting + " Message.isMapsPresent:" + WatchMessenger.mapsPresent);
            if (voiceOutputEnabled) {
                if ((VoiceSynthesizer.languageStatus == TextToSpeech.LANG_COUNTRY_AVAILABLE) && (!mapsNotification.isRerouting)) {
                    if ((WatchMessenger.mapsPresent) && ((WatchMessenger.consumerSessionActive) || (WatchMessenger.providerSessionActive))) {
                        Calendar.getInstance().getTimeInMillis();
                        // Change detection compares the full instruction in driving mode and only
                        // the part before the first "·" in public transport, matching what is
                        // stored in lastVoiceInstruction.
                        if ((((!mapsNotification.isPublicTransport) && (!lastVoiceInstruction.equals(mapsNotification.instruction))) || ((mapsNotification.isPublicTransport && (!lastVoiceInstruction.equals(mapsNotification.instruction.split("·")[0])))))) {
                            //State change occurred, reset the announcement steps
                            nearAnnounced = false;
                            midAnnounced = false;
                            closeAnnounced = false;
                            farAnnounced = false;
                            lastVoiceInstruction = (!mapsNotification.isPublicTransport) ? mapsNotification.instruction : mapsNotification.instruction.split("·")[0];
                        }

                        double secondsRemaining = instructionTracker.estimateSecondsRemaining();
                        Log.i("VOICE:", "secondsRemaining:" + secondsRemaining + " mapsNotification.distanceMeters:" + mapsNotification.distanceMeters + " file status: " + firstAnnounced + " " + nearAnnounced + " " + midAnnounced + " " + closeAnnounced);


                        // nextSpeechTime is checked once per call, so several announcements can be
                        // issued together, such as the opening and the far one on a first
                        // notification 2 km away.
                        if ((NLService.getInstance() != null) && (Calendar.getInstance().getTimeInMillis() > nextSpeechTime)) { //speak normally if there is time

                            if (!mapsNotification.isPublicTransport) {
                                // The opening announcement uses type 1, so the rounded distance is
                                // included unless it starts with "0".
                                if (!firstAnnounced) { //first announcement
                                    firstAnnounced = true;
                                    String speechString = "";
                                    String distanceString = "";
                                    // The first announcement for a distance uses unit labels from
                                    // the resource list, in the system of distanceUnit.
                                    distanceString = roundedDistanceText(context, mapsNotification.distanceMeters, mapsNotification.distanceUnit);
                                    speechString = buildSpeechString(context, mapsNotification, distanceString, 1);
                                    NLService.voiceSynthesizer.speakToFile(context, speechString, true);
                                    lastSpeechTime = Calendar.getInstance().getTimeInMillis();
                                    nextSpeechTime = lastSpeechTime + (long) (repeatIntervalSeconds * 1000.0);
                                }
                                // Type 0 gives "continue for" plus the rounded distance; since
                                // farAnnounced is reset on every instruction change, each
                                // instruction first seen 1500 m or more away gets this once.
                                if ((mapsNotification.distanceMeters >= 1500) && (!farAnnounced)) { //first time it's far
                                    farAnnounced = true;
                                    String speechString = "";
                                    String distanceString = "";
                                    distanceString = roundedDistanceText(context, mapsNotification.distanceMeters, mapsNotification.distanceUnit);
                                    speechString = buildSpeechString(context, mapsNotification, distanceString, 0);
                                    NLService.voiceSynthesizer.speakToFile(context, speechString, true);
                                    lastSpeechTime = Calendar.getInstance().getTimeInMillis();
                                    nextSpeechTime = lastSpeechTime + (long) (repeatIntervalSeconds * 1000.0);
                                }
                                //step 1 checks
                                if ((!midAnnounced && (secondsRemaining < 27.0) && (secondsRemaining >= 17.0))) { //warning distance reached and step 1 not already spoken
                                    // An estimate of 20 s falls in the window 17 <= s < 27 and
                                    // announces distance and direction; nearAnnounced is set along
                                    // with midAnnounced.
                                    nearAnnounced = true;
                                    midAnnounced = true;
                                    String speechString = "";
                                    String distanceString = "";
                                    distanceString = roundedDistanceText(context, mapsNotification.distanceMeters, mapsNotification.distanceUnit);
                                    speechString = buildSpeechString(context, mapsNotification, distanceString, 1);
                                    NLService.voiceSynthesizer.speakToFile(context, speechString, true);
                                    lastSpeechTime = Calendar.getInstance().getTimeInMillis();
                                    nextSpeechTime = lastSpeechTime + (long) (repeatIntervalSeconds * 1000.0);
                                }
                                //step 2 checks
                                if ((!closeAnnounced && (secondsRemaining >= 3.0) && (secondsRemaining <= 8.0))) { //imminent
                                    closeAnnounced = true;
                                    String speechString = "";
                                    String distanceString = "";
                                    // Type 2 passes no distance, so only the direction word, when
                                    // the text lacks one, and the instruction text are spoken.
                                    speechString = buildSpeechString(context, mapsNotification, distanceString, 2);
                                    NLService.voiceSynthesizer.speakToFile(context, speechString, true);
                                    lastSpeechTime = Calendar.getInstance().getTimeInMillis();
                                    nextSpeechTime = lastSpeechTime + (long) (repeatIntervalSeconds * 1000.0);
                                }
                            } else { //public transport
                                // With no previous instruction in WatchMessenger the first transit
                                // notification counts as changed. firstAnnounced and farAnnounced
                                // are set too, so a following driving-mode notification skips the
                                // opening announcement until resetVoiceFlags runs.
                                boolean instructionChanged = (WatchMessenger.lastInstruction == null);
                                if ((WatchMessenger.lastInstruction != null && WatchMessenger.lastInstruction.instruction != null && mapsNotification.isPublicTransport) &&
                                        (!(WatchMessenger.lastInstruction.instruction.split("·")[0]).equals(mapsNotification.instruction.split("·")[0]))) {
                                    instructionChanged = true;
                                }

                                if (instructionChanged) {
                                    firstAnnounced = true;
                                    farAnnounced = true;
                                    if (mapsNotification.instruction!=null) {
                                        String speechString = "";
                                        // Only the part before the first "·" is spoken, after
                                        // expanding abbreviations.
                                        speechString = mapsNotification.instruction.split("·")[0];
                                        speechString = replaceAbbreviations(speechString);
                                        NLService.voiceSynthesizer.speakToFile(context, speechString, true);
                                        lastSpeechTime = Calendar.getInstance().getTimeInMillis();
                                        nextSpeechTime = lastSpeechTime + (long) (repeatIntervalSeconds * 1000.0);
                                    }
                                }
                            }
                        } else {
                            Log.i("ERROR:", "NLService is NULL!");
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mapsNotification;
    }

    /**
     * Expands words found in the replacements map for speech. Each space-separated word is
     * stripped of , . ( ) / and lowercased for lookup; on a hit the stripped form is replaced
     * case-insensitively inside the original word, keeping its punctuation. If the map held "st"
     * for "Street", "St.," would become "Street.,". Words are rejoined with single spaces and the
     * trailing one removed, so an empty input returns an empty string.
     */
    public static String replaceAbbreviations(String input) {
        String[] words = input.split(" ");
        String replaceResult = "";
        for (String word : words) {
            String wordTemp = word;
            wordTemp = word.replace(",", "");
            wordTemp = wordTemp.replace(".", "");
            wordTemp = wordTemp.replace("(", "");
            wordTemp = wordTemp.replace(")", "");
            wordTemp = wordTemp.replace("/", "");
            String replacement = replacements.get(wordTemp.toLowerCase());
            if ((replacement != null)) {
                // The stripped word is used as a regular expression, so every case-insensitive
                // occurrence of it inside the original word is replaced.
                word = word.replaceAll("(?i)"+wordTemp.toLowerCase(),replacement);
                Log.i("VOICE:","replaced "+word+" by "+replacement);
            }
            replaceResult += word + " ";
        }
        if (replaceResult.length()>=1) replaceResult = replaceResult.substring(0,replaceResult.length()-1);
        return replaceResult;
    }

    /**
     * Builds the spoken sentence for an instruction. For types other than 0 it finds a direction
     * word by matching the icon against voiceIcons. It then checks whether the text already names
     * a direction by removing localized direction phrases and seeing whether anything changed. The
     * spoken text is the original instruction with the toward words removed and abbreviations
     * expanded; the icon's direction word is added only when the text names none. Type 0 gives
     * "continue for" plus distance, 1 adds "in" plus distance, 2 omits the distance, other types
     * give "".
     */
    public static String buildSpeechString(Context context, MapsNotification mapsNotification, String distance, int type) {
        String resultString = mapsNotification.instruction;
        boolean directionFound = false;

        // minimumDifference starts at 1.0, the score of a size mismatch, so only entries scoring
        // below 1.0 can become the closest; if all score 1.0 the voice_default word stays.
        double minimumDifference = 1.0; //start assuming the images are very different
        String exactMatchMeaning = context.getString(R.string.voice_default);
        String meaningOfEntryUsed = context.getString(R.string.voice_default);
        Log.i("VOICE:","generateSpeakingString type"+type+" mapsNotification.instruction"+mapsNotification.instruction+" "+distance);

        Bitmap iconUsed;
        Bitmap inputIconResized;
        if (mapsNotification.originalIconCropped != null) { //original map size, resize and square are done here
            iconUsed = mapsNotification.originalIconCropped;
        } else {
            iconUsed = mapsNotification.icon; //resized size instead, 16x16, resize and square is done again
        }
        // Padding and shrinking to 16 makes the icon comparable with the 16 by 16 voice
        // references.
        inputIconResized = resizeIcon(iconUsed, 16, true);

        if (type!=0) {

            String meaningFound = voiceIcons.get(inputIconResized); //test constant first
            if (meaningFound != null) {
                Log.i("VOICE:", "meaningFromGet:" + meaningFound);
                meaningOfEntryUsed = meaningFound;
            } else {
                // Scan in insertion order: equal scores keep the earlier entry because the closest
                // test is strict, and the closest entry is used however far off it is, as long as
                // it scored below 1.0.
                for (Map.Entry<Bitmap, String> entry : voiceIcons.entrySet()) {
                    String meaningOfEntryLocal = entry.getValue();
                    Bitmap iconLoadedEntry = entry.getKey();
                    // exactMatchMeaning changes only on a near-exact match, which stops further
                    // comparisons. Until then, the closest icon seen so far is kept.
                    if (exactMatchMeaning.equals(context.getString(R.string.voice_default))) { //not already found
                        double differenceLocal = imageDifference(inputIconResized, iconLoadedEntry);
                        Log.i("VOICE:", "difference:" + differenceLocal + " meaningOfEntry:" + meaningOfEntryLocal);
                        if (differenceLocal <= 0.005) { //found same direction
                            meaningOfEntryUsed = meaningOfEntryLocal;
                            exactMatchMeaning = meaningOfEntryLocal; //stops the search
                        }
                        if (differenceLocal < minimumDifference) { //otherwise use the closest icon
                            meaningOfEntryUsed = meaningOfEntryLocal;
                            minimumDifference = differenceLocal;
                        }
                    }
                }
            }
        }

        // All removals are case-insensitive regular expressions built from localized strings, so a
        // localized phrase containing regex characters is read as a pattern.
        String textToRemove = "(?i)"+context.getString(R.string.instruction_continue_straight); //(?i) ignores the case of the characters
        resultString = resultString.replaceAll(textToRemove, "");

        //remove directions
        textToRemove = "(?i)"+context.getString(R.string.instruction_turn_left);
        resultString = resultString.replaceAll(textToRemove, "");
        textToRemove = "(?i)"+context.getString(R.string.instruction_slight_left);
        resultString = resultString.replaceAll(textToRemove, "");
        textToRemove = "(?i)"+context.getString(R.string.instruction_sharp_left);
        resultString = resultString.replaceAll(textToRemove, "");
        textToRemove = "(?i)"+context.getString(R.string.instruction_turn_right);
        resultString = resultString.replaceAll(textToRemove, "");
        textToRemove = "(?i)"+context.getString(R.string.instruction_slight_right);
        resultString = resultString.replaceAll(textToRemove, "");
        textToRemove = "(?i)"+context.getString(R.string.instruction_sharp_right);
        resultString = resultString.replaceAll(textToRemove, "");
        textToRemove = "(?i)"+context.getString(R.string.instruction_head_north);
        resultString = resultString.replaceAll(textToRemove, "");
        textToRemove = "(?i)"+context.getString(R.string.instruction_head_northeast);
        resultString = resultString.replaceAll(textToRemove, "");
        textToRemove = "(?i)"+context.getString(R.string.instruction_head_east);
        resultString = resultString.replaceAll(textToRemove, "");
        textToRemove = "(?i)"+context.getString(R.string.instruction_head_southeast);
        resultString = resultString.replaceAll(textToRemove, "");
        textToRemove = "(?i)"+context.getString(R.string.instruction_head_south);
        resultString = resultString.replaceAll(textToRemove, "");
        textToRemove = "(?i)"+context.getString(R.string.instruction_head_southwest);
        resultString = resultString.replaceAll(textToRemove, "");
        textToRemove = "(?i)"+context.getString(R.string.instruction_head_west);
        resultString = resultString.replaceAll(textToRemove, "");
        textToRemove = "(?i)"+context.getString(R.string.instruction_head_northwest);
        resultString = resultString.replaceAll(textToRemove, "");
        textToRemove = "(?i)"+context.getString(R.string.instruction_uturn);
        resultString = resultString.replaceAll(textToRemove, "");

        resultString = resultString.trim();
        // directionFound is true when the stripped and trimmed text differs from the instruction,
        // that is when at least one direction phrase matched.
        if (!mapsNotification.instruction.equals(resultString)) directionFound = true;

        textToRemove = "(?i)"+context.getString(R.string.instruction_towards);
        // Starts again from the original instruction: the direction phrases removed above served
        // only detection and stay in the spoken text. instruction_towards is removed before
        // instruction_toward so that, when the longer word contains the shorter, no leftover
        // letters remain.
        resultString = mapsNotification.instruction.replaceAll(textToRemove, "");

        resultString = resultString.replaceAll("(?i)"+context.getString(R.string.instruction_toward),""); //also remove "toward" from the text

        resultString = replaceAbbreviations(resultString);


        // Example for type 1 with distance "200 m", an instruction naming no direction and a
        // left-turn icon: voice_in, "200 m", the voice_normal_left word, then the instruction
        // text.
        if (type==0) {
            resultString = context.getString(R.string.voice_continue_for)+" "+distance;
        } else if (type==1) {
            // A distance starting with "0", such as "0 m" for under 5 m, is not spoken; the
            // direction word alone is then prefixed when the text names none.
            if ((distance!=null) && (distance.length()>0) && (!distance.substring(0,1).equals("0"))) {
                if (!directionFound) {
                    resultString = context.getString(R.string.voice_in) + " " + distance + " " + meaningOfEntryUsed + " " + resultString;
                } else {
                    resultString = context.getString(R.string.voice_in) + " " + distance + " " + resultString;
                }
            } else if (!directionFound) {
                resultString = meaningOfEntryUsed + " " + resultString;
            }
        } else if (type==2) {
            if (!directionFound) {
                resultString = meaningOfEntryUsed + " " + resultString;
            }
        } else {
            resultString = "";
        }

        return resultString;
    }

    /**
     * Rounds meters for speech and appends a localized unit label. Metric (unitId 0 or 3): up to
     * 300 m to the nearest 10, so 247 becomes 250; up to 1000 m to the nearest 50, so 640 becomes
     * 650; above that kilometers with one decimal, so 2340 becomes 2.3 in a locale with a decimal
     * point. Every other unitId, yards included, uses miles with one decimal from 0.1 mi, else
     * feet to the nearest 50. Rounding adds half a step and truncates with int division.
     */
    public static String roundedDistanceText(Context context, double distanceMeters, int unitId) {
        String distance = "";

        String distanceUnitString = context.getResources().getString(R.string.distance_units).toLowerCase(); //database of distance units translations + english as base string
        String distanceUnits[] = (distanceUnitString).toLowerCase().split("/");

        // Unlike findDistanceUnit, this splits only the resource list, without the English suffix.
        // unitId picks metric or imperial; the spoken label is the one of the unit the distance is
        // given in below (0=km 1=mi 2=ft 3=m).
        String unitLabel;
        if ((unitId==0) || (unitId==3)) { //metric units
            if (distanceMeters<=300) {
                distanceMeters = ((int)distanceMeters+5)/10*10;
                distance = ""+(int)Math.round(distanceMeters);
            }  else if (distanceMeters<=1000) {
                distanceMeters = ((int)distanceMeters+25)/50*50;
                distance = ""+(int)Math.round(distanceMeters);
            } else {
                double distanceKilometers = distanceMeters/1000.0;
                DecimalFormat f = new DecimalFormat("#.#");
                distance = ""+f.format(distanceKilometers);
            }
            // The label follows the rounded value, so 990 m, rounded to 1000, is still spoken in
            // meters as "1000".
            unitLabel = trimNonBreaking(distanceUnits[(distanceMeters<=1000) ? 3 : 0]);
        } else { //miles or feet
            // Example: 80 m is about 0.0497 mi, below 0.1, so it becomes 262 ft and then 250 after
            // rounding to 50.
            double distanceMiles = distanceMeters/1609.34;
            double distanceFeet = distanceMeters/0.3048;
            if (distanceMiles>=0.1) {
                DecimalFormat f = new DecimalFormat("#.#");
                distance = f.format(distanceMiles);
            } else {
                distanceFeet = ((int)distanceFeet+25)/50*50;
                distance = ""+(int)Math.round(distanceFeet);
            }
            unitLabel = trimNonBreaking(distanceUnits[(distanceMiles>=0.1) ? 1 : 2]);
        }
        distance = distance+" "+unitLabel;
        Log.i("VOICE:","getDistanceRounded  distanceMeters:"+distanceMeters+" distance:"+distance);
        return distance;
    }

    /**
     * Rebuilds voiceIcons from the bundled 16 by 16 raw icons, each paired with its localized
     * spoken direction word. Current and "_old" icon styles map to the same words, so either style
     * is recognized. Each key is a separately decoded Bitmap, so entries sharing a meaning
     * coexist. Clearing first keeps repeated calls from doubling the entries.
     */
    public static void loadVoiceIcons(Context context) {
        voiceIcons.clear();
        //Normal map icons
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.continue_16)),                context.getString(R.string.voice_continue));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.head_towards_16)),           context.getString(R.string.voice_head_towards));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.merge_16)),                  context.getString(R.string.voice_merge));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.normal_left_16)),            context.getString(R.string.voice_normal_left));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.slight_left_16)),            context.getString(R.string.voice_slight_left));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.sharp_left_16)),             context.getString(R.string.voice_sharp_left));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left1_16)),             context.getString(R.string.voice_exit_left1));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left2_16)),             context.getString(R.string.voice_exit_left2));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left3_16)),             context.getString(R.string.voice_exit_left3));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.normal_right_16)),           context.getString(R.string.voice_normal_right));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.slight_right_16)),           context.getString(R.string.voice_slight_right));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.sharp_right_16)),            context.getString(R.string.voice_sharp_right));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right1_16)),            context.getString(R.string.voice_exit_right1));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right2_16)),            context.getString(R.string.voice_exit_right2));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right3_16)),            context.getString(R.string.voice_exit_right3));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.uturn_left_16)),             context.getString(R.string.voice_uturn_left));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.uturn_right_16)),            context.getString(R.string.voice_uturn_right));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_16)),             context.getString(R.string.voice_destination));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_left_16)),        context.getString(R.string.voice_destination_left));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_right_16)),       context.getString(R.string.voice_destination_right));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_left1_16)),         context.getString(R.string.voice_roundabout_left1));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_left2_16)),         context.getString(R.string.voice_roundabout_left2));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_slight_left_16)),  context.getString(R.string.voice_roundabout_slight_left));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_sharp_left_16)),   context.getString(R.string.voice_roundabout_sharp_left));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_right1_16)),        context.getString(R.string.voice_roundabout_right1));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_right2_16)),        context.getString(R.string.voice_roundabout_right2));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_slight_right_16)), context.getString(R.string.voice_roundabout_slight_right));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_sharp_right_16)),  context.getString(R.string.voice_roundabout_sharp_right));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_straight1_16)), context.getString(R.string.voice_roundabout_straight1));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_straight2_16)), context.getString(R.string.voice_roundabout_straight2));
        // The two roundabout-entry icons map to an empty word, so a match adds nothing before the
        // instruction text; in buildSpeechString an empty meaning found within 0.005 also ends the
        // exact-match search.
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_enter_left_16)),  "");
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_enter_right_16)), "");
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_turn_around1_16)), context.getString(R.string.voice_roundabout_turn_around));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_turn_around2_16)), context.getString(R.string.voice_roundabout_turn_around));
        //Old map icons
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.continue_16_old)),                context.getString(R.string.voice_continue));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.head_towards_16_old)),           context.getString(R.string.voice_head_towards));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.merge_16_old)),                  context.getString(R.string.voice_merge));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.normal_left_16_old)),            context.getString(R.string.voice_normal_left));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.slight_left_16_old)),            context.getString(R.string.voice_slight_left));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.sharp_left_16_old)),             context.getString(R.string.voice_sharp_left));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left1_16_old)),             context.getString(R.string.voice_exit_left1));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left2_16_old)),             context.getString(R.string.voice_exit_left2));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_left3_16_old)),             context.getString(R.string.voice_exit_left3));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.normal_right_16_old)),           context.getString(R.string.voice_normal_right));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.slight_right_16_old)),           context.getString(R.string.voice_slight_right));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.sharp_right_16_old)),            context.getString(R.string.voice_sharp_right));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right1_16_old)),            context.getString(R.string.voice_exit_right1));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right2_16_old)),            context.getString(R.string.voice_exit_right2));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.exit_right3_16_old)),            context.getString(R.string.voice_exit_right3));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.uturn_left_16_old)),             context.getString(R.string.voice_uturn_left));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.uturn_right_16_old)),            context.getString(R.string.voice_uturn_right));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_16_old)),             context.getString(R.string.voice_destination));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_left_16_old)),        context.getString(R.string.voice_destination_left));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.destination_right_16_old)),        context.getString(R.string.voice_destination_right));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.ferry_16_old)),        context.getString(R.string.voice_ferry));

        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_left1_16_old)),         context.getString(R.string.voice_roundabout_left1));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_left2_16_old)),         context.getString(R.string.voice_roundabout_left2));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_slight_left_16_old)),  context.getString(R.string.voice_roundabout_slight_left));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_sharp_left_16_old)),   context.getString(R.string.voice_roundabout_sharp_left));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_right1_16_old)),        context.getString(R.string.voice_roundabout_right1));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_right2_16_old)),        context.getString(R.string.voice_roundabout_right2));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_slight_right_16_old)), context.getString(R.string.voice_roundabout_slight_right));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_sharp_right_16_old)),  context.getString(R.string.voice_roundabout_sharp_right));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_straight1_16_old)), context.getString(R.string.voice_roundabout_straight1));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_straight2_16_old)), context.getString(R.string.voice_roundabout_straight2));
        voiceIcons.put(BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.roundabout_turn_around_16_old)), context.getString(R.string.voice_roundabout_turn_around));

    }

}
