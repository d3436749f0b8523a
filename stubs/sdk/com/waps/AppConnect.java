// Stand-in for the offer-wall and points SDK, which can't be had. The balance starts at 0 and only a
// test's own call to setPoints changes it, besides spendPoints. Like the SDK, it answers on another thread, once the
// calling thread waits for the answer.
package com.waps;

import android.content.Context;

public class AppConnect {
	private static AppConnect instance;
	private int points = 0;
	public int offersShown = 0;

	public static synchronized AppConnect getInstance(Context context) {
		if (instance == null) {
			instance = new AppConnect();
		}
		return instance;
	}

	public void showOffers(Context context) {
		offersShown++;
		System.out.println("[offer wall shown]");
	}

	public void setPoints(int balance) {
		points = balance;
	}

	public void getPoints(UpdatePointsNotifier notifier) {
		answer(notifier, true);
	}

	public void spendPoints(int amount, UpdatePointsNotifier notifier) {
		boolean enough = points >= amount;
		if (enough) {
			points -= amount;
		}
		answer(notifier, enough);
	}

	public void finalize() {
		System.out.println("[offer wall closed]");
	}

	private void answer(final UpdatePointsNotifier notifier, final boolean ok) {
		final Thread caller = Thread.currentThread();
		new Thread() {
			public void run() {
				while (caller.getState() != Thread.State.WAITING) {
					Thread.yield();
				}
				synchronized (notifier) {
					if (ok) {
						notifier.getUpdatePoints("积分", points);
					} else {
						notifier.getUpdatePointsFailed("积分不足");
					}
				}
			}
		}.start();
	}
}
