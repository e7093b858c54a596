/*
 * Resolves a host name and returns its first address whose text contains ':' when type is 28, or
 * '.' when type is 1; other types, no match or an unknown host give null.
 */
package app.netproxy;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AddressUtils {

	public static InetAddress resolveAddress(String domain, int type) {
		try {
			InetAddress[] inetAddress = InetAddress.getAllByName(domain);
			for (InetAddress address : inetAddress) {
				if(type == 28 && address.getHostAddress().contains(":"))
					return address;
				else if(type == 1 && address.getHostAddress().contains("."))
					return address;
			}
		} catch (final UnknownHostException e) {
			e.printStackTrace();
		}
		return null;
	}

}
