// Stand-in for the OpenID Connect sign-in server (login.example, realm app-dev): login form,
// one-time authorization codes, tokens for authorization_code and refresh_token, userinfo, logout.
package stubserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

final class SignIn {
    static final String ISSUER = "https://login.example/auth/realms/app-dev";
    private static final String BASE = "auth/realms/app-dev/protocol/openid-connect/";

    /** What an authorization code stands for until the token endpoint takes it. */
    private static final class Code {
        Store.User user;
        String clientId;
        String redirectUri;
        String scope;
        String nonce;
        long expiresAt;
    }

    private final Store store;
    private final Map<String, Code> codes = new LinkedHashMap<>();

    SignIn(Store store) {
        this.store = store;
    }

    Http.Response handle(Http.Request r) {
        if (r.match("GET", BASE + "auth") != null) return loginForm(r, null);
        if (r.match("POST", BASE + "auth") != null) return login(r);
        if (r.match("POST", BASE + "token") != null) return token(r.form());
        if (r.match("GET", BASE + "userinfo") != null || r.match("POST", BASE + "userinfo") != null) return userinfo(r);
        if (r.match("POST", BASE + "logout") != null) return logout(r.form());
        throw new Http.Fail(404, oauthError("not_found", "no such endpoint: " + r.path));
    }

    /** The login page; its form posts the user name back to this URL, query included. */
    private Http.Response loginForm(Http.Request r, String problem) {
        Map<String, String> q = r.query();
        if (isBlank(q.get("client_id")) || isBlank(q.get("redirect_uri"))) {
            return Http.text(400, "text/html; charset=utf-8", "<html><body><p>client_id and redirect_uri are required</p></body></html>");
        }
        String action = "/" + BASE + "auth" + (r.rawQuery == null ? "" : "?" + r.rawQuery);
        String html = "<!DOCTYPE html>\n<html><head><title>Sign in</title></head><body>\n<h1>Sign in</h1>\n"
                + (problem == null ? "" : "<p class=\"error\">" + Http.escapeHtml(problem) + "</p>\n")
                + "<form method=\"post\" action=\"" + Http.escapeHtml(action) + "\">\n"
                + "<label for=\"username\">User name</label> <input type=\"text\" id=\"username\" name=\"username\">\n"
                + "<button type=\"submit\">Sign in</button>\n</form>\n</body></html>\n";
        return Http.text(problem == null ? 200 : 400, "text/html; charset=utf-8", html);
    }

    /** Takes the form, issues a one-time code and sends the browser back to the app. */
    private Http.Response login(Http.Request r) {
        Map<String, String> f = r.form();
        if (isBlank(f.get("client_id")) || isBlank(f.get("redirect_uri"))) return loginForm(r, null);
        // Any redirect_uri is accepted here, unlike an OpenID Connect server, which sends the
        // browser back only to a URI registered for the client.
        String redirect = f.get("redirect_uri");
        String state = f.get("state");
        if (!"code".equals(f.get("response_type"))) {
            return redirect(redirect, "error=unsupported_response_type" + (state == null ? "" : "&state=" + Http.encode(state)));
        }
        String username = f.getOrDefault("username", "").trim();
        if (!username.matches("[A-Za-z0-9._@-]+")) return loginForm(r, "Enter a user name (letters, digits, . _ @ -).");
        Code c = new Code();
        c.user = store.signInUser(username);
        c.clientId = f.get("client_id");
        c.redirectUri = redirect;
        c.scope = f.getOrDefault("scope", "");
        c.nonce = f.get("nonce");
        c.expiresAt = System.currentTimeMillis() + 60_000;
        String code = store.newToken();
        codes.put(code, c);
        return redirect(redirect, "code=" + Http.encode(code) + (state == null ? "" : "&state=" + Http.encode(state)));
    }

    private Http.Response redirect(String redirectUri, String params) {
        return Http.empty(302).header("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + params);
    }

    private Http.Response token(Map<String, String> f) {
        String grant = f.getOrDefault("grant_type", "");
        if (grant.equals("authorization_code")) {
            Code c = codes.remove(f.getOrDefault("code", ""));
            if (c == null || c.expiresAt < System.currentTimeMillis()) {
                return Http.json(400, oauthError("invalid_grant", "unknown, used or expired code"));
            }
            // A token endpoint under OAuth 2.0 also checks that the code was issued to the
            // client_id in the request; this stub compares only redirect_uri and never looks at
            // the saved clientId.
            if (!c.redirectUri.equals(f.get("redirect_uri"))) {
                return Http.json(400, oauthError("invalid_grant", "redirect_uri differs from the authorization request"));
            }
            Store.Session s = new Store.Session();
            s.user = c.user;
            s.clientId = c.clientId;
            s.scope = c.scope;
            s.refreshToken = store.newToken();
            store.refreshTokens.put(s.refreshToken, s);
            JsonObject out = tokens(s);
            if ((" " + c.scope + " ").contains(" openid ")) out.addProperty("id_token", idToken(s, c.nonce));
            return Http.json(200, out).header("Cache-Control", "no-store");
        }
        if (grant.equals("refresh_token")) {
            Store.Session s = store.refreshTokens.get(f.getOrDefault("refresh_token", ""));
            if (s == null) return Http.json(400, oauthError("invalid_grant", "Invalid refresh token"));
            return Http.json(200, tokens(s)).header("Cache-Control", "no-store");
        }
        return Http.json(400, oauthError("unsupported_grant_type", "grant_type " + grant + " is not supported"));
    }

    /** A new access token; the refresh token stays the same until logout. */
    private JsonObject tokens(Store.Session s) {
        JsonObject o = new JsonObject();
        o.addProperty("access_token", store.issueAccessToken(s));
        o.addProperty("expires_in", store.tokenSeconds);
        o.addProperty("refresh_expires_in", 0);
        o.addProperty("refresh_token", s.refreshToken);
        o.addProperty("token_type", "Bearer");
        o.addProperty("scope", s.scope);
        return o;
    }

    /** An unsigned JWT ("alg": "none") with the claims a client checks: iss, sub, aud, azp, exp, iat, nonce. */
    private String idToken(Store.Session s, String nonce) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject header = new JsonObject();
        // An OpenID Connect server signs ID tokens and allows none only for a client registered to
        // ask for it in the code flow, so a client that always verifies the signature against the
        // issuer's keys rejects this token.
        header.addProperty("alg", "none");
        header.addProperty("typ", "JWT");
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", ISSUER);
        claims.addProperty("sub", s.user.username);
        claims.addProperty("aud", s.clientId);
        claims.addProperty("azp", s.clientId);
        claims.addProperty("exp", now + store.tokenSeconds);
        claims.addProperty("iat", now);
        if (nonce != null) claims.addProperty("nonce", nonce);
        claims.addProperty("preferred_username", s.user.username);
        claims.addProperty("email", s.user.email);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private Http.Response userinfo(Http.Request r) {
        Store.User u = store.userOf(r);
        JsonObject o = new JsonObject();
        o.addProperty("sub", u.username);
        o.addProperty("preferred_username", u.username);
        o.addProperty("email", u.email);
        o.addProperty("given_name", u.firstName);
        o.addProperty("family_name", u.lastName);
        return Http.json(200, o);
    }

    /** Ends the sign-in the refresh token belongs to. */
    private Http.Response logout(Map<String, String> f) {
        Store.Session s = store.refreshTokens.get(f.getOrDefault("refresh_token", ""));
        if (s == null) return Http.json(400, oauthError("invalid_grant", "Invalid refresh token"));
        store.endSession(s);
        return Http.empty(204);
    }

    private static JsonObject oauthError(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("error_description", description);
        return o;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
