/*
 * Extracts every entry of the zip at zipPath under targetDir, creating folders as needed. After
 * each entry it reports done * 100 / total with the packId: four entries give 25, 50, 75 and 100,
 * and an empty zip reports nothing.
 */
package com.zenrodor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

/**
 * Extracts a zip file, folders included, into a target folder and reports the share of entries done
 * to the listener, ending at 100.
 */
public class Decompress {

	public interface DecompressListener {
		void onZipPercent(int percent, int packId);
	}

	private final String zipPath;
	private final String targetDir;
	private final DecompressListener listener;
	private final int packId;

	public Decompress(String zipPath, String targetDir, DecompressListener listener, int packId) {
		this.zipPath = zipPath;
		this.targetDir = targetDir;
		this.listener = listener;
		this.packId = packId;
	}

	public void unzip() throws IOException {
		File target = new File(targetDir);
		target.mkdirs();

		ZipFile zip = new ZipFile(zipPath);
		try {
			int total = zip.size();
			int done = 0;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(target, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					// Parent folders are made for every file, because a file entry may come before
					// its folder's entry or have none.
					out.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(out);
					try {
						IOUtils.copy(zip.getInputStream(entry), fos);
					} finally {
						fos.close();
					}
				}
				done++;
				if (listener != null) {
					listener.onZipPercent(done * 100 / total, packId);
				}
			}
		} finally {
			// Closed even when a copy throws; the exception still reaches the caller.
			zip.close();
		}
	}
}
