package com.fenvovo.authenticatorplus.c;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.http.stub.LocalDropboxRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;

/**
 * One client per process, built from the first non-null token passed to init.
 */
class DropboxClientHolder {

  private static DbxClientV2 instance;

  /**
   * The system property naming a local folder: when it is set, the clients built by init talk to
   * LocalDropboxRequestor (the stand-in of the Dropbox service) over that folder instead of the
   * Dropbox servers.
   */
  static final String LOCAL_SERVICE_FOLDER = "dropbox.local.folder";

  /**
   * The transport of a client built now: the SDK's OkHttp3Requestor unless the setting names a
   * local folder.
   */
  static HttpRequestor requestor() {
    String folder = System.getProperty(LOCAL_SERVICE_FOLDER);
    return folder != null ? new LocalDropboxRequestor(new File(folder)) : OkHttp3Requestor.INSTANCE;
  }

  /**
   * Performs initialization of the Dropbox V2 API client. This method should be called after the
   * access token has been retrieved and before using the client to perform any API calls. It is
   * safe to call {@link #init(String)} more than once: the first call with a non-null token
   * builds the client, and later calls keep it until {@link #reset()}.
   *
   * @param accessToken the token acquired through OAuth 2.0.
   */
  public static void init(String accessToken) {
    if (instance == null && accessToken != null) {
      DbxRequestConfig requestConfig = DbxRequestConfig
          .newBuilder("Authenticator Plus")
          .withHttpRequestor(requestor())
          .build();
      instance = new DbxClientV2(requestConfig, accessToken);
    }
  }

  /**
   * Returns the instance of the Dropbox V2 API client and throws if the instance is not
   * initialized.
   *
   * @return the V2 API client.
   */
  public static DbxClientV2 getClient() {
    // init must run first; DropboxSync calls this only right after init with a non-empty token.
    if (instance == null) {
      throw new IllegalStateException("Client not initialized.");
    }
    return instance;
  }

  /**
   * Drops the client, so that the next init builds one with the token it is given (after unlink).
   */
  static void reset() {
    instance = null;
  }

}
