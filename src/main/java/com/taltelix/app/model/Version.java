/*
 * Parses and orders three-part numeric version strings. parse pulls the first digits.digits.digits
 * group out of the text, and compareTo orders versions by those three numbers in turn.
 */
package com.taltelix.app.model;

import com.taltelix.util.L;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version implements Comparable<Version> {
    private int v1 = 0;
    private int v2 = 0;
    private int v3 = 0;
    private String versionString;

    public static Version parse(String versionString) throws Exception {
        Version version = new Version();
        // An empty string yields 0.0.0 with a null versionString, so toString returns null; a null
        // argument throws.
        if (versionString.equals("")) {
            return version;
        }
        L.d("version parse:" + versionString);
        version.versionString = versionString;

        // find matches anywhere in the text, so "v2.10.3-beta" gives 2, 10 and 3. A component too
        // large for int throws NumberFormatException.
        Pattern p = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
        Matcher m = p.matcher(versionString);
        if (!m.find()) {
            throw new Exception("invalid version format.[" + versionString + "]");
        }

        version.v1 = Integer.parseInt(m.group(1));
        version.v2 = Integer.parseInt(m.group(2));
        version.v3 = Integer.parseInt(m.group(3));

        return version;
    }

    @Override
    public int compareTo(Version another) {
        if (v1 != another.v1) {
            // Compared numerically, so 2.10.0 ranks above 2.9.5; any text outside the three
            // numbers is ignored.
            return Integer.compare(v1, another.v1);
        }
        if (v2 != another.v2) {
            return Integer.compare(v2, another.v2);
        }
        if (v3 != another.v3) {
            return Integer.compare(v3, another.v3);
        }
        return 0;
    }

    @Override
    public String toString() {
        return versionString;
    }
}
