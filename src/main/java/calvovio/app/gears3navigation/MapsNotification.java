/*
 * Mutable holder for navigation data: text fields, bitmaps, distances as both display strings and
 * metres, coordinates, and a map of extra string values. It has no behaviour of its own; the code
 * that fills it and the code that reads it share the public fields directly.
 */
package calvovio.app.gears3navigation;

import android.graphics.Bitmap;

import java.util.HashMap;

public class MapsNotification {
    public String title;
    public String subtitle;
    public String notes;
    public String instruction;
    public String nextInstruction;
    public String imageUrl;
    public String eta;
    public String destination;
    public String streetName;
    public Bitmap icon;
    public Bitmap mapImage;
    public String origin;
    /**
     * Starts false, and nothing in this class sets it.
     */
    public boolean ready = false;
    public long timestamp;
    public boolean visible;
    public int turnType;
    public String distance;
    public Bitmap originalIconCropped;
    public boolean isPublicTransport;
    public boolean isRerouting;
    public double distanceMeters;
    public int distanceUnit;
    public String distanceRemaining;
    public double distanceRemainingMeters;
    public double distanceRemainingMetersSlot;
    public String timeRemaining;
    public String transitInfo;
    public String vibration;
    public String vibrationPattern;
    public double latitude;
    public double longitude;
    /**
     * Null until some other code assigns it.
     */
    public java.util.HashMap<String, String> extras;

}
