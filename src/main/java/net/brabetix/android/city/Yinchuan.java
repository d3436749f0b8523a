/*
 * Looks up violations for plates starting with 宁A with two form posts on one DefaultHttpClient,
 * run on the calling thread. The first post sends plate type, plate, values[0] and values[1]
 * (identification code and engine number, per paramDesc) and checks a status flag in the reply.
 * Only if the flag is not "NO" does the second post send the same fields and pass the full list
 * page to processResult. Protocol errors give -10001, and other I/O errors give -10002.
 */
package net.brabetix.android.city;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;

import net.brabetix.android.City;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Yinchuan extends City
{

	@Override
	public void requestParamsFinish(String[] values)
	{
		String data = null;
		// One client carries both posts, so cookies set by the first reply are sent with the
		// second.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try
		{
			HttpPost httpPost = new HttpPost(
					"http://www.nxjj.gov.cn/sys/jdcwzGuest_init.act");
			httpPost.setHeader("Referer",
					"http://www.nx.cninfo.net/zhuanti/wz/index.html");
			httpPost.setEntity(new StringEntity(String
					.format("hpzl=02&hphm=%s&clsbdh=%s&fdjh=%s&Submit=+%%E9%%87%%8D+%%E5%%A1%%AB+&=false",
							URLEncoder.encode(chepai), URLEncoder.encode(values[0]),
							URLEncoder.encode(values[1]))));
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");

			HttpResponse httpResponse = httpClient.execute(httpPost);
			data = "";
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					httpResponse.getEntity().getContent(), "UTF-8"));
			String line = "";
			while ((line = reader.readLine()) != null)
			{
				// The chained += appends "\n" to line as well as to data. line is overwritten by
				// the next readLine, so only data keeps it.
				data += line += "\n";
			}

			// The reply carries backslash-escaped quotes; splitting on \" puts a status flag in
			// segs[7] and its message in segs[3]. Fewer than eight segments, such as an error page,
			// are reported as -10003.
			String[] segs = data.split("\\\\\"");
			if (segs.length < 8)
			{
				callback.onComplete(-10003, "");
				return;
			}
			if (segs[7].equals("NO"))
			{
				// A "NO" flag ends the lookup with -10086. The message taken from segs[3] follows
				// "查询失败：".
				callback.onComplete(-10086, "ret:查询失败：" + segs[3]);
				return;
			}

			httpPost = new HttpPost(
					"http://www.nxjj.gov.cn/sys/jdcwzGuest_displayAll.act");
			httpPost.setHeader("Referer",
					"http://www.nx.cninfo.net/zhuanti/wz/index.html");
			httpPost.setEntity(new StringEntity(String
					.format("hpzl=02&hphm=%s&clsbdh=%s&fdjh=%s",
							URLEncoder.encode(chepai), URLEncoder.encode(values[0]),
							URLEncoder.encode(values[1]))));
			httpPost.setHeader("Content-Type",
					"application/x-www-form-urlencoded");

			// The second reply is read the same way as the first, replacing data before it is
			// parsed.
			httpResponse = httpClient.execute(httpPost);
			data = "";
			reader = new BufferedReader(new InputStreamReader(httpResponse
					.getEntity().getContent(), "UTF-8"));
			line = "";
			while ((line = reader.readLine()) != null)
			{
				data += line += "\n";
			}
			processResult(data);
		}
		catch (ClientProtocolException e1)
		{
			callback.onComplete(-10001, "");
			return;
		}
		catch (IOException e)
		{
			callback.onComplete(-10002, "");
			return;
		}
	}

	/**
	 * Cuts the page from the 缴款状态 header to the first "</tbody>" and splits it on "<tr>". Piece 0
	 * is the rest of the header, so total is the row count. In each row, the "<td" pieces 1, 2 and
	 * 3 hold code, place and time, each URL-decoded from the text after the cell's first ">".
	 * Without the header, the result is 0 and an empty string.
	 */
	private void processResult(String str)
	{
		String ret = "";
		String startstr = "缴款状态</b>";
		int idx = str.indexOf(startstr);
		if (idx > 0)
		{
			str = str.substring(idx).split("</tbody>")[0];
			String[] all = str.split("<tr>");
			int total = all.length - 1;
			for (int i = 0; i < all.length; ++i)
			{
				if (i == 0)
					continue;
				String[] items = all[i].split("<td");
				String shijian = URLDecoder.decode(items[3].split("</td")[0]
						.split(">")[1].trim());
				String didian = URLDecoder.decode(items[2].split("</td")[0]
						.split(">")[1].trim());
				String code = URLDecoder.decode(items[1].split("</td")[0]
						.split(">")[1].trim());
				ret += String.format("shijian:%s\ndidian:%s\ncode:%s\n\n",
						shijian, didian, code);
			}
			callback.onComplete(total, ret);
		}
		else
			callback.onComplete(0, "");
	}

	@Override
	public boolean match(String chepai)
	{
		return chepai.startsWith("宁A");
	}

	
	@Override
	public String[] paramDesc()
	{
		String[] s = { "车辆识别代号", "发动机号" };
		return s;
	}

}
