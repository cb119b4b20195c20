// Stand-in servers: the accounts, farms, animals and photos that the sign-in, portal and records
// stand-ins share, seeded from seed.json and kept in memory for the life of the process.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {

    /** A user of the sign-in server with what the portal and records servers know of them. */
    static final class User {
        String username;
        String email;
        String firstName;
        String lastName;
        /** "NEW" until the portal enrollment is done. */
        String registrationStatus;
        /** The account id on the records server (me.id, the vision company id). */
        long accountId;
        boolean canCreateOrganization = true;
        List<Organization> organizations = new ArrayList<>();
        /** The portal profile as the app sends it (email, names, residentialAddress, phone, id, altId). */
        JsonObject profile;
        /** The enrollment's setting part and the last app settings posted. */
        JsonObject setting;
        JsonObject appSettings;
        transient byte[] picture;
        transient String pictureType;
    }

    /** A portal organization; with the FARM_MANAGEMENT application it is a farm on the records server. */
    static final class Organization {
        String id;
        String name;
        String typeId;
        long fmFarmId;
        List<String> applications = new ArrayList<>();
    }

    static final class Farm {
        long id;
        String name;
        String logoUrl;
        /** Animals the farm's plan allows; 0 for no limit. */
        int animalLimit;
        List<Staff> staff = new ArrayList<>();
    }

    /** A user's membership of a farm (records server "staffs"). */
    static final class Staff {
        long id;
        long accountId;
        String flagOwner = "1";
        String defaultFlag = "0";
    }

    static final class Animal {
        long id;
        long farmId;
        String name;
        String animalIdentifier;
        String nationalAnimalIdentifier;
        String sex;
        /** yyyy-MM-dd */
        String birthDate;
        long ofSpeciesId;
        long breedId;
        long animalStatusId;
        String operationMode = "ALL";
        String photoCaption;
        long updatedOn;
    }

    /** A photo entry of an animal; bytes arrive with photo-upload. */
    static final class Photo {
        long id;
        long farmId;
        long animalId;
        byte[] bytes;
        String contentType;
    }

    /** A sign-in: its refresh token lives until logout, its access tokens until they expire. */
    static final class Session {
        User user;
        String refreshToken;
        String clientId;
        String scope;
    }

    static final class AccessToken {
        Session session;
        long expiresAt;
    }

    final JsonObject seed;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<Long, Farm> farms = new LinkedHashMap<>();
    final Map<Long, Animal> animals = new LinkedHashMap<>();
    final Map<Long, Photo> photos = new LinkedHashMap<>();
    final Map<String, Session> refreshTokens = new LinkedHashMap<>();
    final Map<String, AccessToken> accessTokens = new LinkedHashMap<>();
    final int tokenSeconds;
    private long nextId;
    private final SecureRandom random = new SecureRandom();

    Store(JsonObject seed) {
        this.seed = seed;
        for (User u : Http.GSON.fromJson(seed.get("users"), User[].class)) users.put(u.username, u);
        for (Farm f : Http.GSON.fromJson(seed.get("farms"), Farm[].class)) farms.put(f.id, f);
        long now = System.currentTimeMillis();
        for (Animal a : Http.GSON.fromJson(seed.get("animals"), Animal[].class)) {
            if (a.updatedOn == 0) a.updatedOn = now;
            animals.put(a.id, a);
        }
        tokenSeconds = seed.getAsJsonObject("signIn").get("tokenSeconds").getAsInt();
        // New ids start above every id in the seed.
        long max = 0;
        for (User u : users.values()) max = Math.max(max, u.accountId);
        for (Farm f : farms.values()) {
            max = Math.max(max, f.id);
            for (Staff s : f.staff) max = Math.max(max, s.id);
        }
        for (Animal a : animals.values()) max = Math.max(max, a.id);
        nextId = max + 1;
    }

    long newId() {
        return nextId++;
    }

    String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** The user a user name signs in as; a name not known yet becomes a new, unregistered user. */
    User signInUser(String username) {
        User u = users.get(username);
        if (u == null) {
            u = new User();
            u.username = username;
            u.email = username + "@mail.example";
            u.registrationStatus = "NEW";
            u.accountId = newId();
            users.put(username, u);
        }
        return u;
    }

    /** The user behind a bearer access token, or a 401 answer. */
    User userOf(Http.Request r) {
        String token = r.bearer();
        AccessToken t = token == null ? null : accessTokens.get(token);
        if (t == null || t.expiresAt < System.currentTimeMillis()) {
            if (t != null) accessTokens.remove(token);
            throw new Http.Fail(Http.json(401, Http.error("missing, unknown or expired access token"))
                    .header("WWW-Authenticate", "Bearer realm=\"app-dev\""));
        }
        return t.session.user;
    }

    String issueAccessToken(Session s) {
        AccessToken t = new AccessToken();
        t.session = s;
        t.expiresAt = System.currentTimeMillis() + tokenSeconds * 1000L;
        String token = newToken();
        accessTokens.put(token, t);
        return token;
    }

    /** Ends a sign-in: its refresh token and every access token it issued stop working. */
    void endSession(Session s) {
        refreshTokens.remove(s.refreshToken);
        accessTokens.values().removeIf(t -> t.session == s);
    }

    List<Farm> farmsOf(User u) {
        List<Farm> out = new ArrayList<>();
        for (Farm f : farms.values()) {
            if (staffOf(f, u) != null) out.add(f);
        }
        return out;
    }

    Staff staffOf(Farm f, User u) {
        for (Staff s : f.staff) {
            if (s.accountId == u.accountId) return s;
        }
        return null;
    }

    /** The farm the user works on, or a 404/403 answer. */
    Farm farmFor(User u, long farmId) {
        Farm f = farms.get(farmId);
        if (f == null) throw new Http.Fail(404, Http.error("farm " + farmId + " not found"));
        if (staffOf(f, u) == null) throw new Http.Fail(403, Http.error("not a member of farm " + farmId));
        return f;
    }

    List<Animal> animalsOf(long farmId) {
        List<Animal> out = new ArrayList<>();
        for (Animal a : animals.values()) {
            if (a.farmId == farmId) out.add(a);
        }
        return out;
    }

    /** Farm with an organization of the user's, both made by the portal enrollment. */
    Organization addFarm(User u, String name, String typeId) {
        Farm f = new Farm();
        f.id = newId();
        f.name = name;
        Staff s = new Staff();
        s.id = newId();
        s.accountId = u.accountId;
        s.defaultFlag = farmsOf(u).isEmpty() ? "1" : "0";
        f.staff.add(s);
        farms.put(f.id, f);
        Organization o = new Organization();
        o.id = "org-" + newId();
        o.name = name;
        o.typeId = typeId;
        o.fmFarmId = f.id;
        o.applications.add("FARM_MANAGEMENT");
        u.organizations.add(o);
        return o;
    }

    JsonArray seedArray(String name) {
        JsonElement e = seed.get(name);
        return e == null ? new JsonArray() : e.getAsJsonArray();
    }
}
