/*
 * Unzips a four-entry archive, two folders and two files, into a fresh temporary folder as pack 7.
 * It then checks that the files keep their bytes, that the empty folder is created, and that the
 * listener hears the pack id with a percentage after each entry.
 */
package com.zenrodor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DecompressTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void extractsEveryEntryAndFolderReportingUpTo100() throws Exception {
		File zip = tmp.newFile("p7.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("sheets/"));
		out.putNextEntry(new ZipEntry("sheets/p7_s1_v1.json"));
		out.write("{\"frames\":{}}".getBytes("UTF-8"));
		out.putNextEntry(new ZipEntry("p7.png"));
		out.write(new byte[] { 1, 2, 3 });
		out.putNextEntry(new ZipEntry("empty/"));
		out.close();

		final List<Integer> percents = new ArrayList<Integer>();
		File target = new File(tmp.getRoot(), "p7v1/");
		new Decompress(zip.getAbsolutePath(), target.getAbsolutePath() + "/", new Decompress.DecompressListener() {
			@Override
			public void onZipPercent(int percent, int packId) {
				assertEquals(7, packId);
				percents.add(percent);
			}
		}, 7).unzip();

		assertEquals("{\"frames\":{}}", new String(Files.readAllBytes(new File(target, "sheets/p7_s1_v1.json").toPath()), "UTF-8"));
		assertEquals(3, new File(target, "p7.png").length());
		assertTrue(new File(target, "empty").isDirectory());
		// Every entry counts, folders included, so each raises the percentage by 100 / 4 = 25.
		assertEquals(List.of(25, 50, 75, 100), percents);
	}
}
