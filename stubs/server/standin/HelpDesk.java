// Part of the stand-in server (see StandInServer): the help desk behind the account server's
// feedback form (AuthApi hands it /v1.2/helpdesk/...). It lists the product models (to a caller
// with its key), the countries and the time zones, opens a case for a filled-in form, keeps the
// files uploaded to a case's reply and links them to the case as attachments.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class HelpDesk {
    /** A case: the form as sent, the reply its files go to, and the attachments linked to it. */
    public static class Case {
        public final String caseId;
        public final String caseNo;
        public final String replyRecordId;
        public final JSONObject form;
        public final List<JSONObject> attachments = new ArrayList<>();

        Case(String caseId, String caseNo, String replyRecordId, JSONObject form) {
            this.caseId = caseId;
            this.caseNo = caseNo;
            this.replyRecordId = replyRecordId;
            this.form = form;
        }
    }

    /** A file uploaded to a case's reply. */
    public static class Upload {
        public final String name;
        public final byte[] content;
        final Case owner;

        Upload(String name, byte[] content, Case owner) {
            this.name = name;
            this.content = content;
            this.owner = owner;
        }
    }

    /** The key the app fetches before it may list the product models. */
    private final String key = UUID.randomUUID().toString();
    private final JSONArray products = new JSONArray();
    private final JSONArray countries = new JSONArray();
    private final JSONArray timezones = new JSONArray();
    private final Map<String, Case> cases = new LinkedHashMap<>();
    /** Uploads by their address. */
    private final Map<String, Upload> uploads = new LinkedHashMap<>();

    /** Lists a product model under its display name. */
    public synchronized void addProduct(String displayName) throws JSONException {
        products.put(new JSONObject()
                .put("FAMILY", "Robot").put("TYPE", "Robot").put("PRODUCTTYPE", "Robot")
                .put("PARENTPRODUCT", "").put("PRODUCTMODELNAME", displayName)
                .put("DISPLAYNAME", displayName).put("PRODUCTFAMILY", "Robot")
                .put("PRODUCTCATEGORY", "Robot").put("MODELTYPE", "").put("BAY", "")
                .put("BAYCOUNT", "").put("ACTIVE", "true").put("CURRENCYISOCODE", "").put("PRICE", ""));
    }

    public synchronized void addCountry(String apiKey, String value) throws JSONException {
        countries.put(new JSONObject().put("API_KEY", apiKey).put("VALUE", value));
    }

    public synchronized void addTimezone(String apiKey, String value) throws JSONException {
        timezones.put(new JSONObject().put("API_KEY", apiKey).put("VALUE", value));
    }

    public synchronized List<Case> cases() {
        return new ArrayList<>(cases.values());
    }

    /** The file behind an attachment's link, or null. */
    public synchronized Upload upload(String url) {
        return uploads.get(url);
    }

    synchronized Response handle(Request request) throws JSONException {
        if (request.match("GET", "/v1.2/helpdesk/aid_key") != null) {
            return new Response(200, "text/plain", key.getBytes(StandardCharsets.UTF_8));
        }
        if (request.match("GET", "/v1.2/helpdesk/model") != null) {
            if (!key.equals(request.header("X-Api-Key"))) {
                return Response.error(401, "invalid api key");
            }
            return Response.ok(new JSONObject().put("col_num", String.valueOf(products.length())).put("con", products));
        }
        if (request.match("GET", "/v1.2/helpdesk/country") != null) {
            return list(countries);
        }
        if (request.match("GET", "/v1.2/helpdesk/timezone") != null) {
            return list(timezones);
        }
        if (request.match("POST", "/v1.2/helpdesk/case") != null) {
            return createCase(request.json());
        }
        Map<String, String> p = request.match("POST", "/v1.2/helpdesk/case/{caseId}/reply/{replyRecordId}/file");
        if (p != null) {
            Case c = cases.get(p.get("caseId"));
            if (c == null || !c.replyRecordId.equals(p.get("replyRecordId"))) {
                return Response.error(404, "no such case");
            }
            String url = "http://" + request.header("Host") + "/account.api.service.example/v1.2/helpdesk/file/" + UUID.randomUUID();
            uploads.put(url, upload(request, c));
            return Response.ok(new JSONObject().put("result", "success").put("message", "").put("url", url));
        }
        if (request.match("POST", "/v1.2/helpdesk/attachment") != null) {
            return attach(request.json());
        }
        if (request.match("GET", "/v1.2/helpdesk/file/{id}") != null) {
            Upload upload = uploads.get("http://" + request.header("Host") + "/account.api.service.example" + request.path);
            return upload == null ? Response.empty(404) : new Response(200, "application/octet-stream", upload.content);
        }
        return null;
    }

    private static Response list(JSONArray entries) throws JSONException {
        return Response.ok(new JSONObject().put("result", "success").put("message", "").put("response", entries));
    }

    /** A form without an email address or a description opens no case. */
    private Response createCase(JSONObject form) throws JSONException {
        JSONObject reply = new JSONObject().put("qidFlag", form.optString("QID").isEmpty() ? "N" : "Y");
        if (form.optString("email").isEmpty() || form.optString("description").isEmpty()) {
            return Response.ok(reply.put("result", "fail").put("message", "email and description are required")
                    .put("replyRecordId", "").put("contactId", "").put("caseNo", "").put("caseId", ""));
        }
        Case c = new Case(UUID.randomUUID().toString(), String.format("%08d", cases.size() + 1), UUID.randomUUID().toString(), form);
        cases.put(c.caseId, c);
        return Response.ok(reply.put("result", "success").put("message", "")
                .put("replyRecordId", c.replyRecordId).put("contactId", form.optString("email"))
                .put("caseNo", c.caseNo).put("caseId", c.caseId));
    }

    /** Links files uploaded to a case's reply to that case. */
    private Response attach(JSONObject body) throws JSONException {
        Case c = null;
        for (Case each : cases.values()) {
            if (each.replyRecordId.equals(body.optString("replyRecordId"))) {
                c = each;
            }
        }
        if (c == null) {
            return Response.error(404, "no such reply");
        }
        JSONArray list = body.optJSONArray("attachmentList");
        JSONArray linked = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject attachment = list.getJSONObject(i);
            Upload upload = uploads.get(attachment.optString("attachmentLink"));
            if (upload == null || upload.owner != c) {
                return Response.error(400, "not a file of this case: " + attachment.optString("attachmentLink"));
            }
            attachment.put("attachmentId", UUID.randomUUID().toString());
            c.attachments.add(attachment);
            linked.put(attachment);
        }
        return Response.ok(new JSONObject().put("result", "success").put("message", "").put("attachmentList", linked));
    }

    /** The first file of a multipart/form-data body, with its file name. */
    private static Upload upload(Request request, Case owner) {
        String type = request.header("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(request.body, StandardCharsets.ISO_8859_1);
        int headers = text.indexOf(boundary);
        int start = text.indexOf("\r\n\r\n", headers) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        String head = text.substring(headers, start);
        int name = head.indexOf("filename=\"") + 10;
        return new Upload(head.substring(name, head.indexOf('"', name)), Arrays.copyOfRange(request.body, start, end), owner);
    }
}
