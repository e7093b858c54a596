/*
 * Maps generic array and dict containers onto Bundle. Both kinds are plain Bundles, and an array
 * is one keyed "0", "1" and so on, so only the keys tell the two kinds apart.
 */
package com.pelsavio.dalvavan.server.foundation;

import android.os.Bundle;

import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

public class BundleAdapter implements ContainerAdapter{
	public BundleAdapter() {
		super();
	}
	
	@Override
	public Object getValue(Object container, String key) {
		return ((Bundle)container).get(key);
	}
	
	@Override
	public Object newContainer(String type) {
		if(type.equals("array") || type.equals("dict"))
			return new Bundle();
		return null;
	}
	@Override
	public void appendValue(Object container, Object value) throws IOException, InstantiationException {
		// Appends at the key given by the current size, for example "0" for an empty Bundle, then
		// "1".
		setValue(container, ""+((Bundle)container).size(), value);
	}
	@Override
	public void setValue(Object container, String key, Object value) throws IOException, InstantiationException {
		// Values that are neither Bundle nor Serializable, null included, are dropped without
		// error.
		if(value instanceof Bundle)
			((Bundle)container).putBundle(key, (Bundle) value);
		else if(value instanceof Serializable)
			((Bundle)container).putSerializable(key, (Serializable) value);
	}
	@Override
	public Iterable<String> getKeys(Object container) {
		return ((Bundle)container).keySet();
	}
	@Override
	public boolean isType(String type, Object object) {
		if((type.equals("array") || type.equals("dict")) && (object instanceof Bundle)) {
			// a Bundle keyed "0".."n-1" is treated as an array, anything else as a dict
			boolean isSeq = true;
			// An empty Bundle passes this loop, so it counts as an array and never as a dict. For
			// {"0":a,"x":b} the key "1" is missing, which makes it a dict.
			for(int i=0; i<((Bundle)object).size();++i) {
				if(!((Bundle)object).containsKey(i+"")) {
					isSeq = false;
					break;
				}
			}
			if(type.equals("array"))
				return isSeq;
			return !isSeq;
		}
		return false;
	}
	@Override
	public Iterable<Object> getValues(Object container) {
		Vector<Object> value = new Vector<Object>();
		Bundle b = (Bundle) container;
		// Values come out in whatever order keySet yields; nothing here sorts them by index.
		for(String key:b.keySet())
			value.add(b.get(key));
		return value;
	}
}
