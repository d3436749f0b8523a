/*
 * Queries a page for plates beginning with 浙B in two synchronous steps on one DefaultHttpClient.
 * First comes a GET of the site's front page, whose body is read and then discarded. Then comes a
 * form POST with the plate and params[0], so any cookies set by the first response go with the
 * POST. processResult turns the POST response into an error message, a row count with
 * shijian/didian/code text, or zero.
 */
package net.brabetix.android.city;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.brabetix.android.City;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Ningbo extends City {

	@Override
	public void requestParamsFinish(final String[] params) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet get1 = new HttpGet("http://wf.nbjj.gov.cn/");
			HttpResponse rsp = httpClient.execute(get1);
			BufferedReader br = new BufferedReader(new InputStreamReader(rsp
					.getEntity().getContent(), "UTF-8"));
			String result = "";
			String line;
			while ((line = br.readLine()) != null) {
				result += line + "\n";
			}

			HttpPost queryRequest = new HttpPost(
					"http://wf.nbjj.gov.cn/wzquery.jsp");
			// prefix is the URL-encoded "浙B·"
			StringEntity entity = new StringEntity("cheHaoMa=%E6%B5%99B%C2%B7"
					+ chepai.substring(2) + "&clsbdm="
					+ params[0] + "&cheClass=02");
			queryRequest.setEntity(entity);
			// The body is form-style text, so this header declares it as form data.
			queryRequest.setHeader("Content-Type",
					"application/x-www-form-urlencoded");
			queryRequest.setHeader("Referer", "http://wf.nbjj.gov.cn/");
			rsp = httpClient.execute(queryRequest);
			// result is reset so that the front page body is not prepended to the query response.
			result = "";
			br = new BufferedReader(new InputStreamReader(rsp.getEntity()
					.getContent(), "UTF-8"));
			while ((line = br.readLine()) != null) {
				result += line + "\n";
			}

			processResult(result);
		} catch (ClientProtocolException e) {
			callback.onComplete(-10001, "");
		} catch (IOException e) {
			callback.onComplete(-10002, "");
		}

	}

	private void processResult(String body) {
		int index = body.indexOf("\"red\" size=\"+1\">");
		if (index > 0) {
			// 16 is the length of the red font marker. The trimmed text up to </font> becomes the
			// message, with -10001, the same code used for a ClientProtocolException.
			callback.onComplete(-10001,
					"ret:" + body.substring(index + 16).split("</font>")[0].trim());
		} else {
			index = body.indexOf("发现机关</th>");
			if (index > 0) {
				// Rows are the pieces between "<tr" after the 发现机关 header. Piece 0 is the header
				// row, so the count is str_rows.length - 1.
				String[] str_rows = body.substring(index).split("</table>")[0]
						.split("<tr");
				String retvalue = "";
				for(int i = 1; i < str_rows.length; i++) {
					String[] str_cols = str_rows[i].split("<td");
					String shijian = str_cols[3].split("</td>")[0]
							.split(">")[1].replace("&nbsp;", "");
					// substring(1) drops the single character right after "<td", which is the '>'
					// only when the cell has no attributes. shijian instead takes the text after
					// the first '>'.
					String didian = str_cols[4].split("</td>")[0]
							.substring(1).replace("&nbsp;", "");
					String code = str_cols[5].split("</td>")[0]
							.substring(1).replace("&nbsp;", "");
					retvalue += String.format("shijian:%s\ndidian:%s\ncode:%s\n\n",
							shijian, didian, code);
				}
				callback.onComplete(str_rows.length - 1, retvalue);
			} else {
				callback.onComplete(0, "");
			}
		}
	}

	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("浙B");
	}

	@Override
	public String[] paramDesc() {
		String[] s = {"车辆识别代码后6位"};
		return s;
	}

}
