package org.cocos2dx.cpp.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.KoOne.ledi.R;

import java.io.IOException;

// A step of the resource update, run in the background with a progress dialog on the screen it is given;
// once the dialog is dismissed, the callback hears success_arg, or a toast tells why the step failed
abstract class ProgressTask extends AsyncTask<Void, Integer, IOException>
{
	protected Context _mContext;
	private int _success_arg;
	private ProgressDialog _dialog;
	private ITaskCallback _callback;

	ProgressTask(Context context, int success_arg)
	{
		_mContext = context;
		_success_arg = success_arg;
	}

	public void setTaskCallback(ITaskCallback callback)
	{
		_callback = callback;
	}

	// the step's work; it publishes the percent done
	protected abstract void run() throws IOException;

	@Override
	protected void onPreExecute()
	{
		_dialog = ProgressDialog.show(_mContext, _mContext.getString(R.string.download_title), "", true, false);
	}

	@Override
	protected IOException doInBackground(Void... params)
	{
		try
		{
			run();
			return null;
		} catch (IOException e)
		{
			return e;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		_dialog.setMessage(_mContext.getString(R.string.download_message, values[0]));
	}

	@Override
	protected void onPostExecute(IOException error)
	{
		_dialog.dismiss();
		if (error != null)
		{
			Toast.makeText(_mContext, "更新失败: " + error, Toast.LENGTH_LONG).show();
		} else
		{
			_callback.onSuccessCallback(_success_arg);
		}
	}
}
