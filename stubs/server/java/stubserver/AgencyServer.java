// Replacement for the agency's API server, Google's geocoding and the listing images, for tests and
// local runs: an HTTP server on 127.0.0.1 that the app reaches as its HTTP proxy (http.proxyHost /
// http.proxyPort), so requests are matched on the URI path and the host is ignored.
//   /rets-agency/mobile_service.php?action=...  the agency API (getagency, login, signup,
//       facebook_login, search_house, get_detail, set_favourite), over the data files
//   /maps/api/geocode/json?address=...           geocoding of the places the data knows
//   /images/<name>                               placeholder PNGs for the names the data uses, and
//                                                uploaded avatars
// Data (agency.json, users.json, listings.json, places.json) is read from the directory named by
// the system property agency.data, default stubs/server/data relative to the working directory.
// Accounts, view counts and favourites live in memory; every request's fields are recorded.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.codehaus.jackson.map.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class AgencyServer {
    static final String API_PATH = "/rets-agency/mobile_service.php", GEOCODE_PATH = "/maps/api/geocode/json",
            IMAGE_PATH = "/images/";
    static final double MILES_PER_ROUND = 5, EARTH_RADIUS_MILES = 3959, SQFT_PER_ACRE = 43560;
    private static final String JSON = "application/json; charset=utf-8";

    // Reply field lists, exactly the fields of the app's data classes (its Jackson refuses others).
    private static final String[] AGENCY_INTS = {"id", "show_skiplogin", "ma_check"};
    private static final String[] AGENCY_STRINGS = {"apiurl", "appname", "appcode", "email", "phone", "android_url",
            "ios_url", "logo", "subtitle", "about", "facebook", "twitter", "linkedin", "youtube", "terms", "privacy",
            "office_address", "apple_id", "apple_password", "apple_first_name", "apple_last_name", "apple_company",
            "status", "btntitle", "ma_title", "ma_subtitle", "ma_btntitle", "ma_email", "ma_phone", "ma_website",
            "ma_logo", "ma_about", "ma_twitter", "ma_facebook", "ma_youtube", "ma_directions", "ma_linkedin", "website"};
    private static final String[] AGENCY_URLS = {"android_short_url", "ios_short_url"};
    /** PropertyDetail's string fields that are copied from the listing as they are. */
    private static final String[] DETAIL_STRINGS = {"PublicRemarks", "MemberRemarks", "ClosePrice", "ClosingDate",
            "ListingID", "FullStreetAddress", "City", "Area", "State", "ZipCode", "LotDescription", "ParkingFeatures",
            "YearBuilt", "County", "PropertySubType", "BuildersTractName", "ListingModificationDate",
            "ListAgentLicenseNumber", "ListAgentFirstName", "ListAgentLastName", "ListAgentDirectPhone",
            "ListAgentCellPhone", "ListAgentEmail", "ListOfficeName", "ListingStatus"};
    private static final List<String> ACTIONS = Arrays.asList("getagency", "login", "signup", "facebook_login",
            "search_house", "get_detail", "set_favourite");

    /** One listing of listings.json, with the values the server computes with pulled out. */
    private static final class Listing {
        final Map<String, Object> data;
        final long id;
        final String listingId, status, subType, city, zip, address;
        final double lat, lng, price, beds, baths;
        final long buildingSize, lotSize;
        final Long yearBuilt;
        final int photos;
        final String image, largePath, originalFolder, smallFolder;

        Listing(Map<String, Object> d, String imageBase) {
            data = d;
            id = num(d, "id").longValue();
            listingId = str(d, "ListingID");
            if (listingId.isEmpty()) throw new IllegalArgumentException("listing " + id + " has no ListingID");
            status = str(d, "ListingStatus");
            subType = str(d, "PropertySubType");
            city = str(d, "City");
            zip = str(d, "ZipCode");
            address = str(d, "FullStreetAddress");
            lat = num(d, "latitude").doubleValue();
            lng = num(d, "longitude").doubleValue();
            price = num(d, "ListPrice").doubleValue();
            beds = num(d, "BedroomsTotal").doubleValue();
            baths = num(d, "BathsTotal").doubleValue();
            buildingSize = num(d, "BuildingSize").longValue();
            lotSize = num(d, "LotSizeSQFT").longValue();
            Long y = null;
            try { y = Long.parseLong(str(d, "YearBuilt").trim()); } catch (NumberFormatException none) { }
            yearBuilt = y;
            photos = num(d, "PhotoCount").intValue();
            // every image name derives from ListingID, so the last URL segment is unique everywhere
            image = imageBase + listingId + "_thumb.jpg";
            largePath = imageBase + listingId + "_large_";
            originalFolder = imageBase + listingId + "_photo_";
            smallFolder = imageBase + listingId + "_small_";
        }
    }

    /** A user account; password is null for accounts made by facebook_login. */
    private static final class Account {
        int userid;
        String username, password, fullname, email, phone, securitykey, avatar = "", facebookid;
        Path avatarFile;
    }

    private static final class Place {
        final String formatted;
        final double lat, lng;
        Place(String formatted, double lat, double lng) { this.formatted = formatted; this.lat = lat; this.lng = lng; }
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ExecutorService executor;
    private final Path avatarDir;

    private final Map<String, Object> agency;
    private final String imageBase;
    private final Map<Long, Listing> listings = new LinkedHashMap<>();
    private final Map<String, Place> places = new LinkedHashMap<>();
    private final Set<String> imageNames = new HashSet<>();
    private final Map<String, byte[]> pngCache = new HashMap<>();

    private final Map<String, Account> accounts = new LinkedHashMap<>(); // by lower-case user name
    private final Map<String, Account> byFacebook = new HashMap<>();
    private final Map<String, Path> avatarFiles = new HashMap<>();         // image name -> stored upload
    private final Map<Long, Integer> views = new HashMap<>();
    private final Map<Long, Set<Integer>> favourites = new HashMap<>();
    private final Map<String, List<Map<String, String>>> requests = new LinkedHashMap<>();
    private int nextUserId = 1, uploads = 0;

    // ------------------------------------------------------------------------------------------
    // life cycle

    private AgencyServer(int port) throws IOException {
        File dir = new File(System.getProperty("agency.data", "stubs/server/data"));
        if (!dir.isDirectory())
            throw new IOException("agency data directory not found: " + dir.getAbsolutePath()
                    + " (run from the project root or set -Dagency.data)");
        agency = readMap(new File(dir, "agency.json"));
        imageBase = hostOf(str(agency, "apiurl")) + IMAGE_PATH;
        loadUsers(new File(dir, "users.json"));
        loadListings(new File(dir, "listings.json"));
        loadPlaces(new File(dir, "places.json"));

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        avatarDir = Files.createTempDirectory("agency-avatars"); // after the bind, so a busy port leaves nothing behind
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "agency-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port). */
    public static AgencyServer start(int port) throws IOException {
        return new AgencyServer(port);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Stops the server and removes the stored avatar uploads. */
    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        synchronized (this) {
            for (Path p : avatarFiles.values()) p.toFile().delete();
            avatarDir.toFile().delete();
        }
    }

    public static void main(String[] args) throws IOException {
        AgencyServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop)); // removes stored avatars on Ctrl-C / kill
        System.out.println("AgencyServer listening on 127.0.0.1:" + s.getPort() + " (use it as the HTTP proxy)");
    }

    // ------------------------------------------------------------------------------------------
    // records for checking a run

    /** The account's fields (userid, username, password, fullname, email, phone, securitykey, avatar, facebookid), or null. */
    public synchronized Map<String, Object> account(String username) {
        Account a = username == null ? null : accounts.get(username.toLowerCase(Locale.ROOT));
        if (a == null) return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("userid", a.userid);
        m.put("username", a.username);
        m.put("password", a.password);
        m.put("fullname", a.fullname);
        m.put("email", a.email);
        m.put("phone", a.phone);
        m.put("securitykey", a.securitykey);
        m.put("avatar", a.avatar);
        m.put("facebookid", a.facebookid);
        return m;
    }

    /** The bytes of the account's current uploaded avatar, or null. */
    public synchronized byte[] avatarBytes(String username) {
        Account a = username == null ? null : accounts.get(username.toLowerCase(Locale.ROOT));
        if (a == null || a.avatarFile == null) return null;
        try {
            return Files.readAllBytes(a.avatarFile);
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized int viewCount(long pid) {
        return views.getOrDefault(pid, 0);
    }

    public synchronized int favouriteCount(long pid) {
        Set<Integer> s = favourites.get(pid);
        return s == null ? 0 : s.size();
    }

    public synchronized boolean isFavourite(long pid, int userid) {
        Set<Integer> s = favourites.get(pid);
        return s != null && s.contains(userid);
    }

    /**
     * The decoded fields of every request of that action, in order. API actions by name (an
     * uploaded file shows as its file name under its field name), "geocode" (field address),
     * "image" (field name).
     */
    public synchronized List<Map<String, String>> requests(String action) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : requests.getOrDefault(action, Collections.emptyList()))
            out.add(new LinkedHashMap<>(m));
        return out;
    }

    // ------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "" : uri.getPath();
            byte[] body = Form.readAll(ex.getRequestBody());
            Form form = new Form().addUrlEncoded(uri.getRawQuery());
            if (path.equals(API_PATH)) {
                form.addBody(ex.getRequestHeaders().getFirst("Content-Type"), body);
                sendJson(ex, api(form));
            } else if (path.equals(GEOCODE_PATH)) {
                // Only the address parameter is read; latlng (reverse geocoding), components,
                // language and key, which Google's Geocoding API honours, are ignored here.
                sendJson(ex, geocode(form.fields.getOrDefault("address", "")));
            } else if (path.startsWith(IMAGE_PATH)) {
                image(ex, path.substring(IMAGE_PATH.length()));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", ("No such path: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Map<String, Object> err = new LinkedHashMap<>();
            err.put("status", "error");
            err.put("msg", "Server error: " + e);
            try {
                send(ex, 500, JSON, mapper.writeValueAsBytes(err));
            } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private void sendJson(HttpExchange ex, Object reply) throws IOException {
        send(ex, 200, JSON, mapper.writeValueAsBytes(reply));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    // ------------------------------------------------------------------------------------------
    // the agency API

    private synchronized Map<String, Object> api(Form form) throws IOException {
        Map<String, String> f = form.fields;
        String action = f.getOrDefault("action", "");
        Map<String, String> record = new LinkedHashMap<>(f);
        record.remove("action");
        for (Form.FilePart p : form.files.values()) record.put(p.name, p.filename);
        requests.computeIfAbsent(action, k -> new ArrayList<>()).add(record);

        if (!ACTIONS.contains(action)) return error("Unknown action.");
        if (!str(agency, "appcode").equals(f.get("appcode"))) {
            if (action.equals("getagency")) return reply("error");
            return error("Invalid app code.");
        }
        switch (action) {
            case "getagency": return getAgency();
            case "login": return login(f);
            case "signup": return signup(f, form.files);
            case "facebook_login": return facebookLogin(f);
            case "search_house": return searchHouse(f);
            case "get_detail": return getDetail(f);
            default: return setFavourite(f);
        }
    }

    private Map<String, Object> getAgency() {
        Map<String, Object> a = new LinkedHashMap<>();
        for (String k : AGENCY_INTS) a.put(k, num(agency, k).intValue());
        for (String k : AGENCY_STRINGS) a.put(k, str(agency, k));
        for (String k : AGENCY_URLS) {
            Map<String, Object> src = asMap(agency.get(k)), u = new LinkedHashMap<>();
            for (String s : new String[]{"shorturl", "longurl", "qrcode"}) u.put(s, str(src, s));
            u.put("clicks", num(src, "clicks").intValue());
            a.put(k, u);
        }
        Map<String, Object> r = reply("success");
        r.put("agency", a);
        return r;
    }

    private Map<String, Object> login(Map<String, String> f) {
        Account a = accounts.get(f.getOrDefault("username", "").trim().toLowerCase(Locale.ROOT));
        if (a == null || a.password == null || !a.password.equals(f.get("password")))
            return error("Invalid user name or password.");
        return userReply(a, "Login successful.");
    }

    private Map<String, Object> signup(Map<String, String> f, Map<String, Form.FilePart> files) throws IOException {
        for (String k : new String[]{"username", "password", "email", "fullname", "phone"})
            if (f.getOrDefault(k, "").trim().isEmpty()) return error("Missing " + k + ".");
        String username = f.get("username").trim();
        Account a = accounts.get(username.toLowerCase(Locale.ROOT));
        String msg;
        if (a == null) {
            a = new Account();
            a.userid = nextUserId++;
            a.username = username;
            a.password = f.get("password");
            a.securitykey = newKey();
            accounts.put(username.toLowerCase(Locale.ROOT), a);
            msg = "Account created.";
        } else if (a.password != null && a.password.equals(f.get("password"))) {
            msg = "Profile updated."; // the profile screen re-posts signup with the same credentials
        } else {
            return error("That user name is taken.");
        }
        a.fullname = f.get("fullname").trim();
        a.email = f.get("email").trim();
        a.phone = f.get("phone").trim();
        Form.FilePart upload = files.get("avatar");
        if (upload == null) for (Form.FilePart p : files.values()) { upload = p; break; }
        if (upload != null && upload.data.length > 0) {
            String name = "avatar_" + a.userid + "_" + (++uploads) + ".jpg";
            Path p = avatarDir.resolve(name);
            Files.write(p, upload.data);
            avatarFiles.put(name, p);
            a.avatarFile = p;
            a.avatar = imageBase + name;
        }
        return userReply(a, msg);
    }

    private Map<String, Object> facebookLogin(Map<String, String> f) {
        String fbid = f.getOrDefault("facebookid", "").trim();
        if (fbid.isEmpty()) return error("Missing facebookid.");
        Account a = byFacebook.get(fbid);
        if (a == null) {
            String base = f.getOrDefault("username", "").trim();
            if (base.isEmpty()) base = "fb" + fbid;
            String name = base;
            for (int n = 2; accounts.containsKey(name.toLowerCase(Locale.ROOT)); n++) name = base + n;
            a = new Account();
            a.userid = nextUserId++;
            a.username = name;
            a.password = null; // no password login for Facebook accounts
            a.fullname = f.getOrDefault("fullname", "").trim();
            a.email = f.getOrDefault("email", "").trim();
            a.phone = "";
            a.facebookid = fbid;
            a.securitykey = newKey();
            accounts.put(name.toLowerCase(Locale.ROOT), a);
            byFacebook.put(fbid, a);
            return userReply(a, "Account created.");
        }
        return userReply(a, "Login successful.");
    }

    private Map<String, Object> userReply(Account a, String msg) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("userid", a.userid);
        u.put("username", a.username);
        u.put("fullname", nz(a.fullname));
        u.put("email", nz(a.email));
        u.put("phone", nz(a.phone));
        u.put("securitykey", a.securitykey);
        u.put("avatar", nz(a.avatar));
        Map<String, Object> r = reply("success");
        r.put("msg", msg);
        r.put("userinfo", u);
        return r;
    }

    /** The account named by userid whose securitykey matches, or null. */
    private Account auth(Map<String, String> f) {
        int id;
        try {
            id = Integer.parseInt(f.getOrDefault("userid", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
        String key = f.get("securitykey");
        for (Account a : accounts.values())
            if (a.userid == id) return key != null && key.equals(a.securitykey) ? a : null;
        return null;
    }

    private Listing listing(Map<String, String> f) {
        try {
            return listings.get(Long.parseLong(f.getOrDefault("pid", "").trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Map<String, Object> searchHouse(Map<String, String> f) {
        if (auth(f) == null) return error("Invalid security key.");
        double lat, lng;
        try {
            lat = Double.parseDouble(f.getOrDefault("latitude", "").trim());
            lng = Double.parseDouble(f.getOrDefault("longitude", "").trim());
        } catch (NumberFormatException e) {
            return error("Missing latitude or longitude.");
        }
        double round = 1;
        try { round = Double.parseDouble(f.getOrDefault("s_round", "1").trim()); } catch (NumberFormatException ignored) { }
        double radius = MILES_PER_ROUND * Math.max(1, round);

        Set<String> statuses = tokens(f.get("status"), false), types = tokens(f.get("property_sub_type"), true);
        Double[] price = range(f, "home_price"), beds = range(f, "bedroom"), sqft = range(f, "square_feet"),
                lot = range(f, "lot_size"), year = range(f, "year_built");
        Double bathMin = bound(f.get("min_bathroom")), bathMax = bound(f.get("max_bathroom"));
        if (bathMin != null && bathMax != null && bathMax < bathMin) bathMax = null;

        List<Listing> hits = new ArrayList<>();
        Map<Listing, Double> distance = new HashMap<>();
        for (Listing l : listings.values()) {
            double d = miles(lat, lng, l.lat, l.lng);
            if (d > radius) continue;
            if (!statuses.isEmpty() && !statuses.contains(l.status.toLowerCase(Locale.ROOT))) continue;
            if (!types.isEmpty() && !types.contains(l.subType.toUpperCase(Locale.ROOT))) continue;
            if (!within(l.price, price) || !within(l.beds, beds) || !within(l.buildingSize, sqft)
                    || !within(l.lotSize, lot)) continue;
            if (!within(l.baths, new Double[]{bathMin, bathMax})) continue;
            if ((year[0] != null || year[1] != null) && (l.yearBuilt == null || !within(l.yearBuilt, year))) continue;
            hits.add(l);
            distance.put(l, d);
        }
        String field = f.getOrDefault("sort_field", "nearby").trim().toLowerCase(Locale.ROOT);
        Comparator<Listing> order;
        switch (field) {
            case "price": order = Comparator.comparingDouble(l -> l.price); break;
            case "s_size": order = Comparator.comparingLong(l -> l.buildingSize); break;
            case "bsize": order = Comparator.comparingLong(l -> l.lotSize); break;
            default: order = Comparator.comparingDouble(distance::get);
        }
        if (f.getOrDefault("sort_direction", "ASC").trim().equalsIgnoreCase("DESC")) order = order.reversed();
        hits.sort(order.thenComparingLong(l -> l.id));

        List<Object> rets = new ArrayList<>();
        for (Listing l : hits) rets.add(property(l));
        Map<String, Object> r = reply("success");
        r.put("msg", hits.size() + " listing(s) found.");
        r.put("rets", rets);
        return r;
    }

    private Map<String, Object> property(Listing l) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("LargeImagePath", l.largePath);
        p.put("LargeImage", l.largePath + "1.jpg");
        p.put("Image", l.image);
        p.put("ImageCount", l.photos);
        p.put("FullStreetAddress", l.address);
        p.put("City", l.city);
        p.put("ZipCode", l.zip);
        p.put("ListingID", l.listingId);
        p.put("ListOfficeName", str(l.data, "ListOfficeName"));
        p.put("ListingStatus", l.status);
        p.put("ListPrice", l.price);
        p.put("latitude", l.lat);
        p.put("longitude", l.lng);
        p.put("BathsTotal", l.baths);
        p.put("BedroomsTotal", l.beds);
        p.put("BuildingSize", l.buildingSize);
        p.put("LotSizeSQFT", l.lotSize);
        p.put("FavouriteCount", (long) favouriteCount(l.id));
        p.put("ViewCount", (long) viewCount(l.id));
        p.put("propertyId", l.id);
        return p;
    }

    private Map<String, Object> getDetail(Map<String, String> f) {
        Account a = auth(f);
        if (a == null) return detailError("Invalid security key.");
        Listing l = listing(f);
        if (l == null) return detailError("No such listing.");
        views.merge(l.id, 1, Integer::sum);

        Map<String, Object> d = new LinkedHashMap<>();
        d.put("OriginalFolder", l.originalFolder);
        d.put("SmallFolder", l.smallFolder);
        d.put("TotalPhotoCount", l.photos);
        d.put("IsFavourite", isFavourite(l.id, a.userid) ? "1" : "0");
        d.put("FavouriteCount", (long) favouriteCount(l.id));
        d.put("ViewCount", (long) viewCount(l.id));
        for (String k : DETAIL_STRINGS) d.put(k, str(l.data, k));
        d.put("latitude", l.lat);
        d.put("longitude", l.lng);
        d.put("ListPrice", l.price);
        d.put("GarageSpacesTotal", num(l.data, "GarageSpacesTotal").doubleValue());
        d.put("BathsTotal", l.baths);
        d.put("BedroomsTotal", l.beds);
        d.put("LotSizeSQFT", l.lotSize);
        d.put("BuildingSize", l.buildingSize);
        d.put("ImageCount", l.photos);
        d.put("id", l.id);
        Map<String, Object> r = reply("success");
        r.put("msg", "");
        r.put("property", d);
        return r;
    }

    private Map<String, Object> detailError(String msg) {
        Map<String, Object> r = error(msg);
        r.put("property", null);
        return r;
    }

    private Map<String, Object> setFavourite(Map<String, String> f) {
        Account a = auth(f);
        if (a == null) return error("Invalid security key.");
        Listing l = listing(f);
        if (l == null) return error("No such listing.");
        boolean added = favourites.computeIfAbsent(l.id, k -> new LinkedHashSet<>()).add(a.userid);
        Map<String, Object> r = reply("success");
        r.put("msg", added ? "Added to favourites." : "Already in favourites.");
        return r;
    }

    private static Map<String, Object> reply(String status) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", status);
        return r;
    }

    private static Map<String, Object> error(String msg) {
        Map<String, Object> r = reply("error");
        r.put("msg", msg);
        return r;
    }

    private String newKey() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---- search filters

    /** Comma-separated values, trimmed, lower-case (or upper-case); empty set = no filter. */
    private static Set<String> tokens(String s, boolean upper) {
        Set<String> out = new HashSet<>();
        if (s != null) for (String t : s.split(",")) {
            t = t.trim();
            if (!t.isEmpty()) out.add(upper ? t.toUpperCase(Locale.ROOT) : t.toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /** {min, max} of min_<name>/max_<name>; null = no bound, and a max below the min is dropped. */
    private static Double[] range(Map<String, String> f, String name) {
        Double min = bound(f.get("min_" + name)), max = bound(f.get("max_" + name));
        if (min != null && max != null && max < min) max = null;
        return new Double[]{min, max};
    }

    /**
     * A filter value as a number: "", "0", "No Min", "No Max" and unreadable text mean no bound;
     * "N Acre" is N × 43,560 sq ft; "$" and "," are ignored.
     */
    static Double bound(String v) {
        if (v == null) return null;
        String s = v.replace("$", "").replace(",", "").replace("+", "").trim();
        if (s.isEmpty() || s.equalsIgnoreCase("No Min") || s.equalsIgnoreCase("No Max")) return null;
        double factor = 1;
        String lower = s.toLowerCase(Locale.ROOT);
        for (String unit : new String[]{"acres", "acre"})
            if (lower.endsWith(unit)) {
                s = s.substring(0, s.length() - unit.length()).trim();
                factor = SQFT_PER_ACRE;
                break;
            }
        try {
            double d = Double.parseDouble(s) * factor;
            return d == 0 ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean within(double value, Double[] r) {
        return (r[0] == null || value >= r[0]) && (r[1] == null || value <= r[1]);
    }

    /** Great-circle distance in miles (haversine). */
    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ------------------------------------------------------------------------------------------
    // geocoding

    private synchronized Map<String, Object> geocode(String address) {
        Map<String, String> rec = new LinkedHashMap<>();
        rec.put("address", address);
        requests.computeIfAbsent("geocode", k -> new ArrayList<>()).add(rec);
        // Only names taken from the data files match, after placeKey's normalising; Google's
        // service resolves arbitrary addresses and partial matches.
        Place p = places.get(placeKey(address));
        Map<String, Object> r = new LinkedHashMap<>();
        List<Object> results = new ArrayList<>();
        // A hit is one result carrying only formatted_address and geometry.location; Google's
        // results also carry address_components, place_id, types and more geometry fields.
        if (p != null) {
            Map<String, Object> loc = new LinkedHashMap<>(), geometry = new LinkedHashMap<>(), result = new LinkedHashMap<>();
            loc.put("lat", p.lat);
            loc.put("lng", p.lng);
            geometry.put("location", loc);
            result.put("formatted_address", p.formatted);
            result.put("geometry", geometry);
            results.add(result);
        }
        // Only OK or ZERO_RESULTS come back, so an empty address gives ZERO_RESULTS; Google's
        // service answers INVALID_REQUEST for a missing address and REQUEST_DENIED without a valid
        // key.
        r.put("status", p != null ? "OK" : "ZERO_RESULTS");
        r.put("results", results);
        return r;
    }

    /** Trimmed, lower-case, with commas and runs of spaces reduced to one space. */
    static String placeKey(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replace(',', ' ').trim().replaceAll("\\s+", " ");
    }

    private void addPlace(String name, String formatted, double lat, double lng) {
        String k = placeKey(name);
        if (!k.isEmpty()) places.putIfAbsent(k, new Place(formatted, lat, lng));
    }

    // ------------------------------------------------------------------------------------------
    // images

    private void image(HttpExchange ex, String name) throws IOException {
        byte[] bytes = null;
        String type = "image/png";
        synchronized (this) {
            Map<String, String> rec = new LinkedHashMap<>();
            rec.put("name", name);
            requests.computeIfAbsent("image", k -> new ArrayList<>()).add(rec);
            Path upload = avatarFiles.get(name);
            if (upload != null) {
                bytes = Files.readAllBytes(upload);
                type = sniff(bytes);
            } else if (imageNames.contains(name)) {
                bytes = pngCache.computeIfAbsent(name, AgencyServer::placeholderPng);
            }
        }
        if (bytes == null) send(ex, 404, "text/plain; charset=utf-8", ("No such image: " + name).getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, type, bytes);
    }

    private static String sniff(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return "image/jpeg";
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        return "application/octet-stream";
    }

    /** A 64×48 PNG in one colour taken from the name's hash, with a darker 2-pixel frame. */
    static byte[] placeholderPng(String name) {
        int w = 64, h = 48, hash = name.hashCode();
        int r = 64 + ((hash >>> 16) & 0xff) * 3 / 4, g = 64 + ((hash >>> 8) & 0xff) * 3 / 4, b = 64 + (hash & 0xff) * 3 / 4;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                raw.write(0); // filter: none
                for (int x = 0; x < w; x++) {
                    boolean frame = x < 2 || y < 2 || x >= w - 2 || y >= h - 2;
                    raw.write(frame ? r / 2 : r);
                    raw.write(frame ? g / 2 : g);
                    raw.write(frame ? b / 2 : b);
                }
            }
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { raw.writeTo(d); }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A});
            byte[] ihdr = {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0}; // 8-bit RGB
            chunk(png, "IHDR", ihdr);
            chunk(png, "IDAT", z.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(int32(data.length));
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(int32((int) crc.getValue()));
    }

    private static byte[] int32(int v) {
        return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
    }

    // ------------------------------------------------------------------------------------------
    // data loading

    private Map<String, Object> readMap(File f) throws IOException {
        return asMap(mapper.readValue(f, Map.class));
    }

    private void loadUsers(File f) throws IOException {
        for (Object o : mapper.readValue(f, List.class)) {
            Map<String, Object> u = asMap(o);
            Account a = new Account();
            a.userid = num(u, "userid").intValue();
            a.username = str(u, "username");
            a.password = str(u, "password");
            a.fullname = str(u, "fullname");
            a.email = str(u, "email");
            a.phone = str(u, "phone");
            a.securitykey = newKey();
            if (a.username.isEmpty() || accounts.containsKey(a.username.toLowerCase(Locale.ROOT)))
                throw new IOException("users.json: missing or repeated username " + a.username);
            accounts.put(a.username.toLowerCase(Locale.ROOT), a);
            nextUserId = Math.max(nextUserId, a.userid + 1);
        }
    }

    private void loadListings(File f) throws IOException {
        Set<String> ids = new HashSet<>();
        for (Object o : mapper.readValue(f, List.class)) {
            Listing l = new Listing(asMap(o), imageBase);
            if (listings.put(l.id, l) != null || !ids.add(l.listingId))
                throw new IOException("listings.json: repeated id or ListingID at " + l.id);
            imageNames.add(last(l.image));
            for (int i = 1; i <= l.photos; i++) {
                imageNames.add(last(l.largePath) + i + ".jpg");
                imageNames.add(last(l.originalFolder) + i + ".jpg");
                imageNames.add(last(l.smallFolder) + i + ".jpg");
            }
        }
        // image URLs the agency names (logo, ma_logo, QR codes) are served as well
        collectImages(agency);
    }

    private void collectImages(Object v) {
        if (v instanceof String && ((String) v).startsWith(imageBase) && ((String) v).length() > imageBase.length())
            imageNames.add(last((String) v));
        else if (v instanceof Map) for (Object x : ((Map<?, ?>) v).values()) collectImages(x);
    }

    /** Geocodable places, first match wins: city centres, the agency's two addresses, listings, zips, cities. */
    private void loadPlaces(File f) throws IOException {
        Map<String, Object> centres = readMap(f);
        for (Map.Entry<String, Object> e : centres.entrySet()) {
            List<?> ll = (List<?>) e.getValue();
            addPlace(e.getKey(), e.getKey() + stateSuffix(e.getKey(), null), ((Number) ll.get(0)).doubleValue(),
                    ((Number) ll.get(1)).doubleValue());
        }
        for (String[] k : new String[][]{{"office_address", "office_location"}, {"ma_directions", "ma_location"}}) {
            List<?> ll = (List<?>) agency.get(k[1]);
            if (ll != null) addPlace(str(agency, k[0]), str(agency, k[0]) + ", USA",
                    ((Number) ll.get(0)).doubleValue(), ((Number) ll.get(1)).doubleValue());
        }
        Map<String, List<Listing>> zips = new LinkedHashMap<>(), cities = new LinkedHashMap<>();
        for (Listing l : listings.values()) {
            String formatted = l.address + ", " + l.city + ", " + str(l.data, "State") + " " + l.zip + ", USA";
            addPlace(l.address, formatted, l.lat, l.lng);
            addPlace(l.address + " " + l.city, formatted, l.lat, l.lng);
            zips.computeIfAbsent(l.zip, k -> new ArrayList<>()).add(l);
            cities.computeIfAbsent(l.city, k -> new ArrayList<>()).add(l);
        }
        for (Map.Entry<String, List<Listing>> e : zips.entrySet()) {
            Listing first = e.getValue().get(0);
            addPlace(e.getKey(), first.city + ", " + str(first.data, "State") + " " + e.getKey() + ", USA",
                    avg(e.getValue(), true), avg(e.getValue(), false));
        }
        for (Map.Entry<String, List<Listing>> e : cities.entrySet())
            addPlace(e.getKey(), e.getKey() + stateSuffix(e.getKey(), e.getValue()), avg(e.getValue(), true), avg(e.getValue(), false));
    }

    private String stateSuffix(String city, List<Listing> ls) {
        for (Listing l : ls != null ? ls : listings.values())
            if (l.city.equalsIgnoreCase(city) && !str(l.data, "State").isEmpty()) return ", " + str(l.data, "State") + ", USA";
        return ", USA";
    }

    private static double avg(List<Listing> ls, boolean lat) {
        double s = 0;
        for (Listing l : ls) s += lat ? l.lat : l.lng;
        return Math.round(s / ls.size() * 1e6) / 1e6;
    }

    // ------------------------------------------------------------------------------------------
    // small helpers

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    private static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : v.toString();
    }

    private static Number num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof Number) return (Number) v;
        try {
            return v == null ? 0 : Double.valueOf(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String last(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** "http://host/path" -> "http://host". */
    private static String hostOf(String url) {
        int start = url.indexOf("://");
        int slash = url.indexOf('/', start < 0 ? 0 : start + 3);
        return slash < 0 ? url : url.substring(0, slash);
    }
}
