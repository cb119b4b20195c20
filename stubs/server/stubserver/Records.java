// Stand-in for the farm records server (records-api.example): staffs/mine, me, value lists,
// animals of a farm (list, create with a Location header, update, count query), animal photos
// (entry, upload, list, delete) and the photo files themselves.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

final class Records {
    static final String HOST = "https://records-api.example/";
    private static final String FARM = "api/v1/farms/*/";

    private final Store store;

    Records(Store store) {
        this.store = store;
    }

    Http.Response handle(Http.Request r) {
        String[] m;
        // Photo files are fetched by URL without a token, like any stored file.
        if ((m = r.match("GET", "files/animal_photos/*")) != null) {
            Store.Photo p = store.photos.get(Http.parseId(m[0]));
            if (p == null || p.bytes == null) throw new Http.Fail(404, Http.error("no photo " + m[0]));
            return Http.bytes(200, p.contentType, p.bytes);
        }
        Store.User u = store.userOf(r);
        if (r.match("GET", "api/v1/staffs/mine") != null) {
            JsonArray out = new JsonArray();
            for (Store.Farm f : store.farmsOf(u)) out.add(staffJson(f, store.staffOf(f, u)));
            return Http.json(200, out);
        }
        if (r.match("GET", "api/v1/me") != null) return Http.json(200, me(u));
        if (r.match("GET", "api/v1/lov/langs") != null) return Http.json(200, store.seedArray("languages"));
        if ((m = r.match("GET", "api/v1/lov/*/*")) != null) return Http.json(200, lov(Http.parseId(m[0]), m[1]));
        if ((m = r.match("GET", FARM + "indv_animals")) != null) {
            JsonArray out = new JsonArray();
            for (Store.Animal a : store.animalsOf(store.farmFor(u, Http.parseId(m[0])).id)) out.add(animalJson(a));
            return Http.json(200, out);
        }
        if ((m = r.match("GET", FARM + "indv_animals/*")) != null) {
            return Http.json(200, animalJson(animal(u, m[0], m[1])));
        }
        if ((m = r.match("POST", FARM + "indv_animals")) != null) return createAnimal(store.farmFor(u, Http.parseId(m[0])), r.json());
        if ((m = r.match("PUT", FARM + "indv_animals/*")) != null) {
            Store.Animal a = animal(u, m[0], m[1]);
            apply(a, r.json(), false);
            a.updatedOn = System.currentTimeMillis();
            return Http.empty(204);
        }
        if ((m = r.match("POST", FARM + "query")) != null) return query(store.farmFor(u, Http.parseId(m[0])), r.json());
        if ((m = r.match("POST", FARM + "animals/*/animal_photos")) != null) {
            Store.Animal a = animal(u, m[0], m[1]);
            Store.Photo p = new Store.Photo();
            p.id = store.newId();
            p.farmId = a.farmId;
            p.animalId = a.id;
            store.photos.put(p.id, p);
            return Http.empty(201).header("Location", HOST + "api/v1/farms/" + a.farmId + "/animals/" + a.id + "/animal_photos/" + p.id);
        }
        if ((m = r.match("POST", FARM + "animals/*/animal_photos/*/photo-upload")) != null) {
            Store.Photo p = photo(u, m);
            if (r.body.length == 0) throw new Http.Fail(400, Http.error("empty photo"));
            p.bytes = r.body;
            p.contentType = imageType(p.bytes, r.header("Content-Type"));
            store.animals.get(p.animalId).updatedOn = System.currentTimeMillis();
            return Http.json(201, photoJson(p));
        }
        if ((m = r.match("GET", FARM + "animals/*/animal_photos/all/*")) != null) {
            Store.Animal a = animal(u, m[0], m[1]);
            JsonArray out = new JsonArray();
            for (Store.Photo p : photosOf(a)) out.add(photoJson(p));
            return Http.json(200, out);
        }
        if ((m = r.match("DELETE", FARM + "animals/*/animal_photos/*")) != null) {
            store.photos.remove(photo(u, m).id);
            return Http.empty(204);
        }
        Http.Response shared = Portal.handleAccount(store, r);
        if (shared != null) return shared;
        throw new Http.Fail(404, Http.error("no such endpoint: " + r.method + " " + r.path));
    }

    private JsonObject staffJson(Store.Farm f, Store.Staff s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("flagOwner", s.flagOwner);
        o.addProperty("defaultFlag", s.defaultFlag);
        o.addProperty("totalAnimals", store.animalsOf(f.id).size());
        JsonObject farm = new JsonObject();
        farm.addProperty("id", f.id);
        farm.addProperty("name", f.name);
        farm.addProperty("logoUrl", f.logoUrl);
        o.add("farm", farm);
        JsonObject account = new JsonObject();
        account.addProperty("id", s.accountId);
        account.addProperty("accountType", "USER");
        o.add("account", account);
        return o;
    }

    private JsonObject me(Store.User u) {
        JsonObject profile = Portal.profile(u);
        JsonObject phone = Http.obj(profile, "phone");
        JsonObject o = new JsonObject();
        o.addProperty("id", u.accountId);
        o.addProperty("username", u.username);
        o.addProperty("photoUrl", u.picture == null ? null : "https://portal-api.example/api/v1/acc/profiles/myProfile/picture");
        o.addProperty("phoneNumber", Http.str(phone, "phoneNumber"));
        o.addProperty("phoneCode", Http.str(phone, "dialCode"));
        return o;
    }

    /**
     * A value list in one language: species, breeds (with their species) or animal statuses. Names
     * missing in that language fall back to English.
     */
    private JsonArray lov(long languageId, String name) {
        String code = null;
        for (JsonElement l : store.seedArray("languages")) {
            if (l.getAsJsonObject().get("id").getAsLong() == languageId) code = l.getAsJsonObject().get("code").getAsString();
        }
        if (code == null) throw new Http.Fail(404, Http.error("no language " + languageId));
        JsonElement list = store.seed.getAsJsonObject("lov").get(name);
        if (list == null) throw new Http.Fail(404, Http.error("no value list " + name));
        JsonArray out = new JsonArray();
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject item = e.getAsJsonObject();
            JsonObject names = item.getAsJsonObject("names");
            JsonObject o = new JsonObject();
            o.addProperty("baseLocaleObjId", item.get("id").getAsLong());
            o.addProperty("languageId", languageId);
            o.addProperty("name", (names.has(code) ? names.get(code) : names.get("EN")).getAsString());
            if (item.has("speciesId")) {
                JsonObject species = new JsonObject();
                species.addProperty("id", item.get("speciesId").getAsLong());
                JsonArray of = new JsonArray();
                of.add(species);
                JsonObject breed = new JsonObject();
                breed.addProperty("id", item.get("id").getAsLong());
                breed.add("ofSpecies", of);
                o.add("breed", breed);
            }
            out.add(o);
        }
        return out;
    }

    private Store.Animal animal(Store.User u, String farmId, String animalId) {
        Store.Farm f = store.farmFor(u, Http.parseId(farmId));
        Store.Animal a = store.animals.get(Http.parseId(animalId));
        if (a == null || a.farmId != f.id) throw new Http.Fail(404, Http.error("no animal " + animalId + " in farm " + farmId));
        return a;
    }

    private Store.Photo photo(Store.User u, String[] m) {
        Store.Animal a = animal(u, m[0], m[1]);
        Store.Photo p = store.photos.get(Http.parseId(m[2]));
        if (p == null || p.animalId != a.id) throw new Http.Fail(404, Http.error("no photo " + m[2] + " of animal " + m[1]));
        return p;
    }

    private List<Store.Photo> photosOf(Store.Animal a) {
        List<Store.Photo> out = new ArrayList<>();
        for (Store.Photo p : store.photos.values()) {
            if (p.animalId == a.id && p.bytes != null) out.add(p);
        }
        return out;
    }

    /** The sent type, or for a wildcard like "image/*" the type the bytes start with. */
    private static String imageType(byte[] b, String sent) {
        if (sent != null && !sent.contains("*")) return sent;
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        return "application/octet-stream";
    }

    private JsonObject photoJson(Store.Photo p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("url", HOST + "files/animal_photos/" + p.id);
        return o;
    }

    private Http.Response createAnimal(Store.Farm f, JsonObject body) {
        if (f.animalLimit > 0 && store.animalsOf(f.id).size() >= f.animalLimit) {
            throw new Http.Fail(403, Http.error("farm " + f.id + " has reached its limit of " + f.animalLimit + " animals"));
        }
        Store.Animal a = new Store.Animal();
        a.farmId = f.id;
        a.animalStatusId = 1;
        apply(a, body, true);
        a.id = store.newId();
        a.updatedOn = System.currentTimeMillis();
        store.animals.put(a.id, a);
        return Http.empty(201).header("Location", HOST + "api/v1/farms/" + f.id + "/indv_animals/" + a.id);
    }

    /**
     * Checks and copies the fields of an AnimalRequest body. On update, fields the body leaves out
     * keep their values; breedId 0 clears the breed.
     */
    private void apply(Store.Animal a, JsonObject b, boolean create) {
        String birth = Http.str(b, "birthDate");
        if (birth != null) {
            try {
                LocalDate.parse(birth);
            } catch (DateTimeParseException e) {
                throw new Http.Fail(400, Http.error("birthDate must be yyyy-MM-dd: " + birth));
            }
        }
        String sex = Http.str(b, "sex");
        if (sex != null && !sex.matches("[MFN]")) throw new Http.Fail(400, Http.error("sex must be M, F or N"));
        long species = b.has("ofSpeciesId") ? b.get("ofSpeciesId").getAsLong() : 0;
        if (species != 0 && !inLov("animal.Species", species)) throw new Http.Fail(400, Http.error("unknown species " + species));
        long breed = b.has("breedId") ? b.get("breedId").getAsLong() : 0;
        if (breed != 0 && !inLov("animal.Breed", breed)) throw new Http.Fail(400, Http.error("unknown breed " + breed));
        JsonObject status = Http.obj(b, "statusInfo");
        long statusId = status != null && status.has("animalStatusId") ? status.get("animalStatusId").getAsLong() : 0;
        if (statusId != 0 && !inLov("animal.AnimalStatus", statusId)) throw new Http.Fail(400, Http.error("unknown status " + statusId));
        String national = Http.str(b, "nationalAnimalIdentifier");
        if (national != null && !national.isEmpty()) {
            for (Store.Animal other : store.animalsOf(a.farmId)) {
                if (other != a && national.equalsIgnoreCase(other.nationalAnimalIdentifier)) {
                    throw new Http.Fail(409, Http.error("national id " + national + " is already used in farm " + a.farmId));
                }
            }
        }
        if (create || birth != null) a.birthDate = birth;
        if (create || sex != null) a.sex = sex;
        if (create || b.has("name")) a.name = Http.str(b, "name");
        if (create || b.has("animalIdentifier")) a.animalIdentifier = Http.str(b, "animalIdentifier");
        if (create || national != null) a.nationalAnimalIdentifier = national;
        if (create || species != 0) a.ofSpeciesId = species;
        if (b.has("breedId")) a.breedId = breed;
        if (statusId != 0) a.animalStatusId = statusId;
    }

    private boolean inLov(String name, long id) {
        for (JsonElement e : store.seed.getAsJsonObject("lov").getAsJsonArray(name)) {
            if (e.getAsJsonObject().get("id").getAsLong() == id) return true;
        }
        return false;
    }

    JsonObject animalJson(Store.Animal a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        if (a.birthDate != null) o.addProperty("birthDate", LocalDate.parse(a.birthDate).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        o.addProperty("animalIdentifier", a.animalIdentifier);
        o.addProperty("nationalAnimalIdentifier", a.nationalAnimalIdentifier);
        o.addProperty("name", a.name);
        o.addProperty("sex", a.sex);
        o.addProperty("updatedOn", a.updatedOn);
        o.addProperty("operationMode", a.operationMode);
        o.addProperty("photoCaption", a.photoCaption);
        List<Store.Photo> photos = photosOf(a);
        if (!photos.isEmpty()) o.addProperty("photoUrl", photoJson(photos.get(photos.size() - 1)).get("url").getAsString());
        o.addProperty("farmId", a.farmId);
        o.add("farm", idObject(a.farmId));
        o.get("farm").getAsJsonObject().addProperty("name", store.farms.get(a.farmId).name);
        if (a.ofSpeciesId != 0) o.add("ofSpecies", idObject(a.ofSpeciesId));
        if (a.breedId != 0) o.add("breed", idObject(a.breedId));
        if (a.animalStatusId != 0) o.add("animalStatus", idObject(a.animalStatusId));
        return o;
    }

    private static JsonObject idObject(long id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return o;
    }

    /**
     * A RestQuery on the farm's animals or staff: filters (simple eq/ne/ge/gt/le/lt on a dotted
     * field path, compound and/or) and either a count, answered as [n], or a page of rows.
     */
    private Http.Response query(Store.Farm f, JsonObject q) {
        String root = Http.str(q, "root");
        List<JsonObject> rows = new ArrayList<>();
        if ("Animal".equals(root)) {
            for (Store.Animal a : store.animalsOf(f.id)) rows.add(animalJson(a));
        } else if ("Staff".equals(root)) {
            for (Store.Staff s : f.staff) rows.add(staffJson(f, s));
        } else {
            throw new Http.Fail(400, Http.error("root must be Animal or Staff"));
        }
        JsonArray filters = q.has("filters") ? q.getAsJsonArray("filters") : new JsonArray();
        rows.removeIf(row -> {
            for (JsonElement flt : filters) {
                if (!matches(row, flt.getAsJsonObject())) return true;
            }
            return false;
        });
        JsonArray out = new JsonArray();
        if (q.has("count") && q.get("count").getAsBoolean()) {
            out.add(rows.size());
            return Http.json(200, out);
        }
        int size = q.has("size") ? q.get("size").getAsInt() : rows.size();
        int page = q.has("page") ? q.get("page").getAsInt() : 0;
        for (int i = page * size; i < Math.min(rows.size(), (page + 1) * size); i++) out.add(rows.get(i));
        return Http.json(200, out);
    }

    private boolean matches(JsonObject row, JsonObject flt) {
        String op = Http.str(flt, "operator");
        if ("compound".equals(Http.str(flt, "type"))) {
            boolean and = !"or".equals(op);
            for (JsonElement c : flt.getAsJsonArray("clauses")) {
                if (matches(row, c.getAsJsonObject()) != and) return !and;
            }
            return and;
        }
        JsonElement v = row;
        for (String part : Http.str(flt, "field").split("\\.")) {
            v = v != null && v.isJsonObject() ? v.getAsJsonObject().get(part) : null;
        }
        String have = v == null || v.isJsonNull() ? null : v.getAsString();
        String want = Http.str(flt, "value");
        if ("eq".equals(op)) return want == null ? have == null : want.equals(have);
        if ("ne".equals(op)) return want == null ? have != null : !want.equals(have);
        if (have == null || want == null) return false;
        int c;
        try {
            c = Double.compare(Double.parseDouble(have), Double.parseDouble(want));
        } catch (NumberFormatException e) {
            c = have.compareTo(want);
        }
        switch (op == null ? "" : op) {
            case "ge": return c >= 0;
            case "gt": return c > 0;
            case "le": return c <= 0;
            case "lt": return c < 0;
            default: throw new Http.Fail(400, Http.error("unknown operator " + op));
        }
    }
}
