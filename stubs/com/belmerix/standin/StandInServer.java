package com.belmerix.standin;

import com.belmerix.gp920beta.models.MeterInfo;
import com.belmerix.utils.MeterDeviceUtils;
import com.belmerix.utils.ServerType;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server (not rebuilt): a small HTTP server on 127.0.0.1 answering only the
 * endpoints NetworkController calls, plus the Slack webhook. It answers from what it was sent and
 * what a test or run seeded (the seed and inspect members below); nothing is canned. Requests are
 * JSON objects carrying the account's "uid"; answers are {"result": 1|0, "errMsg", "data"}.
 */
public class StandInServer implements AutoCloseable {

    /** One glucose section (a day, yyyyMMdd) of an account: its records and the keys deleted from it. */
    private static class Section {
        final List<JsonObject> records = new ArrayList<>();
        final List<String> deletedKeys = new ArrayList<>();

        /** As the app's KeyDAO builds it: SHA-256 (Base64) of uid, then ";staticKey,recordTime,value" by time and key. */
        String traceCode(String uid) {
            StringBuilder text = new StringBuilder(uid);
            records.stream()
                    .sorted(Comparator.comparing((JsonObject r) -> string(r, "recordTime")).thenComparing(r -> string(r, "staticKey")))
                    .forEach(r -> text.append(';').append(string(r, "staticKey")).append(',')
                            .append(string(r, "recordTime")).append(',').append(r.get("value").getAsInt()));
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
                return Base64.getEncoder().encodeToString(digest);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class SlackPost {
        public final String text;
        public final byte[] file;

        SlackPost(String text, byte[] file) {
            this.text = text;
            this.file = file;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "stand-in-server");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<String, TreeMap<String, Section>> sections = new HashMap<>();
    private final Map<String, List<String>> commentDates = new HashMap<>();
    private final Map<String, String> avatarKeys = new HashMap<>();
    private final Map<String, byte[]> avatarImages = new HashMap<>();
    private final Map<String, String> meterOwners = new HashMap<>();
    private final Map<String, String> meterBindDates = new HashMap<>();
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, String> accountNames = new HashMap<>();
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final Map<String, String> uploadTokens = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, List<JsonObject>> healthData = new HashMap<>();
    private final Map<String, String> redeemDomains = new HashMap<>();
    private final Map<String, List<JsonObject>> hbA1c = new HashMap<>();
    private final Map<String, List<JsonObject>> relations = new HashMap<>();
    private final Map<String, List<JsonObject>> followers = new HashMap<>();
    private final Map<String, List<JsonObject>> followerLinks = new HashMap<>();
    private final Map<String, Boolean> sharing = new HashMap<>();
    private final Map<String, Integer> teamUnread = new HashMap<>();
    private final Map<String, List<JsonObject>> channelPosts = new HashMap<>();
    private final List<JsonObject> notes = new ArrayList<>();
    private final List<String> discardedTokens = new ArrayList<>();
    private final List<SlackPost> slackPosts = new ArrayList<>();
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    private final Map<String, String> notificationTokens = new HashMap<>();
    private final Map<String, Integer> registerPoints = new HashMap<>();
    private String appVersion;
    private byte[] apk;
    private int faultCode;
    private String faultBody;
    private long uploadLimit = Long.MAX_VALUE;

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts on a free loopback port. */
    public static StandInServer start() throws IOException {
        return new StandInServer();
    }

    /** The base URL to give the app's server setting, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        http.stop(0);
        executor.shutdownNow();
    }

    // ---- seed -------------------------------------------------------------------------------

    /** A glucose record as the app uploads it: staticKey, recordTime (yyyyMMddHHmmss), value, meterSn, type, mark. */
    public synchronized void addRecord(String uid, JsonObject record) {
        section(uid, string(record, "recordTime").substring(0, 8)).records.add(record);
    }

    /** Deletes the record on the server side; its section then reports one more deletion. */
    public synchronized void deleteRecord(String uid, String staticKey) {
        for (Section section : sections.getOrDefault(uid, new TreeMap<>()).values()) {
            if (section.records.removeIf(r -> staticKey.equals(string(r, "staticKey")))) {
                section.deletedKeys.add(staticKey);
            }
        }
    }

    private Section section(String uid, String section) {
        return sections.computeIfAbsent(uid, k -> new TreeMap<>()).computeIfAbsent(section, k -> new Section());
    }

    public synchronized void addComment(String uid, String yyyyMMdd) {
        commentDates.computeIfAbsent(uid, k -> new ArrayList<>()).add(yyyyMMdd);
    }

    public synchronized void addAccount(String uid, String account) {
        accounts.put(uid, account);
    }

    public synchronized void bindMeter(String serial, String uid) {
        meterOwners.put(serial, uid);
        meterBindDates.put(serial, LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
    }

    /** A points-coupon store and the domain of its redeem page. */
    public synchronized void addRedeemStore(String storeCode, String domain) {
        redeemDomains.put(storeCode, domain);
    }

    /** A blood-pressure reading (systolic, diastolic, pulse, createTime, updateTime yyyyMMddHHmmss). */
    public synchronized void addHealthData(String uid, JsonObject record) {
        healthData.computeIfAbsent(uid, k -> new ArrayList<>()).add(record);
    }

    /** An HbA1c result (recordKey, effectiveDate, hbA1cValue, source, manual, updateTime). */
    public synchronized void addHbA1c(String uid, JsonObject record) {
        hbA1c.computeIfAbsent(uid, k -> new ArrayList<>()).add(record);
    }

    public synchronized void addRelation(String uid, JsonObject relation) {
        relations.computeIfAbsent(uid, k -> new ArrayList<>()).add(relation);
    }

    public synchronized void addFollower(String uid, JsonObject follower) {
        followers.computeIfAbsent(uid, k -> new ArrayList<>()).add(follower);
    }

    /** The account's avatar picture, served at avatar/(key); answers the key. */
    public synchronized String addAvatar(String uid, byte[] image) {
        String key = sha1(image);
        avatarImages.put(key, image);
        avatarKeys.put(uid, key);
        return key;
    }

    public synchronized void addFollowerLink(String uid, JsonObject link) {
        followerLinks.computeIfAbsent(uid, k -> new ArrayList<>()).add(link);
    }

    public synchronized void setTeamUnread(String teamId, int count) {
        teamUnread.put(teamId, count);
    }

    public synchronized void addPost(String channelId, JsonObject post) {
        channelPosts.computeIfAbsent(channelId, k -> new ArrayList<>()).add(post);
    }

    /** Points the account gets once for registering (type 2) or registering a meter (type 3). */
    public synchronized void setRegisterPoints(String uid, int type, int points) {
        registerPoints.put(uid + "/" + type, points);
    }

    /** The China build's newest version, its APK served at apk/(version).apk. */
    public synchronized void setAppVersion(String version, byte[] apk) {
        appVersion = version;
        this.apk = apk;
    }

    /** The next request (any path) is answered with this status and body instead: a broken proxy or server. */
    public synchronized void failNext(int code, String body) {
        faultCode = code;
        faultBody = body;
    }

    /** Log zips larger than this many bytes are refused (413), as by a full upload store. */
    public synchronized void setUploadLimit(long bytes) {
        uploadLimit = bytes;
    }

    // ---- inspect ----------------------------------------------------------------------------

    /** The JSON bodies received on an endpoint path such as "api/wideCompare", oldest first. */
    public synchronized List<JsonObject> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, Collections.emptyList()));
    }

    public synchronized List<JsonObject> notes() {
        return new ArrayList<>(notes);
    }

    public synchronized String avatarKey(String uid) {
        return avatarKeys.get(uid);
    }

    public synchronized byte[] avatar(String uid) {
        return avatarImages.get(avatarKeys.get(uid));
    }

    /** The uid registered for the account, or null. */
    public synchronized String uidOf(String account) {
        return accounts.entrySet().stream().filter(e -> e.getValue().equals(account)).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    public synchronized String meterOwner(String serial) {
        return meterOwners.get(serial);
    }

    public synchronized byte[] upload(String fileName) {
        return uploads.get(fileName);
    }

    public synchronized List<JsonObject> healthData(String uid) {
        return new ArrayList<>(healthData.getOrDefault(uid, Collections.emptyList()));
    }

    public synchronized List<JsonObject> hbA1c(String uid) {
        return new ArrayList<>(hbA1c.getOrDefault(uid, Collections.emptyList()));
    }

    public synchronized List<String> discardedTokens() {
        return new ArrayList<>(discardedTokens);
    }

    public synchronized String notificationToken(String uid) {
        return notificationTokens.get(uid);
    }

    public synchronized List<SlackPost> slackPosts() {
        return new ArrayList<>(slackPosts);
    }

    // ---- serve ------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if (path.startsWith("apk/") || path.startsWith("avatar/")) {
            byte[] file;
            synchronized (this) {
                file = path.startsWith("avatar/") ? avatarImages.get(path.substring("avatar/".length()))
                        : appVersion != null && path.equals("apk/" + appVersion + ".apk") ? apk : null;
            }
            exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (file != null) out.write(file);
            }
            return;
        }
        byte[] body = readAll(exchange.getRequestBody());
        int code = 200;
        String answer;
        boolean html = false;
        synchronized (this) {
            if (faultCode != 0) {
                code = faultCode;
                answer = faultBody;
                faultCode = 0;
            } else if (path.startsWith("support_channel/")) {
                StringBuilder page = new StringBuilder("<html><body><h1>").append(path).append("</h1>");
                for (JsonObject post : channelPosts.getOrDefault(path, Collections.emptyList())) {
                    page.append("<p>").append(string(post, "message")).append("</p>");
                }
                answer = page.append("</body></html>").toString();
                html = true;
            } else if (path.startsWith("upload/")) {
                String token = exchange.getRequestHeaders().getFirst("Upload-Token");
                String fileName = path.substring("upload/".length());
                if (body.length > uploadLimit) {
                    code = 413;
                    answer = fail("upload too large").toString();
                } else if (token != null && fileName.equals(uploadTokens.remove(token))) {
                    uploads.put(fileName, body);
                    answer = ok(null).toString();
                } else {
                    code = 403;
                    answer = fail("upload token not valid").toString();
                }
            } else {
                JsonObject request;
                try {
                    request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException e) {
                    request = null;
                }
                JsonObject result = request == null ? null : answer(path, request);
                if (result == null) {
                    code = request == null ? 400 : 404;
                    answer = fail(request == null ? "body is not a JSON object" : "no such endpoint").toString();
                } else {
                    received.computeIfAbsent(path, k -> new ArrayList<>()).add(request);
                    answer = result.toString();
                }
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String path, JsonObject request) {
        String uid = string(request, "uid");
        switch (path) {
            case "api/syncList": {
                JsonArray sectionData = new JsonArray();
                for (Map.Entry<String, Section> entry : sections.getOrDefault(uid, new TreeMap<>()).entrySet()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("section", entry.getKey());
                    item.addProperty("sectionTraceCode", entry.getValue().traceCode(uid));
                    item.addProperty("sectionDataDelCount", entry.getValue().deletedKeys.size());
                    sectionData.add(item);
                }
                JsonObject holder = new JsonObject();
                holder.add("sectionData", sectionData);
                JsonArray data = new JsonArray();
                data.add(holder);
                return ok(data);
            }
            case "api/sectionDownload":
            case "api/wideCompare": {
                Section section = sections.getOrDefault(uid, new TreeMap<>())
                        .get(string(request, "month") + string(request, "section"));
                if (section == null) return fail("no such section");
                JsonObject data = new JsonObject();
                data.addProperty("sectionTraceCode", section.traceCode(uid));
                data.add("records", array(section.records));
                JsonArray deleted = new JsonArray();
                section.deletedKeys.forEach(deleted::add);
                data.add("deletedKeys", deleted);
                return ok(data);
            }
            case "api/uploadNote": {
                String key = string(request, "staticKey");
                for (Section section : sections.getOrDefault(uid, new TreeMap<>()).values()) {
                    for (JsonObject record : section.records) {
                        if (key != null && key.equals(string(record, "staticKey"))) {
                            notes.add(request);
                            return ok(null);
                        }
                    }
                }
                return fail("no record " + key + " for this note");
            }
            case "api/uploadAvatar": {
                byte[] image = Base64.getDecoder().decode(string(request, "image"));
                boolean png = image.length > 4 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
                boolean jpeg = image.length > 2 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
                if (!png && !jpeg) return fail("avatar is not a PNG or JPEG image");
                JsonObject answer = ok(null);
                answer.addProperty("key", addAvatar(uid, image));
                return answer;
            }
            case "api/commentCountNotice": {
                LocalDate to = LocalDate.parse(string(request, "date"), DateTimeFormatter.BASIC_ISO_DATE);
                LocalDate from = to.minusDays(request.get("days").getAsInt());
                long count = commentDates.getOrDefault(uid, Collections.emptyList()).stream()
                        .map(d -> LocalDate.parse(d, DateTimeFormatter.BASIC_ISO_DATE))
                        .filter(d -> d.isAfter(from) && !d.isAfter(to)).count();
                JsonObject data = new JsonObject();
                data.addProperty("count", count);
                return ok(data);
            }
            case "api/meterUpload": {
                String serial = string(request, "serial");
                String owner = meterOwners.get(serial);
                if (owner != null && !owner.equals(uid)) {
                    JsonObject answer = fail("meter is tied to another account");
                    answer.addProperty("tiedByOthers", true);
                    answer.addProperty("enableMove", accounts.containsKey(owner));
                    answer.addProperty("account", accounts.getOrDefault(owner, ""));
                    return answer;
                }
                if (owner == null) bindMeter(serial, uid);
                return ok(null);
            }
            case "api/meterBindCheck": {
                // A free meter is bound to the asking account; the meter uid is that account's uid.
                String serial = string(request, "serial");
                String display = MeterInfo.getMeterDisplaySerial(serial);
                if (MeterDeviceUtils.INSTANCE.isBanChinaMeter(display, ServerType.valueOf(string(request, "serverType")))) {
                    JsonObject answer = fail("meter no longer supported on this server");
                    answer.addProperty("ban", true);
                    return answer;
                }
                if (!display.matches("[A-Z0-9]{6,}")) return fail("not a meter serial");
                String owner = meterOwners.get(serial);
                if (owner == null) bindMeter(serial, owner = uid);
                JsonObject data = new JsonObject();
                data.addProperty("meterUid", owner.equals(uid) ? Integer.parseInt(uid) : 0);
                return ok(data);
            }
            case "api/meterList": {
                JsonArray serials = new JsonArray();
                meterOwners.forEach((serial, owner) -> {
                    if (owner.equals(uid)) serials.add(serial);
                });
                return ok(serials);
            }
            case "api/meterWarrantyInfo": {
                String serial = string(request, "serial");
                if (!uid.equals(meterOwners.get(serial))) return fail("meter not bound to this account");
                LocalDate bound = LocalDate.parse(meterBindDates.get(serial), DateTimeFormatter.BASIC_ISO_DATE);
                JsonObject data = new JsonObject();
                data.addProperty("serial", serial);
                data.addProperty("bindDate", meterBindDates.get(serial));
                data.addProperty("warrantyEnd", bound.plusYears(5).format(DateTimeFormatter.BASIC_ISO_DATE));
                return ok(data);
            }
            case "api/uploadHostInfo": {
                String fileName = string(request, "fileName");
                if (fileName == null || !fileName.endsWith(".zip")) return fail("only .zip files are taken");
                String token = UUID.randomUUID().toString();
                uploadTokens.put(token, fileName);
                JsonObject data = new JsonObject();
                data.addProperty("url", url() + "upload/" + fileName);
                data.addProperty("token", token);
                return ok(data);
            }
            case "api/healthDataUpload": {
                JsonObject record = request.getAsJsonObject("healthData");
                record.addProperty("updateTime", now());
                healthData.computeIfAbsent(uid, k -> new ArrayList<>()).add(record);
                return ok(null);
            }
            case "api/pointRedeemStoreQuery": {
                String domain = redeemDomains.get(string(request, "storeCode"));
                if (domain == null) return fail("no such store");
                JsonObject data = new JsonObject();
                data.addProperty("domain", domain);
                return ok(data);
            }
            case "api/healthDataSyncServer": {
                String lastTime = string(request, "lastTime");
                int type = request.get("type").getAsInt();
                JsonObject data = new JsonObject();
                data.add("healthData", newer(type == 2 ? null : healthData.get(uid), lastTime));
                data.add("hbA1c", newer(type == 1 ? null : hbA1c.get(uid), lastTime));
                data.addProperty("syncTime", now());
                return ok(data);
            }
            case "api/hbA1cDelete": {
                String key = string(request, "recordKey");
                boolean removed = hbA1c.getOrDefault(uid, new ArrayList<>()).removeIf(r -> string(r, "recordKey").equals(key));
                return removed ? ok(null) : fail("no HbA1c record " + key);
            }
            case "api/relationListSync":
                return ok(array(relations.get(uid)));
            case "api/listFollower": {
                JsonArray list = array(followers.get(uid)).deepCopy();
                for (JsonElement follower : list) {
                    String key = avatarKeys.get(string(follower.getAsJsonObject(), "id"));
                    if (key != null) follower.getAsJsonObject().addProperty("avatar", url() + "avatar/" + key);
                }
                return ok(list);
            }
            case "api/listFollowerLink":
                return ok(array(followerLinks.get(uid)));
            case "api/setSharingStatus":
                sharing.put(uid, request.get("sharing").getAsBoolean());
                // fall through: answers the status now held
            case "api/sharingStatus": {
                JsonObject data = new JsonObject();
                data.addProperty("sharing", sharing.getOrDefault(uid, true));
                return ok(data);
            }
            case "api/matterMostUnreadCount": {
                JsonObject data = new JsonObject();
                data.addProperty("teamId", string(request, "teamId"));
                data.addProperty("count", teamUnread.getOrDefault(string(request, "teamId"), 0));
                return ok(data);
            }
            case "api/matterMostMessageList": {
                List<JsonObject> posts = channelPosts.getOrDefault(string(request, "channelId"), Collections.emptyList());
                String after = string(request, "postId");
                int from = 0;
                for (int i = 0; after != null && i < posts.size(); i++) {
                    if (after.equals(string(posts.get(i), "id"))) from = i + 1;
                }
                return ok(array(posts.subList(from, posts.size())));
            }
            case "api/glucoseUpload": {
                for (JsonElement element : request.getAsJsonArray("records")) {
                    JsonObject record = element.getAsJsonObject();
                    for (Section section : sections.getOrDefault(uid, new TreeMap<>()).values()) {
                        section.records.removeIf(r -> string(record, "staticKey").equals(string(r, "staticKey")));
                    }
                    addRecord(uid, record);
                }
                return ok(null);
            }
            case "api/notificationToken":
                notificationTokens.put(uid, string(request, "token"));
                return ok(null);
            case "api/registerPoint": {
                JsonObject data = new JsonObject();
                Integer points = registerPoints.remove(uid + "/" + request.get("type").getAsInt());
                data.addProperty("points", points == null ? 0 : points);
                return ok(data);
            }
            case "api/appVersion": {
                if (appVersion == null) return fail("no version published");
                JsonObject data = new JsonObject();
                data.addProperty("version", appVersion);
                data.addProperty("apkLink", url() + "apk/" + appVersion + ".apk");
                return ok(data);
            }
            case "api/discardToken":
                discardedTokens.add(string(request, "uuid"));
                return ok(null);
            case "api/signIn": {
                String account = string(request, "account");
                String known = uidOf(account);
                if (known != null) return accountAnswer(known);
                // the code a real server would send by SMS
                String code = String.format("%06d", new Random().nextInt(1_000_000));
                verifyCodes.put(account, code);
                JsonObject answer = fail("account not registered");
                answer.addProperty("verifyCode", code);
                return answer;
            }
            case "api/register": {
                String account = string(request, "account");
                if (accounts.containsValue(account)) return fail("account already registered");
                String code = verifyCodes.get(account);
                if (code == null || !code.equals(string(request, "verifyCode"))) return fail("verify code not valid");
                verifyCodes.remove(account);
                int next = 1000;
                while (accounts.containsKey(String.valueOf(next))) next++;
                accounts.put(String.valueOf(next), account);
                accountNames.put(String.valueOf(next), string(request, "name"));
                return accountAnswer(String.valueOf(next));
            }
            case "slack": {
                String file = string(request, "file");
                slackPosts.add(new SlackPost(string(request, "text"), file == null ? null : Base64.getDecoder().decode(file)));
                JsonObject answer = new JsonObject();
                answer.addProperty("ok", true);
                return answer;
            }
            default:
                return null;
        }
    }

    private JsonObject accountAnswer(String uid) {
        JsonObject data = new JsonObject();
        data.addProperty("uid", Long.parseLong(uid));
        data.addProperty("account", accounts.get(uid));
        data.addProperty("name", accountNames.getOrDefault(uid, ""));
        return ok(data);
    }

    /** Records whose "updateTime" (yyyyMMddHHmmss) is later than lastTime; all of them for an empty lastTime. */
    private static JsonArray newer(List<JsonObject> records, String lastTime) {
        JsonArray array = new JsonArray();
        if (records == null) return array;
        for (JsonObject record : records) {
            if (lastTime == null || lastTime.isEmpty() || string(record, "updateTime").compareTo(lastTime) > 0) {
                array.add(record);
            }
        }
        return array;
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        if (list != null) list.forEach(array::add);
        return array;
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", 1);
        if (data != null) answer.add("data", data);
        return answer;
    }

    private static JsonObject fail(String errMsg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", 0);
        answer.addProperty("errMsg", errMsg);
        return answer;
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
