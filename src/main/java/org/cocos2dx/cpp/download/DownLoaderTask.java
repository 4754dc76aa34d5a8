/*
 * Background update step that downloads a URL into a folder and relays each percent that
 * DownloadThread reports, through a main-looper handler, to the progress dialog; on success the
 * callback hears 0.
 */
package org.cocos2dx.cpp.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

public class DownLoaderTask extends ProgressTask
{
	private String _url;
	private String _output_dir;

	public DownLoaderTask(String url, String outputDir, Context context)
	{
		super(context, 0);
		_url = url;
		_output_dir = outputDir;
	}

	@Override
	protected void run() throws IOException
	{
		DownloadThread.download(_url, _output_dir, new Handler(_mContext.getMainLooper())
		{
			public void handleMessage(Message msg)
			{
				publishProgress(msg.what);
			}
		});
	}
}
