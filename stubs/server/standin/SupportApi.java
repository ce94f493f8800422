// Part of the stand-in server (see StandInServer): the static file server that publishes the
// support contacts, the AfoCodes of the support desk's devices.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportApi extends Api {
    private final JSONArray contacts = new JSONArray();

    @Override
    public String[] hosts() {
        return new String[] {"static.vendor.example"};
    }

    /** Lists a support contact: the AfoCode to call and what it is for. */
    public synchronized void addContact(String afocode, String description) throws JSONException {
        contacts.put(new JSONObject().put("afocode", afocode).put("description", description));
    }

    @Override
    public synchronized Response handle(Request request) {
        if (request.match("GET", "/api/v1/cs/{endpoint}") == null) {
            return null;
        }
        return Response.ok(contacts);
    }
}
