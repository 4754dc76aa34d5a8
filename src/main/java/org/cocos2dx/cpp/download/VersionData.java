/*
 * Holds one line of the server's version list: an order number compared against the installed
 * version, a name, a download uri and a jump flag. parse fills these from comma-separated text.
 */
package org.cocos2dx.cpp.download;

public class VersionData
{
	public static final String split_regular = ",";
	public static final int split_count = 4;
	
	private int _order;
	private String _version_name;
	private String _uri;
	private boolean _jump;

	public VersionData() {}

	public VersionData(int _order, String _version_name, String _uri,
			boolean _jump)
	{
		this._order = _order;
		this._version_name = _version_name;
		this._uri = _uri;
		this._jump = _jump;
	}

	public int get_order()
	{
		return _order;
	}

	public void set_order(int _order)
	{
		this._order = _order;
	}

	public String get_version_name()
	{
		return _version_name;
	}

	public void set_version_name(String _version_name)
	{
		this._version_name = _version_name;
	}

	public String get_uri()
	{
		return _uri;
	}

	public void set_uri(String _uri)
	{
		this._uri = _uri;
	}

	public boolean is_jump()
	{
		return _jump;
	}

	public void set_jump(boolean _jump)
	{
		this._jump = _jump;
	}

	public boolean parse(String content)
	{
		boolean valid = true;
		// String.split drops trailing empty fields, so "3,a,b," yields 3 parts and is rejected. A
		// non-numeric order makes Integer.parseInt throw NumberFormatException instead of
		// returning false.
		String[] splitArr = content.split(split_regular);
		if (splitArr.length == split_count)
		{
			this._order = Integer.parseInt(splitArr[VersionCol.kCol_Order.getValue()]);
			this._version_name = splitArr[VersionCol.kCol_VersionName.getValue()];
			this._uri = splitArr[VersionCol.kCol_Uri.getValue()];
			// Only the exact text "1" sets the flag; anything else, including " 1", clears it.
			if(splitArr[VersionCol.kCol_Jump.getValue()].equals("1"))
			{
				this._jump = true;
			}else
			{
				this._jump = false;
			}
			
		} else
		{
			valid = false;
		}
		return valid;
	}

	@Override
	public String toString()
	{
		// order,version_name,uri,jump 
		StringBuffer buf = new StringBuffer("");
		// Fields are separated by two spaces, not commas, so this output cannot be fed back to
		// parse.
		buf.append(_order).append("  ").append(_version_name).append("  ").append(_uri).append("  ").append(_jump).append("  ");
		return buf.toString();
	}

}
