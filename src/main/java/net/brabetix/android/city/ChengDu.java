/*
 * Reuses BeiJing's server query, claiming only plates that begin with 川A.
 */
package net.brabetix.android.city;

/**
 * Answered by the app's own server, as BeiJing.
 */
public class ChengDu extends BeiJing {
	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("川A");
	}
}
