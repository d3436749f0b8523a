/*
 * Queries records for plates starting with 冀B with one form post built from the plate alone. It
 * parses the table after the header cell 违法行为 into text lines and a count.
 */
package net.brabetix.android.city;

import android.os.Handler;
import android.os.Message;

import net.brabetix.android.City;
import net.daltevel.sdk.HttpConnection;

public class TangShan extends City {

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
				String html = (String) msg.obj;
				int idx = html.indexOf("违法行为</td>");
				String retvalue = "";
				if (idx > 0) {
					// 9 is the length of the marker, so parsing starts just after the header cell.
					// rows[0] is then the rest of that header row, and the loop starts at 1.
					html = html.substring(idx + 9);
					html = html.split("</table>")[0];

					String[] rows = html.split("<tr");
					for (int i = 1; i < rows.length; ++i) {
						String[] cols = rows[i].split("<td");
						String shijian = "未提供时间信息";
						// For ' class="a"> Road 5 </td' the text between the opening '>' and
						// '</td' is ' Road 5 ', which is trimmed to 'Road 5'.
						String didian = cols[3].split("</td")[0].split(">")[1]
								.trim();
						String code = cols[7].split("</td")[0].split(">")[1]
								.trim();
						retvalue += String.format(
								"shijian:%s\ndidian:%s\ncode:%s\n\n", shijian,
								didian, code);
					}
					// The count is every row after the header piece.
					callback.onComplete(rows.length - 1, retvalue);
				} else {
					callback.onComplete(-10001, "");
				}
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void requestParamsFinish(String[] values) {
		new HttpConnection(ctx, request2handler, "GBK").post("http://60.2.100.76:9080/wfxxcx/wfxxcxAction.htm?method=wzcx",
				String.format("action=CheLiangWeiFa&operation=CheWeiFa&hpzl=02&fzjg=%%BC%%BD&hphm=%s", chepai.substring(1)));
	}

	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("冀B");
	}

	@Override
	public String[] paramDesc() {
		return null;
	}
}
