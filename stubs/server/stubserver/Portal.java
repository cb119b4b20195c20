// Stand-in for the portal server (portal-api.example): user info with organizations and their
// applications, organization creation flag, my profile and its picture, enrollment, lookup
// collections and app settings.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class Portal {
    private static final String ACC = "api/v1/acc/";

    private final Store store;

    Portal(Store store) {
        this.store = store;
    }

    Http.Response handle(Http.Request r) {
        String[] m;
        if (r.match("GET", ACC + "auth/userInfo") != null) return Http.json(200, userInfo(store.userOf(r)));
        if (r.match("GET", ACC + "billingaccount/organizations/create/isavailabile") != null) {
            return Http.json(200, store.userOf(r).canCreateOrganization);
        }
        if (r.match("POST", ACC + "profiles/enrollment") != null) return enrollment(store.userOf(r), r.json());
        if ((m = r.match("GET", ACC + "lookup/collection/*")) != null) {
            store.userOf(r);
            JsonElement c = store.seed.getAsJsonObject("collections").get(m[0]);
            if (c == null) throw new Http.Fail(404, Http.error("no collection " + m[0]));
            return Http.json(200, c);
        }
        Http.Response shared = handleAccount(store, r);
        if (shared != null) return shared;
        throw new Http.Fail(404, Http.error("no such endpoint: " + r.method + " " + r.path));
    }

    /**
     * My profile, its picture and the app settings: one account's data, answered on the portal host
     * and on the records host alike (the app sends these calls to either).
     */
    static Http.Response handleAccount(Store store, Http.Request r) {
        if (r.match("GET", ACC + "profiles/myProfile") != null) return Http.json(200, profile(store.userOf(r)));
        if (r.match("PUT", ACC + "profiles/myProfile") != null) {
            Store.User u = store.userOf(r);
            updateProfile(u, r.json());
            return Http.json(200, profile(u));
        }
        if (r.match("PUT", ACC + "profiles/myProfile/picture") != null) {
            Store.User u = store.userOf(r);
            if (r.body.length == 0) throw new Http.Fail(400, Http.error("empty picture"));
            u.picture = r.body;
            u.pictureType = r.header("Content-Type");
            return Http.empty(204);
        }
        if (r.match("GET", ACC + "profiles/myProfile/picture") != null) {
            Store.User u = store.userOf(r);
            if (u.picture == null) throw new Http.Fail(404, Http.error("no picture"));
            return Http.bytes(200, u.pictureType == null ? "application/octet-stream" : u.pictureType, u.picture);
        }
        if (r.match("POST", "api/v1/appsettings") != null) {
            Store.User u = store.userOf(r);
            u.appSettings = r.json();
            return Http.empty(204);
        }
        if (r.match("GET", "api/v1/appsettings") != null) {
            Store.User u = store.userOf(r);
            if (u.appSettings == null) throw new Http.Fail(404, Http.error("no app settings yet"));
            return Http.json(200, u.appSettings);
        }
        return null;
    }

    private JsonObject userInfo(Store.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", u.username);
        o.addProperty("email", u.email);
        o.addProperty("registeredFirstName", u.firstName);
        o.addProperty("registeredLastName", u.lastName);
        o.addProperty("registrationStatus", u.registrationStatus);
        JsonArray orgs = new JsonArray();
        JsonArray apps = new JsonArray();
        for (Store.Organization org : u.organizations) {
            JsonObject jo = new JsonObject();
            jo.addProperty("id", org.id);
            jo.addProperty("name", org.name);
            jo.addProperty("fmFarmId", org.fmFarmId);
            orgs.add(jo);
            for (String app : org.applications) {
                JsonObject ja = new JsonObject();
                ja.addProperty("id", app);
                ja.addProperty("role", "OWNER");
                ja.addProperty("applicationRoleId", app + "_OWNER");
                ja.addProperty("organizationId", org.id);
                ja.addProperty("organizationName", org.name);
                apps.add(ja);
            }
        }
        o.add("organizations", orgs);
        o.add("allApplications", apps);
        return o;
    }

    /** The kept profile, or one made from the sign-in data for a user who has none yet. */
    static JsonObject profile(Store.User u) {
        if (u.profile == null) {
            u.profile = new JsonObject();
            u.profile.addProperty("id", "p-" + u.accountId);
            u.profile.addProperty("altId", u.username);
            u.profile.addProperty("email", u.email);
            u.profile.addProperty("firstName", u.firstName);
            u.profile.addProperty("lastName", u.lastName);
            u.profile.addProperty("displayName", u.username);
        }
        return u.profile;
    }

    /** Keeps the profile sent; its server-side id and altId stay when the client sends them empty. */
    static void updateProfile(Store.User u, JsonObject sent) {
        JsonObject old = profile(u);
        for (String key : new String[] {"id", "altId"}) {
            String v = Http.str(sent, key);
            if (v == null || v.isEmpty()) sent.addProperty(key, Http.str(old, key));
        }
        u.profile = sent;
        if (!isBlank(Http.str(sent, "firstName"))) u.firstName = Http.str(sent, "firstName");
        if (!isBlank(Http.str(sent, "lastName"))) u.lastName = Http.str(sent, "lastName");
        if (!isBlank(Http.str(sent, "email"))) u.email = Http.str(sent, "email");
    }

    /** Registers a NEW user: profile, settings and an organization that is a farm of the records server. */
    private Http.Response enrollment(Store.User u, JsonObject body) {
        if (!"NEW".equals(u.registrationStatus)) throw new Http.Fail(409, Http.error("user is already enrolled"));
        JsonObject org = Http.obj(body, "organization");
        String name = Http.str(org, "name");
        if (isBlank(name)) throw new Http.Fail(400, Http.error("organization.name is required"));
        JsonObject profile = Http.obj(body, "userProfile");
        if (profile != null) updateProfile(u, profile);
        u.setting = Http.obj(body, "setting");
        Store.Organization o = store.addFarm(u, name.trim(), Http.str(org, "typeId"));
        u.registrationStatus = "REGISTERED";
        JsonObject out = new JsonObject();
        out.addProperty("organizationId", o.id);
        out.addProperty("fmFarmId", o.fmFarmId);
        out.addProperty("registrationStatus", u.registrationStatus);
        return Http.json(201, out);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
