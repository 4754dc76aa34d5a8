package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;

import org.cocos2dx.cpp.alarm.MyAlarmMgr;

//  The game's activity. The cocos2d-x engine that would draw the game in it is not rebuilt here;
//  CoverActivity has loaded its native library and hands the resource folder in the extra "resource".
public class AppActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //  clear the reminder that is showing and schedule the next one
        MyAlarmMgr.setGlobalContext(this);
        MyAlarmMgr.sharedAlarmMgr().cancel();
        MyAlarmMgr.sharedAlarmMgr().start();
    }
}
