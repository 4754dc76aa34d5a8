/*
 * Keeps the installed resource version and the list of newer versions offered by the server. The
 * version is an int stored in the resource path plus channel plus ".data", and falls back to
 * CoverActivity's version code when that file is absent. requestVersions asks the server for a
 * list address and downloads that list. It records the apk line and filters the resource lines
 * down to those newer than the current version. DownloadMain then works through getVersionData()
 * and raises the version through setCurrVersion after each install.
 */
package org.cocos2dx.cpp.download;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.cocos2dx.cpp.AppHelper;
import org.cocos2dx.cpp.CoverActivity;

public class GameVersionFile
{
	public static String URL_GET_VER_FILE = "";
	private static GameVersionFile _instance = null;

	private VersionData apkVersionData = null;
	private int _current_version = 1;
	private boolean _jump_version = false;
	private ArrayList<VersionData> versionsList = new ArrayList<VersionData>();

	private GameVersionFile()
	{
		String basePath = CoverActivity._game_res_path;
		String fullFileName = basePath + CoverActivity._channel + ".data";
		File file = new File(fullFileName);
		if (file != null && !file.exists())
		{
			_current_version = CoverActivity._version_code;
		} else
		{
			try
			{
				InputStream is = new FileInputStream(fullFileName);
				DataInputStream dis = new DataInputStream(is);
				try
				{
					// If reading fails, the error is only logged and the version stays at its
					// default of 1.
					_current_version = dis.readInt();
				} finally
				{
					is.close();
					dis.close();
				}
			} catch (IOException e)
			{
				e.printStackTrace();
				Log.d("GameVersionFile",e.toString());
			}

		}

	}

	public static GameVersionFile getInstance()
	{
		if (_instance == null)
		{
			_instance = new GameVersionFile();
		}

		return _instance;
	}

	public int getCurrVersion()
	{
		return _current_version;
	}

	public VersionData getApkInfo()
	{
		return apkVersionData;
	}

	/**
	 * Only raises the version: a lower or equal ver is ignored and nothing is written.
	 */
	public void setCurrVersion(int ver) throws IOException
	{
		if (ver > _current_version)
		{
			_current_version = ver;
			saveGameVersion();
		}
	}

	/**
	 * True when requestVersions found nothing newer, or has not run yet.
	 */
	public boolean isLastVersion()
	{
		return versionsList.size() == 0;
	}

	public boolean isJumpVersion()
	{
		return _jump_version;
	}

	public boolean saveGameVersion() throws IOException
	{
		String basePath = CoverActivity._game_res_path;
		String fullFileName = basePath + CoverActivity._channel + ".data";
		File file = new File(fullFileName);
		if (file.exists())
		{
			file.delete();
		}
		file.createNewFile();
		OutputStream os = new FileOutputStream(fullFileName);
		DataOutputStream dos = new DataOutputStream(os);

		// Written as a 4-byte big-endian int, which matches the readInt in the constructor.
		dos.writeInt(_current_version);

		dos.flush();
		os.close();
		dos.close();
		return true;
	}

	public String requestVersionAddr(String channel) throws IOException
	{
		StringBuffer addrStringBuf = new StringBuffer("");
		URL_GET_VER_FILE = AppHelper.getServerIP()+":80/GirlXLogin/GameVersion?channel="; 
		URL url = new URL(URL_GET_VER_FILE + channel);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try
		{
			InputStream input = conn.getInputStream();


			BufferedReader in = new BufferedReader(new InputStreamReader(input));

			String line = null;
			while ((line = in.readLine()) != null)
			{
				// Lines are joined without separators, so a multi-line body becomes one string.
				addrStringBuf.append(line);
			}

			input.close();
			in.close();
		} finally
		{
			conn.disconnect();
		}

		return addrStringBuf.toString();
	}

	public boolean requestVersions(String channel) throws IOException
	{

		String versionAddr = requestVersionAddr(channel);
		URL url = new URL(versionAddr);

		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		ArrayList<String> str_versions = new ArrayList<String>();
		try
		{
			InputStream input = conn.getInputStream();

			BufferedReader in = new BufferedReader(new InputStreamReader(input));

			String line = null;
			while ((line = in.readLine()) != null)
			{
				str_versions.add(line);
			}

			input.close();
			in.close();
		} finally
		{
			conn.disconnect();
		}

		// First line describes the apk, the rest are resource versions
		if (str_versions.size() > 1 && apkVersionData == null)
		{
			apkVersionData = new VersionData();
			String content = str_versions.get(0);
			apkVersionData.parse(content);
		}

		boolean allJump = true;

		versionsList.clear();
		for (int i = 1; i < str_versions.size(); i++)
		{
			VersionData data = new VersionData();
			String content = str_versions.get(i);
			boolean parse = data.parse(content);
			if (!parse)
			{
				// A bad line stops the method here, leaving the list partly filled and
				// _jump_version unchanged.
				return false;
			}

			Log.d("GameVersionFile",data.toString());
			System.out.println(data);

			if (data.get_order() > _current_version)
				versionsList.add(data);

			// allJump stays true only if every newer version has its jump flag set, and also when
			// none is newer. For example, with current version 3 and orders 2,4,5 flagged 1,1,0,
			// the list gets 4 and 5, and 5 makes allJump false.
			if (data.get_order() > _current_version && allJump
					&& !data.is_jump())
			{
				allJump = false;
			}

		}

		_jump_version = allJump;

		return true;
	}

	public ArrayList<VersionData> getVersionData()
	{
		return versionsList;
	}

	/**
	 * Calls requestVersions for one fixed channel and prints whether parsing succeeded.
	 */
	public static void main(String[] args)
	{
		try
		{
			boolean ret = GameVersionFile.getInstance().requestVersions(
					"1_zhiyifu_");
			if (ret)
			{
				System.out.println("true");
			} else
			{
				System.out.println("false");
			}

		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

}
