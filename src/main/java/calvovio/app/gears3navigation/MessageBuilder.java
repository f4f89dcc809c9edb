/*
 * Builds the HTML for a watch navigation screen and returns the whole page plus each of its pieces
 * in a map keyed by name. A single static method reads display options from shared preferences and
 * screen sizes from static fields of WatchSettingsManager. It first counts the bottom-bar rows,
 * then derives margins, widths and the height left for the instruction text. It then builds each
 * div in order: icon, distance, instruction, speed, ETA and clock. Icons are embedded as base64
 * PNG data URIs, tinted when a text colour is stored.
 */
package calvovio.app.gears3navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;

import java.util.HashMap;

/**
 * Has no instance state; the only members are the static builder and the embedded fallback ETA
 * icon markup.
 */
public class MessageBuilder {
    /**
     * Every fragment is built from the arguments, the preferences and WatchSettingsManager statics
     * read at call time, so two calls with the same inputs can still differ if those statics
     * change. The narrative and eta parameters are reassigned locally (debug suffix, truncation,
     * am/pm shortening); the caller's strings are not touched. A null narrative would fail at the
     * first contains call, so callers must pass a non-null one.
     */
    public static HashMap<String, String> buildMessages(final Context context, final Bitmap iconBitmap, final String distance, String narrative, String eta, final String etaTime, final String etaDistance, final String etaExtra, final String speed) {
        final HashMap<String, String> messages = new HashMap<String, String>();
        if(narrative.contains("Route")) {
            narrative = narrative;
        }
        // Uses the service's preferences when that static is set, otherwise the default
        // preferences for the given context, so the method also works when the service is not
        // running.
        SharedPreferences prefs;
        if( NLService.prefs != null ) {
            prefs = NLService.prefs;
        } else {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Defaults matter on first run: the clock is shown and the ETA mode is "eta_time" until
        // the user changes them; speed, debug and street-first start off.
        final boolean clockEnabled = prefs.getBoolean("preferences_checkbox_clock", true);
        final String etaMode = prefs.getString("preferences_listpref_eta", "eta_time");
        final boolean speedEnabled = prefs.getBoolean("preferences_checkbox_speed", false);

        final boolean debugEnabled = prefs.getBoolean("preferences_checkbox_debug", false);
        final boolean streetFirst = prefs.getBoolean("preferences_checkbox_streetfirst", false);

        // With debug on, the screen geometry, app version and last watch event are appended to the
        // instruction text itself, so they go through the same truncation, escaping and descender
        // check as a real instruction.
        if (debugEnabled) {
            narrative = narrative + "::" + WatchSettingsManager.watchHeight + "::" + WatchSettingsManager.watchWidth + "::" + WatchSettingsManager.displayIsCircular + "::" + WatchSettingsManager.watchAppVersion + "::" +
                    WatchSettingsManager.lastWatchEvent + "DEBUG";
        }

        // Read from resources but not used anywhere below in this method.
        String arrival = context.getResources().getString(R.string.arrival);
        // Counts the rows in the bottom bar (ETA, speed, clock), so it ranges 0..3. The
        // compact square layout later forces it to 1, and every height and margin below depends on
        // it.
        int bottomRowCount = 0;
        // Starts as the full watch width; only the round-screen branch narrows it, and it then
        // sets the table width of the instruction and, in street-first mode, of the distance div.
        int width = WatchSettingsManager.watchWidth;

        // An ETA row counts whenever the mode is not "false" and eta has text, even if the chosen
        // mode later shows little of it.
        if (!etaMode.equals("false") && eta != null && !eta.isEmpty()) {
            bottomRowCount++;
        }

        // Withdraws the ETA row in "time_distance" mode when time, distance and extra are all
        // null. In that case dispTxt below stays empty and only the hidden ETA placeholder is
        // emitted, so no row should be reserved for it.
        if (etaMode.equals("time_distance") && (etaTime == null & etaDistance == null)) {
            if (etaExtra == null && eta != null && !eta.isEmpty()) {
                bottomRowCount--;
            }
        }

        if (speedEnabled && speed != null && !speed.isEmpty()) {
            bottomRowCount = bottomRowCount + 1;
        }

        if (clockEnabled) {
            bottomRowCount = bottomRowCount + 1;
        }

        // compact layout on wide square screens: shorter am/pm and a single bottom row
        boolean sharedBottomRow = false;
        // The compact row only applies to square screens (displayIsCircular == 0) at least 320 px
        // wide with two or more rows. For example " 10:05 am" becomes " 10:05a." so that two or
        // three items fit side by side.
        if (bottomRowCount >= 2 && WatchSettingsManager.displayIsCircular == 0 && WatchSettingsManager.watchWidth >= 320) {
            if (eta != null) {
                eta = eta.replace(" am", "a.");
                eta = eta.replace(" pm", "p.");
            }
            sharedBottomRow = true;
        }
        // sharedBottomRow is only set when the count is already at least 2, so this always
        // collapses it to 1 for the height calculation.
        if (sharedBottomRow && bottomRowCount > 1) {
            bottomRowCount = 1;
        }
        // On square screens both stay 0 and width keeps the full watch width. Only round screens
        // inset the content away from the curved edge.
        int startMargin = 0;
        int topMargin = 0;
        // Example for a 360 px round watch with at most one bottom row: topMargin = (int)(360 ×
        // .03055) = 10, startMargin = 54, width = (int)(360 × .70) = 252. With two or three rows
        // the inset drops to 36 and the width grows to 288. The start margin is taken from the
        // height, which is equal to the width on a round display.
        if (WatchSettingsManager.displayIsCircular == 1) { //round device
            if( bottomRowCount <= 1 ) {
                topMargin = (int) ((double) WatchSettingsManager.watchHeight * .03055);

                startMargin = (int) (WatchSettingsManager.watchHeight * .15);
                width = (int) ((double) WatchSettingsManager.watchWidth * .70);
            } else {
                topMargin = (int) ((double) WatchSettingsManager.watchHeight * .03055);
                startMargin = (int) (WatchSettingsManager.watchHeight * .10);
                width = (int) ((double) WatchSettingsManager.watchWidth * .80);
            }
        }

        // shorten the instruction when there is not enough room for it
        if (WatchSettingsManager.displayIsCircular == 1 && bottomRowCount == 3 && distance != null && !distance.isEmpty() && narrative.length() >= 26) {
            // A 30-character instruction keeps its first 24 characters, passes them through
            // trimNonBreaking, then gains "..."; instructions of 25 characters or fewer are left
            // alone.
            narrative = MapsNotificationReader.trimNonBreaking(narrative.substring(0, 24)) + "...";
        }

        // Each fragment is built separately because the returned map exposes each one on its own
        // as well as joined into "main". battery is never filled here, so it is always empty.
        String pre = "";
        String battery = "";
        String icon = "";
        String iconBase64 = "";
        String distanceDiv = "";
        String instruction = "";
        String speedDiv = "";
        // Hidden zero-height placeholder kept as the fallback: if no ETA branch below replaces it,
        // the div with id "eta" still exists but takes no space.
        String etaDiv = "<div id=\"eta\" style=\"visibility:hidden;height:0px;\"></div>";
        String clockDiv = "";
        String post = "";
        String textWrap = WatchSettingsManager.textWrapStyle ;

        // ICON generation
        Bitmap myIcon = iconBitmap;
        // The original bitmap is resized to navIconSize before encoding. myIcon stays null when no
        // bitmap is given, and that null later both removes the icon height and switches to the
        // hidden icon div.
        if (iconBitmap != null) {
            myIcon = MapsNotificationReader.resizeIcon(iconBitmap, WatchSettingsManager.navIconSize, true);
            // -1 means no text colour is set. Because opaque white is also -1 as an int, a stored
            // white takes the untinted path too.
            Integer color = prefs.getInt("colortext", -1);
            if(color == -1) {
                iconBase64 = MapsNotificationReader.bitmapToBase64(myIcon, Bitmap.CompressFormat.PNG, 100);
            } else {
                Paint p = new Paint();

                // Draws the icon onto a fresh ARGB_8888 bitmap through an SRC_ATOP colour filter.
                // With an opaque colour, every visible pixel takes that colour while the icon's
                // alpha outline is kept.
                Bitmap bitmap = Bitmap.createBitmap(myIcon.getWidth(), myIcon.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);

                p.setColorFilter(new PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP));
                c.drawBitmap(myIcon, 0, 0, p);

                iconBase64 = MapsNotificationReader.bitmapToBase64(bitmap, Bitmap.CompressFormat.PNG, 100);
            }
        }
        // Negative bottom margins pull the bottom rows closer together. Round screens with three
        // rows tighten to -4 px, and the clock on round screens uses -1. The shared-row block
        // further down resets both to -1.
        int clockBottomMargin = -2;
        int btmMargin = -2;
        if (WatchSettingsManager.displayIsCircular == 0) {
            btmMargin = -2;
            clockBottomMargin = -2;
        } else {
            btmMargin = -2;
            if (bottomRowCount == 3) {
                btmMargin = -4;
            }
            clockBottomMargin = -1;
        }

        boolean descender = false;

        // Any character from this set marks the instruction as having letters that hang below the
        // baseline (Latin gjpqy plus the escaped non-Latin letters). Only text without them gets
        // the extra top padding below.
        if( narrative.matches(".*[gjpqy\u0443\u0444\u0446\u0447\u0449\u03b2\u03b3\u03b6\u03b7\u03bc\u03be\u03c1\u03c2\u03c6\u03c7\u03c8\u05da\u05e2\u05b4\u05d1\u05b0\u05e8\u05b4\u05df\u05e7\u05e5\u05e3].*") ) {
            descender = true;
        }

        int totVPadding = 0;

        //remaining area heights
        int remainingHeight = WatchSettingsManager.watchHeight;

        // The extra 4 px allows for spacing around the icon image on top of its nominal size.
        if( myIcon != null ) {
            remainingHeight -= WatchSettingsManager.navIconSize + 4;
        }

        if( WatchSettingsManager.displayIsCircular == 1 ) {
            remainingHeight -= (int) ((double) WatchSettingsManager.watchHeight * .03055);
        }

        if (!(distance == null || distance.isEmpty())) {
            remainingHeight -= WatchSettingsManager.distanceHeight + WatchSettingsManager.distanceBottomMargin;
        }

        int rowHeight = 0;

        // Round screens reserve one row's height even when no bottom row is shown, keeping text
        // off the curved bottom edge. With three rows each row is 1 px shorter. Example with
        // bottomRowHeight 30 and three rows: (30 − 4 − 1) × 3 = 75 px removed.
        if (WatchSettingsManager.displayIsCircular != 0) {
            if (bottomRowCount == 0){
                rowHeight = WatchSettingsManager.bottomRowHeight + btmMargin;
                remainingHeight -= rowHeight;
            } else if( bottomRowCount == 3) { //this one is a bit tight
                rowHeight = WatchSettingsManager.bottomRowHeight + btmMargin - 1;
                remainingHeight -= rowHeight * bottomRowCount;
            } else {
                rowHeight = WatchSettingsManager.bottomRowHeight + btmMargin;
                remainingHeight -= rowHeight * bottomRowCount;
            }
        } else {
            rowHeight = WatchSettingsManager.bottomRowHeight + btmMargin;
            remainingHeight -= rowHeight * bottomRowCount;
        }

        // Example: a 360 px screen with no descenders gives 360 / 70 = 5 px of top padding; with
        // descenders it stays 0.
        if( !descender ) {
            totVPadding = (int)((double) WatchSettingsManager.watchHeight / 70);
        }

        // Round screens without an icon get a larger 6% top gap instead (21 px at 360 px height),
        // overriding the descender-based padding.
        if( myIcon == null && WatchSettingsManager.displayIsCircular == 1) {
            totVPadding = (int) ((double) WatchSettingsManager.watchHeight * .06);
        }

        String heightText;
        // Worked example on a 360 px round screen with navIconSize 60, distanceHeight 40,
        // distanceBottomMargin 2, bottomRowHeight 30 and two rows: 360 − 64 − 10 − 42 − 2 × 28 =
        // 188. Minus 5 px of padding, that leaves 183.
        int heightNavtext = remainingHeight - totVPadding;

        // When the budget runs out (zero or negative), a marker string is logged and written into
        // the height style instead of a number.
        if (heightNavtext > 0) {
            heightText = Integer.toString(heightNavtext);
        } else {
            Log.i("ERROR HEIGHTNAVTEXT", "Device.watchResoultionHeight" + WatchSettingsManager.watchHeight);
            heightText = "###HEIGHTNAVTEXT###";
        }


        // Distances of seven or more characters get the "varHeightDist" class; shorter or missing
        // ones get an empty class.
        String varHeightDist = "";
        if (!(distance == null || distance.length() < 7))
            varHeightDist = "varHeightDist";

        String bottomItemWidth = "100%";
        String speedFloat = "";
        String etaFloat = "";
        String clockFloat = "";

        // In the compact layout, later blocks override earlier ones, so the final widths and
        // floats depend on which items are present. ETA and clock give 50% each; speed and ETA
        // give 50% each; speed and clock give 50% each; all three give 33.3%, with clock floated
        // right. An item that is absent keeps an empty float.
        if (sharedBottomRow) {
            if (etaMode.equals("false") || eta == null || eta.isEmpty() || !clockEnabled) {
                ;
            } else {
                bottomItemWidth = "50%";
                clockFloat = "float:right;";
                etaFloat = "float:left;";
            }

            if (speedEnabled && speed != null && !speed.isEmpty() && !etaMode.equals("false") && eta != null && !eta.isEmpty()) {
                bottomItemWidth = "50%";
                etaFloat = "float:right;";
                speedFloat = "float:left;";
            }

            if (speedEnabled && speed != null && !speed.isEmpty() && clockEnabled) {
                bottomItemWidth = "50%";
                clockFloat = "float:right;";
                speedFloat = "float:left;";
            }

            if (speedEnabled && speed != null && !speed.isEmpty() && !etaMode.equals("false") && eta != null && !eta.isEmpty() && clockEnabled) {
                bottomItemWidth = "33.3%";
                clockFloat = "float:right;";
                speedFloat = "float:left;";
                etaFloat = "float:left;";
            }
            // In the shared row every item sits on one line, so the bottom margins are reset to -1
            // whatever the screen shape chose earlier.
            btmMargin = -1;
            clockBottomMargin = -1;
        }

        // The stored background colour is masked to its low 24 bits and printed as six hex digits,
        // so alpha is dropped. The default Color.BLACK becomes "#000000".
        String backgroundColor = "#" + String.format("%06X", (0xFFFFFF & prefs.getInt("colorbg", Color.BLACK)));
        // Opens the page container at the exact watch size with overflow hidden, so anything the
        // height budget misjudges is clipped rather than scrolled. It is closed by the second div
        // in post.
        pre =
                "<div class=\"ui-page ui-page-active\" id=\"main\" " +
                        "style=\"background:" + backgroundColor + ";" +
                        "width:" + WatchSettingsManager.watchWidth + "px;" +
                        "text-align:center;" +
                        "overflow:hidden;" +
                        "height:" + WatchSettingsManager.watchHeight + "px;" +
                        "\">";



        // topMargin is non-zero only on round screens, where it pushes the icon below the curved
        // top edge.
        if (myIcon != null) {
            icon = "<div id=\"icon\"" +
                    "style=\"" +
                    "text-align:center;" +
                    "margin-top:" + topMargin + "px;" +
                    "\">";

            icon += "<img id=\"navIcon\"" +
                    "src=\"data:image/png;base64," + iconBase64 + "\"" +
                    "height=\"" + WatchSettingsManager.navIconSize + "\"" +
                    "width=" + WatchSettingsManager.navIconSize + "/>";

            icon += "</div>";
        } else {
            // Hidden zero-height placeholder, so the div with id "icon" always exists whether or
            // not an icon was given.
            icon = "<div id=\"icon\" style=\"visibility:hidden;height:0px;\"></div>";
        }

        if (distance != null && !distance.isEmpty()) {
            // The default layout spans the full watch width. Street-first mode uses the inset
            // width and start margin computed for round screens instead.
            if(!streetFirst) {
                distanceDiv =
                        "<div id=\"distance\" class=\"" + varHeightDist + "\"" +
                                "style=\"" +
                                "width:" + WatchSettingsManager.watchWidth + "px;" +
                                "height:" + WatchSettingsManager.distanceHeight + "px;" +
                                "font-size:" + WatchSettingsManager.distanceFontSize + "px;" +
                                "text-align:center;" +
                                "margin-top:-1px;" +
                                "margin-bottom:" + WatchSettingsManager.distanceBottomMargin + "px;" +
                                "\">" +
                                "<b><span>" + Html.escapeHtml(distance) + "</span></b>" +
                                "</div>";
            } else {
                distanceDiv =
                        "<div id=\"distance\" class=\"" + varHeightDist + "\"" +
                                "style=\"" +
                                "width:" + width +"px;" +
                                "height:" + WatchSettingsManager.distanceHeight + "px;" +
                                "font-size:" + WatchSettingsManager.distanceFontSize + "px;" +
                                "text-align:center;" +
                                "margin-top:-1px;" +
                                "margin-bottom:" + WatchSettingsManager.distanceBottomMargin + "px;" +
                                "margin-left:" + startMargin + "px;" +
                                "justify-content:center;" +
                                "\">" +
                                "<b><span>" + Html.escapeHtml(distance) + "</span></b>" +
                                "</div>";
            }
        } else {
            // Zero-height and hidden, so the height budget above, which skips the distance when it
            // is empty, stays consistent with what is drawn.
            distanceDiv = "<div id=\"distance\" class=\"variableheight\" style=\"visibility:hidden;height:0px;\"></div>";
        }


        int instrMargin = 0;

        // The fixed-layout table with a cell of exactly heightText pixels and
        // vertical-align:middle centres the instruction in the space left by the budget. The text
        // is escaped, so markup in the instruction shows as literal characters.
        if (!streetFirst) {
            instruction += "<div id=\"instruction\"" +
                    "style=\"" +
                    "margin-left:" + startMargin + "px;" +
                    "text-align:center;" +
                    "justify-content:center;" +
                    "margin-top:" + totVPadding + "px;" +
                    "\">" +
                    "<table style=\"" +
                    "width:" + width + "px;" +
                    "border-spacing:" + instrMargin + ";" +
                    "border-collapse:collapse;" +
                    "table-layout:fixed;" +
                    "\">" +
                    "<tr>" +
                    "<td class=\"variableheight\" style=\"" +
                    "padding:0;" +
                    "margin:0;" +
                    "vertical-align:middle;" +
                    "height:" + heightText + "px;" +
                    "word-wrap:" + textWrap + ";" +
                    "\">" +
                    "<span>" + Html.escapeHtml(narrative) + "</span>" +
                    "</td>" +
                    "</tr>" +
                    "</table>" +
                    "</div>";
        } else {
            // Street-first variant: no left margin and a full-width table, since the instruction
            // comes first in the page and is not inset.
            instruction += "<div id=\"instruction\"" +
                    "style=\"" +
                    "margin-left:" + 0 + "px;" +
                    "text-align:center;" +
                    "justify-content:center;" +
                    "margin-top:" + totVPadding + "px;" +
                    "\">" +
                    "<table style=\"" +
                    "width:" + WatchSettingsManager.watchWidth + "px;" +
                    "border-spacing:" + instrMargin + ";" +
                    "border-collapse:collapse;" +
                    "table-layout:fixed;" +
                    "\">" +
                    "<tr>" +
                    "<td class=\"variableheight\" style=\"padding:0;margin:0;vertical-align:middle;height:" + heightText + "px;" +
                    "word-wrap:"+ textWrap +";" +
                    "\">" +
                    "<span>" + Html.escapeHtml(narrative) + "</span>" +
                    "</td>" +
                    "</tr>" +
                    "</table>" +
                    "</div>";
        }

        // The speed value is escaped and followed by the unit label from the location tracker, in
        // a smaller font. nowrap plus overflow:hidden cut off a long value instead of adding a
        // second line.
        if (speedEnabled && speed != null && !speed.isEmpty()) {
            speedDiv = "<div id=\"speed\"" +
                    "style=\"" +
                    speedFloat +
                    "font-size:" + WatchSettingsManager.bottomTextSize + "px;" +
                    "text-align:center;" +
                    "left:0;" +
                    "width:" + bottomItemWidth + ";" +
                    "margin-bottom:" + btmMargin + "px;" +
                    "overflow:hidden;" +
                    "white-space:nowrap;" +
                    "\">" + Html.escapeHtml(speed) + " <span style=\"" +
                    "font-size:" + WatchSettingsManager.speedUnitTextSize + "px;" +
                    "\">" + NLService.locationTracker.unitLabel + "</span></div>";
        } else {
            speedDiv = "<div id=\"speed\" style=\"visibility:hidden;height:0px;\"></div>";
        }

        // Covers the same conditions as the row count above, so a hidden ETA never has a row
        // reserved for it.
        if (etaMode.equals("false") || eta == null || eta.isEmpty()) {
            etaDiv = "<div id=\"eta\" style=\"visibility:hidden;height:0px;\"></div>";
        } else {
            String dispTxt = "";

            // A non-null etaExtra takes priority over every display mode except "false".
            // dispTxt is plain text here; it is escaped where the div is built, after any cut.
            if (!(etaMode.equals("false") || etaExtra == null)) {
                dispTxt = eta + " \u00B7 " + etaExtra;
            } else if (etaMode.equals("true")) {
                dispTxt = eta;
            } else if (etaMode.equals("eta_time")) {
                if (etaTime != null) {
                    dispTxt = eta + " \u00B7 " + etaTime;
                } else {
                    dispTxt = eta;
                }
            } else if (etaMode.equals("eta_distance")) {
                if (etaDistance != null) {
                    dispTxt = eta + " \u00B7 " + etaDistance;
                } else {
                    dispTxt = eta;
                }
            } else if (etaMode.equals("time_distance")) {
                if (etaTime != null & etaDistance != null) {
                    dispTxt = etaTime + " \u00B7 " + etaDistance;
                } else if (etaTime != null) {
                    dispTxt = etaTime;
                } else if (etaDistance != null) {
                    dispTxt = etaDistance;
                }
            } else if (etaMode.equals("eta_time_distance")) {
                // This mode builds its div directly, with spaces stripped and no icon. dispTxt
                // stays empty, so the block below does not replace it. A missing time or distance
                // is left out with its separator.
                etaDiv =
                        "<div id=\"eta\" style=\"" + etaFloat + "font-size:" + WatchSettingsManager.bottomTextSize + "px;text-align:center;left:0;width:" + bottomItemWidth + ";margin-bottom:" + btmMargin + "px;overflow:hidden;white-space:nowrap;letter-spacing:-0.03em;\">"
                                + Html.escapeHtml(eta) + (etaTime != null ? "\u00B7" + Html.escapeHtml(etaTime.replace(" ", "")) : "") + (etaDistance != null ? "\u00B7" + Html.escapeHtml(etaDistance.replace(" ", "")) : "") + "</div>";
            }

            // Texts of one character or fewer are not shown, so the empty result of
            // "eta_time_distance" and "time_distance" keeps whatever etaDiv already holds.
            if (!etaMode.equals("false") && dispTxt.length() > 1) {
                Integer color = prefs.getInt("colortext", -1);
                String img = "";
                // Without a text colour, the icon is a relative image path for watch app version
                // 410 or later, and the embedded markup in etaIconHtml for older versions.
                if(color == -1) {
                    if(WatchSettingsManager.watchAppVersion >= 410) {
                        img = "<img width=\"14\" src=\"images/etamini.png\" />";
                    } else {
                        img = etaIconHtml;
                    }
                } else {
                        // With a text colour, the bundled drawable is tinted the same way as the
                        // navigation icon and inlined. If decoding returns null, it falls back to
                        // the relative image path.
                        Bitmap origBM = BitmapFactory.decodeResource(context.getResources(), R.drawable.eta_mini);
                        if (origBM != null) {
                            Paint p = new Paint();
                            Bitmap bitmap = Bitmap.createBitmap(origBM.getWidth(), origBM.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas c = new Canvas(bitmap);
                            p.setColorFilter(new PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP));
                            c.drawBitmap(origBM, 0, 0, p);
                            img = "<img width=\"14\" src=\"data:image/png;base64," +
                                    MapsNotificationReader.bitmapToBase64(bitmap, Bitmap.CompressFormat.PNG, 100) +
                                    "\" />";
                        } else {
                            img = "<img width=\"14\" src=\"images/etamini.png\" />";
                        }
                }
                // Keeps the bottom row on one line: a 30-character text becomes its first 23
                // characters plus "...", 26 in all. Exactly 24 characters are cut the same way.
                if (dispTxt.length() >= 24) {
                    dispTxt = dispTxt.substring(0, 23) + "...";
                }
                // Letter spacing shrinks as the text gets longer and is capped at 0. For 10
                // characters: −0.258 × ln 10 + 0.724 ≈ 0.13, clamped to 0. For 26: −0.258 × 3.258
                // + 0.724 ≈ −0.117em. The break-even point is about 16.5, so texts of 17 or more
                // characters get negative spacing.
                double variableSpacing = (-0.258 * Math.log(dispTxt.length())) + 0.724;
                if(variableSpacing > 0) {
                    variableSpacing = 0;
                }
                // The ETA text is escaped only here, after truncation, so an entity is never cut
                // in half.
                etaDiv =
                        "<div id=\"eta\" style=\"" + etaFloat + "font-size:" + WatchSettingsManager.bottomTextSize + "px;text-align:center;left:0;width:" + bottomItemWidth + "" +
                                ";margin-bottom:" + btmMargin + "px;overflow:hidden;white-space:nowrap;letter-spacing:" + variableSpacing + "em;\">" + img + "  " + Html.escapeHtml(dispTxt) + "</div>";
            }
        }

        // The clock div holds the fixed text "HH:XX" rather than a time, and uses its own bottom
        // margin.
        if (clockEnabled) {
            clockDiv = "<div id=\"clock\" style=\"" + clockFloat + "font-size:" + WatchSettingsManager.bottomTextSize + "px;text-align:center;left:0;width:" + bottomItemWidth + ";margin-bottom:" + clockBottomMargin + "px;overflow:hidden;white-space:nowrap;\">HH:XX</div>";
        } else {
            clockDiv = "<div id=\"clock\" style=\"visibility:hidden;height:0px;\"></div>";
        }
        // The first closing tag ends the bottom bar opened in the page body, and the second ends
        // the page container from pre.
        post = "</div>";
        post += "</div>";

        String mainDiv = "";
        // Street-first mode swaps only the order of instruction and distance; the bottom bar is
        // absolutely positioned at the bottom in both layouts.
        if (!streetFirst) {
            mainDiv += pre +
                    battery +
                    icon +
                    distanceDiv +
                    instruction +
                    "<div id=\"btm\" style=\"position:absolute;bottom:0;" +
                    "text-align:center;left:0;width:100%;" +
                    "margin:0;padding:0;overflow:hidden;" +
                    "\">" +
                    speedDiv +
                    etaDiv +
                    clockDiv +
                    post;
        } else {
            mainDiv += pre +
                    battery +
                    icon +
                    instruction +
                    distanceDiv +
                    "<div id=\"btm\" style=\"position:absolute;bottom:0;" +
                    "text-align:center;left:0;width:100%;" +
                    "margin:0;padding:0;overflow:hidden;" +
                    "\">" +
                    speedDiv +
                    etaDiv +
                    clockDiv +
                    post;
        }

        // Apart from "main", each entry holds one piece. In the default order, joining pre,
        // battery, icon, distance, instruction, mid, speed, eta, clock and post gives exactly
        // "main".
        messages.put("main", mainDiv);
        messages.put("pre", pre);
        messages.put("battery", battery);
        messages.put("icon", icon);
        messages.put("distance", distanceDiv);
        messages.put("instruction", instruction);
        // "mid" repeats the bottom-bar opening tag used inside "main", so the separate pieces can
        // open that bar themselves.
        messages.put("mid", "<div id=\"btm\" style=\"position:absolute;bottom:0;" +
                "text-align:center;left:0;width:100%;" +
                "margin:0;padding:0;overflow:hidden;" +
                "\">");
        messages.put("speed", speedDiv);
        messages.put("eta", etaDiv);
        messages.put("clock", clockDiv);
        messages.put("post", post);

        return messages;
    }

    /**
     * Ready-made image tag, 14 px wide, with a base64 PNG inlined. It is the ETA icon used when no
     * text colour is set and the watch app version is below 410.
     */
    public static String etaIconHtml = "<img width=\"14\" src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAA4AAAAUCAYAAAC9BQwsAAAACXBIWXMAAAsTAAALEwEAmpwY" +
            "AAAHnWlUWHRYTUw6Y29tLmFkb2JlLnhtcAAAAAAAPD94cGFja2V0IGJlZ2luPSLvu78iIGlkPSJXNU0wTXBDZWhpSHpyZVN6TlRjemtjOWQiPz4gPHg6eG" +
            "1wbWV0YSB4bWxuczp4PSJhZG9iZTpuczptZXRhLyIgeDp4bXB0az0iQWRvYmUgWE1QIENvcmUgNS42LWMxNDIgNzkuMTYwOTI0LCAyMDE3LzA3LzEzLTAxOj" +
            "A2OjM5ICAgICAgICAiPiA8cmRmOlJERiB4bWxuczpyZGY9Imh0dHA6Ly93d3cudzMub3JnLzE5OTkvMDIvMjItcmRmLXN5bnRheC1ucyMiPiA8cmRmOkRlc2" +
            "NyaXB0aW9uIHJkZjphYm91dD0iIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtbG5zOnhtcE1NPSJodHRwOi8vbnMuYWRvYm" +
            "UuY29tL3hhcC8xLjAvbW0vIiB4bWxuczpzdEV2dD0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL3NUeXBlL1Jlc291cmNlRXZlbnQjIiB4bWxuczpwaG" +
            "90b3Nob3A9Imh0dHA6Ly9ucy5hZG9iZS5jb20vcGhvdG9zaG9wLzEuMC8iIHhtbG5zOmRjPSJodHRwOi8vcHVybC5vcmcvZGMvZWxlbWVudHMvMS4xLy" +
            "IgeG1wOkNyZWF0b3JUb29sPSJBZG9iZSBQaG90b3Nob3AgQ0MgKFdpbmRvd3MpIiB4bXA6Q3JlYXRlRGF0ZT0iMjAxOS0wOS0xNlQyMTo1OToyNysxMDowMC" +
            "IgeG1wOk1ldGFkYXRhRGF0ZT0iMjAxOS0wOS0xNlQyMTo1OToyNysxMDowMCIgeG1wOk1vZGlmeURhdGU9IjIwMTktMDktMTZUMjE6NTk6MjcrMTA6MDAiIH" +
            "htcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6NmI0YTY1NTctOWFhYy1jNTRhLWE4ODktNzUzMDA5NmIyNDQwIiB4bXBNTTpEb2N1bWVudElEPSJhZG9iZTpk" +
            "b2NpZDpwaG90b3Nob3A6MzQ2MGJmMDAtYjliNy01YzRjLWI5OTktODUxMzZmOTQ1NGMwIiB4bXBNTTpPcmlnaW5hbERvY3VtZW50SUQ9InhtcC5kaWQ6OD" +
            "AxY2MxMjYtNjVhZS04ZDQ5LWIwZjctMzAwMWNhMWFjOTFkIiBwaG90b3Nob3A6Q29sb3JNb2RlPSIzIiBwaG90b3Nob3A6SUNDUHJvZmlsZT0ic1JHQiBJRU" +
            "M2MTk2Ni0yLjEiIGRjOmZvcm1hdD0iaW1hZ2UvcG5nIj4gPHhtcE1NOkhpc3Rvcnk+IDxyZGY6U2VxPiA8cmRmOmxpIHN0RXZ0OmFjdGlvbj0iY3JlYXRl" +
            "ZCIgc3RFdnQ6aW5zdGFuY2VJRD0ieG1wLmlpZDo4MDFjYzEyNi02NWFlLThkNDktYjBmNy0zMDAxY2ExYWM5MWQiIHN0RXZ0OndoZW49IjIwMTktMDktMT" +
            "ZUMjE6NTk6MjcrMTA6MDAiIHN0RXZ0OnNvZnR3YXJlQWdlbnQ9IkFkb2JlIFBob3Rvc2hvcCBDQyAoV2luZG93cykiLz4gPHJkZjpsaSBzdEV2dDphY3Rp" +
            "b249InNhdmVkIiBzdEV2dDppbnN0YW5jZUlEPSJ4bXAuaWlkOjZiNGE2NTU3LTlhYWMtYzU0YS1hODg5LTc1MzAwOTZiMjQ0MCIgc3RFdnQ6d2hlbj0iMj" +
            "AxOS0wOS0xNlQyMTo1OToyNysxMDowMCIgc3RFdnQ6c29mdHdhcmVBZ2VudD0iQWRvYmUgUGhvdG9zaG9wIENDIChXaW5kb3dzKSIgc3RFdnQ6Y2hhbmdl" +
            "ZD0iLyIvPiA8L3JkZjpTZXE+IDwveG1wTU06SGlzdG9yeT4gPHBob3Rvc2hvcDpEb2N1bWVudEFuY2VzdG9ycz4gPHJkZjpCYWc+IDxyZGY6bGk+YWRvYm" +
            "U6ZG9jaWQ6cGhvdG9zaG9wOjQ0ZDRjNjM2LWVhMjYtNTU0Ny1iNDVjLTNkZjViZjJlN2Y5ZDwvcmRmOmxpPiA8cmRmOmxpPmFkb2JlOmRvY2lkOnBob3Rv" +
            "c2hvcDo2ODdiMDljYi01OWU4LWRmNGUtODgwOS1iZTAwMTQxYmU1YmE8L3JkZjpsaT4gPHJkZjpsaT5hZG9iZTpkb2NpZDpwaG90b3Nob3A6ZmNmNWZkMz" +
            "gtNTYxNi0wOTRlLTg4NTYtOGE1ZDU5NmZjZDFhPC9yZGY6bGk+IDxyZGY6bGk+eG1wLmRpZDo1ZDMzMDVjZi1lMzQ1LTYyNDItYTFlNS05ZjEyMGQ4MGU3OD" +
            "M8L3JkZjpsaT4gPHJkZjpsaT54bXAuZGlkOmE0YTQ1MTRiLWYxZGMtODA0ZC1hZTYzLWZiMmI0ZDUxZmEyNTwvcmRmOmxpPiA8L3JkZjpCYWc+IDwvcGhv" +
            "dG9zaG9wOkRvY3VtZW50QW5jZXN0b3JzPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/Pn" +
            "HWwgYAAAENSURBVDjLldO9LoRBFMbxaSyFj45IdhUbkUh0BIVrcAsaelHQuAGlzhXodRsfCTqdRCTK7RaJQmSxEn" +
            "6a900mk3nXepKnes5/MufMmYAQeQhbaKGDZ1xhG6NxbQxN4Vy1bjCbgiO48LduMRGDGwbXXgyeZq61hlWcJdkdagHjeI" +
            "yCbyxHvTfQjfIu6iX4lIALETiJtyh/R6MML5PrtDCPJo6T7AHDJbifGUKvOD3VYTycuYqiVD9YSRfgaADwJLc5Tbz2gb6" +
            "wmAMDdvqAB1W7GlDDdQa6x1g/MBSL/BJBH1hK63JgwHoEbuZqqsCA3bSvFKxjJuPpwo1MVg/FT+9l/Fn0l8s6Ae3i/f7j9" +
            "i/Wi9/TUzTOHAAAAABJRU5ErkJggg==\" />";
}
