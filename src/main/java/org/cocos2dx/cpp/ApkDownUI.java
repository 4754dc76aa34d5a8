/*
 * Offers an app update and runs its download and install. A caller passes the package URL and
 * version text to checkApkVersion, which posts a message to mHandler. mHandler shows either an
 * optional prompt or a mandatory one. Confirming starts a DownloadThread that reports back through
 * gameUpdateHandler, which drives a progress dialog and finally launches the system installer. The
 * URL is shared through the static DownloadURL, and the progress dialog is shared between the
 * handler's message cases.
 */
package org.cocos2dx.cpp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.KoOne.ledi.R;

import org.cocos2dx.cpp.download.DownloadThread;

import java.io.File;

public class ApkDownUI {
	
	/**
	 * Created only by message -1. The 100 and default cases dereference it, so -1 must be handled
	 * before any other code.
	 */
	private static ProgressDialog gameProgressDialog = null;
	public  static String DownloadURL = "";
	
	/**
	 * Message codes are -1 to open the progress dialog, 100 with a File in obj to install it, and
	 * any other value as a progress number formatted into download_message.
	 */
	static Handler gameUpdateHandler = new Handler(){
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case -1:
				gameProgressDialog = ProgressDialog.show(CoverActivity._instance, CoverActivity._instance.getResources().getString(R.string.download_title), "", true, false);
				break;
			case 100:
				gameProgressDialog.dismiss();
				// Sets the interrupt flag on the handler's own thread, which the default branch
				// checks. Progress messages that arrive after completion then no longer touch the
				// dismissed dialog.
				Thread.currentThread().interrupt();
				installAPK((File)msg.obj);
				// The app's process ends right after the installer intent is started.
				android.os.Process.killProcess(android.os.Process.myPid());
				break;
			default:
				if(!Thread.currentThread().isInterrupted())
				{
					gameProgressDialog.setMessage(CoverActivity._instance.getResources().getString(R.string.download_message, msg.what));
				}
				break;
			}
		}
	};
	
	/**
	 * Code 55 shows the optional update prompt, 56 shows the mandatory one without a cancel
	 * button, and 57 shows obj as a short toast.
	 */
	public static Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 55:
			{
				String VersionInfo = (String)msg.obj;
				
				new AlertDialog.Builder(CoverActivity._instance).setIcon(R.drawable.icon)
																.setTitle("有新版本可以更新")
																.setMessage(VersionInfo)
																.setNegativeButton("确定", new DialogInterface.OnClickListener() {
																	// -1 is queued before the thread starts, so it is
																	// ahead of anything the thread posts to the same
																	// handler, and the progress dialog exists before any
																	// progress update.
																	public void onClick(DialogInterface dialog, int which) {
																		Message msg = new Message();
																		msg.what = -1;
																		gameUpdateHandler.sendMessage(msg);
																				
																		DownloadThread thread = new DownloadThread(DownloadURL, CoverActivity._instance, gameUpdateHandler);
																		thread.start();
																	}
																})
																.setPositiveButton("取消", new DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog, int which) {
																		// Declining hands control back to CoverActivity's
																		// step chain as if the APK version check had passed.
																		CoverActivity._instance.stepCallback(CoverActivity.STEP_APK_VERSION);
																	}
																})
																.setCancelable(false)
																.show();
			}
			break;

			case 56:
			{
				String VersionInfo = (String)msg.obj;
				
				new AlertDialog.Builder(CoverActivity._instance).setIcon(R.drawable.icon)
																.setTitle("有新版本需要更新")
																.setMessage(VersionInfo)
																.setNegativeButton("确定", new DialogInterface.OnClickListener() {
																	public void onClick(DialogInterface dialog, int which) {
																		Message msg = new Message();
																		msg.what = -1;
																		gameUpdateHandler.sendMessage(msg);
																		
																		DownloadThread thread = new DownloadThread(DownloadURL, CoverActivity._instance, gameUpdateHandler);
																		thread.start();
																	}
																})
																.setCancelable(false)
																.show();

			}
			break;
			
			case 57:
			{
				String strMessage = (String)msg.obj;
				Toast.makeText(CoverActivity._instance, strMessage, Toast.LENGTH_SHORT).show();
			}
			break;
			
			}
		}
	};

	/**
	 * Stores URL for the button listeners to read later. Type 0 shows the optional prompt and any
	 * other type the mandatory one. Always returns true.
	 */
	public static boolean checkApkVersion(String URL, String VersionInfo, int type)
	{
		ApkDownUI.DownloadURL = URL;
		
	    if (type == 0)
	    {
	        Message msg = Message.obtain();
	        msg.what = 55;
	        msg.obj = VersionInfo;
	        mHandler.sendMessage(msg);
	    }
	    else
	    {
	        Message msg = Message.obtain();
	        msg.what = 56;
	        msg.obj = VersionInfo;
	        mHandler.sendMessage(msg);
	    }
	    
		return true;
	}
	
	/**
	 * Opens the file through ACTION_VIEW with the package-archive MIME type.
	 * FLAG_ACTIVITY_NEW_TASK is added because the start goes through the static activity
	 * reference.
	 */
	public static void installAPK(File file)
	{
		Log.e("OpenFile", file.getName());
		
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		
		CoverActivity._instance.startActivity(intent);
    }
	
}
