/*
 * Static Android package names for a set of navigation apps, plus a shared list that starts empty.
 * All fields are public and non-final, so any code can change them.
 */
package calvovio.app.gears3navigation;

import java.util.ArrayList;
import java.util.List;

public class MapsPackages {
    public static String googleMapsPackage="com.google.android.apps.maps";
    public static String googleMapsLitePackage="com.google.android.apps.navlite";
    public static String googleMapsGmmPackage="com.google.android.apps.gmm.qp";

    public static String hereMapsPackage="com.here.app.maps";
    public static String sygicPackage="com.sygic.aura";

    public static String geoveloPackage="fr.geovelo";
    public static String locusMapPackage="menion.android.locus";
    public static String osmandPackage="net.osmand";

    public static String calimotoPackage = "com.calimoto.calimoto";


    /**
     * Starts empty, and nothing in this class fills it.
     */
    public static List<String> navigationPackages = new ArrayList<String>();
}
