// Stand-in for the AWS endpoints the app's AWS SDK calls in eu-central-1: Cognito identity (GetId,
// GetCredentialsForIdentity), S3 (objects kept per bucket and key, multipart uploads, listing) and
// DynamoDB (PutItem, GetItem, Scan in the JSON 1.0 protocol). Signatures are not checked.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Aws {
    private static final Pattern VIRTUAL_HOST = Pattern.compile("^(.+)\\.s3(?:[.-][a-z0-9-]+)?\\.amazonaws\\.com$");
    private static final String S3_NS = "http://s3.amazonaws.com/doc/2006-03-01/";

    private static final class S3Object {
        byte[] bytes;
        String contentType;
        String etag;
        long lastModified;
    }

    private static final class Upload {
        String bucket;
        String key;
        String contentType;
        final Map<Integer, byte[]> parts = new TreeMap<>();
    }

    private final List<String> identityPools = new ArrayList<>();
    private final Map<String, String> identities = new LinkedHashMap<>();
    /** Bucket name to its objects by key. */
    private final Map<String, Map<String, S3Object>> buckets = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    /** Table name to its hash key attribute, and to its items by hash key value. */
    private final Map<String, String> tableKeys = new LinkedHashMap<>();
    private final Map<String, Map<String, JsonObject>> tables = new LinkedHashMap<>();
    private final Store store;

    Aws(Store store) {
        this.store = store;
        JsonObject seed = store.seed.getAsJsonObject("aws");
        for (JsonElement p : seed.getAsJsonArray("identityPools")) identityPools.add(p.getAsString());
        for (JsonElement b : seed.getAsJsonArray("buckets")) buckets.put(b.getAsString(), new TreeMap<>());
        for (Map.Entry<String, JsonElement> t : seed.getAsJsonObject("tables").entrySet()) {
            tableKeys.put(t.getKey(), t.getValue().getAsString());
            tables.put(t.getKey(), new LinkedHashMap<>());
        }
    }

    Http.Response handle(Http.Request r) {
        if (r.host.startsWith("cognito-identity.")) return cognito(r);
        if (r.host.startsWith("dynamodb.")) return dynamo(r);
        Matcher m = VIRTUAL_HOST.matcher(r.host);
        if (m.matches()) return s3(r, m.group(1), Http.decode(r.path));
        if (r.host.startsWith("s3.") || r.host.startsWith("s3-")) {
            String path = Http.decode(r.path);
            int slash = path.indexOf('/');
            return s3(r, slash < 0 ? path : path.substring(0, slash), slash < 0 ? "" : path.substring(slash + 1));
        }
        return Http.text(404, "text/plain", "no AWS stand-in for " + r.host + "\n");
    }

    // ---- Cognito identity (JSON 1.1, X-Amz-Target AWSCognitoIdentityService.*)

    private Http.Response cognito(Http.Request r) {
        String target = r.header("X-Amz-Target");
        JsonObject b = r.json();
        if ("AWSCognitoIdentityService.GetId".equals(target)) {
            String pool = Http.str(b, "IdentityPoolId");
            if (!identityPools.contains(pool)) return awsError("1.1", "ResourceNotFoundException", "IdentityPool '" + pool + "' not found.");
            String id = pool.substring(0, pool.indexOf(':') + 1) + UUID.randomUUID();
            identities.put(id, pool);
            JsonObject o = new JsonObject();
            o.addProperty("IdentityId", id);
            return awsJson("1.1", o);
        }
        if ("AWSCognitoIdentityService.GetCredentialsForIdentity".equals(target)) {
            String id = Http.str(b, "IdentityId");
            if (!identities.containsKey(id)) return awsError("1.1", "ResourceNotFoundException", "Identity '" + id + "' not found.");
            JsonObject c = new JsonObject();
            c.addProperty("AccessKeyId", "ASIA" + store.newToken().substring(0, 16).toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "X"));
            c.addProperty("SecretKey", store.newToken());
            c.addProperty("SessionToken", store.newToken() + store.newToken());
            c.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
            JsonObject o = new JsonObject();
            o.addProperty("IdentityId", id);
            o.add("Credentials", c);
            return awsJson("1.1", o);
        }
        return awsError("1.1", "UnknownOperationException", "unsupported operation " + target);
    }

    // ---- DynamoDB (JSON 1.0, X-Amz-Target DynamoDB_20120810.*)

    private Http.Response dynamo(Http.Request r) {
        String target = String.valueOf(r.header("X-Amz-Target"));
        String op = target.substring(target.indexOf('.') + 1);
        JsonObject b = r.json();
        String table = Http.str(b, "TableName");
        Map<String, JsonObject> items = tables.get(table);
        if (!op.equals("PutItem") && !op.equals("GetItem") && !op.equals("Scan")) {
            return awsError("1.0", "UnknownOperationException", "unsupported operation " + target);
        }
        if (items == null) return awsError("1.0", "ResourceNotFoundException", "Requested resource not found: Table: " + table + " not found");
        // Items are told apart by the hash key alone, so a table that DynamoDB keys by hash and
        // sort key keeps only one item per hash value here.
        String keyName = tableKeys.get(table);
        // All items come back in one page: FilterExpression, Limit and ExclusiveStartKey are
        // ignored and no LastEvaluatedKey is sent, while DynamoDB applies them and ends a page at
        // 1 MB.
        if (op.equals("Scan")) {
            JsonArray list = new JsonArray();
            items.values().forEach(list::add);
            JsonObject o = new JsonObject();
            o.add("Items", list);
            o.addProperty("Count", list.size());
            o.addProperty("ScannedCount", list.size());
            return awsJson("1.0", o);
        }
        JsonObject key = Http.obj(b, op.equals("PutItem") ? "Item" : "Key");
        JsonObject keyValue = Http.obj(key, keyName);
        if (keyValue == null) return awsError("1.0", "ValidationException", "One of the required keys was not given a value: " + keyName);
        String k = keyValue.toString();
        // ProjectionExpression is ignored, so the whole item comes back.
        if (op.equals("GetItem")) {
            JsonObject o = new JsonObject();
            if (items.containsKey(k)) o.add("Item", items.get(k));
            return awsJson("1.0", o);
        }
        // Only a legacy Expected map with Exists and Value is checked; ConditionExpression and
        // ComparisonOperator are ignored here, whereas DynamoDB evaluates both.
        String failed = failedExpectation(items.get(k), Http.obj(b, "Expected"));
        if (failed != null) return awsError("1.0", "ConditionalCheckFailedException", "The conditional request failed: " + failed);
        JsonObject old = items.put(k, key);
        JsonObject o = new JsonObject();
        if (old != null && "ALL_OLD".equals(Http.str(b, "ReturnValues"))) o.add("Attributes", old);
        return awsJson("1.0", o);
    }

    /** The first attribute of a legacy "Expected" map the existing item does not satisfy, or null. */
    private static String failedExpectation(JsonObject item, JsonObject expected) {
        if (expected == null) return null;
        for (Map.Entry<String, JsonElement> e : expected.entrySet()) {
            JsonObject cond = e.getValue().getAsJsonObject();
            JsonElement have = item == null ? null : item.get(e.getKey());
            boolean exists = !cond.has("Exists") || cond.get("Exists").getAsBoolean();
            if (!exists && have != null) return e.getKey();
            if (exists && cond.has("Value") && !cond.get("Value").equals(have)) return e.getKey();
        }
        return null;
    }

    private static Http.Response awsJson(String version, JsonObject body) {
        return Http.bytes(200, "application/x-amz-json-" + version, body.toString().getBytes(StandardCharsets.UTF_8))
                .header("x-amzn-RequestId", UUID.randomUUID().toString());
    }

    private static Http.Response awsError(String version, String type, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("__type", type);
        o.addProperty("message", message);
        return Http.bytes(400, "application/x-amz-json-" + version, o.toString().getBytes(StandardCharsets.UTF_8))
                .header("x-amzn-ErrorType", type)
                .header("x-amzn-RequestId", UUID.randomUUID().toString());
    }

    // ---- S3 (REST with XML answers)

    private Http.Response s3(Http.Request r, String bucket, String key) {
        Map<String, S3Object> objects = buckets.get(bucket);
        if (objects == null) return s3Error(404, "NoSuchBucket", "The specified bucket does not exist", bucket);
        Map<String, String> q = r.query();
        if (key.isEmpty()) {
            if (r.method.equals("GET")) return list(bucket, objects, q.getOrDefault("prefix", ""));
            return s3Error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.", bucket);
        }
        if (r.method.equals("POST") && q.containsKey("uploads")) {
            Upload u = new Upload();
            u.bucket = bucket;
            u.key = key;
            u.contentType = r.header("Content-Type");
            String id = store.newToken();
            uploads.put(id, u);
            return xml(200, "InitiateMultipartUploadResult", "<Bucket>" + esc(bucket) + "</Bucket><Key>" + esc(key) + "</Key><UploadId>" + id + "</UploadId>");
        }
        if (q.containsKey("uploadId")) {
            Upload u = uploads.get(q.get("uploadId"));
            if (u == null || !u.key.equals(key) || !u.bucket.equals(bucket)) {
                return s3Error(404, "NoSuchUpload", "The specified upload does not exist.", key);
            }
            if (r.method.equals("PUT")) {
                byte[] data = payload(r);
                // A request without partNumber is kept as part 0 here, while S3 accepts only part
                // numbers 1 to 10000.
                u.parts.put(Integer.parseInt(q.getOrDefault("partNumber", "0")), data);
                return Http.empty(200).header("ETag", "\"" + md5Hex(data) + "\"");
            }
            if (r.method.equals("POST")) return completeUpload(r, q.get("uploadId"), u, objects);
            if (r.method.equals("DELETE")) {
                uploads.remove(q.get("uploadId"));
                return Http.empty(204);
            }
        }
        if (r.method.equals("PUT")) {
            // Only the body and Content-Type are kept; x-amz-meta-* headers, which S3 stores and
            // returns with the object, are dropped.
            S3Object o = put(objects, key, payload(r), r.header("Content-Type"));
            return Http.empty(200).header("ETag", o.etag);
        }
        // A Range header is ignored and the whole object comes back with 200, where S3 answers
        // with 206 and only the requested bytes.
        if (r.method.equals("GET") || r.method.equals("HEAD")) {
            S3Object o = objects.get(key);
            if (o == null) return s3Error(404, "NoSuchKey", "The specified key does not exist.", key);
            Http.Response res = Http.bytes(200, o.contentType, o.bytes)
                    .header("ETag", o.etag)
                    .header("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(o.lastModified).atZone(ZoneOffset.UTC)));
            if (r.method.equals("HEAD")) res.header("Content-Length", String.valueOf(o.bytes.length));
            return res;
        }
        if (r.method.equals("DELETE")) {
            objects.remove(key);
            return Http.empty(204);
        }
        return s3Error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.", key);
    }

    private Http.Response completeUpload(Http.Request r, String id, Upload u, Map<String, S3Object> objects) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        ByteArrayOutputStream digests = new ByteArrayOutputStream();
        Matcher m = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>").matcher(r.text());
        int count = 0;
        // Part ETags in the request are not compared and no minimum part size or ascending order
        // is enforced, unlike S3, which answers InvalidPart, EntityTooSmall for parts under 5 MiB
        // other than the last, or InvalidPartOrder.
        while (m.find()) {
            byte[] part = u.parts.get(Integer.parseInt(m.group(1)));
            if (part == null) return s3Error(400, "InvalidPart", "One or more of the specified parts could not be found.", u.key);
            all.writeBytes(part);
            digests.writeBytes(md5(part));
            count++;
        }
        if (count == 0) return s3Error(400, "MalformedXML", "The XML you provided was not well-formed.", u.key);
        uploads.remove(id);
        S3Object o = put(objects, u.key, all.toByteArray(), u.contentType);
        // A multipart ETag is the MD5 of the parts' MD5s and the part count.
        o.etag = "\"" + hex(md5(digests.toByteArray())) + "-" + count + "\"";
        return xml(200, "CompleteMultipartUploadResult", "<Location>https://" + esc(u.bucket) + ".s3.eu-central-1.amazonaws.com/" + esc(u.key)
                + "</Location><Bucket>" + esc(u.bucket) + "</Bucket><Key>" + esc(u.key) + "</Key><ETag>" + esc(o.etag) + "</ETag>");
    }

    private static S3Object put(Map<String, S3Object> objects, String key, byte[] data, String contentType) {
        S3Object o = new S3Object();
        o.bytes = data;
        o.contentType = contentType == null ? "binary/octet-stream" : contentType;
        o.etag = "\"" + md5Hex(data) + "\"";
        o.lastModified = System.currentTimeMillis();
        objects.put(key, o);
        return o;
    }

    private static Http.Response list(String bucket, Map<String, S3Object> objects, String prefix) {
        // The listing is never truncated and ignores delimiter, max-keys and continuation tokens,
        // and entries carry no LastModified, unlike S3, which pages at 1000 keys and groups keys
        // into CommonPrefixes.
        StringBuilder sb = new StringBuilder("<Name>" + esc(bucket) + "</Name><Prefix>" + esc(prefix) + "</Prefix><IsTruncated>false</IsTruncated>");
        for (Map.Entry<String, S3Object> e : objects.entrySet()) {
            if (!e.getKey().startsWith(prefix)) continue;
            sb.append("<Contents><Key>").append(esc(e.getKey())).append("</Key><Size>").append(e.getValue().bytes.length)
                    .append("</Size><ETag>").append(esc(e.getValue().etag)).append("</ETag></Contents>");
        }
        return xml(200, "ListBucketResult", sb.toString());
    }

    /** The object bytes, taken out of the SDK's signed "aws-chunked" framing when it uses one. */
    private static byte[] payload(Http.Request r) {
        String encoding = String.valueOf(r.header("Content-Encoding"));
        String sha = String.valueOf(r.header("x-amz-content-sha256"));
        if (!encoding.contains("aws-chunked") && !sha.startsWith("STREAMING-")) return r.body;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = r.body;
        int at = 0;
        while (at < b.length) {
            int eol = Http.indexOf(b, new byte[] {'\r', '\n'}, at);
            if (eol < 0) break;
            String head = new String(b, at, eol - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(head.split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(b, eol + 2, size);
            at = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static Http.Response xml(int status, String root, String inner) {
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + " xmlns=\"" + S3_NS + "\">" + inner + "</" + root + ">";
        return Http.text(status, "application/xml", text);
    }

    private static Http.Response s3Error(int status, String code, String message, String resource) {
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + esc(message)
                + "</Message><Resource>" + esc(resource) + "</Resource><RequestId>" + UUID.randomUUID() + "</RequestId></Error>";
        return Http.text(status, "application/xml", text);
    }

    private static String esc(String s) {
        return Http.escapeHtml(s).replace("'", "&apos;");
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5Hex(byte[] data) {
        return hex(md5(data));
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
