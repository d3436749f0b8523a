/*
 * Looks up violations for plates starting with 青A. requestParamsFinish posts the GBK-encoded plate
 * through HttpConnection, and the reply arrives in request1handler, where what code 1 reports -1
 * and code 2 carries the page text. The handler reads the total from the page and lists time,
 * place and code for each row after the 违章地点 header. paramDesc returns null, and values is not
 * read.
 */
package net.brabetix.android.city;

import android.annotation.SuppressLint;
import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.brabetix.android.City;
import net.daltevel.sdk.HttpConnection;

public class XiNing extends City
{
	/**
	 * 所有支持的查询参数都在GUI中输入执行查询时，调用此方法。
	 * @param values: 各个查询参数
	 */
	@Override
	public void requestParamsFinish(String[] values)
	{
		try
		{
			// The plate is URL-encoded as GBK to match the charset given to HttpConnection. If
			// encoding fails, only the trace is printed and no callback is made.
			new HttpConnection(ctx, request1handler, "GBK").post("http://220.167.137.10/xh_traffic/traff_inv_qry.php",
					String.format("car_type=02&ems_qry_input=%s", URLEncoder.encode(chepai, "GBK")));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see net.brabetix.android.City#match(java.lang.String)
	 * 判断一个车牌是否属于此城市。
	 */
	@Override
	public boolean match(String chepai)
	{
		return chepai.startsWith("青A");
	}
	
	// 从返回页面中读取违章总数，并解析违章地点表头之后的每一条记录
	@SuppressLint("HandlerLeak")
	private Handler request1handler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			case 1: // connection failed
				callback.onComplete(-1, "");
				break;
			case 2: // successful
			{
				String retvalue = "";
				String str = (String) msg.obj;
				String startstr = "共查询到【 ";
				int idx = str.indexOf(startstr);
				// idx must be above 0, so a page without the marker falls through to onComplete(0,
				// ""). Example: "...共查询到【 3 】条违章信息..." yields the count "3".
				if (idx > 0)
				{
					String count = str.substring(idx + startstr.length())
							.split(" 】条违章信息")[0].trim();
					int total = Integer.parseInt(count);
					if (total > 0)
					{
						// Piece 0 of the "<tr" split comes before the first row and is skipped by
						// the first flag. In each row, cells 3, 4 and 2 give time, place and code,
						// each read as the text after the second ">".
						String[] all = str.split("违章地点")[1]
								.split("</table>")[0].split("<tr");
						boolean first = true;
						for (int i = 0; i < all.length; i++)
						{
							if (first)
							{
								first = false;
								continue;
							}
							String[] dets = all[i].split("<td");
							String shijian = dets[3].split(">")[2].split("<")[0];
							String didian = dets[4].split(">")[2].split("<")[0];
							String code = dets[2].split(">")[2].split("<")[0];
							retvalue += String.format(
									"shijian:%s\ndidian:%s\ncode:%s\n\n",
									shijian, didian, code);
						}
						// The reported total is the parsed count, not the number of rows read.
						callback.onComplete(total, retvalue);
						return;
					}
				}
				// Reached when the count marker is missing or the count is zero.
				callback.onComplete(0, "");
			}
				break;
			}
		};
	};

	/* (non-Javadoc)
	 * @see net.brabetix.android.City#paramDesc()
	 * 各个不同城市的查询都需要不同的参数，如车架号，发动机号等。
	 * 返回一个查询数组各项的说明
	 */
	@Override
	public String[] paramDesc()
	{
		return null;
	}

}
