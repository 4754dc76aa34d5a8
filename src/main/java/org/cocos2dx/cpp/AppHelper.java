/*
 * Static helpers that the launcher and update code call for device facts and file work: where the
 * channel's resources and an updated native library live, a plain file copy, the installed
 * package's info, the network state and kind, and the game server address from a bundled
 * properties file. The methods keep no state of their own. Each one reads what it needs from the
 * Context or the environment at call time. Lookup and I/O failures are logged, or returned as null
 * or the empty string, rather than thrown.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class AppHelper {

    //  the channel's resource folder on the SD card, "" when no SD card is mounted
    public static String getGameResourcePath(String channel){
        // The empty string is the caller's sign that there is no folder to use.
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
            return "";
        }
        // The path ends with a slash so callers can append file names directly; for channel
        // "1_zhiyifu_" it ends in "/1_zhiyifu_/".
        return Environment.getExternalStorageDirectory().getPath() + "/" + channel + "/";
    }

    //  where a native library that an update brought is copied before System.load
    public static String getSoLibPath(Context context, String name){
        // Under the app's private files directory, so a name "x.so" gives getFilesDir() + "/x.so".
        return context.getFilesDir().getPath() + "/" + name;
    }

    public static void copyFile(String src, String dst){
        try{
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int len;
            // Copies in 8 KB chunks until read returns -1 at end of file; only len bytes are
            // written, because the last chunk is usually short.
            while((len = in.read(buf)) != -1){
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }catch (IOException e) {
            Log.d("AppHelper", "copy " + src + " failed: " + e);
        }
    }

    public static PackageInfo getPackageInfo(Context context){
        try{
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isNetworkConnected(Context context){
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A network that exists but is not connected counts as offline.
        return info != null && info.isConnected();
    }

    //  0: the kind can't be had, 1: wifi, 2: mobile, 3: another kind
    public static int getNetworkType(Context context){
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network maps to 0, the same value as a kind that can't be had.
        if(info == null){
            return 0;
        }
        switch(info.getType()){
            case ConnectivityManager.TYPE_WIFI:   return 1;
            case ConnectivityManager.TYPE_MOBILE: return 2;
            default:                              return 3;
        }
    }

    //  the game server's base address, from server.properties
    public static String getServerIP(){
        Properties settings = new Properties();
        try{
            InputStream in = AppHelper.class.getResourceAsStream("/server.properties");
            settings.load(in);
            in.close();
        }catch (IOException e) {
            Log.d("AppHelper", "server.properties: " + e);
        }
        // Yields null when the key is absent or the file could not be read, because the Properties
        // object then stays empty.
        return settings.getProperty("server_ip");
    }
}
