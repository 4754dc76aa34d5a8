/* Stand-in for the game's native library libcocos2dcpp.so (the cocos2d-x engine and the game,
   which are not rebuilt here). It holds nothing: the build compiles it so that CoverActivity's
   System.loadLibrary("cocos2dcpp") and System.load of an update's copy have a library to load. */
