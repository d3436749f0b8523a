/*
 * Queries a page for plates beginning with 苏A by posting a form through HttpConnection, whose
 * answer arrives asynchronously at request1handler. The form covers the period from the same day
 * one year back to today, and it carries the plate without its first two characters plus
 * params[0]. The handler either turns an error cell into a -10002 message or parses the result
 * table into shijian/didian/code text and its row count.
 */
package net.brabetix.android.city;

import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

import net.brabetix.android.City;
import net.daltevel.sdk.HttpConnection;

public class NanJing extends City {
	private Handler request1handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message with what 1 is reported as -1. A message with what 2 carries the response
			// body as a String in obj.
			switch (msg.what) {
			case 1:
				callback.onComplete(-1, "");
				break;
			case 2:
				String str_message = (String)msg.obj;
				int index = str_message.indexOf("end_tr red'>");
				if (index > 0) {
					// 12 is the length of "end_tr red'>", so the error text is whatever follows
					// that marker up to the next </td>.
					String errorString = str_message.substring(index + 12).split("</td>")[0];
					callback.onComplete(-10002, "ret:" + errorString);
				} else {
					String[] str_rows = str_message.split("class=\"end_th\">处理状态")[1]
							.split("</table>")[0].split("<tr");

					boolean firstrow = true;
					String retvalue = "";
					// The first piece (before the first <tr) and the last piece are both skipped.
					// A split of five pieces therefore yields three entries, matching the count
					// str_rows.length - 2.
					for (int i = 0; i < str_rows.length; i++) {
						if (firstrow) {
							firstrow = false;
							continue;
						}
						if (i == str_rows.length - 1) {
							break;
						}
						String[] str_cols = str_rows[i].split("<td");
						String shijian = str_cols[3].split(">")[1].split("</td")[0];
						String didian = str_cols[4].split(">")[1].split("</")[0];
						// Splitting with limit 2 keeps any further '>' characters inside the code
						// cell's text.
						String code = str_cols[5].split(">", 2)[1].split("</td")[0];
						retvalue += String.format(
								"shijian:%s\ndidian:%s\ncode:%s\n\n", shijian,
								didian, code);
					}
					callback.onComplete(str_rows.length - 2, retvalue);
				}
				break;
			}
		}
	};

	@Override
	public void requestParamsFinish(String[] params) {
		try {
			String data = String.format(
					"chexing=02&begindate=%s&keywords=%s&keywords2=%s&"
					+ "enddate=%s&fdjh=%s&newsearch=1&imageButton.x=32&imageButton.y=8",
					getBeginDate(),
					URLEncoder.encode("苏A", "UTF-8"),
					chepai.substring(2),
					getEndDate(),
					params[0]);
			new HttpConnection(ctx, request1handler, "UTF-8").post(
					"http://www.njjg.gov.cn/www/njjg/zxcx/bgcx2011.jsp", data);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}

	private String getEndDate() {
		Date date = new Date();
		// Date.getYear counts from 1900 and getMonth from 0, hence the offsets. The fields are not
		// zero-padded.
		return String.format("%d-%d-%d",
				1900 + date.getYear(),
				1 + date.getMonth(),
				date.getDate());
	}

	private String getBeginDate() {
		Date date = new Date();
		return String.format("%d-%d-%d",
				1900 + (date.getYear() - 1),
				1 + date.getMonth(),
				date.getDate());
	}

	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("苏A");
	}

	@Override
	public String[] paramDesc() {
		String[] s = {"发动机号后四位"};
		return s;
	}
}
