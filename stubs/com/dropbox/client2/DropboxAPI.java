/*
 * Stand-in for DropboxAPI of Dropbox's Android SDK, which no registry here serves and whose servers
 * are out of reach. It serves a folder of this machine, named by the system property dropbox.root:
 * Dropbox path "/a/b" is <root>/a/b.
 */
package com.dropbox.client2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DropboxAPI<SESS_T> {
	/** The session is not kept: this stand-in has no sign-in. */
	public DropboxAPI(SESS_T session) {
	}

	public static class Entry {
		public String path;
		public boolean isDir;
		public String hash;
		public String size;
		public List<Entry> contents;
	}

	/** Lists a folder's entries, at most fileLimit, when list is set. hash and rev are not used. */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws Exception {
		File f = local(path);
		Entry ent = entry(path, f);
		if (ent.isDir && list) {
			String[] names = f.list();
			Arrays.sort(names);
			ent.contents = new ArrayList<Entry>();
			StringBuilder listing = new StringBuilder();
			String parent = path.endsWith("/") ? path : path + "/";
			for (String name : names) {
				// This stub stops adding at fileLimit and returns the shorter list, whereas the
				// real Dropbox service refuses to list a folder with more entries than fileLimit
				// and returns an error.
				if (ent.contents.size() >= fileLimit) break;
				File child = new File(f, name);
				ent.contents.add(entry(parent + name, child));
				listing.append(name).append('/').append(child.length()).append('/').append(child.lastModified()).append('\n');
			}
			ent.hash = Integer.toHexString(listing.toString().hashCode());
		}
		return ent;
	}

	/** Copies the file's bytes to out. rev and listener are not used. */
	public void getFile(String path, String rev, OutputStream out, Object listener) throws Exception {
		File f = local(path);
		if (f.isDirectory()) throw new FileNotFoundException("not a file: " + path);
		Files.copy(f.toPath(), out);
	}

	private static File local(String path) throws FileNotFoundException {
		String root = System.getProperty("dropbox.root");
		if (root == null) throw new FileNotFoundException("dropbox.root is not set");
		if (path == null || !path.startsWith("/")) throw new FileNotFoundException("not found: " + path);
		File f = new File(root, path);
		if (!f.exists()) throw new FileNotFoundException("not found: " + path);
		return f;
	}

	private static Entry entry(String path, File f) {
		Entry ent = new Entry();
		ent.path = path;
		ent.isDir = f.isDirectory();
		ent.size = f.length() + " bytes";
		return ent;
	}
}
