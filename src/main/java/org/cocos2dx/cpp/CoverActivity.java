/*
 * Launch screen that runs a chain of startup checks before handing over to the game activity. The
 * order is network connected, network type, version file, APK version, resource update, and then
 * loading the native library and starting AppActivity. Each check, on success, calls stepCallback
 * with its step constant, and stepCallback starts the next check. A failed check shows a
 * non-cancelable dialog offering retry or exit. Static fields hold the activity instance, channel,
 * installed version code and resource path; ApkDownUI uses them and calls back into stepCallback.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.KoOne.ledi.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.cocos2dx.cpp.download.DownloadMain;
import org.cocos2dx.cpp.download.GameVersionFile;
import org.cocos2dx.cpp.download.VersionData;

public class CoverActivity extends Activity {

	/**
	 * Set in onCreate and read by the static methods here and by ApkDownUI. initActivityInfo and
	 * checkExtendPath dereference it, so it must be assigned before they run.
	 */
	public static CoverActivity _instance = null;
	
    /**
     * When true, the network type check is skipped and a passed APK version check goes straight to
     * enterGame without any resource update.
     */
    public static boolean	test				= false;
    /**
     * -1 and an empty _channel are sentinels: initActivityInfo then reads the real values from the
     * installed package.
     */
    public static int 		_version_code 		= -1;
    public static String    _channel			= "";
    public static String 	_game_res_path		= "";
    public static final String KEY_RESOURCE		= "resource";
    public static final String SO_FILE_NAME		= "libcocos2dcpp.so";
    
    /**
     * Values passed to stepCallback, each naming the step that has just succeeded.
     */
    public static final int STEP_NET_AVAILABLE		= 1;
    public static final int STEP_NET_TYPE			= 2;
    public static final int STEP_VERSION_FILE		= 4;
    public static final int STEP_APK_VERSION		= 5;
    public static final int STEP_DOWNLOAD_UZIP		= 6;
    
    /**
     * Replaced by a new DownloadMain on every call to checkDownloadUZipFile.
     */
    private DownloadMain _dMain = null;
    
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Assigned first because the calls below reach _instance through static methods.
    	_instance = this;
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            
        //  set channel_id && version_code
        initActivityInfo(_channel, _version_code);
    	
    	//  delete the SD resource directory when the installed version is not older than the stored one
    	if(_version_code >= GameVersionFile.getInstance().getCurrVersion())
    	{
    		// Example: installed code 12 and stored version 10. The resource directory is wiped
    		// and recreated, and 12 is saved as the current version, so files from the older build
    		// are not kept.
    		DeleteExtendPath();
    	}
    	
        //  start check steps of examination    
        checkNetWorkAvailable();
            
		// The checks above run synchronously on this thread until one shows a dialog, posts a
		// message or starts a download. The update layout is added only after that point.
		ViewGroup group = (ViewGroup) this.getWindow().getDecorView();
		View view = LayoutInflater.from(this).inflate(R.layout.updatelayout, null);
		group.addView(view);
	}
    
    private void showMessage(String msg){
        Toast.makeText(_instance, msg, Toast.LENGTH_LONG).show();
    }
    
    /**
     * The dialog is non-cancelable, so the back key cannot dismiss it and skip a step. Callers add
     * their own buttons and call show.
     */
    public AlertDialog.Builder showCommonDialog(String title, String msg){
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        return dialog;
    }
    
    /**
     * Kills the process directly, without finishing the activity first.
     */
    public void exitGame(){
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    /**
     * Loads the bundled native library by name and passes the resource directory to AppActivity.
     * finish keeps back navigation from returning to this screen.
     */
    public void enterGame(){
        System.loadLibrary("cocos2dcpp");
        String resPath = AppHelper.getGameResourcePath(CoverActivity._channel);
        Intent intent = new Intent();
        intent.putExtra(KEY_RESOURCE, resPath);
        intent.setClass(this, AppActivity.class);
        startActivity(intent);
        this.finish();
    }
    
    /**
     * A library file found in the resource directory wins over the bundled one: it is copied to
     * the app's library path and loaded from there. The name is appended directly, so res_path
     * must already end with a separator. Example: res_path "/r/" gives "/r/libcocos2dcpp.so".
     * Without that file, enterGame loads the bundled library.
     */
    public void showEnterGame(){
        String dst = AppHelper.getSoLibPath(_instance, SO_FILE_NAME);
        String res_path = AppHelper.getGameResourcePath(CoverActivity._channel);
        String src = res_path + SO_FILE_NAME;
        File oldfile = new File(src);
        if (oldfile.exists()){
            AppHelper.copyFile(src, dst);
            Log.d("step2: ", "copy success!!!!");
            System.load(dst);
            Log.d("step3: ", "load success!!!!");
            Intent intent=new Intent();
            intent.setClass(this, AppActivity.class);
            intent.putExtra(KEY_RESOURCE, res_path);
            startActivity(intent);
            this.finish();
        }else{
        	enterGame();
        }
    }

    /**
     * Maps the step that just succeeded to the next check: 1 to the network type check (or the
     * version file when test is set), 2 to the version file, 4 to the APK version, 5 to the
     * resource update (or enterGame when test is set), and 6 to entering the game. Other values
     * are ignored.
     */
    public void stepCallback(int success_step)
    {
    	switch (success_step) 
    	{
    		case STEP_NET_AVAILABLE:
    		{
    			if(test)
    				checkVersionFile();
    			else
    				checkNetWorkType();
    		}
    		break;
    		
    		case STEP_NET_TYPE: 
    		{
    			checkVersionFile();
    		}
    		break;
    		
    		case STEP_VERSION_FILE:
    		{
    			checkApkVersion();
    		}
    		break;
    		
    		case STEP_APK_VERSION:
    		{
    			if(test)
    				enterGame();
    			else	
    				checkVersionJumpToDownUzip();
    		}
    		break;
    		
    		case STEP_DOWNLOAD_UZIP:
    		{
    			showEnterGame();
    		}
    		break;
    	}
    }
    
    /**
     * onCreate passes the static fields themselves. On a first launch both sentinels hold and the
     * values come from the manifest meta-data "channel_id" and the package versionCode. When the
     * process is reused, the values stored earlier are kept. The call ends by making sure the
     * resource directory exists.
     */
    public static void initActivityInfo(String channel, int version)
    {
    	//  set channel_id && version_code
        if(channel.equals(""))
        {
            try 
            {
            	Bundle b = _instance.getPackageManager().getApplicationInfo(_instance.getPackageName(), 
            			PackageManager.GET_META_DATA).metaData;
                // With no meta-data bundle, _channel keeps its previous value.
                if (b!=null)
                	_channel = b.getString("channel_id");
                
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        else
        {
            _channel = channel;
        }

        if(version == -1)
        {
        	PackageInfo info = AppHelper.getPackageInfo(_instance);
            _version_code = info.versionCode;
        }
        else
        {
            _version_code = version;
        }
        
        _instance.checkExtendPath();
    }
    
    /**
     * Returns whether a connection exists. On failure the retry button runs this whole method
     * again, which either continues the chain or shows a fresh dialog.
     */
    protected boolean checkNetWorkAvailable(){
    	
        boolean isNetWorkAvailable = true;
        
		if(!AppHelper.isNetworkConnected(this)){
			isNetWorkAvailable = false;
			AlertDialog.Builder dialog = showCommonDialog("网络问题", "当前无法连接网络!!!");
	        dialog.setPositiveButton("检测网络", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	    			if(checkNetWorkAvailable()){
	    				_instance.showMessage("当前网络环境回复正常!!");
	    			}else{
	    				_instance.showMessage("当前网络环境有问题!!");
	    			}
	            }
	        });
	        dialog.setNegativeButton("退出", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                exitGame();
	            }
	        });
	        dialog.show();
	        
		}else{
			stepCallback(STEP_NET_AVAILABLE);
		}
        
        return isNetWorkAvailable;
    }
    
    /**
     * Only type 0 counts as a failure, so isWifi is true for any nonzero type. The retry button
     * works as in checkNetWorkAvailable.
     */
    protected boolean checkNetWorkType(){
    	
        boolean isWifi = true;
        int type = AppHelper.getNetworkType(this);
        if(type == 0){
        	isWifi = false;
        	AlertDialog.Builder dialog = showCommonDialog("网络问题", "获取网络信息出错!!!");
	        dialog.setPositiveButton("重新获取", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	    			if(checkNetWorkType()){
	    				_instance.showMessage("重新获取网络信息成功!!");
	    			}else{
	    				_instance.showMessage("重新获取网络信息出错!!");
	    			}
	            }
	        });
	        dialog.setNegativeButton("退出", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                exitGame();
	            }
	        });
	        dialog.show();
        	
        }else{
        	stepCallback(STEP_NET_TYPE);
        }
        
        return isWifi;
    }
    
    /**
     * Returns true only if the resource directory already exists or mkdirs creates it. An empty
     * path or a failed creation leaves an exit-only dialog.
     */
    protected boolean checkExtendPath(){
    	_game_res_path = AppHelper.getGameResourcePath(_channel);
        boolean res = false;
        if(_game_res_path.isEmpty() || _game_res_path.equals(""))
        {
            AlertDialog.Builder dialog = showCommonDialog("SD目录问题", "获取SD目录出错,检测下SD是否存在或者写保护状态!!!");
            dialog.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   exitGame();
               }
            });
            dialog.show();
        }else{
        	try{
        		File f = new File(_game_res_path);
        		if (!f.exists()){
        			if (!f.mkdirs())
        				throw new IOException("cannot make " + _game_res_path);
        			Log.d("makedir: ", "makedir success!!!!");
        		}
        		res = true;
        	}catch (Exception e) {
        		AlertDialog.Builder dialog = showCommonDialog("创建失败",
        					"创建游戏目录出错,检测下SD空间足够或者写保护状态!!!");
                dialog.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exitGame();
                    }
                 });
                dialog.show();
			}
        	
        }
        return res;
    }
    
    /**
     * Wipes the resource directory, recreates it and, if that succeeds, stores the installed
     * version as current. The version is written only when the directory existed. Exceptions are
     * swallowed and leave the result false.
     */
    protected boolean DeleteExtendPath(){
    
    	_game_res_path = AppHelper.getGameResourcePath(_channel);
    	
        boolean res = false;
        
        if(_game_res_path.isEmpty() || _game_res_path.equals(""))
        {
            AlertDialog.Builder dialog = showCommonDialog("SD目录问题", "获取SD目录出错,检测下SD是否存在或者写保护状态!!!");
            dialog.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   exitGame();
               }
            });
            dialog.show();
        }else{
        	try{
        		File f = new File(_game_res_path);
        		if (f.exists()){
        			RecursionDeleteFile(f);
        			boolean state = _instance.checkExtendPath();
        			if(state)
        			{
        				GameVersionFile.getInstance().setCurrVersion(_version_code);
        				GameVersionFile.getInstance().saveGameVersion();
        			}
        			Log.d("delete: ", "delete success!!!!");
        		}
        		res = true;
        		
        	}catch (Exception e) {
			}
        	
        }
        return res;
    }
    
    /**
     * Depth-first: children are deleted before their directory. A null from listFiles is treated
     * like an empty directory, and the results of delete are not checked.
     */
    public static void RecursionDeleteFile(File file){
        if(file.isFile()){
            file.delete();
            return;
        }
        if(file.isDirectory()){
            File[] childFile = file.listFiles();
            if(childFile == null || childFile.length == 0){
                file.delete();
                return;
            }
            for(File f : childFile){
                RecursionDeleteFile(f);
            }
            file.delete();
        } 
    }
    
    /**
     * Requires mounted, writable external storage before asking GameVersionFile for versions for
     * this channel. Only an IOException shows the dialog. If requestVersions returns false without
     * throwing, the chain stops here with no dialog.
     */
    protected boolean checkVersionFile(){
        
        boolean res = false;
        
        try
        {
        	String sd_state = Environment.getExternalStorageState();
        	if(!Environment.MEDIA_MOUNTED.equals(sd_state)){
        		throw new IOException("phones's sd state is not writable!!!");
        	}
        	
        	File f = Environment.getExternalStorageDirectory();
        	if(!f.canWrite()){
        		throw new IOException("phones's sd state is not writable!!!");
        	}

        	res = GameVersionFile.getInstance().requestVersions(CoverActivity._channel);
        	
        }catch (final IOException e)
        {
            e.printStackTrace();
            _instance.showMessage("获取版本信息失败!!");
            AlertDialog.Builder dialog = showCommonDialog("检测版本出错", "检测版出错， 是否重试?(确保SD卡为空闲状态!)");
	        // In this dialog the positive button exits and the negative button retries.
	        dialog.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                exitGame();
	            }
	        });
	        dialog.setNegativeButton("重新检测", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	    			if(checkVersionFile()){
	    				_instance.showMessage("重新获取版本信息成功!!");
	    			}else{
	    				_instance.showMessage("重新获取版本信息失败!!");
	    			}
	            }
	        });
	        dialog.show();
        }

        
        if(res)
        {
        	stepCallback(STEP_VERSION_FILE);
        }

        return res;
    }
    
    /**
     * Compares the server APK order with the installed version code. Example: order 15 against
     * code 12 shows the update prompt, optional when is_jump is set (type 0) and otherwise
     * mandatory. Returns false when a prompt was shown and the chain waits on ApkDownUI.
     */
    public boolean checkApkVersion()
    {
        boolean res = true;
        VersionData d = GameVersionFile.getInstance().getApkInfo();
        if (d.get_order() > _version_code)
        {
            int type = 1;
            
            if (d.is_jump())
            {
                type = 0;
            }
            
            ApkDownUI.checkApkVersion(d.get_uri(), d.get_version_name(), type);
            res = false;
        }
        else {
            stepCallback(STEP_APK_VERSION);
        }

        return res;
    }
    
    /**
     * Starts a resource download for the current channel into _game_res_path. Always returns true.
     */
    public boolean checkDownloadUZipFile()
    {
        _dMain = new DownloadMain(this, _channel, _game_res_path);
        _dMain.start();
        return true;
    }
    
    /**
     * Already at the latest version continues to step 6. Otherwise a forced update downloads after
     * the first dialog. An optional one asks again, and declining it skips the download. Always
     * returns true.
     */
    public boolean checkVersionJumpToDownUzip()
    {
    	if(GameVersionFile.getInstance().isLastVersion())
    	{
            showMessage("当前游戏为最新版本, 无需更新!!");
            stepCallback(STEP_DOWNLOAD_UZIP);
    	}
    	else
    	{
            AlertDialog.Builder dialogRes = showCommonDialog("资源更新", "请更新至最新版本！");
            dialogRes.setPositiveButton("确定",	new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	
                	if(GameVersionFile.getInstance().isJumpVersion())
                	{
                		AlertDialog.Builder dialogConfirm;
                		dialogConfirm = showCommonDialog("资源更新确认", "本次版本为不强制更新, 是否更新?");
                		dialogConfirm.setPositiveButton("是",	new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	checkDownloadUZipFile();
                            }
                        });
                		dialogConfirm.setNegativeButton("否",	new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            	// Declining marks the last entry of the version list as current,
                            	// but only when the list has more than one entry. Example: 3
                            	// entries store the order of index 2. A failed save is only logged
                            	// and the chain still continues.
                            	ArrayList<VersionData> pd = GameVersionFile.getInstance().getVersionData();
                            	if(pd.size() > 1)
                            	{
                            		int index = pd.size() - 1;
                                	VersionData data = pd.get(index);

                                	try
		                        	{
			                        	GameVersionFile.getInstance().setCurrVersion(data.get_order());
		                        	} 
		                        	catch (IOException e)
		                        	{
		                                e.printStackTrace();
		                                Log.d("CoverActivity", e.toString());
		                        	}
                            	}
                            	stepCallback(STEP_DOWNLOAD_UZIP);
                            }
                        });
                		dialogConfirm.show();
                	}
                	else
                	{
        				checkDownloadUZipFile();
                	}
        		}
            }
           );
            dialogRes.show();
    	}

        return true;
    }
}
