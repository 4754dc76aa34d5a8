/*
 * Fetches a file over HTTP into a folder, naming it after the URL's last path segment, and reports
 * whole percents to a Handler. Run as a thread, it saves into the SD card root and then sends its
 * handler 100 with the file. On an I/O error it sends message 57, with the reason, to ApkDownUI's
 * handler instead. DownLoaderTask reuses the static download inside an AsyncTask.
 */
package org.cocos2dx.cpp.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.cpp.ApkDownUI;

public class DownloadThread extends Thread
{
	private String _url;
	private Handler _handler;

	public DownloadThread(String url, Context context, Handler handler)
	{
		_url = url;
		_handler = handler;
	}

	@Override
	public void run()
	{
		try
		{
			File apk = download(_url, Environment.getExternalStorageDirectory().getPath() + "/", _handler);
			// 100 is sent only here, after the file is closed, because the loop stops short of it;
			// the file rides along as the message object.
			_handler.sendMessage(Message.obtain(_handler, 100, apk));
		} catch (IOException e)
		{
			ApkDownUI.mHandler.sendMessage(Message.obtain(ApkDownUI.mHandler, 57, "下载失败: " + e));
		}
	}

	// downloads url into outputDir + the url's last path segment; sends the handler the percent done (below 100)
	public static File download(String url, String outputDir, Handler handler) throws IOException
	{
		// For ".../game2.apk" this saves as outputDir + "game2.apk", so outputDir must end with a
		// separator.
		File file = new File(outputDir + url.substring(url.lastIndexOf("/") + 1));
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		long total = conn.getContentLengthLong();
		InputStream input = conn.getInputStream();
		OutputStream output = new FileOutputStream(file);
		byte[] buf = new byte[8192];
		long done = 0;
		int percent = -1;
		int len;
		while ((len = input.read(buf)) != -1)
		{
			output.write(buf, 0, len);
			done += len;
			// Reports only when the whole percent changes and the file is not yet complete, and
			// nothing when the length is unknown (-1); e.g. with a total of 300000, after 8192
			// bytes the percent is 819200 / 300000 = 2.
			if (total > 0 && (int) (done * 100 / total) != percent && done < total)
			{
				percent = (int) (done * 100 / total);
				handler.sendEmptyMessage(percent);
			}
		}
		output.close();
		input.close();
		return file;
	}
}
