/*
 * Maps English color names to RGB values written as 'r,g,b' decimal strings, so a named color can
 * be turned into numbers. getColorMap builds a new HashMap on each call, so one caller's changes
 * never reach another. getColorRgb rebuilds that map and looks a name up case-insensitively,
 * falling back to black when nothing matches. No state is kept between calls.
 */
package org.jeecg.modules.jmreport.desreport.util;

import java.util.HashMap;
import java.util.Map;

public class ColorCodes {
	/**
	 * Returns a fresh mutable map each time, keyed by lower-case names with no spaces, such as
	 * 'lightgoldenrodyellow'.
	 */
	public static Map<String, String> getColorMap() {
		// 5 is only an initial capacity; the HashMap resizes as the entries below are added.
		Map<String, String> color = new HashMap<String, String>(5);
		// Each value lists red, green and blue from 0 to 255, comma-separated with no spaces:
		// lightpink is red 255, green 182, blue 193.
		color.put("lightpink", "255,182,193");
		color.put("pink", "255,192,203");
		color.put("crimson", "220,20,60");
		color.put("lavenderblush", "255,240,245");
		color.put("palevioletred", "219,112,147");
		color.put("hotpink", "255,105,180");
		color.put("deeppink", "255,20,147");
		color.put("mediumvioletred", "199,21,133");
		color.put("orchid", "218,112,214");
		color.put("thistle", "216,191,216");
		color.put("plum", "221,160,221");
		color.put("violet", "238,130,238");
		// magenta and fuchsia share one value, so a reverse lookup by value cannot tell them
		// apart.
		color.put("magenta", "255,0,255");
		color.put("fuchsia", "255,0,255");
		color.put("darkmagenta", "139,0,139");
		color.put("purple", "128,0,128");
		color.put("mediumorchid", "186,85,211");
		color.put("darkviolet", "148,0,211");
		color.put("darkorchid", "153,50,204");
		color.put("indigo", "75,0,130");
		color.put("blueviolet", "138,43,226");
		color.put("mediumpurple", "147,112,219");
		color.put("mediumslateblue", "123,104,238");
		color.put("slateblue", "106,90,205");
		color.put("darkslateblue", "72,61,139");
		color.put("lavender", "230,230,250");
		color.put("ghostwhite", "248,248,255");
		color.put("blue", "0,0,255");
		color.put("mediumblue", "0,0,255");
		color.put("midnightblue", "25,25,112");
		color.put("darkblue", "0,0,139");
		color.put("navy", "0,0,128");
		color.put("royalblue", "65,105,225");
		color.put("cornflowerblue", "100,149,237");
		color.put("lightsteelblue", "176,196,222");
		color.put("lightslategray", "119,136,153");
		color.put("slategray", "112,128,144");
		color.put("dodgerblue", "30,144,255");
		color.put("aliceblue", "240,248,255");
		color.put("steelblue", "70,130,180");
		color.put("lightskyblue", "135,206,250");
		color.put("skyblue", "135,206,235");
		color.put("deepskyblue", "0,191,255");
		color.put("lightblue", "173,216,230");
		color.put("powderblue", "176,224,230");
		color.put("cadetblue", "95,158,160");
		color.put("azure", "240,255,255");
		color.put("lightcyan", "225,255,255");
		color.put("paleturquoise", "175,238,238");
		// cyan and aqua likewise hold the same value.
		color.put("cyan", "0,255,255");
		color.put("aqua", "0,255,255");
		color.put("darkturquoise", "0,206,209");
		color.put("darkslategray", "47,79,79");
		color.put("darkcyan", "0,139,139");
		color.put("teal", "0,128,128");
		color.put("mediumturquoise", "72,209,204");
		color.put("lightseagreen", "32,178,170");
		color.put("turquoise", "64,224,208");
		color.put("aquamarine", "127,255,170");
		color.put("mediumaquamarine", "102,205,170");
		color.put("mediumspringgreen", "0,250,154");
		color.put("mintcream", "245,255,250");
		color.put("springgreen", "0,255,127");
		color.put("seagreen", "46,139,87");
		color.put("honeydew", "240,255,240");
		color.put("lightgreen", "144,238,144");
		color.put("palegreen", "152,251,152");
		color.put("darkseagreen", "143,188,143");
		color.put("limegreen", "50,205,50");
		color.put("lime", "0,255,0");
		color.put("forestgreen", "34,139,34");
		color.put("green", "0,128,0");
		color.put("darkgreen", "0,100,0");
		color.put("chartreuse", "127,255,0");
		color.put("lawngreen", "124,252,0");
		color.put("greenyellow", "173,255,47");
		color.put("olivedrab", "107,142,35");
		color.put("beige", "245,245,220");
		color.put("lightgoldenrodyellow", "250,250,210");
		color.put("ivory", "255,255,240");
		color.put("lightyellow", "255,255,224");
		color.put("yellow", "255,255,0");
		color.put("olive", "128,128,0");
		color.put("darkkhaki", "189,183,107");
		color.put("lemonchiffon", "255,250,205");
		color.put("palegoldenrod", "238,232,170");
		color.put("khaki", "240,230,140");
		color.put("gold", "255,215,0");
		color.put("cornsilk", "255,248,220");
		color.put("goldenrod", "218,165,32");
		color.put("floralwhite", "255,250,240");
		color.put("oldlace", "253,245,230");
		color.put("wheat", "245,222,179");
		color.put("moccasin", "255,228,181");
		color.put("orange", "255,165,0");
		color.put("papayawhip", "255,239,213");
		color.put("blanchedalmond", "255,235,205");
		color.put("navajowhite", "255,222,173");
		color.put("antiquewhite", "250,235,215");
		color.put("tan", "210,180,140");
		color.put("burlywood", "222,184,135");
		color.put("bisque", "255,228,196");
		color.put("darkorange", "255,140,0");
		color.put("linen", "250,240,230");
		color.put("peru", "205,133,63");
		color.put("peachpuff", "255,218,185");
		color.put("sandybrown", "244,164,96");
		color.put("chocolate", "210,105,30");
		color.put("saddlebrown", "139,69,19");
		color.put("seashell", "255,245,238");
		color.put("sienna", "160,82,45");
		color.put("lightsalmon", "255,160,122");
		color.put("coral", "255,127,80");
		color.put("orangered", "255,69,0");
		color.put("darksalmon", "233,150,122");
		color.put("tomato", "255,99,71");
		color.put("mistyrose", "255,228,225");
		color.put("salmon", "250,128,114");
		color.put("snow", "255,250,250");
		color.put("lightcoral", "240,128,128");
		color.put("rosybrown", "188,143,143");
		color.put("indianred", "205,92,92");
		color.put("red", "255,0,0");
		color.put("brown", "165,42,42");
		color.put("firebrick", "178,34,34");
		color.put("maroon", "128,0,0");
		color.put("white", "255,255,255");
		color.put("whitesmoke", "245,245,245");
		color.put("gainsboro", "220,220,220");
		// Spelled 'grey' while its neighbours use 'gray'; lookup is exact, so
		// getColorRgb("lightgray") returns black.
		color.put("lightgrey", "211,211,211");
		color.put("silver", "192,192,192");
		// No 'darkgrey' or 'grey' keys exist, so those spellings also resolve to black.
		color.put("darkgray", "169,169,169");
		color.put("gray", "128,128,128");
		color.put("dimgray", "105,105,105");
		// getColorRgb returns this entry as its fallback, so removing or renaming it makes unknown
		// names return null.
		color.put("black", "0,0,0");
		return color;
	}


	/**
	 * color must be non-null because it is lower-cased before comparison; the empty string matches
	 * no key and gives black.
	 */
	public static String getColorRgb(String color) {
		// Rebuilds the full map on every call, so each lookup pays for all the insertions.
		Map<String, String> stringMap = getColorMap();
		// Linear scan over the keys; because all keys are lower-case, it finds the same entry a
		// direct get on the lower-cased name would.
		for (String key : stringMap.keySet()) {
			// Only the argument is lower-cased, so 'HotPink' matches key 'hotpink' and yields
			// '255,105,180'.
			if (key.equals(color.toLowerCase())) {
				return stringMap.get(key);
			}

		}
		// 上面为空，则返回黑色
		return stringMap.get("black");
	}
}
