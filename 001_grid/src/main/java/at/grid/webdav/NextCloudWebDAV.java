/*
 * Reads, writes, lists, moves and deletes files and folders on a WebDAV server through one Sardine
 * client holding the user and password. Each remote address is the base url plus an unencoded
 * folder path and a URL-encoded file name. fromShareUrl derives the base url and user from a
 * public share link. Plain uploads delete an existing file and create the folder first, while zip
 * uploads pack a single entry in memory. Streams are closed quietly through closeStream.
 */
package at.grid.webdav;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

public class NextCloudWebDAV {

  /**
   * Null when built from a plain url; getType and checkServerConnection then fall back to the
   * plain case.
   */
  private final String shareUrl;
  private final String url;
  private final String user;
  private final String pwd;

  private final Sardine sardine;

  public NextCloudWebDAV(String url, String user, String pwd) {
    this(null, url, user, pwd);
  }

  /**
   * The Sardine client is created once with the credentials and reused for every request.
   */
  public NextCloudWebDAV(String shareUrl, String url, String user, String pwd) {
    this.shareUrl = shareUrl;
    this.url = url;
    this.user = user;
    this.pwd = pwd;
    this.sardine = SardineFactory.begin(user, pwd);
  }


  public static NextCloudWebDAV fromShareUrl(String shareUrl) throws IllegalArgumentException {
    return fromShareUrl(shareUrl, null);
  }

  public static NextCloudWebDAV fromShareUrl(String shareUrl, String pwd) throws IllegalArgumentException {
    if (shareUrl == null || "".equals(shareUrl.trim()))  throw new IllegalArgumentException("invalid share url");

    // The last path segment of the share link becomes the WebDAV user name.
    String user = shareUrl.substring(shareUrl.lastIndexOf("/")+1);
    String url = shareUrl;
    int idx = shareUrl.indexOf("/s/");
    String baseurl = shareUrl.substring(0, idx);
    // Everything before /s/ is kept, minus a trailing /index.php of 10 characters, hence idx-10.
    // So a link ending in /index.php/s/abc gives user abc and a base url of the server part plus
    // /public.php/webdav.
    if (baseurl.toLowerCase().endsWith("/index.php")) {
      url = url.substring(0, idx-10) + "/public.php/webdav";
    } else {
      url = url.substring(0, idx) + "/public.php/webdav";
    }

    return new NextCloudWebDAV(shareUrl, url, user, pwd);
  }

  /**
   * Opens an unauthenticated URL connection to the share link, or to url when there is none. Any
   * IOException, malformed addresses included, yields false. An empty address yields false with no
   * request made.
   */
  public boolean checkServerConnection() {
    String checkUrl = shareUrl;
    if (checkUrl == null || "".equals(checkUrl.trim())) checkUrl = url;
    if (checkUrl == null || "".equals(checkUrl.trim())) return false;
    try {
      URL u = new URL(checkUrl);
      URLConnection c = u.openConnection();
      c.connect();
    } catch (IOException e) {
      return false;
    }
    return true;
  }

  private String getUrlForFolder(String folder) {
    // A null, empty or "." folder means the base url itself; any other folder is appended as
    // given, so subfolders need / separators.
    return url + ((folder == null || "".equals(folder) || ".".equals(folder)) ? "" : ("/" + folder));
  }

  private String getUrlForFile(String folder, String filename) {
    try {
      // URLEncoder uses form encoding, so each + standing for a space becomes %20: my file.txt
      // becomes my%20file.txt.
      String fname = URLEncoder.encode(filename, StandardCharsets.UTF_8.toString());
      fname = fname.replaceAll("\\+", "%20");
      return getUrlForFolder(folder) + "/" + fname;
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is always supported, so fall back to the unencoded name silently
      return getUrlForFolder(folder) + "/" + filename;
    }
  }

  public ArrayList<String> getFilenames(String folder) throws IOException {
    return getFilenames(folder, null);
  }

  public ArrayList<String> getFilenames(String folder, String ext) throws IOException {
    ArrayList<String> names = new ArrayList<>();
    String urlForFolder = getUrlForFolder(folder);
    if (!urlForFolder.endsWith("/"))
      urlForFolder += "/";
    List<DavResource> resources = sardine.list(urlForFolder);

    // the first entry is the folder itself
    for (int ii = 1; ii < resources.size(); ii++) {
      String filename = resources.get(ii).getName();
      // The match ignores case and needs the dot: ext csv keeps DATA.CSV but not mycsv. A null ext
      // keeps every entry, subfolders included.
      if (ext == null || (filename.toLowerCase().endsWith("." + ext.toLowerCase()))) {
        names.add(filename);
      }
    }
    return names;
  }

  public boolean hasFile(String folder, String filename) {
    try {
      return sardine.exists(getUrlForFile(folder, filename));
    } catch (IOException ex) {
      return false;
    }
  }

  public boolean hasFolder(String folder) {
    try {
      return sardine.exists(getUrlForFolder(folder) + "/");
    } catch (IOException ex) {
      return false;
    }
  }

  public void createFolder(String... folders) throws IOException {
    for (String folder : folders) {
      // Backslashes become slashes so local path notation maps to URL segments. Folders are
      // handled in argument order and each missing one gets a single directory creation, so a
      // nested path needs its parents listed before it.
      folder = folder.replace("\\","/");

      String u = getUrlForFolder(folder);
      if (!sardine.exists(u + "/")) {
        sardine.createDirectory(u);
      }
    }
  }

  public void deleteFolder(String folder) throws IOException {
    // A missing folder is skipped; otherwise the slash-terminated collection is deleted together
    // with its contents.
    if (this.hasFolder(folder)) {
      String u = getUrlForFolder(folder);
      if (!u.endsWith("/")) u = u + "/";
      sardine.delete(u);
    }
  }

  /** Deletes the sub-folder folder of parent. */
  public void deleteFolder(String parent, String folder) throws IOException {
    // A null or empty parent deletes folder directly under the base url.
    deleteFolder((parent == null || "".equals(parent)) ? folder : parent + "/" + folder);
  }

  /**
   * The entries of folder by file name, limited to names ending in "." + ext (ignoring case) when
   * ext is given; the folder itself is not included.
   */
  public HashMap<String, DavResource> getFileDetails(String folder, String ext) throws IOException {
    HashMap<String, DavResource> details = new HashMap<>();
    String urlForFolder = getUrlForFolder(folder);
    if (!urlForFolder.endsWith("/"))
      urlForFolder += "/";
    List<DavResource> resources = sardine.list(urlForFolder);
    // the first entry is the folder itself
    for (int ii = 1; ii < resources.size(); ii++) {
      DavResource res = resources.get(ii);
      if (ext == null || res.getName().toLowerCase().endsWith("." + ext.toLowerCase())) {
        details.put(res.getName(), res);
      }
    }
    return details;
  }

  public void deleteFolderContent(String folder) throws IOException {
    // Empties the folder by deleting it and creating it again; a folder that does not exist is not
    // created.
    if (this.hasFolder(folder)) {
      deleteFolder(folder);
      createFolder(folder);
    }
  }

  public void putString(String string, String folder, String filename) throws IOException {
    putFile(string.getBytes(StandardCharsets.UTF_8), folder, filename);
  }

  public void putStringAsZip(String string, String folder, String filename) throws IOException {
    InputStream is = new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8));
    putFileAsZip(is, folder, filename);
  }

  public void putFile(String folder, File file) throws IOException {
    this.putFile(FileUtils.readFileToByteArray(file), folder, file.getName());
  }

  public void putFile(String folder, File file, String filename) throws IOException {
    if (filename == null || "".equals(filename)) filename = file.getName();
    this.putFile(FileUtils.readFileToByteArray(file), folder, filename);
  }


  /** Uploads file under its own name; an existing file on the server is kept unless overwrite is set. */
  public void putFile(String folder, File file, boolean overwrite) throws IOException {
    // hasFile returns false when the check fails, so an error leads to an upload.
    if (!overwrite && hasFile(folder, file.getName())) return;
    putFile(folder, file);
  }

  public void putFile(byte[] data, String folder, String filename) throws IOException {
    String u = getUrlForFile(folder, filename);
    // An existing file is deleted before the put. A given folder is created first, so a
    // single-level folder need not exist beforehand.
    if (sardine.exists(u)) {
      sardine.delete(u);
    }
    if (folder != null) {
      createFolder(folder);
    }

    sardine.put(u, data);
  }


  public void putFileAsZip(String folder, File file) throws IOException {
    FileInputStream fis = new FileInputStream(file);
    putFileAsZip(fis, folder, file.getName());
    closeStream(fis);
  }

  public void putFileAsZip(InputStream is, String folder, String filename) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ZipOutputStream zos = new ZipOutputStream(bos);
    // The entry carries the plain file name, and the archive is uploaded under that same name with
    // no .zip suffix.
    zos.putNextEntry(new ZipEntry(filename));
    // copy closes both streams, which also finishes the zip.
    copy(is, zos);
    String u = getUrlForFile(folder, filename);

    // The whole archive is held in memory, and unlike putFile no existing server file is deleted
    // first.
    sardine.put(u, bos.toByteArray());
    closeStream(zos);
    closeStream(is);
  }

  public InputStream getFile(String folder, String filename) throws IOException {
    String u = getUrlForFile(folder, filename);
    // The caller owns the returned stream and must close it.
    return sardine.get(u);
  }

  public void getFile(String folder, String filename, File targetfile) throws IOException {
    // A folder as target receives the file under its server name.
    if (targetfile.isDirectory()) targetfile = new File(targetfile, filename);
    InputStream is = getFile(folder, filename);
    File parent = targetfile.getParentFile();
    if (parent != null) parent.mkdirs();
    FileOutputStream os = new FileOutputStream(targetfile);
    copy(is, os);
    closeStream(is);
    closeStream(os);
  }

  public String getString(String folder, String filename) throws IOException {
    InputStream is = getFile(folder, filename);

    // Lines are rejoined with \n, so CRLF endings become LF and a trailing newline is dropped.
    String text = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))
        .lines()
        .collect(Collectors.joining("\n"));

    closeStream(is);
    return text;
  }

  public void deleteFile(String folder, String filename) throws IOException {
    String u = getUrlForFile(folder, filename);
    // Unlike deleteFolder, no existence check is made, so the server's response decides the
    // outcome.
    sardine.delete(u);
  }

  public void moveFile(String folder, String filename, String newFolder) throws IOException {
    String u1 = getUrlForFile(folder, filename);
    String u2 = getUrlForFile(newFolder, filename);
    // The file keeps its name, and newFolder is not created here.
    sardine.move(u1, u2);
  }


  private long copy(InputStream in, OutputStream out) throws IOException {
    // Copies in 32 KB chunks until read signals end of stream, then closes both streams, so
    // neither can be used afterwards.
    byte[] buf = new byte[1024*32];
    long totallen = 0;
    int len;
    while ((len = in.read(buf)) > 0) {
      out.write(buf, 0, len);
      totallen += len;
    }
    closeStream(in);
    closeStream(out);
    return totallen;
  }

  public static void closeStream(Closeable c) {
    try {
      // A null is ignored and IOException from close is swallowed, so cleanup does not raise it.
      if (c != null) c.close();
    } catch (IOException e) { }
  }

  public String getShareUrl() {
    return shareUrl;
  }

  public String getUrl() {
    return url;
  }

  public String getUser() {
    return user;
  }

  public String getPwd() {
    return pwd;
  }

  public String getType() {
    return (shareUrl == null) ? "apache" : "nextcloud";
  }
}
