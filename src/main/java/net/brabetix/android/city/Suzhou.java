/*
 * Queries plates starting with 苏E by posting a GWT-RPC body to the query service through
 * HttpConnection, with replies delivered to request1handler. The plate is URL-encoded as UTF-8 and
 * placed, with values[0] (the entered vehicle identification code), into the payload's two %s
 * slots. A failure message reports -1, while a success message only logs the body under the tag
 * myown.
 */
package net.brabetix.android.city;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.brabetix.android.City;
import net.daltevel.sdk.HttpConnection;

public class Suzhou extends City {

	/**
	 * The no-argument Handler constructor binds it to the Looper of the thread creating this
	 * object.
	 */
	private Handler request1handler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			// request failed
			case 1: {
				callback.onComplete(-1, "");
			}
				break;
			// request succeeded, message.obj holds the response
			case 2: {
				String body = (String) message.obj;
				Log.d("myown", body);
			}
				break;
			default:
				break;
			}
		}

	};

	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("苏E");
	}

	@Override
	public String[] paramDesc() {
		String s[] = { "车辆识别代号" };
		return s;
	}

	@Override
	public void requestParamsFinish(String[] values) {
		try {
			// GWT-RPC payload for the query service
			String data = String
					.format("7|0|9|http://58.210.126.206:9091/QueryVD/queryvd/|5262F91C7EB710ACCA6AC7167DFEDE1F|com.cgs.client.GreetingService|queryVehicleResult|java.lang.String/2004016611| |02|%s|%s|1|2|3|4|4|5|5|5|5|6|7|8|9|",
							URLEncoder.encode(chepai, "UTF-8"), values[0]);
			// The request is started before the payload is logged. An UnsupportedEncodingException
			// from the UTF-8 encoding only prints a stack trace and issues no callback.
			new HttpConnection(ctx, request1handler, "UTF-8").post("http://58.210.126.206:9091/QueryVD/queryvd/greet", data);
			Log.d("myown", "post data:"+data);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
