// Stand-in for the vision (animal identification) server (vision-api.example): password login
// for its own token, farms, animals, picture acquisitions, and multi-prediction that compares sent
// pictures with the acquired ones by a simple image distance.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Keeps vision accounts, farms, animals and acquired pictures in memory until the server is reset,
 * and answers each request by matching its method and path in turn. Every route except the
 * password login needs a bearer token that login issued and that has not expired. Farms, animals
 * and pictures take their ids from one shared counter. For a prediction, each sent picture is
 * scaled to a 16 x 16 colour thumbnail and compared with the thumbnails of photo acquisitions of
 * the farm's animals by mean absolute difference. Each animal counts by its closest picture, and
 * up to five animals are returned, nearest first.
 */
final class Vision {
    /** Side of the colour thumbnails pictures are compared by. */
    private static final int THUMB = 16;
    /** Matches returned per picture, nearest first. */
    private static final int MATCHES = 5;

    private static final class Farm {
        long id;
        long farmId;
        long companyId;
        String name;
        String location;
        boolean active;
    }

    private static final class Animal {
        long id;
        long farmPk;
        String nationalId;
        String numberId;
        String name;
        String sex;
        String bornDate;
        String datePosted;
        String country;
    }

    /** One acquired picture of an animal with its thumbnail. */
    private static final class Picture {
        long id;
        long animalPk;
        long farmPk;
        String date;
        String type;
        String latitude;
        String longitude;
        String fileName;
        byte[] bytes;
        float[] thumb;
    }

    private final Map<String, String> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new LinkedHashMap<>();
    private final Map<Long, Farm> farms = new LinkedHashMap<>();
    private final Map<Long, Animal> animals = new LinkedHashMap<>();
    private final List<Picture> pictures = new ArrayList<>();
    private final Store store;
    private final int tokenSeconds;
    private long nextId = 1;

    Vision(Store store) {
        this.store = store;
        JsonObject seed = store.seed.getAsJsonObject("vision");
        for (JsonElement u : seed.getAsJsonArray("users")) {
            users.put(u.getAsJsonObject().get("username").getAsString(), u.getAsJsonObject().get("password").getAsString());
        }
        tokenSeconds = seed.get("tokenSeconds").getAsInt();
    }

    Http.Response handle(Http.Request r) {
        String[] m;
        if (r.match("POST", "login/token") != null) return login(r.form());
        String token = r.bearer();
        Long expiry = token == null ? null : tokens.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            throw new Http.Fail(Http.json(401, detail("Not authenticated")).header("WWW-Authenticate", "Bearer"));
        }
        if (r.match("POST", "farms") != null) return createFarm(r.json());
        if ((m = r.match("GET", "farms/get-farm/*/*")) != null) {
            for (Farm f : farms.values()) {
                if (f.companyId == Http.parseId(m[0]) && f.farmId == Http.parseId(m[1])) return Http.json(200, farmJson(f));
            }
            throw new Http.Fail(404, detail("Farm not found"));
        }
        if ((m = r.match("POST", "animals/create-animal/*")) != null) {
            Animal a = new Animal();
            a.farmPk = farm(m[0]).id;
            a.id = nextId++;
            update(a, r.json());
            animals.put(a.id, a);
            return Http.json(201, animalJson(a));
        }
        if ((m = r.match("GET", "animals/get-animal-by-national-id/*")) != null) {
            JsonArray out = new JsonArray();
            for (Animal a : animals.values()) {
                if (m[0].equals(a.nationalId)) out.add(animalJson(a));
            }
            return Http.json(200, out);
        }
        if ((m = r.match("PUT", "animals/*")) != null) {
            Animal a = animals.get(Http.parseId(m[0]));
            if (a == null) throw new Http.Fail(404, detail("Animal not found"));
            update(a, r.json());
            return Http.json(200, animalJson(a));
        }
        if (r.match("POST", "acquisition/metadata-and-files-embeddings") != null) return acquisition(r.parts());
        if ((m = r.match("GET", "acquisition/by-animal/*")) != null) {
            JsonArray out = new JsonArray();
            for (Picture p : pictures) {
                if (p.animalPk == Http.parseId(m[0])) out.add(pictureJson(p));
            }
            return Http.json(200, out);
        }
        if ((m = r.match("POST", "model/multi-predictions-async/*")) != null) return predict(farm(m[0]), r.parts());
        throw new Http.Fail(404, detail("Not Found"));
    }

    /** OAuth2 password form: username and password of a vision account. */
    private Http.Response login(Map<String, String> f) {
        String grant = f.getOrDefault("grant_type", "");
        if (!grant.isEmpty() && !grant.equals("password")) throw new Http.Fail(422, detail("grant_type must be password"));
        String password = users.get(f.getOrDefault("username", ""));
        if (password == null || !password.equals(f.get("password"))) {
            throw new Http.Fail(Http.json(401, detail("Incorrect username or password")).header("WWW-Authenticate", "Bearer"));
        }
        String token = store.newToken();
        tokens.put(token, System.currentTimeMillis() + tokenSeconds * 1000L);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        return Http.json(200, o);
    }

    private Http.Response createFarm(JsonObject b) {
        if (!b.has("farm_id") || !b.has("company_id")) throw new Http.Fail(422, detail("farm_id and company_id are required"));
        Farm f = new Farm();
        f.farmId = b.get("farm_id").getAsLong();
        f.companyId = b.get("company_id").getAsLong();
        for (Farm other : farms.values()) {
            if (other.farmId == f.farmId && other.companyId == f.companyId) throw new Http.Fail(400, detail("Farm already registered"));
        }
        f.id = nextId++;
        f.name = Http.str(b, "name");
        f.location = Http.str(b, "location");
        f.active = !b.has("is_active") || b.get("is_active").getAsBoolean();
        farms.put(f.id, f);
        return Http.json(201, farmJson(f));
    }

    private Farm farm(String pk) {
        Farm f = farms.get(Http.parseId(pk));
        if (f == null) throw new Http.Fail(404, detail("Farm not found"));
        return f;
    }

    /** Copies the fields of a PhaidAnimalRequest that are present. */
    private void update(Animal a, JsonObject b) {
        if (b.has("national_id")) a.nationalId = Http.str(b, "national_id");
        if (b.has("number_id")) a.numberId = Http.str(b, "number_id");
        if (b.has("name")) a.name = Http.str(b, "name");
        if (b.has("sex")) a.sex = Http.str(b, "sex");
        if (b.has("born_date")) a.bornDate = Http.str(b, "born_date");
        if (b.has("date_posted")) a.datePosted = Http.str(b, "date_posted");
        if (b.has("country")) a.country = Http.str(b, "country");
    }

    /** Keeps the pictures sent with the animal and farm they belong to. */
    private Http.Response acquisition(List<Http.Part> parts) {
        Map<String, String> fields = new LinkedHashMap<>();
        List<Http.Part> files = new ArrayList<>();
        for (Http.Part p : parts) {
            if ("files".equals(p.name) && p.fileName != null) files.add(p);
            else if (p.name != null) fields.put(p.name, p.text());
        }
        Animal a = animals.get(Http.parseId(fields.getOrDefault("animal_pk", "0")));
        if (a == null) throw new Http.Fail(404, detail("Animal not found"));
        if (files.isEmpty()) throw new Http.Fail(422, detail("files: field required"));
        String type = fields.getOrDefault("type", "photo");
        List<Picture> added = new ArrayList<>();
        for (Http.Part f : files) {
            Picture p = new Picture();
            p.id = nextId++;
            p.animalPk = a.id;
            p.farmPk = a.farmPk;
            p.date = fields.get("acquisition_date");
            p.type = type;
            p.latitude = fields.get("latitude");
            p.longitude = fields.get("longitude");
            p.fileName = f.fileName;
            p.bytes = f.data;
            if (type.equals("photo")) p.thumb = thumbnail(decode(f));
            added.add(p);
        }
        pictures.addAll(added);
        JsonArray out = new JsonArray();
        for (Picture p : added) out.add(pictureJson(p));
        return Http.json(201, out);
    }

    /**
     * For each picture sent, the farm's animals whose acquired pictures look most alike, nearest
     * first: the distance of an animal is that of its closest picture.
     */
    private Http.Response predict(Farm farm, List<Http.Part> parts) {
        List<Http.Part> files = new ArrayList<>();
        for (Http.Part p : parts) {
            if ("files".equals(p.name) && p.fileName != null) files.add(p);
        }
        if (files.isEmpty()) throw new Http.Fail(422, detail("files: field required"));
        JsonArray results = new JsonArray();
        for (Http.Part f : files) {
            BufferedImage image = decode(f);
            float[] thumb = thumbnail(image);
            Map<Long, Picture> nearest = new LinkedHashMap<>();
            Map<Long, Double> distance = new LinkedHashMap<>();
            for (Picture p : pictures) {
                Animal a = animals.get(p.animalPk);
                if (p.thumb == null || a == null || a.farmPk != farm.id) continue;
                double d = distance(thumb, p.thumb);
                if (!distance.containsKey(a.id) || d < distance.get(a.id)) {
                    distance.put(a.id, d);
                    nearest.put(a.id, p);
                }
            }
            List<Long> order = new ArrayList<>(distance.keySet());
            order.sort((x, y) -> Double.compare(distance.get(x), distance.get(y)));
            JsonArray matches = new JsonArray();
            for (Long id : order.subList(0, Math.min(MATCHES, order.size()))) {
                JsonObject match = new JsonObject();
                match.addProperty("national_id", animals.get(id).nationalId);
                match.addProperty("animal_pk", id);
                match.addProperty("distance", String.format(Locale.ROOT, "%.4f", distance.get(id)));
                match.addProperty("image", pngDataUri(decodeBytes(nearest.get(id).bytes)));
                matches.add(match);
            }
            JsonObject result = new JsonObject();
            result.addProperty("file_name", f.fileName);
            result.addProperty("original", pngDataUri(image));
            result.add("matches", matches);
            results.add(result);
        }
        JsonObject o = new JsonObject();
        o.add("results", results);
        return Http.json(200, o);
    }

    private static BufferedImage decode(Http.Part f) {
        BufferedImage image = decodeBytes(f.data);
        if (image == null) throw new Http.Fail(422, detail("file " + f.fileName + " is not a readable image"));
        return image;
    }

    private static BufferedImage decodeBytes(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

    /** The picture scaled to THUMB x THUMB, as red, green and blue values from 0 to 1. */
    private static float[] thumbnail(BufferedImage image) {
        BufferedImage small = new BufferedImage(THUMB, THUMB, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(image, 0, 0, THUMB, THUMB, null);
        g.dispose();
        float[] out = new float[THUMB * THUMB * 3];
        for (int y = 0; y < THUMB; y++) {
            for (int x = 0; x < THUMB; x++) {
                int rgb = small.getRGB(x, y);
                int i = (y * THUMB + x) * 3;
                out[i] = ((rgb >> 16) & 0xff) / 255f;
                out[i + 1] = ((rgb >> 8) & 0xff) / 255f;
                out[i + 2] = (rgb & 0xff) / 255f;
            }
        }
        return out;
    }

    /** Mean absolute difference of two thumbnails: 0 for equal pictures, at most 1. */
    private static double distance(float[] a, float[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) sum += Math.abs(a[i] - b[i]);
        return sum / a.length;
    }

    private static String pngDataUri(BufferedImage image) {
        if (image == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            throw new Http.Fail(500, detail("cannot encode image"));
        }
    }

    private static JsonObject farmJson(Farm f) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("farm_id", f.farmId);
        o.addProperty("company_id", f.companyId);
        o.addProperty("name", f.name);
        o.addProperty("location", f.location);
        o.addProperty("is_active", f.active);
        return o;
    }

    private static JsonObject animalJson(Animal a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("national_id", a.nationalId);
        o.addProperty("number_id", a.numberId);
        o.addProperty("name", a.name);
        o.addProperty("sex", a.sex);
        o.addProperty("born_date", a.bornDate);
        o.addProperty("date_posted", a.datePosted);
        o.addProperty("country", a.country);
        o.addProperty("farm_pk", a.farmPk);
        return o;
    }

    private static JsonObject pictureJson(Picture p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("animal_pk", p.animalPk);
        o.addProperty("farm_pk", p.farmPk);
        o.addProperty("acquisition_date", p.date);
        o.addProperty("type", p.type);
        o.addProperty("latitude", p.latitude);
        o.addProperty("longitude", p.longitude);
        o.addProperty("file_name", p.fileName);
        o.addProperty("size", p.bytes.length);
        return o;
    }

    private static JsonObject detail(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", text);
        return o;
    }
}
