/*
 * Packs the files under a result folder into one zip archive. Call generateFileList first, on the
 * folder or anything inside it, to collect each file's path relative to resultFolder.
 * zipCodeCoverageResults then stores every collected file under an entry prefixed with the
 * folder's own name. It returns the destination path, or null if an I/O error occurs.
 */
package com.ibm.rqm.adapter.testconductor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CodeCoverageZipUtil {

	/**
	 * Paths relative to resultFolder. The list is never cleared, so calling generateFileList twice
	 * adds duplicate entries.
	 */
	private List < String > fileList;
	private String resultFolder;

	public CodeCoverageZipUtil(String resultFolder) {
		super();
		fileList = new ArrayList < String > ();
		this.resultFolder = resultFolder;
	}

	public String zipCodeCoverageResults(String zipDestination) {
		byte[] buffer = new byte[1024];
		String src = "";
		try (FileOutputStream fos = new FileOutputStream(zipDestination);
				ZipOutputStream zos = new ZipOutputStream(fos);) {
			try {
				// The folder's own name, after the last separator; without one the whole path is kept.
				src = resultFolder.substring(resultFolder.lastIndexOf(File.separator) + 1, resultFolder.length());
			} catch (Exception ex) {
				src = resultFolder;
			}
			// With an empty list, the archive is written with no entries.
			for (String file: this.fileList) {
				// For example, src "res" and file "a/b.xml" give the entry "res/a/b.xml".
				ZipEntry ze = new ZipEntry(src + File.separator + file);
				zos.putNextEntry(ze);
				try(FileInputStream in = new FileInputStream(resultFolder + File.separator + file);) {
					int len;
					while ((len = in.read(buffer)) > 0) {
						zos.write(buffer, 0, len);
					}
				}
			}

			zos.closeEntry();
		} catch (IOException ex) {
			ex.printStackTrace();
			// Callers detect failure by the null return.
			return null;
		}
		return zipDestination;
	}

	public void generateFileList(File node) {
		// add file only
		if (node.isFile()) {
			fileList.add(generateZipEntry(node.toString()));
		}
		if (node.isDirectory()) {
			String[] subNote = node.list();
			for (String filename: subNote) {
				generateFileList(new File(node, filename));
			}
		}
	}

	private String generateZipEntry(String file) {
		// This strips the folder prefix and the separator after it, e.g. "/tmp/res" and
		// "/tmp/res/a/b.xml" give "a/b.xml". This relies on the file lying under resultFolder.
		return file.substring(resultFolder.length() + 1, file.length());
	}
}
