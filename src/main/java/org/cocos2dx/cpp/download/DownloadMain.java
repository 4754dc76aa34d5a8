/*
 * Drives the resource update one version at a time. Each entry of GameVersionFile's pending list
 * is downloaded and extracted into the output directory. Its zip is then deleted and its order
 * saved as the current version before the next entry starts. Progress comes back through
 * onSuccessCallback, and once the index reaches the end of the list, CoverActivity is told the
 * download-and-unzip step is done.
 */
package org.cocos2dx.cpp.download;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.cocos2dx.cpp.CoverActivity;

public class DownloadMain implements ITaskCallback
{

	private String _channel;
	private String _output_dir;
	private int _version_index = 0;
	private ArrayList<VersionData> _version_list;
	private Context _mContext;

	public DownloadMain(Context context ,String channel, String output_dir)
	{
		_channel = channel;
		_output_dir = output_dir;
		_version_index = 0;
		_mContext = context;
		// Keeps the list object GameVersionFile returns, not a copy, so requestVersions should
		// have filled it first.
		_version_list = GameVersionFile.getInstance().getVersionData();
	}

	public void start()
	{
		_version_index = 0;
		// With an empty list, this reports the step as finished at once.
		onSuccessCallback(2);
	}

	@Override
	public void onSuccessCallback(int arg)
	{
		// 0: download finished, extract; 1: extraction finished; 2: start
		if (arg == 0)
		{
			VersionData data = _version_list.get(_version_index);
			String uri = data.get_uri();
			int index = uri.lastIndexOf("/");
			if (index != -1)
			{
				// The zip is looked up as _output_dir plus the uri's last path segment, so
				// _output_dir needs a trailing separator. A uri with no '/' starts no extraction,
				// and the chain stops here.
				String filename = uri.substring(index + 1);
				ZipExtractorTask task = new ZipExtractorTask(
						_output_dir + filename, _output_dir, _mContext, true);
				task.setTaskCallback(this);
				task.execute();
			}
		}
		if (arg == 1 || arg == 2)
		{
			if (arg == 1)
			{
				VersionData data = _version_list.get(_version_index);
				String uri = data.get_uri();
				int index = uri.lastIndexOf("/");
				if (index != -1)
				{
					String filename = uri.substring(index + 1);
					String fullFileName = _output_dir + filename;
					File zipFile = new File(fullFileName);
					if (zipFile.exists())
					{
						zipFile.delete();
					}
				}

				try
				{
					GameVersionFile.getInstance().setCurrVersion(data.get_order());
				} catch (IOException e)
				{
					e.printStackTrace();
					Log.d("DownloadMain",e.toString());
				}

				_version_index++;
			}

			if (_version_index == _version_list.size())
			{
				CoverActivity._instance.stepCallback(CoverActivity.STEP_DOWNLOAD_UZIP);
			} else
			{
				VersionData data = _version_list.get(_version_index);
				DownLoaderTask task = new DownLoaderTask(data.get_uri(),
						_output_dir, _mContext);
				task.setTaskCallback(this);
				task.execute();
			}
		}
	}
}
