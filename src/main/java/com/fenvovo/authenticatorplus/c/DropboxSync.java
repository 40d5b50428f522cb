/*
 * Keeps one process-wide Dropbox link that mirrors a single remote file, /authplus.db, to and from
 * local storage. The access token lives in Preferences; the singleton reads it on first use and,
 * when it is non-empty, takes the shared client from DropboxClientHolder. Linking runs startAuth,
 * then finishAuth once the OAuth flow returns, which builds the client and stores the token;
 * unlink revokes the token, clears the stored copy and resets the holder. Upload, download,
 * metadata and account calls all go through that client, so it must have been set before any of
 * them run.
 */
package com.fenvovo.authenticatorplus.c;

import android.app.Activity;

import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.WriteMode;
import com.fenvovo.authenticatorplus.AppUtils;
import com.fenvovo.authenticatorplus.AuthenticatorApplication;
import com.fenvovo.authenticatorplus.Preferences;
import com.fenvovo.authenticatorplus.R;
import timber.log.Timber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import lombok.SneakyThrows;

public enum DropboxSync {

  INSTANCE;

  /**
   * Null until a non-empty token has been stored or received; every remote call dereferences it.
   */
  DbxClientV2 client;
  private boolean metadataFetched;

  /**
   * True from startAuth until finishAuth receives a non-empty token; an empty token leaves it set.
   */
  private boolean authStarted;

  private DropboxSync() {
    String accessToken = getStoredToken();
    initClient(accessToken);
  }

  private void initClient(String token) {
    if (AppUtils.isNotEmpty(token)) {
      // The first non-null token builds a client, kept until unlink() resets the holder.
      DropboxClientHolder.init(token);
      this.client = DropboxClientHolder.getClient();
    }
  }

  public void finishAuth() {
    String accessToken = Auth.getOAuth2Token();
    if (AppUtils.isNotEmpty(accessToken)) {
      initClient(accessToken);
      authStarted = false;
      storeToken(accessToken);
    }
  }

  /**
   * Returns the server time of the last change to the remote file, or null on any Dropbox failure;
   * failures other than a metadata error leave metadataFetched unchanged.
   */
  public Date getLastModified() {
    Date lastModifiedDate = null;
    try {
      FileMetadata metadata = (FileMetadata) client.files()
          .getMetadata("/authplus.db");
      metadataFetched = true;
      lastModifiedDate = metadata.getServerModified();
    } catch (DbxException e) {
      Timber.e(e, "error in syncMetaData");
      if (e instanceof GetMetadataErrorException) {
        // The server file is gone: isMetadataFetched must no longer report an earlier fetch.
        metadataFetched = false;
      }
    }
    return lastModifiedDate;
  }

  public boolean isMetadataFetched() {
    return metadataFetched;
  }

  /**
   * Both this and hasToken look only at the stored token, not at whether client exists.
   */
  public boolean isLinked() {
    return hasStoredToken();
  }

  public boolean isAuthStarted() {
    return authStarted;
  }

  public void startAuth(Activity activity) {
    authStarted = true;
    String appKey = activity.getString(R.string.config_dbx_app_key);
    Auth.startOAuth2Authentication(activity, appKey);
  }

  public void unlink() throws DbxException {
    if (client != null) {
      client.auth().tokenRevoke();
      Preferences.setAccessSecret(null);
      DropboxClientHolder.reset();
    }
  }

  public boolean hasToken() {
    return hasStoredToken();
  }

  public String getUsername() {
    try {
      return client.users().getCurrentAccount().getName().getDisplayName();
    } catch (DbxException e) {
      Timber.e(e, "error in getting username");
    }
    return null;
  }

  /**
   * SneakyThrows lets the checked Dropbox and I/O exceptions escape without a throws clause;
   * OVERWRITE replaces any existing remote copy.
   */
  @SneakyThrows
  public void uploadFile(String localFilePath) {
    File file = new File(localFilePath);

    FileInputStream inputStream = null;
    try {
      inputStream = new FileInputStream(file);
      client.files().uploadBuilder("/authplus.db")
          .withMode(WriteMode.OVERWRITE)
          .uploadAndFinish(inputStream);
    } finally {
      AppUtils.closeQuietly(inputStream);
    }

  }

  public String downloadFile() throws DbxException, IOException {
    File tempFile;
    FileOutputStream outputStream = null;
    File cacheDir = AuthenticatorApplication.getAppContext().getCacheDir();
    try {
      // The cache directory is tried first; any failure there falls back to the app's files
      // directory.
      try {
        tempFile = File.createTempFile("authplus", null, cacheDir);
      } catch (Exception e) {
        tempFile = File
            .createTempFile("authplus", null, AuthenticatorApplication.getAppContext()
                .getFilesDir());
      }
      outputStream = new FileOutputStream(tempFile);

      FileMetadata metadata = (FileMetadata) client.files()
          .getMetadata("/authplus.db");

      // Passing the metadata's rev pins the download to the revision just looked up.
      client.files().download("/authplus.db", metadata.getRev())
          .download(outputStream);
      Timber.d("The file's rev is:  %s", metadata);
    } finally {
      AppUtils.closeQuietly(outputStream);
    }
    return tempFile.getAbsolutePath();
  }

  private String getStoredToken() {
    return Preferences.getAccessSecret();
  }

  private void storeToken(String token) {
    Preferences.setAccessSecret(token);
  }

  protected boolean hasStoredToken() {
    return AppUtils.isNotEmpty(getStoredToken());
  }

}
