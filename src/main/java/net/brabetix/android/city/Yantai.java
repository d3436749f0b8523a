/*
 * Looks up violations for plates starting with 鲁F by posting values[0] (the last four frame-number
 * digits, per paramDesc) and the GBK-encoded plate. request2handler looks past the 是否已交款 header
 * cell up to the table end. If a bold cell spans three columns, its text is returned with a "ret:"
 * prefix and -10001. Otherwise each "<tr>" row is parsed into time, place and code. No header
 * gives 0, and a failed connection gives -1.
 */
package net.brabetix.android.city;

import android.annotation.SuppressLint;
import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.brabetix.android.City;
import net.daltevel.sdk.HttpConnection;

public class Yantai extends City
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
			new HttpConnection(ctx, request2handler, "GBK").post("http://cx.ytjj.gov.cn:9081/ytjjvio/seekfxc.jsp",
					String.format("cartype=02&vin2=&vin=%s&hphm=%s&image.x=7&image.y=8", values[0],
							URLEncoder.encode(chepai, "GBK")));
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
		return chepai.startsWith("鲁F");
	}

	// 结果表格中若有跨三列的单元格，其内容为服务器返回的提示信息；否则逐行解析违章记录
	@SuppressLint("HandlerLeak")
	private Handler request2handler = new Handler()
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
				String ret = "";
				String str = (String) msg.obj;
				String startstr = "是否已交款</td>";
				int idx = str.indexOf(startstr);
				if (idx > 0)
				{
					str = str.substring(idx);
					str = str.split("</table>")[0];
					// The marker includes the end of the style attribute, so only the bold
					// three-column cell matches. Its text runs to the next "</td>".
					String terminal = "font-weight:700;\" colspan=\"3\">";
					idx = str.indexOf(terminal);
					if (idx > 0)
					{
						ret = str.substring(idx + terminal.length()).split("</td>")[0];
						ret ="ret:" + ret; 
						callback.onComplete(-10001, ret);
					}
					else
					{
						// Piece 0 is the rest of the header row, so total is the row count: pieces
						// [hdr, r1, r2] give 2. Cells are found by the exact string "<td>", so
						// cells 1 to 3 give time, place and code.
						String[] all = str.split("<tr>");
						int total = all.length - 1;
						for (int i = 0; i < all.length; ++i)
						{
							if (i == 0)
								continue;
							String[] items = all[i].split("<td>");
							String shijian = items[1].split("</td>")[0];
							String didian = items[2].split("</td>")[0];
							String code = items[3].split("</td>")[0];
							ret += String.format("shijian:%s\ndidian:%s\ncode:%s\n\n", shijian, didian, code);
						}
						callback.onComplete(total, ret);
					}
				}
				else
					callback.onComplete(0, "");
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
		String[] s = { "车架号后4位" };
		return s;
	}
}
