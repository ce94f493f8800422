// Part of the stand-in server (see StandInServer): the device server (core2). It keeps the
// devices (the phones' AfoTalk identities and the robots), who is linked to which robot and as
// what, the link and admin requests, the device messages the app lists as notifications, the
// dictionary that a robot's QR code points into, and blob records. Every call needs a valid access
// token of the account server; a device token proves the right to act for a device.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class Core2Api extends Api {
    /** A device: an AfoTalk identity of an account (AFOTALK) or a robot (AFOBOT). */
    public static class Device {
        public final String deviceId;
        public volatile String deviceCode;
        public final String deviceType;
        public volatile String displayName;
        public volatile String token;
        /** The account an AFOTALK device belongs to. */
        public final String userId;
        public volatile String regId = "";
        public volatile String modelName = "";
        public volatile boolean online;
        volatile byte[] avatar;
        final String createdAt;
        public volatile String updatedAt;

        Device(String deviceId, String deviceCode, String deviceType, String displayName, String token, String userId, String now) {
            this.deviceId = deviceId;
            this.deviceCode = deviceCode;
            this.deviceType = deviceType;
            this.displayName = displayName;
            this.token = token;
            this.userId = userId;
            this.createdAt = now;
            this.updatedAt = now;
        }
    }

    /** A robot as tests set it up: the QR code of its AfoCode is the dictionary item itemId. */
    public static class Robot {
        public final Device device;
        public final String itemId;

        Robot(Device device, String itemId) {
            this.device = device;
            this.itemId = itemId;
        }
    }

    /** An AfoTalk device's link to a robot: role member or admin; status ok or pending. */
    static class Link {
        String role;
        String status;
        /** "admin" while the robot's admin asks this member to take over. */
        String requestedRole;
        final String createdAt;
        String updatedAt;

        Link(String role, String status, String now) {
            this.role = role;
            this.status = status;
            this.createdAt = now;
            this.updatedAt = now;
        }
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private final AuthApi auth;
    private volatile String address = "";
    private final AtomicInteger ids = new AtomicInteger();
    private long lastTime;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    /** Device tokens that were replaced by renewToken. */
    private final Set<String> retired = new HashSet<>();
    /** Robot id to its links, by AfoTalk device id. */
    private final Map<String, Map<String, Link>> links = new LinkedHashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, String> dictionary = new LinkedHashMap<>();
    private final Map<String, JSONObject> blobs = new LinkedHashMap<>();
    private final Map<String, byte[]> blobContents = new LinkedHashMap<>();

    public Core2Api(AuthApi auth) {
        this.auth = auth;
    }

    @Override
    public String[] hosts() {
        return new String[] {"core2.api.service.example"};
    }

    void setAddress(String address) {
        this.address = address;
    }

    private String nextId(String prefix) {
        return prefix + String.format("%06d", ids.incrementAndGet());
    }

    /** Strictly increasing times, so messages sort in the order they were made; always with milliseconds. */
    private synchronized String now() {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        return TIME.format(Instant.ofEpochMilli(lastTime));
    }

    /** Registers a robot with this AfoCode, as its maker does; it has no members yet. */
    public synchronized Robot addRobot(String afocode, String name) {
        Device robot = new Device(nextId("bot"), afocode, "AFOBOT", name, nextId("tok"), null, now());
        robot.modelName = "AfoBot";
        devices.put(robot.deviceId, robot);
        String itemId = nextId("item");
        dictionary.put(itemId, robot.deviceId);
        return new Robot(robot, itemId);
    }

    /** Makes an AfoTalk identity (an AFOTALK device) of the account with this user id. */
    public synchronized Device addIdentity(String userId, String name) {
        Device device = new Device(nextId("talk"), String.format("T%07d", ids.incrementAndGet()), "AFOTALK", name, nextId("tok"), userId, now());
        devices.put(device.deviceId, device);
        return device;
    }

    /** The device gets a new token, as when a phone takes the identity over; the old one is refused from then on. */
    public synchronized void renewToken(Device device) {
        retired.add(device.token);
        device.token = nextId("tok");
    }

    /** The blob records made, by id: what the app sent, with the collection. */
    public synchronized Map<String, JSONObject> blobRecords() {
        return new LinkedHashMap<>(blobs);
    }

    /** What was uploaded to a blob record, or null. */
    public synchronized byte[] blobContent(String recordId) {
        return blobContents.get(recordId);
    }

    public synchronized Device device(String deviceId) {
        return devices.get(deviceId);
    }

    /** The AFOTALK devices of an account. */
    public synchronized List<Device> devicesOf(String userId) {
        List<Device> result = new ArrayList<>();
        for (Device device : devices.values()) {
            if (userId.equals(device.userId)) {
                result.add(device);
            }
        }
        return result;
    }

    /** The role (admin or member) of an accepted link, or null. */
    public synchronized String roleOf(String robotId, String afotalkId) {
        Link link = links.getOrDefault(robotId, Map.of()).get(afotalkId);
        return link == null || !"ok".equals(link.status) ? null : link.role;
    }

    /** The events of the messages sent to a device, oldest first. */
    public synchronized List<String> eventsTo(String deviceId) throws JSONException {
        List<String> events = new ArrayList<>();
        for (JSONObject message : messages) {
            if (targets(message).contains(deviceId)) {
                events.add(message.getJSONObject("data").getString("event"));
            }
        }
        return events;
    }

    /** The device with this device token, or null. */
    public synchronized Device deviceWithToken(String token) {
        for (Device device : devices.values()) {
            if (device.token.equals(token)) {
                return device;
            }
        }
        return null;
    }

    private static List<String> targets(JSONObject message) throws JSONException {
        List<String> targets = new ArrayList<>();
        JSONArray array = message.getJSONArray("to_target_ids");
        for (int i = 0; i < array.length(); i++) {
            targets.add(array.getString(i));
        }
        return targets;
    }

    private static Response ok(Object result) throws JSONException {
        JSONObject body = new JSONObject().put("code", 0).put("message", "OK");
        if (result != null) {
            body.put("result", result);
        }
        return Response.ok(body);
    }

    private static Response fail(int code, String message) throws JSONException {
        return AuthApi.error(400, code, message);
    }

    @Override
    public synchronized Response handle(Request request) throws Exception {
        Map<String, String> p;
        if ((p = request.match("GET", "/v1.2/device/{id}/avatar")) != null
                || (p = request.match("HEAD", "/v1.2/device/{id}/avatar")) != null) {
            return avatar(request, devices.get(p.get("id")));
        }
        if ((p = request.match("PUT", "/v1.2/blob/{collection}/record/{id}/content")) != null) {
            if (!blobs.containsKey(p.get("id"))) {
                return fail(1210002, "no such record");
            }
            blobContents.put(p.get("id"), request.body);
            return Response.empty(200);
        }
        String token = request.bearer();
        if (token == null) {
            token = request.query.get("access_token");
        }
        String user = auth.userOf(token);
        if (user == null) {
            return AuthApi.invalidToken();
        }
        String deviceToken = request.header("X-QNAP-DEVICE-TOKEN");
        if (retired.contains(deviceToken)) {
            return fail(1020003, "device token is invalid");
        }

        if (request.match("GET", "/v1.2/device/search") != null) {
            return search(user, request.query);
        }
        if (request.match("GET", "/v1.2/device") != null) {
            JSONArray result = new JSONArray();
            for (Device device : devicesOf(user)) {
                if (device.deviceType.equals(request.query.get("device_type"))) {
                    result.put(info(device, true).put("user_id", device.userId).put("created_at", device.createdAt).put("updated_at", device.updatedAt));
                }
            }
            return ok(result);
        }
        if (request.match("POST", "/v1.2/device") != null) {
            return bind(user, request.json());
        }
        if ((p = request.match("GET", "/v1.2/device/{id}/network")) != null) {
            Device device = devices.get(p.get("id"));
            if (device == null) {
                return fail(1210002, "device not found");
            }
            JSONArray resources = new JSONArray();
            if (device.online) {
                resources.put(new JSONObject().put("type", "tunnel").put("protocol", "https").put("host", device.deviceId + ".tunnel.example"));
            }
            return ok(new JSONObject().put("resources", resources));
        }
        if ((p = request.match("GET", "/v1.2/dictionary/{id}")) != null) {
            Device robot = devices.get(dictionary.get(p.get("id")));
            if (robot == null) {
                return fail(1210002, "no such item");
            }
            return ok(new JSONObject().put("afocode", robot.deviceCode).put("device_token", robot.token));
        }
        if ((p = request.match("POST", "/v1.2/blob/{collection}/record")) != null) {
            String id = nextId("rec");
            blobs.put(id, request.json().put("collection", p.get("collection")));
            return ok(new JSONObject().put("record_id", id)
                    .put("upload_url", address + "/core2.api.service.example/v1.2/blob/" + p.get("collection") + "/record/" + id + "/content"));
        }
        if (request.match("GET", "/v1.2/messaging/device_message") != null) {
            return listMessages(user, request.query);
        }
        if (request.match("DELETE", "/v1.2/messaging/device_message") != null) {
            String deviceId = request.query.get("device_id");
            if (!owns(user, deviceId)) {
                return fail(1210005, "no permission");
            }
            messages.removeIf(m -> {
                try {
                    return targets(m).contains(deviceId);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            });
            return ok(null);
        }

        // Calls made for one device: its token, or the token of one of the caller's devices that
        // the call is about, must come along.
        String[] path = request.path.split("/");
        if (path.length < 4 || !"device".equals(path[2])) {
            return null;
        }
        Device device = devices.get(path[3]);
        if (device == null) {
            return fail(1020001, "device has been deleted");
        }
        if ((p = request.match("DELETE", "/v1.2/device/{id}")) != null) {
            if (!device.token.equals(deviceToken)) {
                return fail(1210010, "device token does not match");
            }
            return unbind(device);
        }
        if (request.match("PUT", "/v1.2/device/{id}") != null) {
            if (!device.token.equals(deviceToken)) {
                return fail(1210010, "device token does not match");
            }
            JSONObject body = request.json();
            JSONObject info = body.optJSONObject("info");
            if (info != null && !info.optString("display_name").isEmpty()) {
                device.displayName = info.getString("display_name");
            }
            if (info != null && !info.optString("reg_id").isEmpty()) {
                device.regId = info.getString("reg_id");
            }
            device.updatedAt = now();
            return ok(null);
        }
        if (request.match("POST", "/v1.2/device/{id}/avatar") != null) {
            if (!device.token.equals(deviceToken)) {
                return fail(1210010, "device token does not match");
            }
            device.avatar = part(request);
            device.updatedAt = now();
            return ok(null);
        }
        if (request.match("DELETE", "/v1.2/device/{id}/avatar") != null) {
            if (!device.token.equals(deviceToken)) {
                return fail(1210010, "device token does not match");
            }
            device.avatar = null;
            return ok(null);
        }
        if (request.match("POST", "/v1.2/device/{id}/reuse") != null) {
            return reuse(device, request.json().getString("device_code"), deviceToken);
        }
        Map<String, Link> robotLinks = links.computeIfAbsent(device.deviceId, k -> new LinkedHashMap<>());
        if (request.match("GET", "/v1.2/device/{id}/linked_device") != null) {
            if (!linkedToAccount(user, device.deviceId)) {
                return fail(1210006, "no permission to get the linked devices");
            }
            JSONArray result = new JSONArray();
            for (Map.Entry<String, Link> entry : robotLinks.entrySet()) {
                Device member = devices.get(entry.getKey());
                result.put(new JSONObject()
                        .put("id", member.deviceId)
                        .put("device_code", member.deviceCode)
                        .put("device_type", member.deviceType)
                        .put("model_name", member.modelName)
                        .put("display_name", member.displayName)
                        .put("role", entry.getValue().role)
                        .put("status", entry.getValue().status)
                        .put("avatars", avatars(member))
                        .put("created_at", entry.getValue().createdAt)
                        .put("updated_at", entry.getValue().updatedAt));
            }
            return ok(result);
        }
        if (!acting(user, device, deviceToken)) {
            return fail(1210010, "device token does not match the user access token");
        }
        if (request.match("POST", "/v1.2/device/{id}/request_linked_device") != null) {
            return requestLink(user, device, robotLinks, request.json());
        }
        if ((p = request.match("PUT", "/v1.2/device/{id}/request_linked_device/{member}")) != null) {
            return confirm(device, robotLinks, p.get("member"));
        }
        if ((p = request.match("DELETE", "/v1.2/device/{id}/request_linked_device/{member}")) != null) {
            return reject(device, robotLinks, p.get("member"));
        }
        if (request.match("POST", "/v1.2/device/{id}/linked_device") != null) {
            String memberId = request.json().getString("device_id");
            Device member = devices.get(memberId);
            if (member == null) {
                return fail(1210002, "device not found");
            }
            if (robotLinks.containsKey(memberId) && "ok".equals(robotLinks.get(memberId).status)) {
                return fail(1210008, "you have already linked to this device");
            }
            robotLinks.put(memberId, new Link("member", "ok", now()));
            message(List.of(memberId), "link_normal_add", member, device);
            return ok(null);
        }
        if ((p = request.match("DELETE", "/v1.2/device/{id}/linked_device/{member}")) != null) {
            Link link = robotLinks.get(p.get("member"));
            if (link == null) {
                return fail(1210002, "not linked");
            }
            if ("admin".equals(link.role)) {
                return fail(1210004, "can not unbind the linked admin device");
            }
            robotLinks.remove(p.get("member"));
            Device member = devices.get(p.get("member"));
            if (owns(user, member.deviceId)) {
                message(admins(robotLinks), "link_normal_leave", member, device);
            } else {
                message(List.of(member.deviceId), "link_normal_delete", member, device);
            }
            return ok(null);
        }
        return null;
    }

    private boolean owns(String user, String deviceId) {
        Device device = devices.get(deviceId);
        return device != null && user.equals(device.userId);
    }

    private boolean linkedToAccount(String user, String robotId) {
        for (Map.Entry<String, Link> entry : links.getOrDefault(robotId, Map.of()).entrySet()) {
            if (owns(user, entry.getKey()) && "ok".equals(entry.getValue().status)) {
                return true;
            }
        }
        return false;
    }

    /** The caller acts for the robot with its token, or with the token of one of its own devices. */
    private boolean acting(String user, Device robot, String deviceToken) {
        if (robot.token.equals(deviceToken)) {
            return true;
        }
        for (Device device : devicesOf(user)) {
            if (device.token.equals(deviceToken)) {
                return true;
            }
        }
        return false;
    }

    private List<String> admins(Map<String, Link> robotLinks) {
        List<String> admins = new ArrayList<>();
        robotLinks.forEach((id, link) -> {
            if ("admin".equals(link.role) && "ok".equals(link.status)) {
                admins.add(id);
            }
        });
        return admins;
    }

    private void message(List<String> to, String event, Device from, Device target) throws JSONException {
        JSONObject data = new JSONObject()
                .put("event", event)
                .put("device_id", from.deviceId)
                .put("device_code", from.deviceCode)
                .put("display_name", from.displayName)
                .put("target_device_id", target.deviceId)
                .put("target_display_name", target.displayName);
        messages.add(new JSONObject()
                .put("message_id", nextId("msg"))
                .put("created_at", now())
                .put("from_id", from.deviceId)
                .put("message", event)
                .put("to_target_ids", new JSONArray(to))
                .put("data", data));
    }

    private Response requestLink(String user, Device robot, Map<String, Link> robotLinks, JSONObject body) throws JSONException {
        String memberId = body.getString("device_id");
        Device member = devices.get(memberId);
        if (member == null) {
            return fail(1210002, "device not found");
        }
        Link link = robotLinks.get(memberId);
        if ("admin".equals(body.optString("role"))) {
            if (!admins(robotLinks).stream().anyMatch(id -> owns(user, id))) {
                return fail(1210005, "only the admin can hand over");
            }
            if (link == null || !"ok".equals(link.status)) {
                return fail(1210002, "not a member");
            }
            link.requestedRole = "admin";
            Device admin = devices.get(admins(robotLinks).get(0));
            message(List.of(memberId), "change_admin_request", admin, robot);
            return ok(content(memberId, "pending", "admin"));
        }
        if (!owns(user, memberId)) {
            return fail(1210010, "device does not belong to the user");
        }
        if (link != null && "ok".equals(link.status)) {
            return fail(1210008, "you have already linked to this device");
        }
        if (admins(robotLinks).isEmpty()) {
            robotLinks.put(memberId, new Link("admin", "ok", now()));
            return ok(content(memberId, "ok", "admin"));
        }
        robotLinks.put(memberId, new Link("member", "pending", now()));
        message(admins(robotLinks), "link_normal_request", member, robot);
        return ok(content(memberId, "pending", "member"));
    }

    private static JSONObject content(String id, String status, String role) throws JSONException {
        return new JSONObject().put("id", id).put("status", status).put("role", role);
    }

    private Response confirm(Device robot, Map<String, Link> robotLinks, String memberId) throws JSONException {
        Link link = robotLinks.get(memberId);
        Device member = devices.get(memberId);
        if (link != null && "pending".equals(link.status)) {
            link.status = "ok";
            link.updatedAt = now();
            message(List.of(memberId), "link_normal_confirm", member, robot);
            return ok(null);
        }
        if (link != null && "admin".equals(link.requestedRole)) {
            List<String> oldAdmins = admins(robotLinks);
            for (String id : oldAdmins) {
                robotLinks.get(id).role = "member";
            }
            link.role = "admin";
            link.requestedRole = null;
            link.updatedAt = now();
            message(oldAdmins, "change_admin_confirm", member, robot);
            return ok(null);
        }
        return fail(1210012, "can not confirm the linked device");
    }

    private Response reject(Device robot, Map<String, Link> robotLinks, String memberId) throws JSONException {
        Link link = robotLinks.get(memberId);
        Device member = devices.get(memberId);
        if (link != null && "pending".equals(link.status)) {
            robotLinks.remove(memberId);
            message(List.of(memberId), "link_normal_reject", member, robot);
            return ok(null);
        }
        if (link != null && "admin".equals(link.requestedRole)) {
            link.requestedRole = null;
            message(admins(robotLinks), "change_admin_reject", member, robot);
            return ok(null);
        }
        return fail(1210007, "can not cancel the linked device");
    }

    /** An AfoTalk device goes away with its links; a robot loses its members and keeps its AfoCode. */
    private Response unbind(Device device) throws JSONException {
        if ("AFOBOT".equals(device.deviceType)) {
            Map<String, Link> robotLinks = links.remove(device.deviceId);
            if (robotLinks != null && !robotLinks.isEmpty()) {
                message(new ArrayList<>(robotLinks.keySet()), "unbind_device", device, device);
            }
        } else {
            devices.remove(device.deviceId);
            for (Map<String, Link> robotLinks : links.values()) {
                robotLinks.remove(device.deviceId);
            }
        }
        return ok(null);
    }

    /**
     * The robot record takes the AfoCode (and the token) of the robot that now has it, keeping its
     * id and members; that robot's own new record goes away.
     */
    private Response reuse(Device robot, String afocode, String deviceToken) throws JSONException {
        Device other = null;
        for (Device device : devices.values()) {
            if (afocode.equals(device.deviceCode) && device != robot && "AFOBOT".equals(device.deviceType)) {
                other = device;
            }
        }
        Device holder = other != null ? other : afocode.equals(robot.deviceCode) ? robot : null;
        if (holder == null) {
            return fail(1210011, "transfer afobot failure");
        }
        if (!holder.token.equals(deviceToken)) {
            return fail(1210010, "device token does not match");
        }
        if (other != null) {
            String otherId = other.deviceId;
            devices.remove(otherId);
            links.remove(otherId);
            dictionary.replaceAll((item, id) -> id.equals(otherId) ? robot.deviceId : id);
        }
        robot.deviceCode = afocode;
        robot.token = holder.token;
        robot.updatedAt = now();
        return ok(null);
    }

    private Response bind(String user, JSONObject body) throws JSONException {
        JSONObject info = body.getJSONObject("info");
        Device device;
        if (body.optBoolean("rebind_by_device_code")) {
            device = null;
            for (Device d : devicesOf(user)) {
                if (d.deviceCode.equals(body.optString("device_code"))) {
                    device = d;
                }
            }
            if (device == null) {
                return fail(1210002, "device not found");
            }
            renewToken(device);
        } else {
            device = addIdentity(user, info.optString("display_name"));
        }
        device.regId = info.optString("reg_id");
        device.modelName = info.optString("model_name");
        device.updatedAt = now();
        return ok(new JSONObject().put("device_id", device.deviceId).put("device_code", device.deviceCode).put("token", device.token));
    }

    private Response search(String user, Map<String, String> query) throws JSONException {
        List<Device> found = new ArrayList<>();
        String linkedId = query.get("linked_device_id");
        if (linkedId != null) {
            if (!owns(user, linkedId)) {
                return fail(1210006, "no permission");
            }
            List<String> types = query.get("device_type") == null ? null : Arrays.asList(query.get("device_type").split(","));
            links.forEach((robotId, robotLinks) -> {
                Link link = robotLinks.get(linkedId);
                Device robot = devices.get(robotId);
                if (link != null && "ok".equals(link.status) && (types == null || types.contains(robot.deviceType))) {
                    found.add(robot);
                }
            });
        } else {
            for (Device device : devices.values()) {
                if (device.deviceCode.equals(query.get("device_code")) || device.deviceId.equals(query.get("device_id"))) {
                    found.add(device);
                }
            }
        }
        JSONArray result = new JSONArray();
        for (Device device : found) {
            result.put(info(device, owns(user, device.deviceId) || linkedToAccount(user, device.deviceId))
                    .put("permissions", new JSONObject().put("role", role(user, device))));
        }
        return ok(result);
    }

    private String role(String user, Device robot) {
        for (Map.Entry<String, Link> entry : links.getOrDefault(robot.deviceId, Map.of()).entrySet()) {
            if (owns(user, entry.getKey()) && "ok".equals(entry.getValue().status)) {
                return entry.getValue().role;
            }
        }
        return owns(user, robot.deviceId) ? "owner" : "guest";
    }

    /** A device as search and the device list show it; its token only to those who may use it. */
    private JSONObject info(Device device, boolean withToken) throws JSONException {
        JSONObject json = new JSONObject()
                .put("device_id", device.deviceId)
                .put("device_code", device.deviceCode)
                .put("device_name", device.displayName)
                .put("access_control_mode", "private")
                .put("remote_access_supported", device.online)
                .put("avatars", avatars(device))
                .put("info", new JSONObject()
                        .put("device_type", device.deviceType)
                        .put("display_name", device.displayName)
                        .put("model_name", device.modelName)
                        .put("locale", "en_US")
                        .put("public", false));
        if (withToken) {
            json.put("token", device.token);
        }
        return json;
    }

    private JSONObject avatars(Device device) throws JSONException {
        String url = device.avatar == null ? "" : address + "/core2.api.service.example/v1.2/device/" + device.deviceId + "/avatar";
        JSONObject sizes = new JSONObject().put("icon", url).put("medium", url).put("small", url);
        return new JSONObject().put("global", sizes).put("cn", new JSONObject(sizes.toString()));
    }

    private Response avatar(Request request, Device device) throws Exception {
        if (device == null || device.avatar == null) {
            return Response.empty(404);
        }
        String etag = "\"" + String.format("%064x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-256").digest(device.avatar))) + "\"";
        if (etag.equals(request.header("If-None-Match"))) {
            Response response = Response.empty(304);
            response.headers.put("ETag", etag);
            return response;
        }
        Response response = new Response(200, "image/jpeg", "HEAD".equals(request.method) ? new byte[0] : device.avatar);
        response.headers.put("ETag", etag);
        return response;
    }

    /** The first file of a multipart/form-data body. */
    private static byte[] part(Request request) {
        String type = request.header("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(request.body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        return Arrays.copyOfRange(request.body, start, end);
    }

    private Response listMessages(String user, Map<String, String> query) throws JSONException {
        String deviceId = query.get("device_id");
        if (!owns(user, deviceId)) {
            return fail(1210005, "no permission");
        }
        List<String> events = query.get("data.event") == null ? null : Arrays.asList(query.get("data.event").split(","));
        int limit = Integer.parseInt(query.getOrDefault("limit", "30"));
        boolean started = query.get("since") == null;
        JSONArray result = new JSONArray();
        for (JSONObject message : messages) {
            // since is inclusive: the page starts at that message.
            started |= message.getString("message_id").equals(query.get("since"));
            if (started && result.length() < limit && targets(message).contains(deviceId)
                    && (events == null || events.contains(message.getJSONObject("data").getString("event")))) {
                result.put(message);
            }
            if (message.getString("message_id").equals(query.get("until"))) {
                break;
            }
        }
        return ok(result);
    }
}
