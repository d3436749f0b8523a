/*
 * Queries plates starting with 冀A with a single GET. requestParamsFinish URL-encodes the plate
 * into the query string and hands the request to HttpConnection, which reports back through
 * request1handler. On success the handler reads the violation total from the page text, collects
 * time, place and code from each record table, and makes one callback.
 */
package net.brabetix.android.city;

import android.os.Handler;
import android.os.Message;

import java.net.URLEncoder;

import net.brabetix.android.City;
import net.daltevel.sdk.HttpConnection;

public class ShiJiaZhuang extends City {

	/**
	 * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * constructs this object and handles messages there.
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
			// request succeeded, message.obj holds the page
			case 2: {
				String result = (String) message.obj;
				int idx = result.indexOf("共有违法纪录");
				if(idx>0){
					// The count is the text between 共有违法纪录 and the next 条; an empty value reports
					// 0.
					String value = result.split("共有违法纪录")[1].split("条")[0].trim();
					if(value.length() <= 0){
						callback.onComplete(0, "");
						break;
					}
					// The reported total is this number from the page, not the number of rows
					// parsed below.
					int total = Integer.parseInt(value);
					if(total>0){
						// idx+6 skips the 6-character marker 共有违法纪录. The rest is cut at each
						// <table, so each table becomes one chunk.
						String rows[] = result.substring(idx+6).split("<table");
						int firstrow = 0;
						String retvalue = "";
						for(int i=0;i<rows.length;i++){
							// the first three chunks are layout, not records
							firstrow++;
							if(firstrow<4){
								continue;
							}
							String cols[] = rows[i].split("<td");
							// Chunks with fewer than 25 <td pieces are skipped, which keeps
							// cols[24] in range; cells 10, 22 and 24 give time, place and code.
							if(cols.length<25){
								continue;
							}
							String shijian = cols[10].split(">")[1].split("<")[0].trim();
							String didian = cols[22].split(">")[1].split("<")[0].trim();
							String code = cols[24].split(">")[1].split("<")[0].trim();
							retvalue += String.format("shijian:%s\ndidian:%s\ncode:%s\n\n", shijian, didian, code);
						}
						callback.onComplete(total, retvalue);
						break;
					}
				}
				// Reached when the marker is missing or the count is 0, and reports no violations.
				callback.onComplete(0, "");
			}
				break;
			default:
				break;
			}
		}

	};

	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("冀A");
	}

	@Override
	public String[] paramDesc() {
		return null;
	}

	@Override
	public void requestParamsFinish(String[] values) {
		// The plate is encoded with the platform-default URLEncoder.encode; hpzl is fixed at 02,
		// and the values argument is not used.
		new HttpConnection(ctx, request1handler, "GBK")
				.get(String.format("http://221.192.141.114/jdc_07.aspx?hphm=%s&hpzl=02", URLEncoder.encode(chepai)));
	}
}
