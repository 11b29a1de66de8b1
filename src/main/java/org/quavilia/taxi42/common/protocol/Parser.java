/*
 * Converts between delimited key/value strings and maps. parse reads the fixed '|' and '=' format
 * into an insertion-ordered map. parseParams takes caller-chosen delimiters and can record key
 * order in a Vector, which formatParams accepts for writing pairs back out.
 */
package org.quavilia.taxi42.common.protocol;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

public class Parser {
    public static Map<String, String> parse(String str) {
        if (str != null && !str.isEmpty()) {
            String[] list = str.split("\\|");
            if (list != null && list.length != 0) {
                Map<String, String> map = new LinkedHashMap<>();
                for (String aList : list) {
                    // Only the first '=' splits a piece, and pieces without '=' are dropped, so
                    // "a=1|b=x=y|c" gives {a=1, b=x=y}. A repeated key keeps its first position
                    // but takes the last value.
                    int i = aList.indexOf("=");
                    if (i != -1) {
                        String key = aList.substring(0, i);
                        String value = aList.substring(i + 1);
                        map.put(key, value);
                    }
                }
                return map;
            }
        }
        return null;
    }


    public static void parseParams(String iStr, String firstDelimiter, String secondDelimiter, Map<String, String> map, Vector order) {
        int i;
        String curr;

        while (true) {
            String rest;
            i = iStr.indexOf(firstDelimiter);
            if (i == -1) {
                curr = iStr;
                rest = iStr;
            } else {
                curr = iStr.substring(0, i);
                // Skipping by i + 1, and by indexOf + 1 below, assumes each delimiter is one
                // character long.
                rest = iStr.substring(i + 1);
            }
            String key;
            String value;

            // Each segment must contain secondDelimiter; otherwise substring throws
            // StringIndexOutOfBoundsException. A trailing empty segment, as in "a=1;", triggers
            // this too.
            key = curr.substring(0, curr.indexOf(secondDelimiter));
            value = curr.substring(curr.indexOf(secondDelimiter) + 1);
            map.put(key, value);
            if (order != null)
                order.addElement(key);
            if (i <= -1)
                break;
            iStr = rest;
        }
    }

    public static String formatParams(Hashtable hs, Vector key, String firstDelimiter, String secondDelimiter) {
        String oStr = "";
        // With a non-empty key vector, pairs follow its order, hs must be non-null and a key
        // missing from hs is written as the text null. Otherwise the Hashtable's own enumeration
        // order is used, and empty or null input gives "".
        if (key != null && key.size() > 0) {
            oStr = key.elementAt(0) + secondDelimiter + hs.get(key.elementAt(0));

            for (int i = 1; i < key.size(); i++) {
                oStr += firstDelimiter + key.elementAt(i) + secondDelimiter + hs.get(key.elementAt(i));
            }
        }
        else if (hs != null && hs.size() > 0) {
            Enumeration ek = hs.keys();
            while (ek.hasMoreElements()) {
                Object curr = ek.nextElement();
                if (!"".equals(oStr))
                    oStr += firstDelimiter;
                oStr += curr + secondDelimiter + hs.get(curr);
            }
        }

        return oStr;
    }
}
