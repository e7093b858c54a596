/*
 * Throwable carrying a numeric code and a string domain in a Bundle, compared by those two values
 * and exported as a Bundle copy.
 */
package com.pelsavio.dalvavan.server.foundation;

import android.os.Bundle;

public class Error extends Throwable {

	private static final long serialVersionUID = 1L;
	public static Error SUCCESS;
	
	protected Bundle data = new Bundle();
	
	public Error(Throwable t) {
		super(t);
	}
	
	public Error() {
		
	}
	
	public Error(int code, String domain) {
		setCode(code);
		setDomain(domain);
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if(o instanceof Error) {
			// Identity and cause are ignored. Two errors built without a code or domain both read
			// code 0 and domain null, so they are equal.
			if(this.getCode() == ((Error)o).getCode() && (this.getDomain() == null ? ((Error)o).getDomain() == null : this.getDomain().equals(((Error)o).getDomain())))
				ret = true;
		}
		return ret;
	}

	public int getCode() {
		return this.data.getInt("ErrorCode");
	}

	public String getDomain() {
		return this.data.getString("ErrorDomain");
	}

	public void setCode(int code) {
		this.data.putInt("ErrorCode", code);
	}

	public void setDomain(String domain) {
		this.data.putString("ErrorDomain", domain);
	}
	
	public Bundle toBundle() {
		// Returns a copy, so edits to it leave this error's data untouched.
		Bundle b = new Bundle();
		b.putAll(this.data);
		return b;
	}
}
