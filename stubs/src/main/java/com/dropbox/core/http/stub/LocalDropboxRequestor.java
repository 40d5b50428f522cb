// Stand-in for the Dropbox service (the API v2 servers api.dropboxapi.com and content.dropboxapi.com),
// which cannot be reached here. It is an HttpRequestor of the real Dropbox SDK, so DbxClientV2 talks
// to it as to the servers: same URLs, headers, JSON bodies and replies, errors in the API's format.
// The endpoints the app calls, kept in a local folder (files under <folder>/files, revoked tokens in
// <folder>/revoked-tokens; any other bearer token is accepted):
//   POST /2/files/get_metadata     {"path"}                   -> file metadata; 409 path/not_found
//   POST /2/files/upload           Dropbox-API-Arg {"path"}   -> stores the body (overwrite), metadata
//   POST /2/files/download         Dropbox-API-Arg {"path","rev"} -> body bytes + Dropbox-API-Result
//   POST /2/users/get_current_account                          -> the account named by "dropbox.account.name"
//   POST /2/auth/token/revoke                                  -> the token stops working (401)
// Chosen by the system property "dropbox.local.folder" (DropboxClientHolder); without it the app
// uses the SDK's OkHttp3Requestor and the real servers.
package com.dropbox.core.http.stub;

import com.dropbox.core.http.HttpRequestor;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class LocalDropboxRequestor extends HttpRequestor {

  private final File files;
  private final File revokedTokens;

  public LocalDropboxRequestor(File folder) {
    this.files = new File(folder, "files");
    this.revokedTokens = new File(folder, "revoked-tokens");
  }

  @Override
  public Response doGet(String url, Iterable<Header> headers) throws IOException {
    throw new IOException("not served here: GET " + url);
  }

  @Override
  public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
    throw new IOException("not served here: PUT " + url);
  }

  @Override
  public Uploader startPost(final String url, final Iterable<Header> headers) {
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    return new Uploader() {
      @Override
      public OutputStream getBody() {
        return body;
      }

      @Override
      public void close() {
      }

      @Override
      public void abort() {
      }

      @Override
      public Response finish() throws IOException {
        try {
          return serve(URI.create(url).getPath(), headers, body.toByteArray());
        } catch (JSONException e) {
          return reply(400, "Error in call to API function: " + e.getMessage());
        }
      }
    };
  }

  private synchronized Response serve(String route, Iterable<Header> headers, byte[] body)
      throws IOException, JSONException {
    String token = null;
    String apiArg = null;
    for (Header header : headers) {
      if (header.getKey().equalsIgnoreCase("Authorization") && header.getValue().startsWith("Bearer ")) {
        token = header.getValue().substring("Bearer ".length());
      } else if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg")) {
        apiArg = header.getValue();
      }
    }
    if (token == null || token.isEmpty() || isRevoked(token)) {
      return reply(401, error("invalid_access_token", new JSONObject().put(".tag", "invalid_access_token")));
    }
    switch (route) {
      case "/2/files/get_metadata": {
        File file = fileAt(new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("path"));
        return file.isFile() ? reply(200, metadata(file).toString()) : pathNotFound();
      }
      case "/2/files/upload": {
        File file = fileAt(new JSONObject(apiArg).getString("path"));
        file.getParentFile().mkdirs();
        long previous = file.lastModified();
        try (FileOutputStream out = new FileOutputStream(file)) {
          out.write(body);
        }
        // Each upload is a new revision, with a later modification time than the one before.
        file.setLastModified(Math.max(System.currentTimeMillis(), previous + 1));
        return reply(200, metadata(file).toString());
      }
      case "/2/files/download": {
        JSONObject arg = new JSONObject(apiArg);
        File file = fileAt(arg.getString("path"));
        // Only the latest revision is kept.
        if (!file.isFile() || (arg.has("rev") && !arg.getString("rev").equals(rev(file)))) {
          return pathNotFound();
        }
        return new Response(200, new ByteArrayInputStream(Files.readAllBytes(file.toPath())),
            Collections.singletonMap("Dropbox-API-Result", Collections.singletonList(metadata(file).toString())));
      }
      case "/2/users/get_current_account": {
        // The signed-in account's name: the system property "dropbox.account.name".
        String name = System.getProperty("dropbox.account.name", "Local user");
        String given = name.split(" ")[0];
        return reply(200, new JSONObject()
            .put("account_id", "dbid:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")
            .put("name", new JSONObject()
                .put("given_name", given)
                .put("surname", name.substring(given.length()).trim())
                .put("familiar_name", given)
                .put("display_name", name)
                .put("abbreviated_name", given.isEmpty() ? "" : given.substring(0, 1)))
            .put("email", name.toLowerCase(java.util.Locale.ROOT).replace(' ', '.') + "@localhost")
            .put("email_verified", true)
            .put("disabled", false)
            .put("locale", "en")
            .put("referral_link", "http://localhost/referrals")
            .put("is_paired", false)
            .put("account_type", new JSONObject().put(".tag", "basic"))
            .toString());
      }
      case "/2/auth/token/revoke":
        Files.write(revokedTokens.toPath(), (token + "\n").getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return reply(200, "null");
      default:
        return reply(400, "Unknown API function: \"" + route + "\"");
    }
  }

  private boolean isRevoked(String token) throws IOException {
    return revokedTokens.isFile() && Files.readAllLines(revokedTokens.toPath()).contains(token);
  }

  /** Dropbox paths are case-insensitive: a file is stored under its lower-case path. */
  private File fileAt(String path) {
    return new File(files, path.toLowerCase(Locale.ROOT));
  }

  private static String rev(File file) {
    return String.format(Locale.ROOT, "%012x", file.lastModified());
  }

  private JSONObject metadata(File file) throws JSONException {
    String pathLower = "/" + files.toURI().relativize(file.toURI()).getPath();
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    String modified = format.format(new Date(file.lastModified()));
    return new JSONObject()
        .put(".tag", "file")
        .put("name", file.getName())
        .put("path_lower", pathLower)
        .put("path_display", pathLower)
        .put("id", "id:" + Integer.toHexString(pathLower.hashCode()))
        .put("client_modified", modified)
        .put("server_modified", modified)
        .put("rev", rev(file))
        .put("size", file.length());
  }

  private static Response pathNotFound() throws JSONException {
    return reply(409, error("path/not_found/",
        new JSONObject().put(".tag", "path").put("path", new JSONObject().put(".tag", "not_found"))));
  }

  private static String error(String summary, JSONObject error) throws JSONException {
    return new JSONObject().put("error_summary", summary).put("error", error).toString();
  }

  private static Response reply(int status, String body) {
    return new Response(status, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)),
        new HashMap<String, List<String>>());
  }
}
