/*
 * Queries a page for plates beginning with 桂A with a GET carrying the URL-encoded plate and
 * params[0], sent through HttpConnection. The body arrives at handler, which passes it to
 * processResult. processResult reports a message found in a centred bold block, or formats
 * shijian/didian/code text for the per-entry tables after the 身份证明号码 marker, and sends the result
 * to callback.
 */
package net.brabetix.android.city;

import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.brabetix.android.City;
import net.daltevel.sdk.HttpConnection;

public class Nanning extends City {
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A message with what 1 is reported as -1. A message with what 2 carries the body
			// String in obj.
			case 1:
				callback.onComplete(-1, "");
				break;
			case 2:
				String result = (String) msg.obj;
				processResult(result);
				break;
			}
		}
	};

	@Override
	public void requestParamsFinish(String[] params) {
		try {
			HttpConnection conn = new HttpConnection(ctx, handler, "UTF-8");
			conn.get("http://www.nn122.com/XQ_wfxq.aspx?chep="
					+ URLEncoder.encode(chepai, "UTF-8") + "&zjh=" + URLEncoder.encode(params[0], "UTF-8")
					+ "&leix=02");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}

	private void processResult(String result) {
		int index = result.indexOf("<CENTER><STRONG>");
		if (index > 0) {
			// 16 skips "<CENTER><STRONG>", and the message ends at the first <br>.
			callback.onComplete(-100024,
					"ret:" + result.substring(index + 16).split("<br>")[0]);
		} else {
			index = result.indexOf("身份证明号码");
			if (index > 0) {
				// The text before 如果您对以上结果有异议 is split on "<TABLE ". Piece 0 is the header part
				// and each later piece is one entry, so the count is str_rows.length - 1.
				String[] str_rows = result.substring(index).split(
						"如果您对以上结果有异议")[0].split("<TABLE ");
				String retvalue = "";
				for (int i = 1; i < str_rows.length; i++) {
					String[] str_cols = str_rows[i].split("<TD");
					// The values are cells 3, 7 and 11 of the split on "<TD", with &nbsp; removed
					// and whitespace trimmed.
					String shijian = str_cols[3].split("</TD>")[0]
							.split(">")[1].replace("&nbsp;", "").trim();
					String didian = str_cols[7].split("</TD>")[0]
							.split(">")[1].replace("&nbsp;", "").trim();
					String code = str_cols[11].split("</TD>")[0].split(">")[1]
							.replace("&nbsp;", "").trim();
					retvalue += String.format("shijian:%s\ndidian:%s\ncode:%s\n\n",
							shijian, didian, code);
				}
				callback.onComplete(str_rows.length - 1, retvalue);
			} else {
				// When neither marker is found, the result is reported as zero entries.
				callback.onComplete(0, "");
			}
		}
	}

	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("桂A");
	}

	@Override
	public String[] paramDesc() {
		String[] s = {"证件号码"};
		return s;
	}
}
