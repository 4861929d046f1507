/*
 * Mutable holder for one update record: public fields, no validation, Java defaults until
 * assigned.
 */
package com.zaldatro.games;

public final class ApkUpdateInfo {
    public int versionCode;
    public int minimumVersion;
    public String versionName;
    public String downloadUrl;
    public String sha256;
    public String releaseNotes;
    public long sizeBytes;
    public boolean forced;
  }
