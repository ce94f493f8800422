package app.peer.util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the arrays of the peer service's replies.
 */
public class JsonUtils {
    public interface Converter<S, T> {
        T convert(S value) throws Exception;
    }

    /**
     * The strings of the array under key; a missing array gives an empty one.
     */
    public static String[] parseStringArray(JSONObject json, String key) throws JSONException {
        JSONArray array = json.optJSONArray(key);
        String[] values = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getString(i);
        }
        return values;
    }

    /**
     * Adds each string of the array under key to list, converted; a missing array adds nothing.
     */
    public static <T> void fillList(JSONObject json, String key, List<T> list, Converter<String, T> converter) throws Exception {
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(converter.convert(array.getString(i)));
        }
    }
}
