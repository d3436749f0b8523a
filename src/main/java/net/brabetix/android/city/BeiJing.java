/*
 * Queries 京 plates with one mode=2 GET on weizhang.UrlBase, ignoring the params
 * requestParamsFinish receives, and turns HttpConnection's message into a single
 * callback.onComplete: -1 and empty text on failure, else a record count and the body.
 */
package net.brabetix.android.city;

import android.os.Handler;
import android.os.Message;

import java.net.URLEncoder;

import net.brabetix.android.City;
import net.brabetix.android.weizhang;
import net.daltevel.sdk.HttpConnection;

/**
 * Answered by the app's own server: it sends back the records, "ret:" with a message, or
 * "ret:more" asking for more data in one of weizhang's dialogs.
 */
public class BeiJing extends City {
	private Handler request1handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				callback.onComplete(-1, "");
				break;
			case 2:
				String body = (String) msg.obj;
				// Records are counted by the shijian: marker: a body holding it twice splits into
				// 3 pieces, giving 2, and a ret: answer without it gives 0.
				callback.onComplete(body.split("shijian:").length - 1, body);
				break;
			}
		}
	};

	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("京");
	}

	@Override
	public void requestParamsFinish(String[] params) {
		new HttpConnection(ctx, request1handler).get(weizhang.UrlBase + "mode=2&chepai=" + URLEncoder.encode(chepai));
	}

	@Override
	public String[] paramDesc() {
		return null;
	}
}
