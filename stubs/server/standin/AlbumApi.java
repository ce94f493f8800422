// Part of the stand-in server (see StandInServer): the album server. Each robot has one album,
// made with the robot's device token; its members (and the robot) list, upload, download and
// delete its files with their own device token. Uploads are resumable: create the file, put its
// parts, close it; only then is it listed. The files' bytes are kept on disk in a temp folder, and
// an album's use is the bytes of its files, against its quota.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AlbumApi extends Api {
    /**
     * One GiB (1,073,741,824 bytes) for each new album until setQuota changes it; json(Album)
     * reports it as "quota" next to "used".
     */
    public static final long DEFAULT_QUOTA = 1L << 30;
    /**
     * The zone is UTC, so the literal Z suffix is accurate; times are written to the millisecond.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** A file of an album; listed once its upload is closed. */
    public static class AlbumFile {
        public final String fileId;
        public final String albumId;
        /** The device that uploaded it. */
        public final String deviceId;
        public final String name;
        public final String mimeType;
        public final JSONObject metadata;
        /**
         * Zero until write() runs at close, then the byte count of the joined content.
         */
        public volatile long size;
        public volatile boolean closed;
        /**
         * The key files() and listFiles() sort by; for put() it is the given taken time, for a
         * resumable upload the moment the file was created.
         */
        final Instant createdAt;
        volatile Instant updatedAt;
        /** Part number to its bytes on disk, while the upload is open. */
        final Map<Integer, Path> parts = new TreeMap<>();

        AlbumFile(String fileId, String albumId, String deviceId, String name, String mimeType, JSONObject metadata, Instant now) {
            this.fileId = fileId;
            this.albumId = albumId;
            this.deviceId = deviceId;
            this.name = name;
            this.mimeType = mimeType;
            this.metadata = metadata;
            this.createdAt = now;
            this.updatedAt = now;
        }
    }

    /** A robot's album. */
    public static class Album {
        /**
         * Made through makeAlbum with a nextId value, so it also keys the albums map.
         */
        public final String albumId;
        public final String deviceId;
        public final String accessControlMode;
        public volatile long quota = DEFAULT_QUOTA;
        /**
         * Keyed by fileId; it holds open uploads too, so every listing and used() filter on
         * closed.
         */
        final Map<String, AlbumFile> files = new LinkedHashMap<>();

        Album(String albumId, String deviceId, String accessControlMode) {
            this.albumId = albumId;
            this.deviceId = deviceId;
            this.accessControlMode = accessControlMode;
        }
    }

    private final AuthApi auth;
    private final Core2Api core;
    /**
     * Put in front of each file and link URL; until setAddress runs the URLs start with
     * "/album.api.example".
     */
    private volatile String address = "";
    /**
     * Content lives here as the file id, and an upload's parts live here as the file id plus
     * ".partN" until close, so the two never share a path.
     */
    private final Path folder;
    /**
     * One counter for both albums and files: a first album is "album000001" and a file made after
     * it is "file000002".
     */
    private final AtomicInteger ids = new AtomicInteger();
    /**
     * Insertion order is the order the GET album route lists albums in.
     */
    private final Map<String, Album> albums = new LinkedHashMap<>();

    public AlbumApi(AuthApi auth, Core2Api core) {
        this.auth = auth;
        this.core = core;
        try {
            folder = Files.createTempDirectory("album");
            folder.toFile().deleteOnExit();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String[] hosts() {
        return new String[] {"album.api.example", "album.api.service.example"};
    }

    void setAddress(String address) {
        this.address = address;
    }

    private String nextId(String prefix) {
        // %06d pads to six digits; past 999999 the number just grows wider.
        return prefix + String.format("%06d", ids.incrementAndGet());
    }

    /** The robot's album, or null before it was made. */
    public synchronized Album albumOf(String robotId) {
        // Linear scan by robot id; the POST route and put() never make a second album for a robot,
        // so the first match is the only one.
        for (Album album : albums.values()) {
            if (album.deviceId.equals(robotId)) {
                return album;
            }
        }
        return null;
    }

    private Album makeAlbum(String robotId, String mode) {
        // Not synchronized itself; its callers put() and handle() hold the lock.
        Album album = new Album(nextId("album"), robotId, mode);
        albums.put(album.albumId, album);
        return album;
    }

    /** The robot puts a file in its album (made if need be), taken at the given time. */
    public synchronized AlbumFile put(String robotId, String name, String mimeType, byte[] bytes, Instant takenAt) {
        // Unlike the resumable route, this makes the file closed and listed at once, with empty
        // metadata and both timestamps set to takenAt.
        Album album = albumOf(robotId);
        if (album == null) {
            album = makeAlbum(robotId, "private");
        }
        AlbumFile file = new AlbumFile(nextId("file"), album.albumId, robotId, name, mimeType, new JSONObject(), takenAt);
        write(file, bytes);
        album.files.put(file.fileId, file);
        return file;
    }

    /** The listed files of the robot's album, newest first. */
    public synchronized List<AlbumFile> files(String robotId) {
        // A robot without an album gets an empty list, not null.
        Album album = albumOf(robotId);
        List<AlbumFile> result = new ArrayList<>();
        if (album != null) {
            album.files.values().stream().filter(f -> f.closed)
                    .sorted(Comparator.comparing((AlbumFile f) -> f.createdAt).reversed()).forEach(result::add);
        }
        return result;
    }

    /** The bytes of a listed file. */
    public synchronized byte[] bytes(AlbumFile file) {
        // Reads the content path from disk; a file that was never closed has no content there, and
        // the IOException comes out as UncheckedIOException.
        try {
            return Files.readAllBytes(content(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The album must already exist: albumOf gives null otherwise and the assignment throws
     * NullPointerException.
     */
    public synchronized void setQuota(String robotId, long quota) {
        albumOf(robotId).quota = quota;
    }

    private Path content(AlbumFile file) {
        return folder.resolve(file.fileId);
    }

    /**
     * Replaces any earlier content; setting size and closed here is what makes a file listed and
     * counted in used().
     */
    private void write(AlbumFile file, byte[] bytes) {
        try {
            Files.write(content(file), bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        file.size = bytes.length;
        file.closed = true;
    }

    private static long used(Album album) {
        // Only closed files count, so part bytes of an open upload use no quota: closed files of 3
        // and 5 bytes plus an open upload give 8.
        return album.files.values().stream().filter(f -> f.closed).mapToLong(f -> f.size).sum();
    }

    private static Response ok(Object result) throws JSONException {
        // Every success has code 0 and message OK; result is left out when null, as for DELETE or
        // a part upload.
        JSONObject body = new JSONObject().put("code", 0).put("message", "OK");
        if (result != null) {
            body.put("result", result);
        }
        return Response.ok(body);
    }

    private static Response fail(int code, String message) throws JSONException {
        // Failures are HTTP 400 with the application code in the body, built by AuthApi.error.
        return AuthApi.error(400, code, message);
    }

    private JSONObject json(Album album) throws JSONException {
        return new JSONObject().put("album_id", album.albumId).put("device_id", album.deviceId)
                .put("used", used(album)).put("quota", album.quota);
    }

    private JSONObject json(AlbumFile file) throws JSONException {
        // With no address, album000001 and file000002 give
        // "/album.api.example/v1.2/album/album000001/file/file000002"; handle() serves the same
        // stored bytes at /content and /thumbnail.
        String base = address + "/album.api.example/v1.2/album/" + file.albumId + "/file/" + file.fileId;
        return new JSONObject()
                .put("file_id", file.fileId)
                .put("album_id", file.albumId)
                .put("device_id", file.deviceId)
                .put("name", file.name)
                .put("mime_type", file.mimeType)
                .put("thumbnail_url", base + "/thumbnail")
                .put("file_url", base + "/content")
                .put("size", file.size)
                .put("created_at", TIME.format(file.createdAt))
                .put("updated_at", TIME.format(file.updatedAt));
    }

    /** The device a token belongs to: the robot itself or one of the caller's devices. */
    private Core2Api.Device actingDevice(String user, String robotId, String deviceToken) {
        // A null or unknown token gives null, as does a device that is neither the robot nor owned
        // by the calling user.
        Core2Api.Device device = deviceToken == null ? null : core.deviceWithToken(deviceToken);
        return device != null && (device.deviceId.equals(robotId) || user.equals(device.userId)) ? device : null;
    }

    /** Whether the device may use the robot's album: the robot or one of its members. */
    private boolean member(Core2Api.Device device, String robotId) {
        // Membership is any non-null role that core reports for the device on the robot.
        return device != null && (device.deviceId.equals(robotId) || core.roleOf(robotId, device.deviceId) != null);
    }

    /**
     * Every route first needs a user token from the bearer header or the access_token query; album
     * and file routes then need a device token naming a member device.
     */
    @Override
    public synchronized Response handle(Request request) throws Exception {
        String token = request.bearer();
        if (token == null) {
            token = request.query.get("access_token");
        }
        String user = auth.userOf(token);
        if (user == null) {
            return AuthApi.invalidToken();
        }
        String deviceToken = request.header("X-QNAP-DEVICE-TOKEN");
        if (deviceToken == null) {
            deviceToken = request.query.get("device_token");
        }
        Map<String, String> p;

        if (request.match("POST", "/v1.2/album") != null) {
            Core2Api.Device robot = core.deviceWithToken(deviceToken);
            // The device token must name an AFOBOT robot that one of the user's devices is, or is
            // a member of.
            if (robot == null || !"AFOBOT".equals(robot.deviceType) || !linked(user, robot.deviceId)) {
                return fail(1210010, "device token does not match");
            }
            if (albumOf(robot.deviceId) != null) {
                return fail(1230001, "the device already has an album");
            }
            // A body without access_control_mode stores "" as the mode.
            return ok(new JSONObject().put("album_id", makeAlbum(robot.deviceId, request.json().optString("access_control_mode")).albumId));
        }
        if (request.match("GET", "/v1.2/album") != null) {
            JSONArray result = new JSONArray();
            for (Album album : albums.values()) {
                // The acting device is checked per album, since being the robot itself only counts
                // for that robot's album.
                if (member(actingDevice(user, album.deviceId, deviceToken), album.deviceId)
                        && (request.query.get("album_id") == null || request.query.get("album_id").equals(album.albumId))) {
                    result.put(json(album));
                }
            }
            return ok(result);
        }
        if (request.match("GET", "/v1.2/album/search") != null) {
            String robotId = request.query.get("device_id");
            JSONArray result = new JSONArray();
            Album album = robotId == null ? null : albumOf(robotId);
            // The device token is left out by the device server's callers (robot settings), who
            // show the quota to the robot's members.
            boolean allowed = deviceToken == null ? linked(user, robotId) : member(actingDevice(user, robotId, deviceToken), robotId);
            if (!allowed) {
                return fail(1210006, "no permission");
            }
            // A robot has at most one album, so any offset but 0 gives an empty array; an offset
            // that is not a number throws NumberFormatException.
            if (album != null && Integer.parseInt(request.query.getOrDefault("offset", "0")) == 0) {
                result.put(json(album));
            }
            return ok(result);
        }

        // "/v1.2/album/a/file" splits into "", "v1.2", "album", "a", "file"; fewer than five
        // pieces, as "/v1.2/album/a", means no album route here, so null is returned.
        String[] path = request.path.split("/");
        if (path.length < 5 || !"album".equals(path[2])) {
            return null;
        }
        // The album is looked up before permission, so an unknown id gives 1230002 even to a
        // non-member.
        Album album = albums.get(path[3]);
        if (album == null) {
            return fail(1230002, "album not found");
        }
        Core2Api.Device device = actingDevice(user, album.deviceId, deviceToken);
        if (!member(device, album.deviceId)) {
            return fail(1210006, "no permission");
        }
        if (request.match("GET", "/v1.2/album/{album}/file") != null) {
            return listFiles(album, request.query);
        }
        if (request.match("POST", "/v1.2/album/{album}/file") != null) {
            // Only resumable uploads are taken: the file starts open and empty and is not listed
            // until a PUT without part_number closes it.
            if (!"resumable".equals(request.query.get("upload_type"))) {
                return fail(1230003, "unsupported upload type");
            }
            JSONObject metadata = request.json();
            String name = metadata.optString("name", "file");
            // The whole request body is kept as metadata; the name defaults to "file", which
            // mimeType() maps to image/jpeg.
            AlbumFile file = new AlbumFile(nextId("file"), album.albumId, device.deviceId, name, mimeType(name), metadata, Instant.now());
            album.files.put(file.fileId, file);
            return ok(new JSONObject().put("file_id", file.fileId));
        }
        if ((p = request.match("GET", "/v1.2/album/{album}/file/{file}/content")) != null
                || (p = request.match("GET", "/v1.2/album/{album}/file/{file}/thumbnail")) != null) {
            AlbumFile file = album.files.get(p.get("file"));
            // An open upload is reported as not found, the same as a missing file.
            if (file == null || !file.closed) {
                return fail(1230004, "file not found");
            }
            return new Response(200, file.mimeType, bytes(file));
        }
        // Tried in this order; content and thumbnail GETs already returned above, so the {link}
        // pattern is left with sharelink, downloadlink, thumbnaillink or any other word.
        p = request.match("PUT", "/v1.2/album/{album}/file/{file}");
        if (p == null) {
            p = request.match("DELETE", "/v1.2/album/{album}/file/{file}");
        }
        if (p == null) {
            p = request.match("GET", "/v1.2/album/{album}/file/{file}/{link}");
        }
        if (p == null) {
            p = request.match("POST", "/v1.2/album/{album}/file/{file}/sharelink");
        }
        AlbumFile file = p == null ? null : album.files.get(p.get("file"));
        if (file == null) {
            // No pattern matched: null, unhandled; a pattern matched but the file id is unknown:
            // 1230004.
            return p == null ? null : fail(1230004, "file not found");
        }
        if (request.method.equals("PUT")) {
            return upload(album, file, request);
        }
        if (request.method.equals("DELETE")) {
            // The uploader, the robot and the robot's admin may delete a file.
            if (!file.deviceId.equals(device.deviceId) && !device.deviceId.equals(album.deviceId)
                    && !"admin".equals(core.roleOf(album.deviceId, device.deviceId))) {
                return fail(1230006, "no permission to delete the file");
            }
            album.files.remove(file.fileId);
            Files.deleteIfExists(content(file));
            return ok(null);
        }
        String base = address + "/album.api.example/v1.2/album/" + album.albumId + "/file/" + file.fileId;
        // POST sharelink has no {link}, so the key falls back to "POST sharelink"; GET
        // …/downloadlink gives "GET downloadlink" and the content URL; an unknown link word gives
        // null.
        switch (request.method + " " + p.getOrDefault("link", "sharelink")) {
            case "POST sharelink":
                return ok(null);
            case "GET sharelink":
            case "GET downloadlink":
                return ok(new JSONObject().put("url", base + "/content"));
            case "GET thumbnaillink":
                return ok(new JSONObject().put("url", base + "/thumbnail"));
            default:
                return null;
        }
    }

    private boolean linked(String user, String robotId) {
        // True when any of the user's devices is the robot or has a role on it; a user with no
        // devices is never linked.
        for (Core2Api.Device device : core.devicesOf(user)) {
            if (member(device, robotId)) {
                return true;
            }
        }
        return false;
    }

    private Response listFiles(Album album, Map<String, String> query) throws JSONException {
        // A sort ending in "name" orders by name, any other by createdAt, and a leading "-"
        // reverses: "-name" is names descending, "size" is oldest first.
        String sort = query.getOrDefault("sort", "-created_at");
        Comparator<AlbumFile> order = sort.endsWith("name") ? Comparator.comparing((AlbumFile f) -> f.name)
                : Comparator.comparing((AlbumFile f) -> f.createdAt);
        if (sort.startsWith("-")) {
            order = order.reversed();
        }
        // Defaults 0 and 30; skip runs before limit, so offset=30&limit=30 gives the 31st to 60th
        // listed files.
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "30"));
        JSONArray result = new JSONArray();
        album.files.values().stream().filter(f -> f.closed).sorted(order).skip(offset).limit(limit)
                .forEach(f -> result.put(uncheck(() -> json(f))));
        return ok(result);
    }

    /** A part (part_number) of an open upload, or, without one, the close that lists the file. */
    private Response upload(Album album, AlbumFile file, Request request) throws IOException, JSONException {
        // After close no part or second close is taken, so a listed file's content never changes.
        if (file.closed) {
            return fail(1230005, "the file is closed");
        }
        String part = request.query.get("part_number");
        if (part != null) {
            // Sending a part number again overwrites that part's file and its map entry; a number
            // that is not an integer throws NumberFormatException.
            Path path = folder.resolve(file.fileId + ".part" + Integer.parseInt(part));
            Files.write(path, request.body);
            file.parts.put(Integer.parseInt(part), path);
            return ok(null);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The parts map is a TreeMap, so parts join in ascending number whatever order they came
        // in: part 1 of 3 bytes and part 2 of 4 bytes give a 7-byte file, and a close with no
        // parts gives an empty one.
        for (Path path : file.parts.values()) {
            bytes.write(Files.readAllBytes(path));
            Files.delete(path);
        }
        file.parts.clear();
        write(file, bytes.toByteArray());
        file.updatedAt = Instant.now();
        return ok(null);
    }

    private static String mimeType(String name) {
        // The check is case-insensitive, so "CLIP.MOV" is video/quicktime; any other ending, or
        // none, counts as image/jpeg.
        String lower = name.toLowerCase();
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (lower.endsWith(".mov")) {
            return "video/quicktime";
        }
        return "image/jpeg";
    }

    /**
     * Lets uncheck() take a lambda that throws JSONException.
     */
    private interface JsonSupplier {
        JSONObject get() throws JSONException;
    }

    private static JSONObject uncheck(JsonSupplier supplier) {
        try {
            return supplier.get();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
