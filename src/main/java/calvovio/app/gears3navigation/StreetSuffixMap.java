/*
 * Builds a lookup table that turns a lowercase street-suffix word, either spelled out or
 * shortened, into one capitalized full suffix word, such as "blvd" to "Boulevard". Entries are
 * grouped by their target word in roughly alphabetical order. The table is a LinkedHashMap, so
 * iterating over it follows that same insertion order. Keys hold only lowercase letters with no
 * periods or spaces. A caller must therefore lowercase a token and strip punctuation before
 * calling get, or the lookup returns null.
 */
package calvovio.app.gears3navigation;

import java.util.LinkedHashMap;

public class StreetSuffixMap {

    /**
     * Each call builds and returns a new map, so a caller may add or remove entries without
     * changing what later calls return. Lookups are exact whole-key matches: get("ave") returns
     * "Avenue", but get("Ave") and get("ave.") both return null.
     */
    public static LinkedHashMap<String, String> buildSuffixMap() {
        LinkedHashMap<String, String> pSuffix = new LinkedHashMap<>();

        // Every spelling in a group, whether full, shortened or misspelled, points at the same
        // value. For example "allee", "ally" and "aly" all give "Alley".
        pSuffix.put("allee", "Alley");
        pSuffix.put("alley", "Alley");
        pSuffix.put("ally", "Alley");
        pSuffix.put("aly", "Alley");

        pSuffix.put("anex", "Anex");
        pSuffix.put("annex", "Anex");
        pSuffix.put("annx", "Anex");
        pSuffix.put("anx", "Anex");

        // A short key can be a plain prefix of the full word, so "arc" resolves to "Arcade"
        // through its own entry, not by any prefix matching.
        pSuffix.put("arc", "Arcade");
        pSuffix.put("arcade", "Arcade");

        // Avenue has the largest set of variants so far; any of the seven keys, for example
        // "avnue", returns "Avenue".
        pSuffix.put("av", "Avenue");
        pSuffix.put("ave", "Avenue");
        pSuffix.put("aven", "Avenue");
        pSuffix.put("avenu", "Avenue");
        pSuffix.put("avenue", "Avenue");
        pSuffix.put("avn", "Avenue");
        pSuffix.put("avnue", "Avenue");

        pSuffix.put("bayoo", "Bayou");
        pSuffix.put("bayou", "Bayou");

        pSuffix.put("bch", "Beach");
        pSuffix.put("beach", "Beach");

        pSuffix.put("bend", "Bend");
        pSuffix.put("bnd", "Bend");

        // A singular key and a plural key that differ only by a trailing "s" resolve separately:
        // "bluff" gives "Bluff" and "bluffs" gives "Bluffs".
        pSuffix.put("blf", "Bluff");
        pSuffix.put("bluf", "Bluff");
        pSuffix.put("bluff", "Bluff");
        pSuffix.put("bluffs", "Bluffs");

        pSuffix.put("bot", "Bottom");
        pSuffix.put("btm", "Bottom");
        pSuffix.put("bottm", "Bottom");
        pSuffix.put("bottom", "Bottom");

        // Boulevard variants range from "blvd" to "boulv"; the value is the same title-cased word
        // whichever key matched.
        pSuffix.put("blvd", "Boulevard");
        pSuffix.put("boul", "Boulevard");
        pSuffix.put("boulevard", "Boulevard");
        pSuffix.put("boulv", "Boulevard");

        pSuffix.put("br", "Branch");
        pSuffix.put("brnch", "Branch");
        pSuffix.put("branch", "Branch");

        pSuffix.put("brdge", "Bridge");
        pSuffix.put("brg", "Bridge");
        pSuffix.put("bridge", "Bridge");

        pSuffix.put("brk", "Brook");
        pSuffix.put("brook", "Brook");
        pSuffix.put("brooks", "Brooks");

        pSuffix.put("burg", "Burg");
        pSuffix.put("burgs", "Burgs");

        pSuffix.put("byp", "Bypass");
        pSuffix.put("bypa", "Bypass");
        pSuffix.put("bypas", "Bypass");
        pSuffix.put("bypass", "Bypass");
        pSuffix.put("byps", "Bypass");

        // Keys need not be in alphabetical order within a group ("cp" comes before "cmp").
        // Insertion order only matters to code that iterates the map.
        pSuffix.put("camp", "Camp");
        pSuffix.put("cp", "Camp");
        pSuffix.put("cmp", "Camp");

        pSuffix.put("canyn", "Canyon");
        pSuffix.put("canyon", "Canyon");
        pSuffix.put("cnyn", "Canyon");

        pSuffix.put("cape", "Cape");
        pSuffix.put("cpe", "Cape");

        pSuffix.put("causeway", "Causeway");
        pSuffix.put("causwa", "Causeway");
        pSuffix.put("cswy", "Causeway");

        // Center has eight variant keys including the British spelling "centre", while "centers"
        // alone gives the plural "Centers".
        pSuffix.put("cen", "Center");
        pSuffix.put("cent", "Center");
        pSuffix.put("center", "Center");
        pSuffix.put("centr", "Center");
        pSuffix.put("centre", "Center");
        pSuffix.put("cnter", "Center");
        pSuffix.put("cntr", "Center");
        pSuffix.put("ctr", "Center");
        pSuffix.put("centers", "Centers");

        // The circle keys include both "circ" and "crcl" consonant-only forms; "circles" is the
        // only key that returns "Circles".
        pSuffix.put("cir", "Circle");
        pSuffix.put("circ", "Circle");
        pSuffix.put("circl", "Circle");
        pSuffix.put("circle", "Circle");
        pSuffix.put("crcl", "Circle");
        pSuffix.put("crcle", "Circle");
        pSuffix.put("circles", "Circles");

        pSuffix.put("clf", "Cliff");
        pSuffix.put("cliff", "Cliff");
        pSuffix.put("clfs", "Cliffs");
        pSuffix.put("cliffs", "Cliffs");

        pSuffix.put("clb", "Club");
        pSuffix.put("club", "Club");

        pSuffix.put("common", "Common");
        pSuffix.put("commons", "Commons");

        // Corners can come from the full plural "corners" or from "cors", while "cor" stays
        // singular and gives "Corner".
        pSuffix.put("cor", "Corner");
        pSuffix.put("corner", "Corner");
        pSuffix.put("corners", "Corners");
        pSuffix.put("cors", "Corners");

        pSuffix.put("course", "Course");
        pSuffix.put("crse", "Course");

        // Two-letter keys like "ct" are exact matches, so "ct" gives "Court" and "cts" gives
        // "Courts".
        pSuffix.put("court", "Court");
        pSuffix.put("ct", "Court");
        pSuffix.put("courts", "Courts");
        pSuffix.put("cts", "Courts");

        pSuffix.put("cove", "Cove");
        pSuffix.put("cv", "Cove");
        pSuffix.put("coves", "Coves");

        pSuffix.put("creek", "Creek");
        pSuffix.put("crk", "Creek");

        pSuffix.put("crescent", "Crescent");
        pSuffix.put("cres", "Crescent");
        pSuffix.put("crsent", "Crescent");
        pSuffix.put("crsnt", "Crescent");

        pSuffix.put("crest", "Crest");

        // "xing" maps to "Crossing", so a lookup can expand a key that shares no leading letters
        // with its value.
        pSuffix.put("crossing", "Crossing");
        pSuffix.put("crssng", "Crossing");
        pSuffix.put("xing", "Crossing");

        pSuffix.put("crossroad", "Crossroad");
        pSuffix.put("crossroads", "Crossroads");

        pSuffix.put("curve", "Curve");

        pSuffix.put("dale", "Dale");
        pSuffix.put("dl", "Dale");

        pSuffix.put("dam", "Dam");
        pSuffix.put("dm", "Dam");

        pSuffix.put("div", "Divide");
        pSuffix.put("divide", "Divide");
        pSuffix.put("dv", "Divide");
        pSuffix.put("dvd", "Divide");

        // "dr" gives "Drive", and "drives" is the only key that returns "Drives".
        pSuffix.put("dr", "Drive");
        pSuffix.put("driv", "Drive");
        pSuffix.put("drive", "Drive");
        pSuffix.put("drv", "Drive");
        pSuffix.put("drives", "Drives");

        pSuffix.put("est", "Estate");
        pSuffix.put("estate", "Estate");
        pSuffix.put("estates", "Estates");
        pSuffix.put("ests", "Estates");

        // Six expressway variants, from "exp" to "expy", collapse to the single value
        // "Expressway".
        pSuffix.put("exp", "Expressway");
        pSuffix.put("expr", "Expressway");
        pSuffix.put("express", "Expressway");
        pSuffix.put("expressway", "Expressway");
        pSuffix.put("expw", "Expressway");
        pSuffix.put("expy", "Expressway");

        pSuffix.put("ext", "Extension");
        pSuffix.put("extension", "Extension");
        pSuffix.put("extn", "Extension");
        pSuffix.put("extnsn", "Extension");
        pSuffix.put("exts", "Extensions");

        pSuffix.put("fall", "Fall");

        pSuffix.put("falls", "Falls");
        pSuffix.put("fls", "Falls");

        pSuffix.put("ferry", "Ferry");
        pSuffix.put("frry", "Ferry");
        pSuffix.put("fry", "Ferry");

        pSuffix.put("field", "Field");
        pSuffix.put("fld", "Field");

        pSuffix.put("fields", "Fields");
        pSuffix.put("flds", "Fields");

        pSuffix.put("flat", "Flat");
        pSuffix.put("flt", "Flat");

        pSuffix.put("flats", "Flats");
        pSuffix.put("flts", "Flats");

        pSuffix.put("ford", "Ford");
        pSuffix.put("frd", "Ford");

        pSuffix.put("fords", "Fords");

        // Here a plural key maps to the singular value: "forests" returns "Forest", the same as
        // "forest" and "frst".
        pSuffix.put("forest", "Forest");
        pSuffix.put("forests", "Forest");
        pSuffix.put("frst", "Forest");

        pSuffix.put("forg", "Forge");
        pSuffix.put("forge", "Forge");
        pSuffix.put("frg", "Forge");
        pSuffix.put("forges", "Forges");

        pSuffix.put("fork", "Fork");
        pSuffix.put("frk", "Fork");

        pSuffix.put("forks", "Forks");
        pSuffix.put("frks", "Forks");

        // "ft" and "frt" both resolve to "Fort"; the map holds a single value per key, so a key
        // cannot carry another reading.
        pSuffix.put("fort", "Fort");
        pSuffix.put("frt", "Fort");
        pSuffix.put("ft", "Fort");

        pSuffix.put("freeway", "Freeway");
        pSuffix.put("freewy", "Freeway");
        pSuffix.put("frway", "Freeway");
        pSuffix.put("frwy", "Freeway");
        pSuffix.put("fwy", "Freeway");

        pSuffix.put("garden", "Garden");
        pSuffix.put("gardn", "Garden");
        pSuffix.put("grden", "Garden");
        pSuffix.put("grdn", "Garden");

        pSuffix.put("gardens", "Gardens");
        pSuffix.put("gdns", "Gardens");
        pSuffix.put("grdns", "Gardens");

        pSuffix.put("gateway", "Gateway");
        pSuffix.put("gatewy", "Gateway");
        pSuffix.put("gatway", "Gateway");
        pSuffix.put("gtway", "Gateway");
        pSuffix.put("gtwy", "Gateway");

        pSuffix.put("glen", "Glen");
        pSuffix.put("gln", "Glen");
        pSuffix.put("glens", "Glens");

        pSuffix.put("green", "Green");
        pSuffix.put("grn", "Green");

        pSuffix.put("greens", "Greens");

        pSuffix.put("grov", "Grove");
        pSuffix.put("grove", "Grove");
        pSuffix.put("grv", "Grove");
        pSuffix.put("groves", "Groves");

        pSuffix.put("harb", "Harbor");
        pSuffix.put("harbor", "Harbor");
        pSuffix.put("harbr", "Harbor");
        pSuffix.put("hbr", "Harbor");
        pSuffix.put("hrbor", "Harbor");

        pSuffix.put("harbors", "Harbors");

        pSuffix.put("haven", "Haven");
        pSuffix.put("hvn", "Haven");

        // The Heights group has only the keys "ht" and "hts"; both return "Heights".
        pSuffix.put("ht", "Heights");
        pSuffix.put("hts", "Heights");

        // Highway is reached from six spellings, including "hiway" and "hwy", which all return
        // "Highway".
        pSuffix.put("highway", "Highway");
        pSuffix.put("highwy", "Highway");
        pSuffix.put("hiway", "Highway");
        pSuffix.put("hiwy", "Highway");
        pSuffix.put("hway", "Highway");
        pSuffix.put("hwy", "Highway");

        pSuffix.put("hill", "Hill");
        pSuffix.put("hl", "Hill");

        pSuffix.put("hills", "Hills");
        pSuffix.put("hls", "Hills");

        // Hollow accepts plural keys as well: "hollows" and "holws" both return the singular
        // "Hollow".
        pSuffix.put("hllw", "Hollow");
        pSuffix.put("hollow", "Hollow");
        pSuffix.put("hollows", "Hollow");
        pSuffix.put("holw", "Hollow");
        pSuffix.put("holws", "Hollow");

        pSuffix.put("inlt", "Inlet");

        // Short keys such as "is" are also common English words; a get on any such token returns
        // the suffix regardless of context, for example get("is") returns "Island".
        pSuffix.put("is", "Island");
        pSuffix.put("island", "Island");
        pSuffix.put("islnd", "Island");

        pSuffix.put("islands", "Islands");
        pSuffix.put("islnds", "Islands");
        pSuffix.put("iss", "Islands");

        // "isles" returns "Isle", unlike the Islands group above, where plural keys keep the
        // plural value.
        pSuffix.put("isle", "Isle");
        pSuffix.put("isles", "Isle");

        pSuffix.put("jct", "Junction");
        pSuffix.put("jction", "Junction");
        pSuffix.put("jctn", "Junction");
        pSuffix.put("junction", "Junction");
        pSuffix.put("junctn", "Junction");
        pSuffix.put("juncton", "Junction");

        pSuffix.put("jctns", "Junctions");
        pSuffix.put("jcts", "Junctions");
        pSuffix.put("junctions", "Junctions");

        pSuffix.put("key", "Key");
        pSuffix.put("ky", "Key");

        pSuffix.put("keys", "Keys");
        pSuffix.put("kys", "Keys");

        pSuffix.put("knl", "Knoll");
        pSuffix.put("knol", "Knoll");
        pSuffix.put("knoll", "Knoll");

        pSuffix.put("knls", "Knolls");
        pSuffix.put("knolls", "Knolls");

        // Lake and Lakes are split across separate put calls, but insertion order has no effect on
        // get, only on iteration.
        pSuffix.put("lk", "Lake");
        pSuffix.put("lake", "Lake");

        pSuffix.put("lks", "Lakes");

        pSuffix.put("lakes", "Lakes");

        pSuffix.put("land", "Land");

        pSuffix.put("landing", "Landing");
        pSuffix.put("lndg", "Landing");
        pSuffix.put("lndng", "Landing");

        pSuffix.put("lane", "Lane");
        pSuffix.put("ln", "Lane");

        pSuffix.put("lgt", "Light");
        pSuffix.put("light", "Light");

        pSuffix.put("lights", "Lights");

        pSuffix.put("lf", "Loaf");
        pSuffix.put("loaf", "Loaf");

        pSuffix.put("lck", "Lock");
        pSuffix.put("lock", "Lock");

        pSuffix.put("lcks", "Locks");
        pSuffix.put("locks", "Locks");

        pSuffix.put("ldg", "Lodge");
        pSuffix.put("ldge", "Lodge");
        pSuffix.put("lodg", "Lodge");
        pSuffix.put("lodge", "Lodge");

        // Several plural keys from here on return a singular value, such as "loops" to "Loop",
        // "paths" to "Path" and "pikes" to "Pike".
        pSuffix.put("loop", "Loop");
        pSuffix.put("loops", "Loop");

        pSuffix.put("mall", "Mall");

        pSuffix.put("mnr", "Manor");
        pSuffix.put("manor", "Manor");

        pSuffix.put("manors", "Manors");
        pSuffix.put("mnrs", "Manors");

        // In the Meadow group only "meadow" returns "Meadow"; "mdw" and "mdws" both return
        // "Meadows".
        pSuffix.put("meadow", "Meadow");
        pSuffix.put("mdw", "Meadows");
        pSuffix.put("mdws", "Meadows");
        pSuffix.put("meadows", "Meadows");
        pSuffix.put("medows", "Meadows");

        pSuffix.put("mews", "Mews");

        pSuffix.put("mill", "Mill");
        pSuffix.put("mills", "Mills");

        pSuffix.put("missn", "Mission");
        pSuffix.put("mssn", "Mission");

        pSuffix.put("motorway", "Motorway");

        // "mt" and "mnt" give "Mount", while "mtn" and "mntn" give "Mountain", so the letters of
        // the key, not its length, choose the value.
        pSuffix.put("mnt", "Mount");
        pSuffix.put("mt", "Mount");
        pSuffix.put("mount", "Mount");

        pSuffix.put("mntain", "Mountain");
        pSuffix.put("mntn", "Mountain");
        pSuffix.put("mountain", "Mountain");
        pSuffix.put("mountin", "Mountain");
        pSuffix.put("mtin", "Mountain");
        pSuffix.put("mtn", "Mountain");

        pSuffix.put("mntns", "Mountains");
        pSuffix.put("mountains", "Mountains");

        // "mwy" is added after the Mountain group, so in iteration it comes far from "motorway",
        // though get("mwy") still returns "Motorway".
        pSuffix.put("mwy", "Motorway");

        pSuffix.put("nck", "Neck");
        pSuffix.put("neck", "Neck");

        pSuffix.put("orch", "Orchard");
        pSuffix.put("orchard", "Orchard");
        pSuffix.put("orchrd", "Orchard");

        pSuffix.put("oval", "Oval");
        pSuffix.put("ovl", "Oval");

        pSuffix.put("overpass", "Overpass");

        pSuffix.put("park", "Park");
        pSuffix.put("prk", "Park");

        pSuffix.put("parks", "Parks");

        // Parkway accepts five keys; "pky" is the shortest and still returns "Parkway". Only
        // "parkways" and "pkwys" return the plural.
        pSuffix.put("parkway", "Parkway");
        pSuffix.put("parkwy", "Parkway");
        pSuffix.put("pkway", "Parkway");
        pSuffix.put("pkwy", "Parkway");
        pSuffix.put("pky", "Parkway");

        pSuffix.put("parkways", "Parkways");
        pSuffix.put("pkwys", "Parkways");

        pSuffix.put("pass", "Pass");

        pSuffix.put("passage", "Passage");

        pSuffix.put("path", "Path");
        pSuffix.put("paths", "Path");

        pSuffix.put("pike", "Pike");
        pSuffix.put("pikes", "Pike");

        pSuffix.put("pine", "Pine");

        pSuffix.put("pines", "Pines");
        pSuffix.put("pnes", "Pines");

        // "pl" is the only key that returns "Place".
        pSuffix.put("pl", "Place");

        pSuffix.put("plain", "Plain");
        pSuffix.put("pln", "Plain");

        pSuffix.put("plains", "Plains");
        pSuffix.put("plns", "Plains");

        pSuffix.put("plaza", "Plaza");
        pSuffix.put("plz", "Plaza");
        pSuffix.put("plza", "Plaza");

        pSuffix.put("point", "Point");
        pSuffix.put("pt", "Point");

        pSuffix.put("points", "Points");
        pSuffix.put("pts", "Points");

        pSuffix.put("port", "Port");
        pSuffix.put("prt", "Port");

        pSuffix.put("ports", "Ports");
        pSuffix.put("prts", "Ports");

        // "pr" returns "Prairie", so a two-letter key may stand for a word with none of its later
        // letters in it.
        pSuffix.put("pr", "Prairie");
        pSuffix.put("prairie", "Prairie");
        pSuffix.put("prr", "Prairie");

        pSuffix.put("rad", "Radial");
        pSuffix.put("radial", "Radial");
        pSuffix.put("radiel", "Radial");
        pSuffix.put("radl", "Radial");

        pSuffix.put("ramp", "Ramp");

        // All four Ranch keys, including "ranches" and "rnchs", return the singular "Ranch".
        pSuffix.put("ranch", "Ranch");
        pSuffix.put("ranches", "Ranch");
        pSuffix.put("rnch", "Ranch");
        pSuffix.put("rnchs", "Ranch");

        pSuffix.put("rapid", "Rapid");
        pSuffix.put("rpd", "Rapid");
        pSuffix.put("rapids", "Rapids");
        pSuffix.put("rpds", "Rapids");

        pSuffix.put("rest", "Rest");
        pSuffix.put("rst", "Rest");

        pSuffix.put("rdg", "Ridge");
        pSuffix.put("rdge", "Ridge");
        pSuffix.put("ridge", "Ridge");
        pSuffix.put("rdgs", "Ridges");
        pSuffix.put("ridges", "Ridges");

        pSuffix.put("riv", "River");
        pSuffix.put("river", "River");
        pSuffix.put("rvr", "River");
        pSuffix.put("rivr", "River");

        // "rd" gives "Road" and "rds" gives "Roads"; the plural is kept in this group.
        pSuffix.put("rd", "Road");
        pSuffix.put("road", "Road");
        pSuffix.put("roads", "Roads");
        pSuffix.put("rds", "Roads");

        pSuffix.put("route", "Route");

        pSuffix.put("row", "Row");

        pSuffix.put("rue", "Rue");

        pSuffix.put("run", "Run");

        // "rte" is added after "run", away from "route", and returns "Route"; iteration order
        // places it after "run".
        pSuffix.put("rte", "Route");

        // Shoal and Shore groups sit next to each other; "shl" gives "Shoal" while "shr" gives
        // "Shore", so one letter changes the value.
        pSuffix.put("shl", "Shoal");
        pSuffix.put("shoal", "Shoal");
        pSuffix.put("shls", "Shoals");
        pSuffix.put("shoals", "Shoals");
        pSuffix.put("shoar", "Shore");
        pSuffix.put("shore", "Shore");
        pSuffix.put("shr", "Shore");
        pSuffix.put("shoars", "Shores");
        pSuffix.put("shores", "Shores");
        pSuffix.put("shrs", "Shores");

        pSuffix.put("skyway", "Skyway");

        pSuffix.put("spg", "Spring");
        pSuffix.put("spng", "Spring");
        pSuffix.put("spring", "Spring");
        pSuffix.put("sprng", "Spring");
        pSuffix.put("spgs", "Springs");
        pSuffix.put("spngs", "Springs");
        pSuffix.put("springs", "Springs");
        pSuffix.put("sprngs", "Springs");

        pSuffix.put("spur", "Spur");
        pSuffix.put("spurs", "Spurs");

        // Square accepts five singular keys from "sq" to "square"; "sqrs" and "squares" return
        // "Squares".
        pSuffix.put("sq", "Square");
        pSuffix.put("sqr", "Square");
        pSuffix.put("sqre", "Square");
        pSuffix.put("squ", "Square");
        pSuffix.put("square", "Square");
        pSuffix.put("sqrs", "Squares");
        pSuffix.put("squares", "Squares");

        pSuffix.put("sta", "Station");
        pSuffix.put("station", "Station");
        pSuffix.put("statn", "Station");
        pSuffix.put("stn", "Station");

        // Stravenue has seven keys, from "stra" to "strvnue", which all return "Stravenue".
        pSuffix.put("stra", "Stravenue");
        pSuffix.put("strav", "Stravenue");
        pSuffix.put("straven", "Stravenue");
        pSuffix.put("stravenue", "Stravenue");
        pSuffix.put("stravn", "Stravenue");
        pSuffix.put("strvn", "Stravenue");
        pSuffix.put("strvnue", "Stravenue");

        pSuffix.put("stream", "Stream");
        pSuffix.put("streme", "Stream");
        pSuffix.put("strm", "Stream");

        // "st", "str" and "strt" all return "Street"; only "streets" returns "Streets".
        pSuffix.put("street", "Street");
        pSuffix.put("strt", "Street");
        pSuffix.put("st", "Street");
        pSuffix.put("str", "Street");
        pSuffix.put("streets", "Streets");

        pSuffix.put("smt", "Summit");
        pSuffix.put("sumit", "Summit");
        pSuffix.put("sumitt", "Summit");
        pSuffix.put("summit", "Summit");

        pSuffix.put("ter", "Terrace");
        pSuffix.put("terr", "Terrace");
        pSuffix.put("terrace", "Terrace");

        pSuffix.put("throughway", "Throughway");

        // Trace, Track, Trail, Trailer and Tunnel groups all map their plural keys to the singular
        // value, for example "tracks" to "Track" and "trlrs" to "Trailer".
        pSuffix.put("trace", "Trace");
        pSuffix.put("traces", "Trace");
        pSuffix.put("trce", "Trace");

        pSuffix.put("track", "Track");
        pSuffix.put("tracks", "Track");
        pSuffix.put("trak", "Track");
        pSuffix.put("trk", "Track");
        pSuffix.put("trks", "Track");

        pSuffix.put("trafficway", "Trafficway");

        pSuffix.put("trail", "Trail");
        pSuffix.put("trails", "Trail");
        pSuffix.put("trl", "Trail");
        pSuffix.put("trls", "Trail");

        pSuffix.put("trailer", "Trailer");
        pSuffix.put("trlr", "Trailer");
        pSuffix.put("trlrs", "Trailer");

        pSuffix.put("tunel", "Tunnel");
        pSuffix.put("tunl", "Tunnel");
        pSuffix.put("tunls", "Tunnel");
        pSuffix.put("tunnel", "Tunnel");
        pSuffix.put("tunnels", "Tunnel");
        pSuffix.put("tunnl", "Tunnel");

        pSuffix.put("trnpk", "Turnpike");
        pSuffix.put("turnpike", "Turnpike");
        pSuffix.put("turnpk", "Turnpike");

        pSuffix.put("underpass", "Underpass");

        // "un" is also a short common token; get("un") returns "Union" whenever the caller passes
        // it.
        pSuffix.put("un", "Union");
        pSuffix.put("union", "Union");
        pSuffix.put("unions", "Unions");

        pSuffix.put("valley", "Valley");
        pSuffix.put("vally", "Valley");
        pSuffix.put("vlly", "Valley");
        pSuffix.put("vly", "Valley");
        pSuffix.put("valleys", "Valleys");
        pSuffix.put("vlys", "Valleys");

        pSuffix.put("vdct", "Viaduct");
        // "via" returns "Viaduct" along with "vdct" and "viadct".
        pSuffix.put("via", "Viaduct");
        pSuffix.put("viadct", "Viaduct");
        pSuffix.put("viaduct", "Viaduct");

        pSuffix.put("view", "View");
        pSuffix.put("vw", "View");
        pSuffix.put("views", "Views");
        pSuffix.put("vws", "Views");

        // Village has six singular variants, including "villiage"; "villages" and "vlgs" return
        // "Villages".
        pSuffix.put("vill", "Village");
        pSuffix.put("villag", "Village");
        pSuffix.put("village", "Village");
        pSuffix.put("villg", "Village");
        pSuffix.put("villiage", "Village");
        pSuffix.put("vlg", "Village");
        pSuffix.put("villages", "Villages");
        pSuffix.put("vlgs", "Villages");

        pSuffix.put("ville", "Ville");
        pSuffix.put("vl", "Ville");

        pSuffix.put("vis", "Vista");
        pSuffix.put("vist", "Vista");
        pSuffix.put("vista", "Vista");
        pSuffix.put("vst", "Vista");
        pSuffix.put("vsta", "Vista");

        pSuffix.put("walk", "Walk");
        pSuffix.put("walks", "Walks");

        pSuffix.put("wall", "Wall");

        // "wy" and "way" return "Way", and "ways" returns "Ways".
        pSuffix.put("wy", "Way");
        pSuffix.put("way", "Way");
        pSuffix.put("ways", "Ways");

        pSuffix.put("well", "Well");
        pSuffix.put("wells", "Wells");
        pSuffix.put("wls", "Wells");

        // The map is handed back fully built, with no further changes made after this point.
        return pSuffix;
    }
}
