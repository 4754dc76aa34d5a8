/*
 * The column index of each field in a comma-separated version line.
 */
package org.cocos2dx.cpp.download;

enum VersionCol 
{
	kCol_Order(0),
	kCol_VersionName(1),
	kCol_Uri(2),
	kCol_Jump(3);

	private int _value;

	VersionCol(int _v) 
	{
		_value = _v;
	}
	public int getValue() 
	{
		return _value;
	}
}
