/*
 * Collects one path and an ordered list of extra strings, and toJson renders them as a bracketed
 * list of quoted strings with the path first.
 */
package com.pelsavio.mars.marssdk.scan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScanDetail
{
	private String path;
	private List<String> extras = new ArrayList<String>();

	public void addExtra(String extra)
	{
		extras.add(extra);
	}

	public Iterator<String> getExtras()
	{
		return extras.iterator();
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	/**
	 * For path "a.apk" with extras "x" and "y", the result is ["a.apk", "x", "y"]. With no extras
	 * it is ["a.apk"].
	 */
	public String toJson()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("[\"%s\"", new Object[] {this.path}));
		for (Iterator<String> itr = this.extras.iterator(); itr.hasNext(); )
		{
			String extra = (String)itr.next();
			sb.append(String.format(", \"%s\"", new Object[] {extra}));
		}
		sb.append("]");
		return sb.toString();
	}
}
