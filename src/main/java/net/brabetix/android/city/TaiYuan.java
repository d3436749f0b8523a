/*
 * Looks up traffic records for plates starting with 晋A in two steps that share the chejia and
 * viewstate fields. requestParamsFinish accepts exactly one six-character value and calls
 * request1, which fetches the site's front page. request1handler takes the __VIEWSTATE value from
 * that page and calls dosearch2, so the form post always follows the first request.
 * request2handler turns the reply, which holds an alert, a record count or the GridView1 table,
 * into one callback.onComplete call.
 */
package net.brabetix.android.city;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.brabetix.android.City;
import net.brabetix.android.OnRequestParamsFinish;
import net.daltevel.sdk.HttpConnection;

public class TaiYuan extends City implements OnRequestParamsFinish {
	private String chejia;
	/**
	 * Starts empty and is filled by request1handler; dosearch2 sends it back with the form.
	 */
	private String viewstate = "";
	/**
	 * Reported as the final code once the table is parsed; it changes only when the count sentence
	 * is found.
	 */
	private int total;

	private Handler request1handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// connection failed
			case 1:
				callback.onComplete(-1, "");
				break;
			// page received
			case 2:
				String body = (String) msg.obj;
				int idx = body.indexOf("id=\"__VIEWSTATE\" value=\"");
				if (idx > 0) {
					// 24 is the length of the marker, so the substring starts at the value, and
					// the split ends it at its closing quote.
					viewstate = body.substring(idx+24).split("\"")[0];
					dosearch2();
				}else{
					callback.onComplete(-10001, "");					
				}
				break;
			default:
				break;
			}
		}
	};

	private Handler request2handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// connection failed
			case 1:
				callback.onComplete(-1, "");
				break;
			// page received
			case 2:
				String body = (String) msg.obj;
				int idx = body.indexOf("alert('");
				if (idx > 0) {
					String ret = body.substring(idx+7).split("'\\)")[0];
					callback.onComplete(-10002, "ret:" + ret);
					return;
				}else{
					// The marker is seven characters including its trailing space, so idx+7 lands
					// on the number before " 项未处理的违法".
					idx = body.indexOf("查到您最近有 ");
					if (idx > 0) {
						String t = body.substring(idx+7).split(" 项未处理的违法")[0];
						Log.d("myown","共有" + t + "项：" + body.substring(idx));
						try {
							total = Integer.parseInt(t);
							if (total == 0) {
								callback.onComplete(0, "");
								return;
							}
						} catch (Exception e) {
							callback.onComplete(-10003, "");
							return;
						} 
					}
				}
				// A page with no result grid, such as an error page, is reported as -10004.
				if (body.indexOf("id=\"GridView1\"") < 0) {
					callback.onComplete(-10004, "");
					return;
				}
				boolean first = true;
				String retvalue = "";
				body = body.split("id=\"GridView1\"")[1];
				body = body.split("</table>")[0];
				// Dropping everything before the first header cell makes the header row the first
				// piece of rows, which the first flag then skips.
				body = body.split("<th", 2)[1];

				String[] rows = body.split("<tr");
				for (int i = 0; i < rows.length; ++i) {
					if (first) {
						first = false;
						continue;
					}
					String[] cols = rows[i].split("<td");
					// Each cell wraps its text in an inner tag, so the text is the third piece.
					// For ' align="c"><span>Road 5</span></td' the split gives ' align="c"',
					// '<span' and 'Road 5</span', and the last split keeps 'Road 5'.
					String shijian = cols[4].split(">")[2].split("<")[0];
					String didian = cols[5].split(">")[2].split("<")[0];
					String code = cols[6].split(">")[2].split("<")[0];
					retvalue += String.format(
							"shijian:%s\ndidian:%s\ncode:%s\n\n", shijian,
							didian, code);
				}
				callback.onComplete(total, retvalue);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("晋A");
	}

	protected void dosearch2() {

		try {
			// The plate is sent without its first character, and the province character goes in
			// DropDownList2 as GBK.
			new HttpConnection(ctx, request2handler, "GBK").post("http://www.tyjj.gov.cn:82/illegal_query_result.aspx",
					String.format("TextBox1=%s&TextBox5=%s&btnVehicle=&DropDownList2=%s&DropDownList1=%s&__VIEWSTATE=%s", chepai.substring(1),chejia, URLEncoder.encode("晋", "GBK"), URLEncoder.encode("小型汽车", "GBK"), URLEncoder.encode(viewstate)));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}  

	@Override
	public String[] paramDesc() {
		String[] s = { "车架号后六位" };
		return s;
	}

	@Override
	public void requestParamsFinish(String[] values) {
		// Any other input is not sent; the user is asked for the six characters.
		if (values.length == 1 && values[0].length() == 6) {
			chejia = values[0];
			request1();
		} else {
			callback.onComplete(-10005, "ret:请输入车架号后六位");
		}
	}

	private void request1() {
		new HttpConnection(ctx, request1handler, "GBK").get("http://www.tyjj.gov.cn/");
	}

}
