/*
 * Looks up violations for plates starting with 粤C through a stateful form flow on one
 * DefaultHttpClient. requestParamsFinish fetches the entry page, stores its __VIEWSTATE and
 * __EVENTVALIDATION values, then downloads the check image and shows it in a dialog with a text
 * box. After the user taps 确定, a Runnable posted one second later submits the stored values, the
 * plate, values[0] and the typed text to the login form. If no error notice comes back, it fetches
 * the result page for processResult. Each failing stage reports its own negative code.
 */
package net.brabetix.android.city;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.brabetix.android.City;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ZhuHai extends City
{
	/**
	 * Hidden form values from the entry page. They are set in requestParamsFinish and read later
	 * by the delayed Runnable, so a second query started before it runs replaces them.
	 */
	private String viewstate;
	private String eventvalid;

	/**
	 * 所有支持的查询参数都在GUI中输入执行查询时，调用此方法。
	 * @param values: 各个查询参数
	 */
	@Override
	public void requestParamsFinish(String[] values)
	{
		String data = null;
		// Declared final so the delayed Runnable reuses this client and the cookies it already
		// holds.
		final DefaultHttpClient httpClient = new DefaultHttpClient();
		try
		{
			// get viewstate
			HttpGet httpGet = new HttpGet("http://202.105.183.61/tvis/");
			HttpResponse httpResponse = httpClient.execute(httpGet);
			data = "";
			BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(),
					"UTF-8"));
			String line = "";
			while ((line = reader.readLine()) != null)
			{
				data += line += "\n";
			}

			// Each value runs from the end of its marker to the next quote. If either marker is
			// missing, -10001 is reported and nothing more is requested.
			String startstr = "id=\"__VIEWSTATE\" value=\"";
			int index = data.indexOf(startstr);
			if (index > 0)
			{
				viewstate = data.substring(index + startstr.length()).split("\"")[0];
				startstr = "id=\"__EVENTVALIDATION\" value=\"";
				index = data.indexOf(startstr);
				if (index > 0)
					eventvalid = data.substring(index + startstr.length()).split("\"")[0];
				else
				{
					callback.onComplete(-10001, "");
					return;
				}
			}
			else
			{
				callback.onComplete(-10001, "");
				return;
			}

			// 获取验证码
			httpGet = new HttpGet("http://202.105.183.61/tvis/CheckImg.aspx");
			httpGet.setHeader("Referer", "http://202.105.183.61/tvis/");
			httpResponse = httpClient.execute(httpGet);
			// decodeStream gives null when the body is not a decodable image, which is reported as
			// -10006 with a retry message.
			Bitmap bmp = BitmapFactory.decodeStream(httpResponse.getEntity().getContent());
			if (bmp == null)
			{
				callback.onComplete(-10006, "ret:获取验证码的时候遇到网络错误，请重试!");
				return;
			}

			LinearLayout table = new LinearLayout(ctx);
			table.setOrientation(LinearLayout.VERTICAL);

			// 验证码图片及输入框
			ImageView v = new ImageView(ctx);
			v.setImageBitmap(bmp);
			v.setScaleType(ImageView.ScaleType.FIT_XY);
			// The image is stretched to 200 by 50 pixels and centred above a full-width input box.
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(200, 50);
			p.gravity = Gravity.CENTER;
			table.addView(v, p);
			final EditText t = new EditText(ctx);
			table.addView(t, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			// Copied to a final local so the anonymous classes can read it after this method
			// returns.
			final String chejia4 = values[0];
			// 确定 is registered as the dialog's negative button and starts the submission.
			// Cancelling the dialog goes to cancelled instead.
			new AlertDialog.Builder(ctx).setTitle("请输入下图中的验证码").setView(table)
					.setNegativeButton("确定", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// The new Handler posts to the looper of the thread handling the
							// click, and the Runnable runs one second after the tap.
							new Handler().postDelayed(new Runnable()
							{

								public void run()
								{
									String data = null;
									// 提交验证码登录，沿用同一个会话
									HttpPost httpPost = new HttpPost("http://202.105.183.61/tvis/login.aspx");
									try {
										// The body carries the stored values, URL-encoded with the
										// default charset, plus fixed region and type fields. The
										// plate minus its first character, values[0] and the typed
										// code are inserted as given.
										httpPost.setEntity(new StringEntity(String
												.format("__EVENTTARGET=&__EVENTARGUMENT=&__VIEWSTATE=%s&__EVENTVALIDATION=%s&diqu=%%E7%%B2%%A4&chepai=%s&chexing=02&txtclsbdh=%s&yzm=%s&Image1.x=47&Image1.y=11",
												URLEncoder.encode(viewstate), URLEncoder.encode(eventvalid), chepai.substring(1),
												chejia4, t.getText().toString())));
										httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
										httpPost.setHeader("Referer", "http://202.105.183.61/tvis/");
										HttpResponse httpResponse = httpClient.execute(httpPost);
										data = "";
										BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse
												.getEntity().getContent(), "UTF-8"));
										String line = "";
										while ((line = reader.readLine()) != null)
										{
											data += line += "\n";
										}

										// Only the text before the first "<html" is searched, and
										// the index must be above 0. A match ends the flow with
										// -10031.
										String startstr = "对不起！您输入的验证码错误！！！";
										int index = data.split("<html")[0].indexOf(startstr);
										if (index > 0)
										{
											callback.onComplete(-10031, "ret:对不起！您输入的验证码错误！！！");
											return;
										}
										else
										{
											data = "";
											// The results page is read with the same client right
											// after login, and its text goes to processResult.
											HttpGet httpGet = new HttpGet("http://202.105.183.61/tvis/wfxx.aspx");
											httpResponse = httpClient.execute(httpGet);
											reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity()
													.getContent(), "UTF-8"));
											line = "";
											while ((line = reader.readLine()) != null)
											{
												data += line += "\n";
											}
										}
									} catch (UnsupportedEncodingException e1) {
										callback.onComplete(-10003, "");
										return;
									} catch (ClientProtocolException e1) {
										callback.onComplete(-10004, "");
										return;
									} catch (IOException e1) {
										callback.onComplete(-10005, "");
										return;
									}

									processResult(data);
								}
							}, 1000);
						}
					}).setOnCancelListener(cancelled).create().show();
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
	 * Cuts the page from the 罚款金额 header cell to the table end and splits it on "<tr". The loop
	 * reads pieces 1 to total - 1 and reports total - 1. Example: pieces [hdr, r1, r2, tail] give
	 * total 3, the loop reads r1 and r2, and the count is 2. Cells 8, 4 and 5 give time, place and
	 * code.
	 */
	private void processResult(String str)
	{
		String ret = "";
		String startstr = ">罚款金额</th>";
		int idx = str.indexOf(startstr);
		if (idx > 0)
		{
			str = str.substring(idx).split("</table>")[0];
			String[] all = str.split("<tr");
			int total = all.length - 1;
			for (int i = 0; i < total; ++i)
			{
				if (i == 0)
					continue;
				String[] items = all[i].split("<td");
				String shijian = items[8].split("</td")[0].split(">")[1];
				String didian = items[4].split("</td")[0].split(">")[1];
				String code = items[5].split("</td")[0].split(">")[1];
				ret += String.format("shijian:%s\ndidian:%s\ncode:%s\n\n", shijian, didian, code);
			}
			callback.onComplete(total - 1, ret);
		}
		else
			callback.onComplete(0, "");
	}

	/* (non-Javadoc)
	 * @see net.brabetix.android.City#match(java.lang.String)
	 * 判断一个车牌是否属于此城市。
	 */
	@Override
	public boolean match(String chepai)
	{
		return chepai.startsWith("粤C");
	}

	/* (non-Javadoc)
	 * @see net.brabetix.android.City#paramDesc()
	 * 各个不同城市的查询都需要不同的参数，如车架号，发动机号等。
	 * 返回一个查询数组各项的说明
	 */
	@Override
	public String[] paramDesc()
	{
		// This is the prompt for values[0], which is sent as the txtclsbdh field.
		String[] s = { "发送机后4位" };
		return s;
	}
}
