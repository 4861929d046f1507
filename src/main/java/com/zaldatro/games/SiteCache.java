/*
 * Serves the app's web content from a bundled set in assets plus downloaded sets stored as
 * content-addressed blobs. syncFromServer reads the site manifest and downloads only blobs that
 * are neither bundled nor cached, checking the size and SHA-256 of each. It then stages the set
 * file and marks it pending in the shared state JSONObject, which saveState persists.
 * reloadActiveSet builds pathToHash from state.active, and findResource and needsIndexRedirect
 * read that map without locking. pathToHash starts null, so reloadActiveSet must run before either
 * reader. rollbackIfTrial records a failure, reverts active to good, reloads the map and deletes
 * files no tag references.
 */
package com.zaldatro.games;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页资源管理器
 *
 * APP 自带一套网页——APK 的 assets/site（后文叫「自带版本」）。网站上的每个版本（后文叫「网页版本」）有一个 id，
 * 它的 manifest 把每个文件映射到一个 sha256 和大小
 *
 * 新的网页版本成套下载，全部就绪后才标为 pending；切换与回退都记在持久状态里
 *
 * 磁盘（site/）：
 *   blobs/<sha256>   文件内容
 *   sets/<id>.json   已下载完整的网页版本 manifest（<id>.part.json 是下载中的集合）
 *   state.json       持久状态，见 saveState()
 *   tmp/             下载临时文件（<sha256>.part，大小与哈希对上后 rename 到 blobs/）
 */
public final class SiteCache {

  /** sha256：64 位小写十六进制 */
  public static final Pattern HASH_PATTERN = Pattern.compile("[0-9a-f]{64}");
  /** 版本 id 会用作磁盘文件名（sets/<id>.json），限定字符 */
  public static final Pattern SET_ID_PATTERN = Pattern.compile("[0-9A-Za-z._-]{1,64}");
  /** 单文件上限 */
  private static final long MAX_BLOB_BYTES = 40L * 1024 * 1024;
  /** 集合 JSON 太大就拒绝 */
  private static final int MAX_MANIFEST_BYTES = 1024 * 1024;
  /** 一次同步最多容忍多少个文件下载失败 */
  private static final int MAX_FAILED_FILES = 8;

  /** 自带版本的 id，读不到自带 manifest 时为 "bundled" */
  public final String bundledSetId;
  /** 自带版本：文件路径 -> sha256 */
  public final HashMap<String, String> bundledHashes = new HashMap<String, String>();
  /** 自带版本：sha256 -> assets 路径 */
  public final HashMap<String, String> bundledPaths = new HashMap<String, String>();

  /**
   * Blobs are named by their lowercase sha256, so one file serves every set that references that
   * content.
   */
  public final File blobDir;
  public final File setDir;
  public final File tmpDir;
  public final File stateFile;
  /** 持久状态，存于 state.json */
  public final JSONObject state;

  /** 当前生效的网页版本 id（没有已下载的版本时为自带版本的 id） */
  public volatile String activeSetId;
  /** 网站上最新的版本 id */
  public volatile String remoteSetId;
  /** 下载中：已完成文件数 */
  public volatile int filesDone;
  /** 下载中：总文件数 */
  public volatile int filesTotal;
  /** 正在下载文件 */
  public volatile boolean syncing;
  /** 上次检查完成（已是最新或新版本已就绪）的毫秒时间戳 */
  public volatile long lastAttemptMillis;
  public volatile long lastSuccessMillis;
  /** 上次同步的失败信息，检查完成后清空 */
  public volatile String lastFailure;

  // 当前版本的 路径→哈希 表：整份替换、从不原地改，读方不加锁
  public volatile Map<String, String> pathToHash;

  /**
   * Creates the site/ directories, loads the bundled manifest, then reads state.json. If the
   * bundled manifest is missing or malformed, the error is only logged and bundledSetId stays
   * "bundled"; entries parsed before the failure stay in the maps. pathToHash is not built here.
   */
  public SiteCache(MainActivity activity) {
    AssetManager assets = activity.getAssets();
    File root = new File(activity.getFilesDir(), "site");
    blobDir = new File(root, "blobs");
    setDir = new File(root, "sets");
    tmpDir = new File(root, "tmp");
    stateFile = new File(root, "state.json");
    blobDir.mkdirs();
    setDir.mkdirs();
    tmpDir.mkdirs();
    String id = "bundled";
    try {
      JSONObject bundled = new JSONObject(new String(readAll(assets.open(
          "app-manifest.json")), StandardCharsets.UTF_8));
      id = bundled.getString("v");
      JSONObject files = bundled.getJSONObject("files");
      for (Iterator<String> it = files.keys(); it.hasNext(); ) {
        String path = it.next();
        // Element 0 of each entry's array is the hash. Bundled hashes are not checked against
        // HASH_PATTERN.
        String hash = files.getJSONArray(path).getString(0);
        bundledHashes.put(path, hash);
        String current = bundledPaths.get(hash);
        // 内容相同的多条路径只留字典序最小的一条
        String candidate = "site/" + path;
        // The smallest path wins whatever order keys() yields: if a.js and lib/a.js share a hash,
        // site/a.js is kept because it sorts before site/lib/a.js.
        if (current == null || candidate.compareTo(current) < 0) bundledPaths.put(hash, candidate);
      }
    } catch (Exception e) {
      Log.e("SiteCache", "no bundled manifest", e);
    }
    bundledSetId = id;
    // With a missing or unparsable state.json, state starts empty and every tag reads as null.
    JSONObject saved = readJsonFile(stateFile);
    state = saved != null ? saved : new JSONObject();
  }

  /** 键不存在或为 null 时返回 null */
  public String getState(String key) {
    // isNull covers both an absent key and JSON null. optString turns any other value into text,
    // so a Boolean trial would read as "false".
    return state.isNull(key) ? null : state.optString(key);
  }

  /** value 为 null 时删除该键 */
  public void putState(String key, Object value) {
    // A JSONException from put is swallowed, and the key keeps its previous value.
    if (value == null) state.remove(key);
    else try { state.put(key, value); } catch (Exception ignored) { }
  }

  // ---- 同步 ----

  /**
   * 检查网站上的最新网页版本；是新的就把缺的文件成套下载，全部就绪后标为 pending
   *
   * @return 新的网页版本是否已下载就绪
   */
  public boolean syncFromServer(String base, String userAgent)
      throws IOException, JSONException, NoSuchAlgorithmException {
    // The t value is minutes since the epoch, so the URL changes once a minute.
    HttpURLConnection con = openConnection(base + "/game/app-manifest.json?t=" +
        System.currentTimeMillis() / 60000L, userAgent);
    byte[] bytes;
    try {
      if (con.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + con.getResponseCode());
      try (InputStream in = con.getInputStream()) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int count;
        while ((count = in.read(buffer)) > 0) {
          out.write(buffer, 0, count);
          // Checked after each chunk, so a body over 1 MiB is aborted within one extra 16 KB read
          // and never parsed.
          if (out.size() > MAX_MANIFEST_BYTES) throw new IOException("too big");
        }
        bytes = out.toByteArray();
      }
    } finally {
      // Runs on the non-200 path too, because that throw is inside this try.
      con.disconnect();
    }
    String text = new String(bytes, StandardCharsets.UTF_8);

    JSONObject check;
    try {
      check = new JSONObject(text);
    } catch (Exception e) {
      Log.i("SiteCache", "no manifest on the site");
      // An unparsable body returns false rather than throwing, so the caller sees "nothing new",
      // not a failure.
      return false;
    }
    // 版本 id 会用作磁盘文件名，限定字符
    String setId = check.getString("v");
    // For example, "v12.3_b" passes, while "a/b" fails because the slash is outside the class and
    // could escape sets/.
    if (!SET_ID_PATTERN.matcher(setId).matches()) throw new IOException("bad set id");
    remoteSetId = setId;
    // Checked under the same lock that guards the pending write below and rollbackIfTrial. Here an
    // already known set counts as a completed check: the timestamp is updated and the failure
    // cleared.
    synchronized (this) {
      // 已在用、已就绪、待重启或已放弃的版本不再下载
      if (setId.equals(activeSetId) || setId.equals(getState("pending")) ||
          setId.equals(getState("relaunch")) || isGivenUp(setId)) {
        lastAttemptMillis = System.currentTimeMillis();
        lastFailure = null;
        return false;
      }
    }
    // A missing min_app reads as 0 and always passes. This early return leaves lastAttemptMillis
    // and lastFailure untouched.
    if (check.optInt("min_app", 0) > 472131) {
      // 网页版本需要更新的 APK
      Log.i("SiteCache", "set " + setId + " needs a newer APK");
      return false;
    }
    // parseFiles throws on any bad path or hash, so a rejected manifest writes nothing to disk.
    HashMap<String, String> files = parseFiles(check);
    JSONObject filesJson = check.getJSONObject("files");

    // 先把集合登记为下载中（partial）
    File part = new File(setDir, setId + ".part.json");
    // Registering the partial set before downloading means pruneUnused keeps the blobs it
    // references while the download is still running.
    writeFileSync(part, text.getBytes(StandardCharsets.UTF_8));
    synchronized (this) {
      putState("partial", setId);
      saveState();
    }

    // 缺的内容 = 不在 APK 里也不在缓存里；同一份内容的多条路径只下一次
    ArrayList<Map.Entry<String, String>> missing = new ArrayList<Map.Entry<String, String>>();
    HashSet<String> seen = new HashSet<String>();
    for (Map.Entry<String, String> entry : files.entrySet()) {
      String hash = entry.getValue();
      if (bundledPaths.containsKey(hash)) continue;
      if (new File(blobDir, hash).isFile()) continue;
      if (seen.add(hash)) missing.add(entry);
    }
    // 给进度用
    filesTotal = missing.size();
    filesDone = 0;
    syncing = true;
    IOException first = null;   // 第一个下载失败的错误
    int fresh = 0;
    int failures = 0;
    long addedBytes = 0;
    try {
      for (Map.Entry<String, String> entry : missing) {
        String blob = entry.getValue();
        // Element 1 is the size. A missing element throws JSONException, which skips the failure
        // counting; the finally still clears syncing.
        long size = filesJson.getJSONArray(entry.getKey()).getLong(1);
        // A bad size aborts the whole sync at once and does not count toward MAX_FAILED_FILES. The
        // set stays recorded as partial.
        if (size < 0 || size > MAX_BLOB_BYTES) throw new IOException("bad size " + entry.getKey());
        // 带上哈希前缀，内容变了 URL 也变
        String fileUrl = base + "/" + encodePath(entry.getKey()) + "?h=" + blob.substring(0, 12);
        // 每个文件最多试两次；失败的文件先跳过，失败太多就停
        IOException error = null;
        // Two attempts back to back with no delay. A success resets error, so only the second
        // failure counts.
        for (int attempt = 0; attempt < 2; attempt++) {
          try { downloadBlob(fileUrl, blob, size, userAgent); error = null; break; }
          catch (IOException e) { error = e; }
        }
        if (error != null) {
          if (first == null) first = error;
          // The loop keeps downloading past failures so later blobs get cached, and stops at the
          // eighth failed file. Even a single failure throws the first error below, and the set is
          // not marked pending.
          if (++failures >= MAX_FAILED_FILES) break;
          continue;
        }
        addedBytes += size;
        // Counts only successes, so a failed sync leaves filesDone below filesTotal.
        filesDone = ++fresh;
      }
    } finally {
      syncing = false;
    }
    // Blobs already downloaded stay in blobs/, so the next sync for this set skips them in the
    // missing scan.
    if (first != null) throw first;

    // 全部补齐：先写 tmp/ 再 rename 到 sets/，然后标为 pending；都在锁内，回退时的 pruneUnused() 删不到它
    synchronized (this) {
      // The set file is written in tmp/ and renamed, so sets/<id>.json only ever appears complete.
      // reloadActiveSet treats its presence as a readable set.
      File stagedJson = new File(tmpDir, setId + ".json.part");
      writeFileSync(stagedJson, text.getBytes(StandardCharsets.UTF_8));
      if (!stagedJson.renameTo(new File(setDir, setId + ".json"))) throw new IOException("rename set");
      putState("pending", setId);
      // Cleared only if partial still names this set; another sync may have registered a different
      // one meanwhile.
      if (setId.equals(getState("partial"))) { putState("partial", null); }
      // A newly pending set replaces any set waiting for a relaunch.
      putState("relaunch", null);
      saveState();
    }
    // 下载中的标记不再需要
    new File(setDir, setId + ".part.json").delete();
    lastAttemptMillis = System.currentTimeMillis();
    lastFailure = null;
    Log.i("SiteCache", "set " + setId + " ready: " + fresh + " files, " + addedBytes + " bytes downloaded");
    return true;
  }

  /** 下载一个文件进 blobs/：先写 tmp/<sha256>.part，大小和 sha256 都对上才 rename */
  public void downloadBlob(String url, String sha, long expected, String userAgent)
      throws IOException, NoSuchAlgorithmException {
    File part = new File(tmpDir, sha + ".part");
    HttpURLConnection con = openConnection(url, userAgent);
    try {
      if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + con.getResponseCode() + " " + url);
      }
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long total = 0;
      try (InputStream in = con.getInputStream();
           FileOutputStream out = new FileOutputStream(part)) {
        byte[] buffer = new byte[65536];
        int count;
        while ((count = in.read(buffer)) > 0) {
          total += count;
          // Checked before writing, so the part file never holds more than expected bytes.
          if (total > expected) throw new IOException("too long " + url);
          digest.update(buffer, 0, count);
          out.write(buffer, 0, count);
        }
      }
      // Catches bodies that are too short. Too-long bodies were stopped above.
      if (total != expected) {
        throw new IOException("hash/size mismatch " + url);
      }
      byte[] hash = digest.digest();
      StringBuilder built = new StringBuilder();
      // Each byte gives two lowercase hex digits, matching the lowercase form HASH_PATTERN
      // enforces, so a plain string comparison is enough.
      for (byte b : hash) built.append(String.format("%02x", b));
      if (!built.toString().equals(sha)) {
        throw new IOException("hash/size mismatch " + url);
      }
      if (!part.renameTo(new File(blobDir, sha))) throw new IOException("rename blob");
    } finally {
      con.disconnect();
      part.delete();
    }
  }

  /**
   * 记一次当前版本的失败并退回 good 版本。hard 满 2 次或 hard + soft 满 3 次就放弃该版本（记进 bad2），
   * 否则在没有 pending 时标为 relaunch
   */
  public void recordLaunchOutcome(boolean crashedNatively) {
    String active = getState("active");
    if (active != null) {
      JSONObject tries = state.optJSONObject("tries");
      if (tries == null) tries = new JSONObject();
      JSONObject count = tries.optJSONObject(active);
      if (count == null) count = new JSONObject();
      int hard = count.optInt("hard") + (crashedNatively ? 1 : 0);
      int soft = count.optInt("soft") + (crashedNatively ? 0 : 1);
      try {
        count.put("hard", hard);
        count.put("soft", soft);
        tries.put(active, count);
      } catch (Exception ignored) { }
      // 最多记 10 个版本
      while (tries.length() > 10) {
        // Removes whichever key keys() yields first until at most 10 remain.
        String oldest = tries.keys().next();
        tries.remove(oldest);
      }
      putState("tries", tries);
      if (hard >= 2 || hard + soft >= 3) {
        JSONArray bad = state.optJSONArray("bad2");
        if (bad == null) bad = new JSONArray();
        // Appends without checking for duplicates. isGivenUp only needs one match.
        bad.put(active);
        // 只留最近的 20 个
        while (bad.length() > 20) bad.remove(0);
        putState("bad2", bad);
        Log.w("SiteCache", "set " + active + " given up");
      } else if (getState("pending") == null) {
        putState("relaunch", active);
      }
    }
    // If good is null, putState removes active, and reloadActiveSet then serves the bundled set.
    putState("active", getState("good"));
    putState("trial", Boolean.FALSE);
  }

  // ---- 收尾 ----

  /** 试用中的版本出错时退回：记下失败、重建路径表并清理不再引用的文件 */
  public synchronized boolean rollbackIfTrial(String reason, boolean crashedNatively) {
    if (!state.optBoolean("trial")) return false;
    Log.w("SiteCache", "set " + activeSetId + " failed (" + reason + "): rolling back");
    recordLaunchOutcome(crashedNatively);
    saveState();
    reloadActiveSet();
    pruneUnused();
    return true;
  }

  /**
   * 删掉 good/active/pending/relaunch/partial 都不再引用的集合与文件，并清空 tmp/
   */
  public void pruneUnused() {
    HashSet<String> keepSetFiles = new HashSet<String>();
    HashSet<String> reserved = new HashSet<String>();
    for (String tag : new String[]{"good", "active", "pending", "relaunch", "partial"}) {
      String id = getState(tag);
      if (id == null) continue;
      // A partial set lives in <id>.part.json; every other tag points to <id>.json.
      String file = id + (tag.equals("partial") ? ".part.json" : ".json");
      keepSetFiles.add(file);
      // files 解析失败的集合不保留任何内容文件
      JSONObject set = readJsonFile(new File(setDir, file));
      if (set != null) {
        try { reserved.addAll(parseFiles(set).values()); } catch (Exception ignored) { }
      }
    }
    File[] sets = setDir.listFiles();
    if (sets != null) {
      for (File f : sets) {
        // Also removes stale .part.json files and any set file no tag names.
        if (!keepSetFiles.contains(f.getName())) f.delete();
      }
    }
    File[] blobs = blobDir.listFiles();
    if (blobs != null) {
      for (File f : blobs) if (!reserved.contains(f.getName())) f.delete();
    }
    File[] parts = tmpDir.listFiles();
    if (parts != null) for (File f : parts) f.delete();
  }

  public boolean isGivenUp(String setId) {
    JSONArray bad = state.optJSONArray("bad2");
    // A linear scan over at most 20 entries, since recordLaunchOutcome trims bad2.
    for (int i = 0; bad != null && i < bad.length(); i++) if (setId.equals(bad.optString(i))) return true;
    return false;
  }

  /**
   * 路径指向目录却没带结尾的 /：当前版本没有这个路径本身，但有 <路径>/index.html
   */
  public boolean needsIndexRedirect(String path) {
    // For example, "/docs" maps to "docs". If the map has only "docs/index.html", the result is
    // true. "/docs/" becomes "docs/index.html" and returns false, as does an invalid or null path.
    String assetPath = toAssetPath(path);
    if (assetPath == null || assetPath.endsWith("index.html") || pathToHash.containsKey(assetPath)) return false;
    return pathToHash.containsKey(assetPath + "/index.html");
  }

  /** 请求路径 -> 内容来源：自带版本的 assets 路径，或 blobs/ 里的文件；找不到返回 null */
  public SiteResource findResource(String path) {
    String assetPath = toAssetPath(path);
    if (assetPath != null) {
      // Looked up by hash against the APK first, so a downloaded set reuses bundled assets for
      // unchanged content.
      String hash = pathToHash.get(assetPath);
      if (hash != null) {
        String bundled = bundledPaths.get(hash);
        if (bundled != null) return new SiteResource(bundled, null);
        File blob = new File(blobDir, hash);
        if (blob.isFile()) return new SiteResource(null, blob);
        // 文件不在了：退回自带版本的同一路径
        String bundledHash = bundledHashes.get(assetPath);
        // Every hash in bundledHashes was also added to bundledPaths, so this lookup is not null.
        if (bundledHash != null) return new SiteResource(bundledPaths.get(bundledHash), null);
      }
    }
    return null;
  }

  /**
   * 按 state.active 重建路径表；集合读不到或缺文件就退回自带版本
   */
  public void reloadActiveSet() {
    String active = getState("active");
    HashMap<String, String> map = null;
    if (active != null) {
      JSONObject set = readJsonFile(new File(setDir, active + ".json"));
      if (set != null) {
        try {
          map = parseFiles(set);
          for (String hash : map.values()) {
            if (!bundledPaths.containsKey(hash) && !new File(blobDir, hash).isFile()) {
              map = null;
              break;
            }
          }
        } catch (Exception ignored) { map = null; }
      }
      if (map == null) {
        Log.w("SiteCache", "set " + active + " is incomplete: serving the APK's");
        putState("active", null);
        putState("trial", Boolean.FALSE);
        saveState();
        active = null;
      }
    }
    // 整份替换，读方不加锁
    pathToHash = map != null ? map : Collections.unmodifiableMap(new HashMap<String, String>(bundledHashes));
    activeSetId = active != null ? active : bundledSetId;
  }

  /** 先写 state.json.tmp 再 rename */
  public void saveState() {
    try {
      File part = new File(stateFile.getPath() + ".tmp");
      writeFileSync(part, state.toString().getBytes(StandardCharsets.UTF_8));
      if (!part.renameTo(stateFile)) throw new IOException("rename state");
    } catch (IOException e) {
      Log.e("SiteCache", "state not saved", e);
    }
  }

  /** 逐段 URL 编码，保留 / */
  public static String encodePath(String path) throws UnsupportedEncodingException {
    StringBuilder built = new StringBuilder();
    // The -1 limit keeps trailing empty segments, so "a/b/" stays "a/b/".
    for (String segment : path.split("/", -1)) {
      if (built.length() > 0) built.append('/');
      // URLEncoder form-encodes a space as "+" and a literal plus as "%2B", so the replacement
      // only touches spaces: "my file.js" becomes "my%20file.js".
      built.append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
    }
    return built.toString();
  }

  /** manifest 的 files：路径 -> sha256。有越界路径或不合法的哈希就整份拒绝 */
  public static HashMap<String, String> parseFiles(JSONObject manifest) throws IOException, JSONException {
    JSONObject files = manifest.getJSONObject("files");
    HashMap<String, String> map = new HashMap<String, String>();
    for (Iterator<String> it = files.keys(); it.hasNext(); ) {
      String path = it.next();
      String hash = files.getJSONArray(path).getString(0);
      // The ".." check matches anywhere, so "a..b.js" is rejected too. The hash must be exactly 64
      // lowercase hex digits.
      if (path.startsWith("/") || path.contains("..") || path.contains("\\") ||
          !HASH_PATTERN.matcher(hash).matches()) {
        throw new IOException("bad entry " + path);
      }
      map.put(path, hash);
    }
    return map;
  }

  public static HttpURLConnection openConnection(String url, String userAgent) throws IOException {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    // Connect timeout 8 s; the read timeout of 20 s applies to each blocking read, not the whole
    // body.
    con.setConnectTimeout(8000);
    con.setReadTimeout(20000);
    con.setUseCaches(false);
    con.setRequestProperty("User-Agent", userAgent);
    return con;
  }

  /** 读完并关闭流 */
  public static byte[] readAll(InputStream in) throws IOException {
    // Closes the given stream even when reading fails.
    try (InputStream input = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[65536];
      int count;
      while ((count = input.read(buffer)) > 0) out.write(buffer, 0, count);
      return out.toByteArray();
    }
  }

  /** 文件不存在或解析失败返回 null */
  public static JSONObject readJsonFile(File file) {
    // Read and parse errors both return null, so callers cannot tell a corrupt file from a missing
    // one.
    if (!file.isFile()) return null;
    try {
      return new JSONObject(new String(readAll(new FileInputStream(file)), StandardCharsets.UTF_8));
    } catch (Exception e) {
      return null;
    }
  }

  /** 请求路径 -> manifest 路径（去掉开头的 /，目录补 index.html）；不合法返回 null */
  public static String toAssetPath(String path) {
    // "/" becomes "index.html", "/a/" becomes "a/index.html" and "/a" stays "a". Paths without a
    // leading slash, or with ".." or a backslash, give null.
    if (path != null && path.startsWith("/") && !path.contains("..") && !path.contains("\\")) {
      String relative = path.substring(1);
      if (!relative.isEmpty() && !relative.endsWith("/")) return relative;
      return relative + "index.html";
    }
    return null;
  }

  /** 写入并 fsync */
  public static void writeFileSync(File file, byte[] bytes) throws IOException {
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(bytes);
      // Syncs before closing, so callers that rename afterwards never publish a file whose data is
      // still unwritten.
      out.getFD().sync();
    }
  }

}
