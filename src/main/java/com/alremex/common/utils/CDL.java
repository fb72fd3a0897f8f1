package com.alremex.common.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Comma separated list.
 * <p>
 * A CDL is a JSONArray transformer that extracts the element names of
 * the JSONObjects in the array, and then uses the names to build a
 * header row. The header row and the array of JSONObjects can be
 * transformed into a list of comma delimited values.
 */
public class CDL {

    /**
     * Produce a comma delimited text row from a collection of values. Values
     * containing the comma character or line endings will be quoted.
     *
     * @param ja A collection of values.
     * @return A string ending in a newline.
     */
    private static String rowToString(Collection ja) {
        // Joins the cells with commas and always ends the row with a newline, so an empty
        // collection yields just "\n".
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object value : ja) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append(objectToString(value));
        }
        return sb.append('\n').toString();
    }

    /**
     * Missing or null values become empty cells. Every row therefore has one cell per column, in
     * header order.
     */
    private static String rowToString(Map<String, ?> jo, List<String> columns) {
        Collection ja = new ArrayList();
        for (String column : columns) {
            Object value = jo.get(column);
            if (value == null) {
                value = "";
            }
            ja.add(value);
        }
        return rowToString(ja);
    }

    /**
     * Produce a single comma delimited cell from a value. Values containing
     * the comma character or line endings will be quoted.
     *
     * @param objValue The value to convert.
     * @return A string, an empty string if the value is null.
     */
    private static String objectToString(Object objValue) {
        // A value is quoted when it contains a comma, CR, LF or NUL, or starts with a double
        // quote. Inside the quotes, double quotes and control characters are dropped and LF
        // becomes a space. For example, a,"b" becomes "a,b".
        StringBuilder value = new StringBuilder();

        if (objValue != null) {
            String stringValue = objValue.toString();
            // An empty string is written unquoted as an empty cell, the same as null.
            if (stringValue.length() > 0) {
                if (stringValue.indexOf(',') >= 0
                        || stringValue.indexOf('\n') >= 0
                        || stringValue.indexOf('\r') >= 0
                        || stringValue.indexOf(0) >= 0
                        || stringValue.charAt(0) == '"') {
                    value.append('"');
                    int length = stringValue.length();
                    for (int i = 0; i < length; i += 1) {
                        char c = stringValue.charAt(i);
                        if (c < ' ' || c == '"') {
                            if (c == '\n') {
                                value.append(" ");
                            }
                        } else {
                            value.append(c);
                        }
                    }
                    value.append('"');
                } else {
                    value.append(stringValue);
                }
            } else {
                value.append(stringValue);
            }
        }
        return value.toString();
    }

    /**
     * Produces the header row of column names, then one row per array element. The header cells go
     * through the same quoting.
     */
    public static String toSortedString(JsonArray ja) {
        List<String> columns = getColumnNames(ja);
        return rowToString(columns) + allRowsToString(ja, columns);
    }

    private static List<String> getColumnNames(JsonArray ja) {
        // The columns are the union of keys across all objects, sorted alphabetically with
        // duplicates merged. Non-object elements add no columns.
        Set<String> columns = new TreeSet<>();
        for (JsonElement elem: ja) {
            if (elem.isJsonObject()) {
                JsonObject jo = elem.getAsJsonObject();
                for (Map.Entry<String, JsonElement> pair : jo.entrySet()) {
                    columns.add(pair.getKey());
                }
            }
        }
        return new ArrayList<>(columns);
    }

    private static String allRowsToString(JsonArray ja, List<String> columns) {
        StringBuilder sb = new StringBuilder();
        // Each object is read as a map of string values, so the cells hold the string form of each
        // member.
        for (JsonElement elem : ja) {
            // Every element must be a JSON object; getAsJsonObject throws on anything else.
            JsonObject jo = elem.getAsJsonObject();
            Map<String, String> row = new HashMap<>();
            for (Map.Entry<String, JsonElement> pair : jo.entrySet()) {
                JsonElement value = pair.getValue();
                if (value.isJsonPrimitive()) {
                    row.put(pair.getKey(), value.getAsString());
                } else if (!value.isJsonNull()) {
                    row.put(pair.getKey(), value.toString());
                }
            }
            sb.append(rowToString(row, columns));
        }
        return sb.toString();
    }
}
