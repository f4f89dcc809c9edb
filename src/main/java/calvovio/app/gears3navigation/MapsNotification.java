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
    public boolean ready = false;
    public long timestamp;
    public boolean visible;
    public int turnType;
    public double distance;
    public double latitude;
    public double longitude;
    public java.util.HashMap<String, String> extras;

}
