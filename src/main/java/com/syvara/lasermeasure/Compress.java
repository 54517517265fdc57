package com.syvara.lasermeasure;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the given files into one zip at zipFile. Each entry uses the bare file name, so the folder
 * part of the path is dropped. zip() tells whether the whole zip was written.
 */
public class Compress {
	private static final int BUFFER = 2048;

	private String[] _files;
	private String _zipFile; 

	public Compress(String[] files, String zipFile) {
		_files = files;
		_zipFile = zipFile;
	} 

	public boolean zip() {
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		try  {
			FileOutputStream dest = new FileOutputStream(_zipFile);
			out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte data[] = new byte[BUFFER];
			
			for(int i = 0; i < _files.length; i++) {
				Log.v("Compress", "Adding: " + _files[i]);
				//don't zip html; only the file's own name is judged, not its folders
				String name = _files[i].substring(_files[i].lastIndexOf("/") + 1);
				if (!name.contains("htm")) {
					FileInputStream fi = new FileInputStream(_files[i]);
					origin = new BufferedInputStream(fi, BUFFER);
					// Two inputs with the same file name give the same entry name, and
					// putNextEntry then throws, which ends the zip as failed through the catch
					// below.
					ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
					}
					origin.close();
				} else if (name.contains("Default.htm")) {
					//add only default.htm
					FileInputStream fi = new FileInputStream(_files[i]);
					origin = new BufferedInputStream(fi, BUFFER);
					ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
					}
					origin.close();					
				}
			}

			out.flush();
			out.close();
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// On a failure the open input and the zip are closed here
			try {
				if (origin != null) origin.close();
				if (out != null) out.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
