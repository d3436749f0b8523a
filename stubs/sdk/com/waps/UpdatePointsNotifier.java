// Stand-in for the offer-wall SDK's points callback, which can't be had.
package com.waps;

public interface UpdatePointsNotifier {
	void getUpdatePoints(String currencyName, int points);

	void getUpdatePointsFailed(String error);
}
