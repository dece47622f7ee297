package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stand-in for the servers the app calls: the app's REST backend (every endpoint of CSService) and
 * the beacon collector under /beacon, which records what it receives. State lives in memory,
 * loaded at start from a JSON data file (system property stubs.data, else stubs/backend/data.json).
 * Carts and favourites are one shared set, whatever token a request carries. The customer's jwt
 * has the customer's profile, address, cards and store credit; any other token (a guest's) has a
 * profile of its own, empty until saved, with no cards and no store credit.
 * Run: java stubs.backend.BackendServer [port] (8089 by default).
 */
public class BackendServer {
    /** One request the beacon collector received: its path and query parameters. */
    public record BeaconHit(String path, Map<String, String> params) {}

    /** An answer other than 200: the status and the message sent back as {"message": ...}. */
    static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public final List<BeaconHit> beaconHits = Collections.synchronizedList(new ArrayList<>());
    /** Orders placed by checkout, newest last. */
    public final List<JsonObject> orders = new ArrayList<>();
    /** Device info the app posted, newest last. */
    public final List<JsonObject> devices = new ArrayList<>();

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final HttpServer server;
    private final JsonObject data;
    private final int pageSize;
    private final List<JsonObject> cart = new ArrayList<>();
    /** productID to favoriteID, in the order they were added. */
    private final Map<Integer, Integer> favourites = new LinkedHashMap<>();
    private final Map<String, Double> paymentIntents = new HashMap<>();
    /** Guests' profiles by their Authorization header. */
    private final Map<String, JsonObject> guests = new HashMap<>();
    /** The Authorization header of the call being answered. */
    private String caller;
    private JsonObject coupon;
    private boolean creditApplied;
    /** Epoch seconds at which the free-shipping window of the current bag ends (0: no bag). */
    private long freeShippingEnd;
    private int nextId = 1000;
    /** When the live sale's clock started; it was already liveSale.secondsLiveAtStart seconds on air then. */
    private final long liveStartedAt = System.currentTimeMillis();
    private boolean liveEnded;
    /** Card charges a test allowed with acceptNextCardPayment; without one a card is declined. */
    private int cardPaymentsToAccept;

    public BackendServer(int port) throws IOException {
        this(port, dataFile());
    }

    public BackendServer(int port, Path dataFile) throws IOException {
        // Created before the data is read because the {server} substitution calls url(), which
        // reads this server's bound port; port 0 lets the system pick a free one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Pictures in the data file are named "{server}images/...": this server, which has none, so
        // the app never looks past this machine for them.
        data = JsonParser.parseString(Files.readString(dataFile).replace("{server}", url())).getAsJsonObject();
        pageSize = data.get("pageSize").getAsInt();
        // Favourites from the data file take ids from the shared nextId counter (1000, 1001, ...);
        // cart lines, orders and tokens draw from it too, so later ids are always larger, which
        // favouritePage sorts by.
        for (JsonElement id : data.getAsJsonArray("favourites")) favourites.put(id.getAsInt(), nextId++);
        server.createContext("/beacon", this::beacon);
        server.createContext("/", this::api);
        server.start();
    }

    static Path dataFile() {
        String property = System.getProperty("stubs.data");
        if (property != null) return Path.of(property);
        Path beside = Path.of("stubs/backend/data.json");
        return Files.exists(beside) ? beside : Path.of("data.json");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void beacon(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/beacon".length());
        beaconHits.add(new BeaconHit(path, query(exchange.getRequestURI().getRawQuery())));
        send(exchange, 200, "");
    }

    // ---- the REST backend ----

    /** One call: method, path, query and body parameters, and the path's {placeholders} once matched. */
    static class Call {
        final String method;
        final String[] path;
        final Map<String, String> params;
        final JsonObject body;
        final String authorization;

        Call(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Leading and trailing slashes are dropped before splitting, so "/cart/items/" gives
            // [cart, items] and a bare "/" gives one empty segment.
            path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            params = query(exchange.getRequestURI().getRawQuery());
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            // A body starting with "{" is read as a JSON object; anything else, including an empty
            // body, is read as form fields, so get finds values from either encoding.
            if (text.startsWith("{")) {
                body = JsonParser.parseString(text).getAsJsonObject();
            } else {
                body = new JsonObject();
                query(text).forEach(body::addProperty);
            }
        }

        /** Whether this call is method + pattern; a {name} segment matches anything and is kept in params. */
        boolean is(String method, String pattern) {
            String[] parts = pattern.split("/");
            if (!this.method.equals(method) || parts.length != path.length) return false;
            for (int i = 0; i < parts.length; i++) {
                if (!parts[i].startsWith("{") && !parts[i].equals(path[i])) return false;
            }
            // Placeholders are stored only after every literal segment has matched, so a failed
            // pattern leaves params untouched for the next one.
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) params.put(parts[i].substring(1, parts[i].length() - 1), URLDecoder.decode(path[i], StandardCharsets.UTF_8));
            }
            return true;
        }

        /** A parameter from the path, the query or the body; null when absent. */
        String get(String name) {
            if (params.containsKey(name)) return params.get(name);
            JsonElement value = body.get(name);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }

        String need(String name) {
            String value = get(name);
            if (value == null) throw new ApiError(400, "Missing " + name);
            return value;
        }

        int integer(String name, int fallback) {
            String value = get(name);
            try {
                return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Not a number: " + name);
            }
        }
    }

    private void api(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange);
            Object answer;
            synchronized (this) {
                // Routed calls run one at a time on this lock, shared with endLiveSale and
                // acceptNextCardPayment; beacon hits skip it and go into the synchronized list.
                answer = route(call);
            }
            send(exchange, 200, GSON.toJson(answer));
        } catch (ApiError e) {
            send(exchange, e.status, GSON.toJson(Map.of("message", e.getMessage())));
        } catch (RuntimeException e) {
            send(exchange, 400, GSON.toJson(Map.of("message", String.valueOf(e.getMessage()))));
        }
    }

    private Object route(Call c) {
        caller = c.authorization;
        // catalogue
        if (c.is("GET", "products/search")) return search(c.get("searchQuery"), c.get("areaId"), bool(c.get("stockFilterOn")), c.integer("skip", 0));
        if (c.is("GET", "products/{productId}")) return products().stream().filter(p -> p.get("productID").getAsString().equals(c.get("productId"))).toList();
        if (c.is("GET", "categories/{id}")) return category(c.get("id"));
        if (c.is("GET", "categories/{id}/products")) {
            int id = category(c.get("id")).get("id").getAsInt();
            return afterPost(p -> ids(p, "categories").contains(id), c.get("sizeFilter"), bool(c.get("inStock")), c.integer("lastPostId", 0));
        }
        if (c.is("GET", "collections/{idOrSlug}")) return collection(c.get("idOrSlug"));
        if (c.is("GET", "collections/{idOrSlug}/products") || c.is("GET", "collections/slug/{idOrSlug}/products")) {
            int id = collection(c.get("idOrSlug")).get("id").getAsInt();
            return afterPost(p -> ids(p, "collections").contains(id), c.get("sizeFilter"), bool(c.get("inStock")), c.integer("lastPostId", 0));
        }
        if (c.is("GET", "menu")) return menu(c.get("id") == null ? "" : c.get("id"));
        if (c.is("GET", "featured-menu")) return data.get("featuredMenu");
        if (c.is("GET", "stories-account")) return data.get("storiesAccount");
        // favourites
        if (c.is("GET", "favorites/ids")) return new ArrayList<>(favourites.keySet());
        if (c.is("GET", "favorites")) return favouritePage(c.integer("lastFavoriteId", 0));
        if (c.is("POST", "favorites")) {
            // product() answers 404 for an unknown id before anything is stored; putIfAbsent keeps
            // the first favoriteID when a product is added twice.
            int productId = Integer.parseInt(c.need("productID"));
            product(productId);
            favourites.putIfAbsent(productId, nextId++);
            return status(true, "Added to favorites");
        }
        if (c.is("DELETE", "favorites/{productId}")) {
            if (favourites.remove(c.integer("productId", 0)) == null) throw new ApiError(404, "Not a favorite");
            return status(true, "Removed from favorites");
        }
        // cart
        if (c.is("GET", "cart/count")) return Map.of("count", cart.size());
        if (c.is("GET", "cart")) return legacyCart();
        if (c.is("GET", "cart/dropship")) return dropShipCart();
        if (c.is("POST", "cart/items")) {
            int productId = c.integer("productId", 0);
            // Only a FreeGift request for the configured gift product is priced at zero; the same
            // product added any other way costs its variant price.
            boolean gift = "FreeGift".equals(c.get("experience")) && productId == data.getAsJsonObject("giftWithPurchase").get("productID").getAsInt();
            if (gift && giftInCart()) return status(false, "The free gift is already in your bag");
            return addItem(productId, c.integer("variantId", 0), gift);
        }
        if (c.is("DELETE", "cart/items/{cartId}")) {
            JsonObject line = cartLine(c.integer("cartId", 0));
            // Removing a line puts its unit back in stock, undoing the decrement addItem made.
            cart.remove(line);
            JsonObject variant = variant(line.get("productID").getAsInt(), line.get("variantID").getAsInt());
            variant.addProperty("quantity", variant.get("quantity").getAsInt() + 1);
            return Map.of("success", true, "message", "Item removed");
        }
        if (c.is("POST", "cart/coupon")) {
            String code = c.need("code");
            for (JsonElement each : data.getAsJsonArray("coupons")) {
                if (each.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code.trim())) {
                    coupon = each.getAsJsonObject();
                    return status(true, "Coupon " + coupon.get("code").getAsString() + " applied");
                }
            }
            return status(false, "The coupon code " + code + " is not valid");
        }
        if (c.is("DELETE", "cart/coupon")) {
            coupon = null;
            return status(true, "Coupon removed");
        }
        if (c.is("GET", "balance")) return Map.of("balance", user().get("storeCredit").getAsDouble());
        if (c.is("POST", "cart/balance")) {
            if (user().get("storeCredit").getAsDouble() <= 0) return status(false, "No store credit");
            creditApplied = true;
            return status(true, "Store credit applied");
        }
        if (c.is("DELETE", "cart/balance")) {
            creditApplied = false;
            return status(true, "Store credit removed");
        }
        if (c.is("GET", "checkout/secondary-offers")) {
            JsonObject offer = data.getAsJsonObject("secondaryOffer");
            return Map.of("offerDetails", offer.get("offerDetails"), "productDetails", product(offer.get("productID").getAsInt()));
        }
        // cards and checkout
        if (c.is("GET", "cards")) return cards();
        if (c.is("DELETE", "cards/{cardId}")) {
            JsonArray cards = cards();
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i).getAsJsonObject().get("cardID").getAsString().equals(c.get("cardId"))) {
                    cards.remove(i);
                    return status(true, "Card removed");
                }
            }
            throw new ApiError(404, "Unknown card " + c.get("cardId"));
        }
        if (c.is("POST", "checkout/stripe") || c.is("POST", "checkout/card")) {
            String cardId = c.get("cardId") != null ? c.get("cardId") : c.need("source");
            boolean known = false;
            // A card counts only if it is among the caller's cards, so a guest, who has none, is
            // declined. The allowance is used up only when the order is actually placed.
            for (JsonElement card : cards()) known |= card.getAsJsonObject().get("cardID").getAsString().equals(cardId);
            JsonObject summary = placeOrder(known && cardPaymentsToAccept > 0, "card", c.need("amount"), c.get("orderNotes"), c.integer("secondaryOfferId", 0));
            if (summary.get("success").getAsBoolean()) cardPaymentsToAccept--;
            return summary;
        }
        if (c.is("GET", "checkout/paypal/token")) return Map.of("clientToken", "paypal-client-token-" + nextId++);
        if (c.is("POST", "checkout/paypal")) {
            String nonce = c.get("paypalNonce");
            // Any non-empty nonce counts as paid; its value is not checked.
            boolean paid = nonce != null && !nonce.isEmpty();
            return placeOrder(paid, "paypal", null, null, 0);
        }
        if (c.is("GET", "checkout/klarna/intent")) {
            double amount = Double.parseDouble(c.need("totalAmount"));
            // The asked amount must be within half a cent of the bag total: against 35.55, 35.554
            // passes and 35.56 fails.
            if (Math.abs(amount - total()) > 0.005) return Map.of("isSuccessful", false);
            String intent = "klarna-intent-" + nextId++;
            paymentIntents.put(intent, amount);
            return Map.of("isSuccessful", true, "clientToken", "klarna-client-token-" + intent, "paymentIntentId", intent);
        }
        if (c.is("POST", "checkout/klarna")) {
            String intent = c.get("paymentIntentId");
            // && binds tighter than ||, so the fixed intent "nonce-amount-0" pays only while the
            // bag total is under a cent; any other intent must have been issued by
            // checkout/klarna/intent and not used yet.
            boolean paid = "nonce-amount-0".equals(intent) && total() < 0.01 || paymentIntents.containsKey(intent);
            return paidWith(intent, placeOrder(paid, "klarna", c.get("amount"), c.get("orderNotes"), 0));
        }
        if (c.is("GET", "checkout/sezzle/link")) {
            double amount = Double.parseDouble(c.need("totalAmount"));
            if (Math.abs(amount - total()) > 0.005) return Map.of("isSuccessful", false);
            String reference = "sezzle-" + nextId++;
            paymentIntents.put(reference, amount);
            return Map.of("isSuccessful", true, "link", "https://sezzle.invalid/checkout?reference=" + reference);
        }
        if (c.is("POST", "checkout/sezzle")) {
            String reference = c.need("paymentReference");
            return paidWith(reference, placeOrder(paymentIntents.containsKey(reference), "sezzle", null, c.get("orderNotes"), 0));
        }
        // user
        if (c.is("GET", "profile")) return profile();
        if (c.is("POST", "profile")) {
            for (String key : List.of("firstName", "lastName", "email", "phoneNumber")) {
                if (c.get(key) != null) user().addProperty(key, c.get(key));
            }
            return status(true, "Profile saved");
        }
        if (c.is("POST", "profile/address")) {
            JsonObject address = address();
            user().add("address", address);
            for (String key : List.of("lineOne", "lineTwo", "city", "state")) address.add(key, c.body.get(key));
            address.add("street", c.body.get("lineOne"));
            String lineTwo = c.get("lineTwo") == null || c.get("lineTwo").isEmpty() ? "" : ", " + c.get("lineTwo");
            String zip = address.has("zip") ? " " + address.get("zip").getAsString() : "";
            address.addProperty("addressString", c.get("lineOne") + lineTwo + ", " + c.get("city") + ", " + c.get("state") + zip);
            return status(true, "Address saved");
        }
        if (c.is("POST", "profile/email-exists")) {
            String email = c.need("email");
            JsonObject answer = status(true, null);
            answer.addProperty("emailExist", email.equalsIgnoreCase(customer().get("email").getAsString())
                    || data.getAsJsonArray("knownEmails").contains(new JsonPrimitive(email.toLowerCase(Locale.ROOT))));
            return answer;
        }
        if (c.is("DELETE", "guest-token")) return Map.of("jwt", "guest-jwt-" + nextId++);
        if (c.is("GET", "user/status")) return Map.of("isGuest", user() != customer());
        if (c.is("POST", "device-info")) {
            devices.add(c.body);
            return Map.of();
        }
        if (c.is("POST", "user/facebook")) {
            // The access token must be present, but its value is ignored; every Facebook sign-in
            // returns the customer's account.
            c.need("accessToken");
            JsonObject user = customer();
            return Map.of("account", Map.of("customerId", user.get("customerId").getAsString(), "jwt", user.get("jwt").getAsString(), "email", user.get("email").getAsString()));
        }
        if (c.is("GET", "app-config")) return data.get("appConfig");
        // live
        if (c.is("GET", "live/stream")) return data.get("liveStream");
        if (c.is("GET", "live/replays")) return replays(c.get("startAfter"));
        // live sale: one script of featured products and comments serves the live sale and every replay
        if (c.is("GET", "live/sale")) return liveSale();
        if (c.is("GET", "live/replays/{eventId}/sale")) return replaySale(c.need("eventId"));
        // The stream id in the path is ignored; the live sale and every replay read the same
        // script.
        if (c.is("GET", "live/{streamId}/products")) return liveProducts(c.integer("second", 0));
        if (c.is("GET", "live/{streamId}/comments")) return liveComments(c.integer("from", -1), c.integer("to", 0));
        throw new ApiError(404, "No endpoint " + c.method + " /" + String.join("/", c.path));
    }

    // ---- catalogue ----

    private List<JsonObject> products() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement each : data.getAsJsonArray("products")) list.add(each.getAsJsonObject());
        return list;
    }

    private JsonObject product(int productId) {
        for (JsonObject each : products()) if (each.get("productID").getAsInt() == productId) return each;
        throw new ApiError(404, "Unknown product " + productId);
    }

    private JsonObject variant(int productId, int variantId) {
        for (JsonElement each : product(productId).getAsJsonArray("inventoryArray")) {
            if (each.getAsJsonObject().get("id").getAsInt() == variantId) return each.getAsJsonObject();
        }
        throw new ApiError(404, "Unknown variant " + variantId + " of product " + productId);
    }

    private static List<Integer> ids(JsonObject object, String key) {
        List<Integer> list = new ArrayList<>();
        for (JsonElement each : object.getAsJsonArray(key)) list.add(each.getAsInt());
        return list;
    }

    private static boolean bool(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** Whether a product has a variant of one of the sizes (comma-separated; none = any size), in stock when asked. */
    private static boolean fits(JsonObject product, String sizeFilter, boolean inStock) {
        Set<String> sizes = sizeFilter == null ? Set.of() : Arrays.stream(sizeFilter.split(","))
                .map(String::trim).filter(s -> !s.isEmpty() && !s.equals("0")).map(s -> s.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        for (JsonElement each : product.getAsJsonArray("inventoryArray")) {
            JsonObject variant = each.getAsJsonObject();
            String size = variant.get("size").isJsonNull() ? "" : variant.get("size").getAsString().toLowerCase(Locale.ROOT);
            if ((sizes.isEmpty() || sizes.contains(size)) && (!inStock || variant.get("quantity").getAsInt() > 0)) return true;
        }
        return false;
    }

    /** A product as a feed entry: the product with its first variant's id and its favourite state. */
    private JsonObject feedProduct(JsonObject product) {
        JsonObject entry = new JsonObject();
        for (String key : List.of("productID", "productName", "thumbnail", "minPrice", "maxRetail")) entry.add(key, product.get(key));
        entry.add("variantID", product.getAsJsonArray("inventoryArray").get(0).getAsJsonObject().get("id"));
        Integer favouriteId = favourites.get(product.get("productID").getAsInt());
        entry.addProperty("isFavorite", favouriteId != null);
        entry.addProperty("favoriteID", favouriteId == null ? 0 : favouriteId);
        return entry;
    }

    private JsonObject searchResult(List<JsonObject> matches, int from) {
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(from + pageSize, matches.size()); i++) page.add(feedProduct(matches.get(i)));
        JsonObject result = new JsonObject();
        result.add("products", page);
        result.addProperty("totalItems", matches.size());
        return result;
    }

    private JsonObject search(String query, String sizeFilter, boolean inStock, int skip) {
        String words = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<JsonObject> matches = products().stream()
                .filter(p -> (p.get("productName").getAsString() + " " + p.get("description").getAsString()).toLowerCase(Locale.ROOT).contains(words))
                .filter(p -> fits(p, sizeFilter, inStock)).toList();
        return searchResult(matches, skip);
    }

    /** Products matching, paged after the product whose id is lastPostId (0 = first page). */
    private JsonObject afterPost(Predicate<JsonObject> which, String sizeFilter, boolean inStock, int lastPostId) {
        List<JsonObject> matches = products().stream().filter(which).filter(p -> fits(p, sizeFilter, inStock)).toList();
        int from = 0;
        for (int i = 0; i < matches.size(); i++) if (matches.get(i).get("productID").getAsInt() == lastPostId) from = i + 1;
        return searchResult(matches, from);
    }

    private JsonObject category(String id) {
        for (JsonElement each : data.getAsJsonArray("categories")) {
            JsonObject category = each.getAsJsonObject();
            if (category.get("id").getAsString().equals(id)) return category;
            for (JsonElement sub : category.getAsJsonArray("subcategory")) {
                if (sub.getAsJsonObject().get("id").getAsString().equals(id)) {
                    JsonObject subcategory = sub.getAsJsonObject().deepCopy();
                    subcategory.add("subcategory", new JsonArray());
                    return subcategory;
                }
            }
        }
        throw new ApiError(404, "Unknown category " + id);
    }

    private JsonObject collection(String idOrSlug) {
        for (JsonElement each : data.getAsJsonArray("collections")) {
            JsonObject collection = each.getAsJsonObject();
            if (collection.get("id").getAsString().equals(idOrSlug) || collection.get("slug").getAsString().equals(idOrSlug)) return collection;
        }
        throw new ApiError(404, "Unknown collection " + idOrSlug);
    }

    private JsonElement menu(String id) {
        JsonElement menu = data.getAsJsonObject("menus").get(id);
        if (menu == null) throw new ApiError(404, "Unknown menu " + id);
        return menu;
    }

    private JsonObject favouritePage(int lastFavoriteId) {
        List<Map.Entry<Integer, Integer>> newestFirst = new ArrayList<>(favourites.entrySet());
        newestFirst.sort((a, b) -> b.getValue() - a.getValue());
        List<Map.Entry<Integer, Integer>> older = newestFirst.stream().filter(e -> lastFavoriteId == 0 || e.getValue() < lastFavoriteId).toList();
        JsonArray page = new JsonArray();
        for (Map.Entry<Integer, Integer> each : older.subList(0, Math.min(pageSize, older.size()))) page.add(feedProduct(product(each.getKey())));
        JsonObject result = new JsonObject();
        result.add("favorites", page);
        result.addProperty("hasOlder", older.size() > pageSize);
        return result;
    }

    private JsonArray replays(String startAfterEventId) {
        JsonArray all = data.getAsJsonArray("liveReplays");
        int from = 0;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getAsJsonObject().get("eventID").getAsString().equals(startAfterEventId)) from = i + 1;
        }
        JsonArray page = new JsonArray();
        for (int i = from; i < Math.min(from + pageSize, all.size()); i++) page.add(all.get(i));
        return page;
    }

    // ---- live sale ----

    /** Ends the live sale: from now on live/sale answers isLive false. */
    public synchronized void endLiveSale() {
        liveEnded = true;
    }

    private JsonObject liveSaleScript() {
        return data.getAsJsonObject("liveSale");
    }

    private JsonObject sale(JsonElement id, JsonElement title, long secondsLive, int watchers, boolean isLive) {
        JsonObject sale = new JsonObject();
        sale.add("streamID", id);
        sale.add("title", title);
        sale.addProperty("streamURL", url() + liveSaleScript().get("streamPath").getAsString().replace("{streamID}", id.getAsString()));
        sale.addProperty("secondsLive", secondsLive);
        sale.addProperty("watchers", watchers);
        sale.addProperty("isLive", isLive);
        sale.addProperty("isUserBlocked", false);
        return sale;
    }

    /** The live sale on air: its seconds on air run with the clock, its watchers drift with them. */
    private JsonObject liveSale() {
        JsonObject stream = data.getAsJsonObject("liveStream");
        // Seconds on air grow with wall time. Watchers add (seconds / 10) % 12: 65 s adds 6 and
        // 125 s adds 0, so the count climbs for two minutes, then drops back.
        long seconds = liveSaleScript().get("secondsLiveAtStart").getAsLong() + (System.currentTimeMillis() - liveStartedAt) / 1000;
        int watchers = liveSaleScript().get("watchers").getAsInt() + (int) (seconds / 10 % 12);
        return sale(stream.get("streamID"), stream.get("title"), seconds, watchers, !liveEnded);
    }

    private JsonObject replaySale(String eventId) {
        for (JsonElement each : data.getAsJsonArray("liveReplays")) {
            JsonObject replay = each.getAsJsonObject();
            if (replay.get("eventID").getAsString().equals(eventId)) return sale(replay.get("eventID"), replay.get("title"), 0, 0, false);
        }
        throw new ApiError(404, "Unknown replay " + eventId);
    }

    /**
     * The products featured up to [second], each once, the one on show now last: the script's
     * products take turns, productSeconds each, from second 0.
     */
    private List<JsonObject> liveProducts(int second) {
        JsonArray script = liveSaleScript().getAsJsonArray("products");
        int slot = second / liveSaleScript().get("productSeconds").getAsInt();
        Map<Integer, JsonObject> shown = new LinkedHashMap<>();
        // At most one full turn of the script is replayed, ending at the current slot. With 3
        // products, productSeconds 30 and second 100, slot 3 walks entries 1, 2, 0. Removing
        // before put moves a repeated product to the end.
        for (int i = Math.max(0, slot - script.size() + 1); i <= slot; i++) {
            JsonObject item = script.get(i % script.size()).getAsJsonObject();
            JsonObject product = product(item.get("productID").getAsInt());
            JsonObject details = new JsonObject();
            details.add("productID", product.get("productID"));
            details.add("productName", product.get("productName"));
            details.add("imageURL", product.get("thumbnail"));
            details.add("price", product.get("minPrice"));
            JsonObject event = new JsonObject();
            event.add("overlayText", item.get("overlayText"));
            event.add("productDetails", details);
            shown.remove(product.get("productID").getAsInt());
            shown.put(product.get("productID").getAsInt(), event);
        }
        return new ArrayList<>(shown.values());
    }

    /** The comments made after second [from] up to [to], oldest first (70 at most): comment n comes at n * commentSeconds. */
    private List<JsonObject> liveComments(int from, int to) {
        JsonArray script = liveSaleScript().getAsJsonArray("comments");
        int every = liveSaleScript().get("commentSeconds").getAsInt();
        List<JsonObject> comments = new ArrayList<>();
        // With commentSeconds 5, from -1 and to 400, n runs from 11 to 80, the last 70; comment
        // text cycles through the script by n, and n becomes the id.
        for (int n = Math.max(Math.max(1, from / every + 1), to / every - 69); n <= to / every; n++) {
            if (n * every <= from) continue;
            JsonObject comment = script.get(n % script.size()).getAsJsonObject().deepCopy();
            comment.addProperty("id", n);
            comments.add(comment);
        }
        return comments;
    }

    // ---- cart and checkout ----

    private JsonObject customer() {
        return data.getAsJsonObject("user");
    }

    /** The caller's profile: the customer's for the customer's jwt, else the guest's own. */
    private JsonObject user() {
        if (("Bearer " + customer().get("jwt").getAsString()).equals(caller)) return customer();
        // Calls with no Authorization header all share the one guest profile keyed "null".
        return guests.computeIfAbsent(String.valueOf(caller), token -> {
            JsonObject guest = new JsonObject();
            guest.add("address", JsonNull.INSTANCE);
            guest.addProperty("storeCredit", 0.0);
            return guest;
        });
    }

    /** The caller's saved cards: a guest has none. */
    private JsonArray cards() {
        return user() == customer() ? data.getAsJsonArray("cards") : new JsonArray();
    }

    /** The caller's shipping address; empty when none is set. */
    private JsonObject address() {
        JsonElement address = user().get("address");
        return address == null || address.isJsonNull() ? new JsonObject() : address.getAsJsonObject();
    }

    /** The caller's profile; null for a guest who has not saved one. */
    private JsonElement profile() {
        if (!user().has("email")) return JsonNull.INSTANCE;
        JsonObject profile = new JsonObject();
        for (String key : List.of("firstName", "lastName", "email", "phoneNumber")) profile.add(key, user().get(key));
        return profile;
    }

    private static JsonObject status(boolean successful, String message) {
        JsonObject status = new JsonObject();
        status.addProperty("isSuccessful", successful);
        status.addProperty("message", message);
        return status;
    }

    private JsonObject cartLine(int cartId) {
        for (JsonObject line : cart) if (line.get("cartID").getAsInt() == cartId) return line;
        throw new ApiError(404, "Unknown cart item " + cartId);
    }

    private JsonObject addItem(int productId, int variantId, boolean free) {
        JsonObject product = product(productId);
        JsonObject variant = variant(productId, variantId);
        int stock = variant.get("quantity").getAsInt();
        if (stock <= 0) return status(false, product.get("productName").getAsString() + " is sold out in that size");
        variant.addProperty("quantity", stock - 1);
        // Only the first item into an empty bag starts the free-shipping window, now plus
        // freeShippingMinutes × 60 seconds; later items don't extend it.
        if (cart.isEmpty()) freeShippingEnd = System.currentTimeMillis() / 1000 + 60L * rules().get("freeShippingMinutes").getAsInt();
        JsonObject line = new JsonObject();
        line.addProperty("cartID", nextId++);
        line.addProperty("productID", productId);
        line.addProperty("variantID", variantId);
        line.add("productName", product.get("productName"));
        JsonObject variantMap = new JsonObject();
        if (!variant.get("color").isJsonNull()) variantMap.add("color", variant.get("color"));
        if (!variant.get("size").isJsonNull()) variantMap.add("size", variant.get("size"));
        line.add("variantMap", variantMap);
        line.add("price", free ? new JsonPrimitive(0.0) : variant.get("price"));
        line.add("thumbnail", product.get("thumbnail"));
        line.add("shipper", product.get("shipper"));
        cart.add(line);
        return status(true, product.get("productName").getAsString() + " added to your bag");
    }

    private static double cents(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static String label(double amount) {
        return String.format(Locale.US, "$%.2f", amount);
    }

    private JsonObject rules() {
        return data.getAsJsonObject("shipping");
    }

    /** Shipping is free for freeShippingMinutes after the first item goes into an empty bag. */
    private boolean freeShippingOpen() {
        return !cart.isEmpty() && System.currentTimeMillis() / 1000 < freeShippingEnd;
    }

    private boolean giftInCart() {
        int giftId = data.getAsJsonObject("giftWithPurchase").get("productID").getAsInt();
        for (JsonObject line : cart) if (line.get("productID").getAsInt() == giftId && line.get("price").getAsDouble() == 0) return true;
        return false;
    }

    /** The free gift a non-empty bag offers until it holds it, else null. */
    private JsonElement giftWithPurchaseItem() {
        if (cart.isEmpty() || giftInCart()) return JsonNull.INSTANCE;
        JsonObject gift = data.getAsJsonObject("giftWithPurchase");
        JsonObject product = product(gift.get("productID").getAsInt());
        JsonObject item = new JsonObject();
        item.add("productId", gift.get("productID"));
        item.add("variantId", gift.get("variantID"));
        item.addProperty("hasVariants", product.getAsJsonArray("inventoryArray").size() > 1);
        item.add("productName", product.get("productName"));
        item.add("productImage", product.get("thumbnail"));
        return item;
    }

    /** The cart's totals: subTotal, couponDiscount, shipping (null = free), tax, deducedBalance, finalAmount. */
    private Map<String, Double> totals() {
        JsonObject rules = rules();
        double subTotal = 0;
        for (JsonObject line : cart) subTotal += line.get("price").getAsDouble();
        double discount = 0;
        if (coupon != null) {
            discount = coupon.has("percentOff") ? subTotal * coupon.get("percentOff").getAsDouble() / 100 : Math.min(subTotal, coupon.get("amountOff").getAsDouble());
        }
        // Shipping is free (null) for an empty bag, for a discounted subtotal of at least
        // freeOver, or while the window is open; otherwise it is flatRate.
        Double shipping = cart.isEmpty() || subTotal - discount >= rules.get("freeOver").getAsDouble() || freeShippingOpen() ? null : rules.get("flatRate").getAsDouble();
        double tax = cents((subTotal - discount) * rules.get("taxRate").getAsDouble());
        // With a subtotal of 50, 10 percent off, flatRate 6.95 and taxRate 0.08: tax is cents(45 ×
        // 0.08) = 3.60 and beforeCredit is 45 + 6.95 + 3.60 = 55.55. Applying 20 of credit leaves
        // finalAmount 35.55.
        double beforeCredit = cents(subTotal - discount + (shipping == null ? 0 : shipping) + tax);
        double credit = creditApplied ? Math.min(beforeCredit, user().get("storeCredit").getAsDouble()) : 0;
        Map<String, Double> totals = new LinkedHashMap<>();
        totals.put("subTotal", cents(subTotal));
        totals.put("couponDiscount", cents(discount));
        totals.put("shipping", shipping);
        totals.put("tax", tax);
        totals.put("deducedBalance", cents(credit));
        totals.put("finalAmount", cents(beforeCredit - credit));
        return totals;
    }

    private double total() {
        return totals().get("finalAmount");
    }

    /** The fields both cart shapes share. */
    private JsonObject cartBase(Map<String, Double> totals) {
        JsonObject user = user();
        JsonObject cartJson = new JsonObject();
        cartJson.addProperty("finalAmount", totals.get("finalAmount"));
        cartJson.addProperty("deducedBalance", totals.get("deducedBalance"));
        cartJson.add("address", user.get("address"));
        cartJson.add("email", user.get("email"));
        cartJson.add("countryCode", address().get("countryCode"));
        cartJson.add("zip", address().get("zip"));
        cartJson.addProperty("customerName", user.has("firstName") ? user.get("firstName").getAsString() + " " + user.get("lastName").getAsString() : "");
        cartJson.addProperty("isCartEmpty", cart.isEmpty());
        cartJson.add("checkoutMessage", data.get("checkoutMessage"));
        return cartJson;
    }

    private JsonObject legacyCart() {
        Map<String, Double> totals = totals();
        JsonObject cartJson = cartBase(totals);
        JsonArray lines = new JsonArray();
        cart.forEach(lines::add);
        cartJson.add("products", lines);
        cartJson.addProperty("isLocalPickupEnabled", false);
        cartJson.addProperty("isLocal", false);
        cartJson.addProperty("isAddressSet", !user().get("address").isJsonNull());
        cartJson.add("coupon", coupon == null ? JsonNull.INSTANCE : coupon.get("code"));
        cartJson.addProperty("couponDiscount", totals.get("couponDiscount"));
        cartJson.addProperty("subTotal", totals.get("subTotal"));
        cartJson.addProperty("shippingCharged", totals.get("shipping"));
        cartJson.addProperty("taxTotal", totals.get("tax"));
        cartJson.addProperty("freeShippingExpireTime", freeShippingOpen() ? freeShippingEnd : null);
        return cartJson;
    }

    private static JsonObject line(String title, String amountLabel) {
        JsonObject line = new JsonObject();
        line.addProperty("title", title);
        line.addProperty("amountLabel", amountLabel);
        return line;
    }

    private static JsonObject amount(double amount, String actionMessage) {
        JsonObject object = new JsonObject();
        object.addProperty("amount", amount);
        object.addProperty("amountLabel", label(amount));
        object.addProperty("actionMessage", actionMessage);
        return object;
    }

    private JsonObject dropShipCart() {
        Map<String, Double> totals = totals();
        JsonObject cartJson = cartBase(totals);
        Map<String, JsonArray> byShipper = new LinkedHashMap<>();
        for (JsonObject each : cart) byShipper.computeIfAbsent(each.get("shipper").getAsString(), k -> new JsonArray()).add(each);
        JsonArray shipments = new JsonArray();
        int shipmentId = 1;
        for (Map.Entry<String, JsonArray> each : byShipper.entrySet()) {
            JsonObject shipment = new JsonObject();
            shipment.addProperty("shipmentID", shipmentId++);
            shipment.addProperty("hasShipmentOptions", false);
            shipment.addProperty("freeShippingTimerEnd", freeShippingOpen() ? freeShippingEnd : null);
            shipment.addProperty("shippingTitle", "Ships from " + each.getKey());
            // Each shipment's label shows an even share of the flat charge: 6.00 split over two
            // shippers shows $3.00 on each.
            shipment.addProperty("shippingFeeLabel", totals.get("shipping") == null ? "FREE" : label(totals.get("shipping") / byShipper.size()));
            shipment.addProperty("shippingDetails", each.getValue().size() + " item(s)");
            shipment.add("cartProducts", each.getValue());
            shipments.add(shipment);
        }
        cartJson.add("shipments", shipments);
        cartJson.addProperty("isLocalPickupSelected", false);
        cartJson.add("giftWithPurchaseItem", giftWithPurchaseItem());
        if (coupon != null) {
            JsonObject couponJson = new JsonObject();
            couponJson.add("name", coupon.get("code"));
            couponJson.addProperty("discount", totals.get("couponDiscount"));
            couponJson.addProperty("label", "-" + label(totals.get("couponDiscount")));
            cartJson.add("coupon", couponJson);
        }
        if (creditApplied) cartJson.add("storeCreditApplied", amount(totals.get("deducedBalance"), "Remove"));
        cartJson.add("subtotal", line("Subtotal", label(totals.get("subTotal"))));
        cartJson.add("shippingTotal", line("Shipping", totals.get("shipping") == null ? "FREE" : label(totals.get("shipping"))));
        cartJson.add("tax", line("Tax", label(totals.get("tax"))));
        JsonObject user = user();
        JsonObject customer = new JsonObject();
        JsonObject contact = new JsonObject();
        contact.addProperty("displayText", user.has("email") ? cartJson.get("customerName").getAsString() + "\n" + user.get("email").getAsString() : "");
        customer.add("contactInformation", contact);
        JsonArray addresses = new JsonArray();
        if (address().has("addressString")) {
            JsonObject address = new JsonObject();
            address.add("newAddressString", address().get("addressString"));
            addresses.add(address);
        }
        customer.add("addresses", addresses);
        customer.add("storeCredit", amount(user.get("storeCredit").getAsDouble(), creditApplied ? "Remove" : "Apply"));
        cartJson.add("customer", customer);
        return cartJson;
    }

    /**
     * Card charging is billing, which answers unpaid here: only a test's own call lets the next
     * card checkout (checkout/card or checkout/stripe) be paid, one payment per call.
     */
    public synchronized void acceptNextCardPayment() {
        cardPaymentsToAccept++;
    }

    /**
     * Places the order when paid and the cart is not empty: records it, takes the used store
     * credit, empties the cart and clears the coupon. amount, when sent, must equal the bag total;
     * a secondary offer id adds the offer's product at the offer price.
     */
    private JsonObject placeOrder(boolean paid, String paymentKind, String amount, String orderNotes, int secondaryOfferId) {
        Map<String, Double> totals = totals();
        boolean amountMatches = amount == null || Math.abs(Double.parseDouble(amount) - totals.get("finalAmount")) < 0.005;
        JsonObject offer = data.getAsJsonObject("secondaryOffer");
        boolean offerKnown = secondaryOfferId == 0 || offer.getAsJsonObject("offerDetails").get("offerID").getAsInt() == secondaryOfferId;
        JsonObject summary = new JsonObject();
        if (!paid || !amountMatches || !offerKnown || cart.isEmpty()) {
            summary.addProperty("success", false);
            summary.addProperty("message", cart.isEmpty() ? "Your bag is empty"
                    : !paid ? (paymentKind.equals("card") ? "The card was declined" : "Payment was not accepted")
                    : !amountMatches ? "The amount does not match the bag total" : "Unknown offer " + secondaryOfferId);
            summary.add("order", new JsonObject());
            return summary;
        }
        JsonArray lines = new JsonArray();
        cart.forEach(lines::add);
        double total = totals.get("finalAmount");
        if (secondaryOfferId != 0) {
            JsonObject product = product(offer.get("productID").getAsInt());
            JsonObject line = new JsonObject();
            line.addProperty("cartID", nextId++);
            line.add("productID", product.get("productID"));
            line.add("productName", product.get("productName"));
            line.add("price", offer.getAsJsonObject("offerDetails").get("price"));
            line.add("thumbnail", product.get("thumbnail"));
            lines.add(line);
            // The offer's product is charged on top of the bag total and is not taken from stock.
            total = cents(total + line.get("price").getAsDouble());
        }
        JsonObject order = new JsonObject();
        order.addProperty("orderId", nextId++);
        order.addProperty("total", total);
        order.addProperty("subtotal", totals.get("subTotal"));
        order.addProperty("shipCharged", totals.get("shipping") == null ? 0 : totals.get("shipping"));
        order.addProperty("taxTotal", totals.get("tax"));
        order.addProperty("couponDiscount", totals.get("couponDiscount"));
        order.add("coupon", coupon == null ? JsonNull.INSTANCE : coupon.get("code"));
        order.add("products", lines);
        order.addProperty("paymentKind", paymentKind);
        order.addProperty("orderNotes", orderNotes);
        orders.add(order);
        // The store credit used on this order is taken from the caller's balance before the cart,
        // coupon and credit flag are reset.
        user().addProperty("storeCredit", cents(user().get("storeCredit").getAsDouble() - totals.get("deducedBalance")));
        cart.clear();
        coupon = null;
        creditApplied = false;
        summary.addProperty("success", true);
        summary.add("order", order);
        return summary;
    }

    /** A payment intent or reference pays once: it is used up when its order is placed. */
    private JsonObject paidWith(String reference, JsonObject summary) {
        // Only a placed order uses up the reference, so a failed attempt can retry with the same
        // one.
        if (summary.get("success").getAsBoolean()) paymentIntents.remove(reference);
        return summary;
    }

    // ---- HTTP helpers ----

    static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // A pair without "=" gets an empty value: "a=1&b" gives a → "1" and b → "".
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // -1 tells HttpExchange that there is no body, so an empty answer, such as the beacon's,
        // sends headers only.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Backend stand-in listening on " + server.url());
    }
}
