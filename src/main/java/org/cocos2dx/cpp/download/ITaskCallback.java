/*
 * A completion hook; DownloadMain reads its int argument as a step code.
 */
package org.cocos2dx.cpp.download;

public interface ITaskCallback
{
	void onSuccessCallback(int arg);
}
