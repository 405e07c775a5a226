/*
 * Lists, checks, uploads, downloads and deletes files in one WebDAV folder through the Sardine
 * client. Each operation builds a new Sardine client and sets the credentials it is given. The
 * overloads without a password use the anonymous password field. The folder URL is the only state
 * the operations share: it is set by a constructor, by setUrl, or derived from a share link.
 */
package at.grid.themis.tools.webdavutils;

import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class NextcloudWebdav {

	/**
	 * Base folder URL; every file path is built by appending "/" and a name to it.
	 */
	String public_webdav_url="https://files.example/public.php/webdav";
	/**
	 * Password that the short overloads pass on with the user name.
	 */
	String anonymous_pwd="anonymous";
	public static final String VERSION="3";
	Logger logger=Logger.getGlobal();
	
	public NextcloudWebdav() {
	}
	
	public NextcloudWebdav(String url) {
		public_webdav_url=url;
	}
	public NextcloudWebdav setLogger(Logger l) {
		logger=l;
		return this;
	}
	public void setWebdavUrlFromPublicShare(String shareUrl) {
		int idx=shareUrl.indexOf("/s/");
		String baseurl=shareUrl.substring(0,idx);
		if (baseurl.toLowerCase().endsWith("/index.php")) {
			public_webdav_url=shareUrl.substring(0,idx-10)+"/public.php/webdav";
		} else {
			public_webdav_url=shareUrl.substring(0,idx)+"/public.php/webdav";
		}

	}
	public void setUrl(String url) {
		public_webdav_url=url;
	}
	public String getPublicWebdavUrl() {
		return public_webdav_url;
	}
	
	public ArrayList<String> getFilenames(String user) throws IOException {
		return getFilenames(user, anonymous_pwd);
	}

	public ArrayList<String> getFilenames(String user, String pwd) throws IOException {
		ArrayList<String> names = new ArrayList<String>();
		Sardine sardine = SardineFactory.begin();
		sardine.setCredentials(user, pwd);
		List<DavResource> resources = sardine.list(public_webdav_url);
		// the first entry is the listed folder itself
		for (int ii = 1; ii < resources.size(); ii++) {
			// Names keep the server's listing order; a folder holding nothing yields an empty
			// list.
			names.add(resources.get(ii).getName());
		}
		return names;
	}
	public boolean checkFileExists(String filename, String user) throws IOException {
		return checkFileExists(filename, user, anonymous_pwd);
	}
	public boolean checkFileExists(String filename, String user, String pwd) throws IOException {
		// Each check sends a full listing request and needs an exact, case-sensitive name match.
		return getFilenames(user,pwd).contains(filename);
	}

	public void putFile(File f, String user) throws IOException {
		putFile(f,user,anonymous_pwd);
	}
	public void putFile(File f, String user, String pwd) throws IOException {
		Sardine sardine = SardineFactory.begin();
		sardine.setCredentials(user, pwd);
		// The whole file is read into memory before the upload.
		byte[] data = FileUtils.readFileToByteArray(f);
		String fname = URLEncoder.encode(f.getName(), StandardCharsets.UTF_8.toString()).replaceAll("\\+","%20"); // URL encode codes blanks as +  
		sardine.put(public_webdav_url + "/" + fname, data);
	}
	
	public void getFile(String filename, String user, File targetfile) throws IOException, URISyntaxException {
		getFile(filename, user, anonymous_pwd, targetfile);
	}

	public void getFile(String filename, String user, String pwd, File targetfile) throws IOException, URISyntaxException {
		// Only the download replaces a null password with the anonymous one.
		if (pwd==null) {
			pwd=anonymous_pwd;
		}
		Sardine sardine = SardineFactory.begin();
		sardine.setCredentials(user, pwd);
		// The raw filename is percent-encoded here, so a name like "a b.txt" can be passed
		// unencoded.
		InputStream is = sardine.get(getEncodedURI(public_webdav_url + "/" + filename));
		// getAbsoluteFile gives a bare relative name a non-null parent, so the directories can be
		// created.
		targetfile.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(targetfile);
		// copy closes both streams once the input is read to its end.
		copy(is, os); 
	}
	
	public void deleteFile(String filename, String user) throws IOException, MalformedURLException, URISyntaxException {
		deleteFile(filename, user, anonymous_pwd);
	}
	public void deleteFile(String filename, String user, String pwd) throws IOException, MalformedURLException, URISyntaxException {
		Sardine sardine = SardineFactory.begin();
		sardine.setCredentials(user, pwd);
		sardine.delete(getEncodedURI(public_webdav_url + "/" + filename));
	}

	// percent-encodes the path and query of a raw URL string
    private String getEncodedURI(String s) throws MalformedURLException, URISyntaxException {  
        URL url = new URL(s);
        // The multi-argument URI constructor quotes characters that are illegal in each component,
        // such as a space becoming %20; any fragment is dropped.
        return new URI(url.getProtocol(), url.getAuthority(), url.getPath(), url.getQuery(), null).toString();  
    }  
  

	private long copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[32768];
		int len;
		long totallen = 0;
		// The loop ends when read returns -1 at end of stream.
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
			totallen = totallen + len;
		}
		closeStream(in);
		closeStream(out);
		return totallen;
	}

	/**
	 * A null stream is ignored and a failure on close is swallowed, so callers get no error from
	 * closing.
	 */
	public static void closeStream(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}

	
}
