// Part of the company server stand-in: the company's data (seeded from seed.json) and the dalledor.* XML-RPC methods.
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import stub.server.XmlRpc.Fault;

@SuppressWarnings("unchecked")
final class Company {

    final Map<String, Object> company;
    final List<Map<String, Object>> users, userPages, userGroups, pageGroups, assignments;
    final Map<Integer, Map<String, Object>> pages = new LinkedHashMap<>(), optionLists = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> records = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final List<String> logouts = new ArrayList<>(), resetRequests = new ArrayList<>(), trialRefusals = new ArrayList<>();
    final Map<String, String> fcmTokens = new LinkedHashMap<>(), ssoTokens = new LinkedHashMap<>(), apiTokens = new LinkedHashMap<>();
    final Set<String> awsKeys = new LinkedHashSet<>();
    private final PrivateKey key;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 10000;

    Company(File dataDir) throws Exception {
        Map<String, Object> seed = (Map<String, Object>) plain(JsonParser.parseString(
                new String(Files.readAllBytes(new File(dataDir, "seed.json").toPath()), StandardCharsets.UTF_8)));
        company = (Map<String, Object>) seed.get("company");
        users = list(seed, "users");
        userPages = list(seed, "userPages");
        userGroups = list(seed, "userGroups");
        pageGroups = list(seed, "pageGroups");
        assignments = list(seed, "assignments");
        for (Map.Entry<String, Object> file : ((Map<String, Object>) seed.get("files")).entrySet()) {
            String text = (String) file.getValue();
            files.put(file.getKey(), text.matches("#[0-9A-Fa-f]{6}") ? png(Integer.parseInt(text.substring(1), 16))
                    : text.getBytes(StandardCharsets.UTF_8));
        }
        for (Map<String, Object> page : list(seed, "pages")) {
            pages.put(num(page.get("ID")), page);
            for (String part : new String[] {"elements", "labels", "elementLabels"}) {
                for (Map<String, Object> row : list(page, part)) {
                    row.put("PAGE_ID", page.get("ID"));
                }
            }
        }
        for (Map<String, Object> optionList : list(seed, "optionLists")) {
            optionLists.put(num(optionList.get("OPTION_LIST_ID")), optionList);
            for (Map<String, Object> option : list(optionList, "options")) {
                option.put("OPTION_LIST_ID", optionList.get("OPTION_LIST_ID"));
            }
        }
        for (Map<String, Object> record : list(seed, "records")) {
            records.put(num(record.get("SERVER_ID")), record);
            nextId = Math.max(nextId, num(record.get("SERVER_ID")) + 1);
        }
        String pem = new String(Files.readAllBytes(new File(dataDir, "password_key.pem").toPath()), StandardCharsets.US_ASCII);
        key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
    }

    synchronized Object call(String method, List<Object> p) {
        if (method.matches("dalledor\\.(new|update)Record51") && p.size() == 1 && p.get(0) instanceof List) {
            p = (List<Object>) p.get(0);
        }
        switch (method) {
            case "dalledor.login35": {
                Map<String, Object> user = auth(p, true);
                if (p.size() > 3 && p.get(3) instanceof String && !((String) p.get(3)).isEmpty()) {
                    fcmTokens.put((String) user.get("USERNAME"), (String) p.get(3));
                }
                return "Login Successful";
            }
            case "dalledor.logout":
                logouts.add((String) auth(p, false).get("USERNAME"));
                return true;
            case "dalledor.newRecord51":
                return storeRecord(auth(p, true), p, true);
            case "dalledor.updateRecord51":
                return storeRecord(auth(p, true), p, false);
            case "dalledor.getHeaderForUser50":
                return header(auth(p, true));
            case "dalledor.getCompanyInfoForUser1015":
                auth(p, true);
                return pub(company);
            case "dalledor.getPage50": {
                auth(p, true);
                Map<String, Object> page = find(pages, p.get(3), "Form");
                return listOf(pub(page), pubAll(list(page, "elements")), pubAll(list(page, "labels")),
                        pubAll(list(page, "elementLabels")));
            }
            case "dalledor.getDependencyMapforPage50":
                auth(p, true);
                return list(find(pages, p.get(2), "Form"), "dependencies");
            case "dalledor.getOptionList50": {
                auth(p, true);
                Map<String, Object> optionList = find(optionLists, p.get(2), "Option list");
                return listOf(pub(optionList), list(optionList, "options"), list(optionList, "labels"));
            }
            case "dalledor.getRecord55": {
                auth(p, true);
                Map<String, Object> record = records.get(num(p.get(5)));
                if (record == null || num(record.get("PAGE_ID")) != num(p.get(4))) {
                    throw new Fault(-404, "Record not found.");
                }
                return pub(record);
            }
            case "dalledor.getRecords45": {
                auth(p, true);
                List<Object> out = new ArrayList<>();
                for (Object entry : (List<Object>) p.get(4)) {
                    Map<String, Object> record = records.get(num(((List<Object>) entry).get(0)));
                    if (record != null) {
                        Map<String, Object> copy = pub(record);
                        copy.put("IS_LOOKUP", 1);
                        out.add(copy);
                    }
                }
                return out;
            }
            case "dalledor.removeRecordAssignments45": {
                String username = (String) auth(p, true).get("USERNAME");
                List<Object> done = (List<Object>) p.get(3);
                assignments.removeIf(a -> a.get("USERNAME").equals(username)
                        && done.contains(pageOf(num(a.get("SERVER_ID"))) + "::" + a.get("SERVER_ID")));
                return true;
            }
            case "dalledor.getLookupHeaderForUser45":
                auth(p, true);
                return lookupHeader((List<Object>) p.get(2));
            case "dalledor.getUserArray75":
                auth(p, true);
                return byId(users, p.get(2));
            case "dalledor.getUserPageArray":
                auth(p, true);
                return byId(userPages, p.get(2));
            case "dalledor.getUserGroupArray":
                auth(p, true);
                return byId(userGroups, p.get(2));
            case "dalledor.getPageGroupArray":
                auth(p, true);
                return byId(pageGroups, p.get(2));
            case "dalledor.postProcessingForRecords": {
                auth(p, true);
                boolean all = true;
                for (Object entry : (List<Object>) p.get(2)) {
                    Map<String, Object> record = records.get(num(((Map<String, Object>) entry).get("RECORD_ID")));
                    if (record == null) {
                        all = false;
                    } else {
                        record.put("postProcessed", true);
                    }
                }
                return all;
            }
            case "dalledor.postProcessingRemoteWipe":
                auth(p, false).remove("wipe");
                return true;
            case "dalledor.updateDeviceTokenAsync":
                fcmTokens.put((String) auth(p, true).get("USERNAME"), (String) p.get(3));
                return true;
            case "dalledor.getTempAwsStsConnection": {
                // The credentials are random hex with an "ASIA" prefix rather than keys issued by
                // AWS STS, so they carry no Expiration and no real AWS service accepts them; only
                // the S3 class here does, by finding the access key in awsKeys.
                Map<String, Object> credentials = new LinkedHashMap<>();
                credentials.put("AccessKeyId", "ASIA" + hex(8).toUpperCase());
                awsKeys.add((String) credentials.get("AccessKeyId"));
                credentials.put("SecretAccessKey", hex(20));
                credentials.put("SessionToken", hex(32));
                return new com.google.gson.Gson().toJson(credentials);
            }
            case "dalledor.getIndustryFields55":
            case "dalledor.isClientAdminTrialCompanyExists50":
            case "dalledor.isClientAdminTrialUserAccountExists50":
            case "dalledor.signupClientAdminTrialAccount55":
                trialRefusals.add(method);
                throw new Fault(-1100, "Trial sign-up is not available: the subsystem key is not valid.");
            default:
                throw new Fault(-32601, "Unknown method " + method);
        }
    }

    /** The user the params 1 and 2 log in as; faults as the client expects them. */
    private Map<String, Object> auth(List<Object> p, boolean checkState) {
        return login(p.size() > 0 ? p.get(0) : null, p.size() > 1 ? p.get(1) : null, checkState);
    }

    Map<String, Object> login(Object username, Object password, boolean checkState) {
        Map<String, Object> user = user(username);
        if (user == null || !(password instanceof String) || num(user.get("IS_GROUP")) == 1) {
            throw new Fault(-1, "Invalid username or password.");
        }
        String plain = decrypt((String) password);
        String name = (String) user.get("USERNAME");
        boolean ssoToken = name.equals(ssoTokens.get(password)) || name.equals(ssoTokens.get(plain));
        if (num(user.get("sso")) == 1 && !ssoToken) {
            throw new Fault(-800, "SSO Authentication required");
        }
        Object pw = user.get("password");
        if (!ssoToken && (pw == null || !(pw.equals(password) || pw.equals(plain)))) {
            throw new Fault(-1, "Invalid username or password.");
        }
        if (checkState && num(user.get("wipe")) == 1) {
            throw new Fault(-900, "This device has been wiped by your administrator.");
        }
        if (checkState && num(user.get("IS_ACTIVE")) == 0) {
            throw new Fault(-901, "This account has been disabled by your administrator.");
        }
        return user;
    }

    Map<String, Object> user(Object username) {
        for (Map<String, Object> user : users) {
            if (username instanceof String && ((String) username).equalsIgnoreCase((String) user.get("USERNAME"))) {
                return user;
            }
        }
        return null;
    }

    private String decrypt(String base64) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private List<Object> header(Map<String, Object> user) {
        List<Object> out = new ArrayList<>();
        out.add(strings("PROFILE_ID", company.get("PROFILE_ID"), "VERSION", company.get("VERSION")));
        Set<Integer> top = assignedPages(user), subs = new LinkedHashSet<>(), lists = new LinkedHashSet<>();
        for (int pageId : top) {
            collect(pageId, subs, lists);
            out.add(strings("PAGE_ID", pageId, "VERSION", pages.get(pageId).get("VERSION"),
                    "IS_LOOKUP", num(pages.get(pageId).get("lookup"))));
        }
        for (int pageId : subs) {
            out.add(strings("SUB_PAGE_ID", pageId, "VERSION", pages.get(pageId).get("VERSION")));
        }
        for (int listId : lists) {
            out.add(strings("OPTION_LIST_ID", listId, "VERSION", optionLists.get(listId).get("VERSION")));
        }
        for (Map<String, Object> a : assignments) {
            Map<String, Object> record = records.get(num(a.get("SERVER_ID")));
            if (record != null && a.get("USERNAME").equals(user.get("USERNAME")) && top.contains(num(record.get("PAGE_ID")))) {
                out.add(strings("SERVER_RECORD_ID", record.get("SERVER_ID"), "SERVER_RECORD_PAGE_ID", record.get("PAGE_ID")));
                addChildren(out, record, record);
            }
        }
        String[][] kinds = {{"USER_ID"}, {"USER_PAGE_ID"}, {"USER_GROUP_ID"}, {"PAGE_GROUP_ID"}};
        List<List<Map<String, Object>>> tables = listOf(users, userPages, userGroups, pageGroups);
        for (int i = 0; i < kinds.length; i++) {
            for (Map<String, Object> row : tables.get(i)) {
                out.add(strings(kinds[i][0], row.get("ID")));
            }
        }
        return out;
    }

    private Set<Integer> assignedPages(Map<String, Object> user) {
        Set<Object> holders = new LinkedHashSet<>();
        holders.add(user.get("ID"));
        for (Map<String, Object> ug : userGroups) {
            if (ug.get("USER_ID").equals(user.get("ID"))) {
                holders.add(ug.get("GROUP_ID"));
            }
        }
        Set<Integer> out = new LinkedHashSet<>();
        for (Map<String, Object> up : userPages) {
            if (holders.contains(up.get("USERID"))) {
                int id = num(up.get("PAGEID"));
                if (pages.containsKey(id)) {
                    out.add(id);
                }
                for (Map<String, Object> pg : pageGroups) {
                    if (num(pg.get("GROUP_ID")) == id) {
                        out.add(num(pg.get("PAGE_ID")));
                    }
                }
            }
        }
        return out;
    }

    private void collect(int pageId, Set<Integer> subs, Set<Integer> lists) {
        for (Map<String, Object> element : list(pages.get(pageId), "elements")) {
            if (num(element.get("OPTION_LIST_ID")) > 0) {
                lists.add(num(element.get("OPTION_LIST_ID")));
            }
            int sub = num(element.get("DATA_SIZE"));
            if (num(element.get("DATA_TYPE")) == 18 && pages.containsKey(sub) && subs.add(sub)) {
                collect(sub, subs, lists);
            }
        }
    }

    private void addChildren(List<Object> out, Map<String, Object> parent, Map<String, Object> top) {
        for (Map<String, Object> child : records.values()) {
            if (String.valueOf(parent.get("SERVER_ID")).equals(child.get("PARENT_SERVER_ID"))) {
                out.add(strings("SERVER_RECORD_ID", child.get("SERVER_ID"), "SERVER_RECORD_PAGE_ID", child.get("PAGE_ID"),
                        "SERVER_RECORD_TOP_PAGE_ID", top.get("PAGE_ID"), "SERVER_RECORD_TOP_RECORD_ID", top.get("SERVER_ID")));
                addChildren(out, child, top);
            }
        }
    }

    /** newRecord51 (20 params) or updateRecord51 (12 params): keeps the record and answers its new server id. */
    private Map<String, Object> storeRecord(Map<String, Object> user, List<Object> p, boolean isNew) {
        int serverId = isNew ? nextId++ : num(p.get(5));
        Date modified = (Date) p.get(isNew ? 14 : 8);
        Map<String, Object> record = isNew ? null : records.get(serverId);
        if (record == null) {
            record = new LinkedHashMap<>();
            record.put("SERVER_ID", serverId);
            record.put("PAGE_ID", num(p.get(6)));
            record.put("CREATED_DATE", seconds(isNew ? p.get(12) : modified));
            record.put("createdBy", user.get("USERNAME"));
            if (isNew) {
                record.put("CREATED_LOCATION", p.get(13));
                record.put("name", p.get(10));
                if (num(p.get(7)) > 0) {
                    record.put("PARENT_SERVER_ID", String.valueOf(num(p.get(7))));
                    record.put("PARENT_PAGE_ID", String.valueOf(num(p.get(8))));
                    record.put("PARENT_ELEMENT_ID", String.valueOf(num(p.get(9))));
                }
            }
            records.put(serverId, record);
        }
        record.put("MODIFIED_DATE", seconds(modified));
        record.put("MODIFIED_LOCATION", p.get(isNew ? 15 : 9));
        record.put("JAVASCRIPT_STATE", p.get(isNew ? 19 : 11));
        record.put("device", p.get(isNew ? 11 : 7));
        record.put("FIELDS", fields(record, (List<Object>) p.get(isNew ? 16 : 10)));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("CLIENT_ID", num(p.get(3)));
        answer.put("PAGE_ID", num(p.get(6)));
        answer.put("SERVER_ID", serverId);
        answer.put("MODIFIED_DATE", modified);
        return answer;
    }

    private List<Object> fields(Map<String, Object> record, List<Object> sent) {
        int pageId = num(record.get("PAGE_ID"));
        List<Object> out = new ArrayList<>();
        for (Object o : sent) {
            Map<String, Object> field = (Map<String, Object>) o;
            int elementId = num(field.get("ElementId"));
            Object value = field.get("Value");
            Map<String, Object> element = null;
            for (Map<String, Object> e : list(pages.get(pageId), "elements")) {
                if (num(e.get("ID")) == elementId) {
                    element = e;
                }
            }
            int type = element == null ? 0 : num(element.get("DATA_TYPE"));
            if (value instanceof String && element != null && num(element.get("IS_ENCRYPT")) == 1) {
                String plain = decrypt((String) value);
                value = plain != null ? plain : value;
            }
            if (value instanceof byte[]) {
                String ext = field.get("Ext") instanceof String && !((String) field.get("Ext")).isEmpty() ? (String) field.get("Ext") : "bin";
                String name = "r" + record.get("SERVER_ID") + "_" + elementId + "." + ext;
                files.put(name, (byte[]) value);
                value = "{base}/exzact/files/" + name;
            } else if (value instanceof Date) {
                value = seconds(value);
            } else if (type == 4 && value instanceof String && ((String) value).matches("\\d\\d:\\d\\d")) {
                value = value + ":00";
            }
            if (value == null) {
                continue;
            }
            Map<String, Object> stored = new LinkedHashMap<>();
            stored.put("PAGE_ID", pageId);
            stored.put("ELEMENT_ID", elementId);
            stored.put("VALUE", value);
            out.add(stored);
            if (type == 24 && user(value) != null && !record.containsKey("PARENT_SERVER_ID")) {
                Map<String, Object> a = new LinkedHashMap<>();
                a.put("USERNAME", user(value).get("USERNAME"));
                a.put("SERVER_ID", record.get("SERVER_ID"));
                if (!assignments.contains(a)) {
                    assignments.add(a);
                }
            }
        }
        return out;
    }

    private List<Object> lookupHeader(List<Object> request) {
        List<Object> out = new ArrayList<>();
        for (Object o : request) {
            List<Object> entry = (List<Object>) o;
            int pageId = num(entry.get(0));
            int since = seconds(entry.get(1));
            List<Object> newer = new ArrayList<>(), equal = new ArrayList<>(), older = new ArrayList<>();
            for (Map<String, Object> record : records.values()) {
                if (num(record.get("PAGE_ID")) == pageId) {
                    int modified = num(record.get("MODIFIED_DATE"));
                    (modified > since ? newer : modified == since ? equal : older).add(record.get("SERVER_ID"));
                }
            }
            out.add(listOf(pageId, newer, equal, older));
        }
        return out;
    }

    private List<Object> byId(List<Map<String, Object>> table, Object ids) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : table) {
            if (((List<Object>) ids).contains(row.get("ID"))) {
                out.add(pub(row));
            }
        }
        return out;
    }

    int pageOf(int serverId) {
        Map<String, Object> record = records.get(serverId);
        return record == null ? 0 : num(record.get("PAGE_ID"));
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /** A plain square of one colour, for the images the seed lists by colour. */
    private static byte[] png(int rgb) throws java.io.IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, Object> find(Map<Integer, Map<String, Object>> table, Object id, String what) {
        Map<String, Object> row = table.get(num(id));
        if (row == null) {
            throw new Fault(-404, what + " " + id + " not found.");
        }
        return row;
    }

    /** The columns of a seed or stored row: keys in lower case are the server's own. */
    static Map<String, Object> pub(Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().equals(e.getKey().toUpperCase())) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    private static List<Object> pubAll(List<Map<String, Object>> rows) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            out.add(pub(row));
        }
        return out;
    }

    private static Map<String, Object> strings(Object... keyValues) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            out.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        }
        return out;
    }

    static <T> List<T> listOf(T... items) {
        return new ArrayList<>(java.util.Arrays.asList(items));
    }

    static List<Map<String, Object>> list(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            value = new ArrayList<>();
            map.put(key, value);
        }
        return (List<Map<String, Object>>) value;
    }

    static int num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        if (o instanceof String && ((String) o).matches("-?\\d+")) {
            return Integer.parseInt((String) o);
        }
        return o instanceof Boolean && (Boolean) o ? 1 : 0;
    }

    static int seconds(Object date) {
        return (int) (((Date) date).getTime() / 1000);
    }

    static Object plain(JsonElement e) {
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), plain(entry.getValue()));
            }
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (Iterator<JsonElement> it = e.getAsJsonArray().iterator(); it.hasNext(); ) {
                list.add(plain(it.next()));
            }
            return list;
        }
        if (e.isJsonNull()) {
            return null;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isString()) {
            return p.getAsString();
        }
        return p.getAsString().matches("-?\\d+") ? (Object) p.getAsInt() : (Object) p.getAsDouble();
    }
}
