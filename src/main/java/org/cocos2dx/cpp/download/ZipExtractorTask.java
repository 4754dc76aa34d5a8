/*
 * Background update step that unpacks a zip into a folder, publishing the share of entries handled
 * as a percent and telling its callback 1 on success. Directory entries are created as folders.
 * File entries are written unless replaceAll is false and the file already exists.
 */
package org.cocos2dx.cpp.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipExtractorTask extends ProgressTask
{
	private String _zip_path;
	private String _output_dir;
	private boolean _replace_all;

	public ZipExtractorTask(String zipPath, String outputDir, Context context, boolean replaceAll)
	{
		super(context, 1);
		_zip_path = zipPath;
		_output_dir = outputDir;
		_replace_all = replaceAll;
	}

	@Override
	protected void run() throws IOException
	{
		ZipFile zip = new ZipFile(_zip_path);
		int count = 0;
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements())
		{
			ZipEntry entry = entries.nextElement();
			// Entry names are resolved against the output folder, so "img/a.png" lands in
			// outputDir/img/a.png.
			File file = new File(_output_dir, entry.getName());
			if (entry.isDirectory())
			{
				file.mkdirs();
			} else if (_replace_all || !file.exists())
			{
				// Parent folders are made here as well, for zips that list a file without its
				// directory entry.
				file.getParentFile().mkdirs();
				InputStream input = zip.getInputStream(entry);
				OutputStream output = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				int len;
				while ((len = input.read(buf)) != -1)
				{
					output.write(buf, 0, len);
				}
				output.close();
				input.close();
			}
			// Counts entries, skipped ones included, not bytes: the 2nd of 3 entries publishes 2 *
			// 100 / 3 = 66.
			publishProgress(++count * 100 / zip.size());
		}
		zip.close();
	}
}
