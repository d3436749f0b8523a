/*
 * Queries violations for plates starting with 贵A through an ASP.NET form. requestParamsFinish
 * loads the form page and stores its __VIEWSTATE and __EVENTVALIDATION values in the viewstate and
 * eventvalid fields. With the same DefaultHttpClient it then fetches a captcha image and shows it
 * in a dialog. One second after the button is pressed, the form is posted back with those two
 * values, the plate, the user's parameter and the typed code. processResult turns the reply into
 * one callback.onComplete call: a row count with text, 0, or -10031 with a message.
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

public class Guiyang extends City {

	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("贵A");
	}

	@Override
	public void requestParamsFinish(String[] params) {
		// params[0] is read without a length check, so an empty array throws before any request is
		// made.
		final String chejia4 = params[0];

		final DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet httpGet = new HttpGet("http://www.gzjjzd.gov.cn/query4jjzd/jkjl.aspx");
			httpGet.setHeader("Referer", "http://jjzd.gygov.gov.cn/jjzd/2380434977553645568/");
			HttpResponse httpResponse = httpClient.execute(httpGet);
			BufferedReader br = new BufferedReader(
					new InputStreamReader(httpResponse.getEntity().getContent(),"UTF-8"));
			String line ="";
			String ret = "";
			// The page is joined line by line with \n, which is enough for the marker searches
			// below, since they look within one tag.
			while ((line=br.readLine())!=null){
				ret += line +"\n";
			}
			// The index > 0 checks treat a marker at offset 0 as missing. A missing __VIEWSTATE
			// gives -10011 and a missing __EVENTVALIDATION gives -10012, and in both cases no
			// dialog is shown.
			int index = ret.indexOf("id=\"__VIEWSTATE\" value=\"");
			if (index>0) {
				// The value runs up to the next double quote, so id="__VIEWSTATE" value="abc" />
				// gives abc.
				viewstate = ret.substring(index+"id=\"__VIEWSTATE\" value=\"".length()).split("\"")[0];
				index = ret.indexOf("id=\"__EVENTVALIDATION\" value=\"");
				if (index>0) {
					eventvalid = ret.substring(index+"id=\"__EVENTVALIDATION\" value=\"".length()).split("\"")[0];

					HttpGet httpGet2 = new HttpGet("http://www.gzjjzd.gov.cn/query4jjzd/CreateImage.aspx");
					httpGet2.setHeader("Referer","http://www.gzjjzd.gov.cn/query4jjzd/jkjl.aspx");
					// The image is fetched after the form page on the same client, so cookies from
					// the first response go with this request and with the later POST.
					HttpResponse httpResponse2 = httpClient.execute(httpGet2);
					Bitmap bmp = BitmapFactory.decodeStream(httpResponse2.getEntity().getContent());
					// A body that does not decode as an image gives a null bitmap, which is
					// reported as -10006.
					if (bmp==null) {
						callback.onComplete(-10006, "ret:获取验证码的时候遇到网络错误，请重试!");
					} else {
						// display it
						LinearLayout table = new LinearLayout(ctx);
						table.setOrientation(LinearLayout.VERTICAL);
						ImageView v = new ImageView(ctx);
						v.setImageBitmap(bmp);
						v.setScaleType(ImageView.ScaleType.FIT_XY);
						LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(200, 50);
						ll.gravity=Gravity.CENTER;
						table.addView(v,ll);

						final EditText t = new EditText(ctx);
						table.addView(t,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						AlertDialog alertDialog = new AlertDialog.Builder(ctx)
								.setTitle("请输入下图中的验证码")
								.setView(table)
								.setNegativeButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The POST runs 1000 ms after the click on the Handler
										// created here, and the EditText is read only then.
										new Handler().postDelayed(new Runnable() {

											@Override
											public void run() {
												HttpPost httpPost = new HttpPost("http://www.gzjjzd.gov.cn/query4jjzd/jkjl.aspx");
												// viewstate and eventvalid are URL-encoded because
												// they can hold characters that are special in form
												// bodies. TextBox1 gets the plate minus its first
												// two characters, so 贵A12345 gives 12345.
												try {
													// viewstate, eventvalid, 车牌, 发动机号, 验证码
													String entity = String.format(
															"__EVENTTARGET=&__EVENTARGUMENT=&__VIEWSTATE=%1$s&__EVENTVALIDATION=%2$s&DropDownList1=02&TextBox1=%3$s&TextBox2=%4$s&TextBox3=%5$s&Button1=%%E6%%9F%%A5%%E8%%AF%%A2",
															URLEncoder.encode(viewstate),
															URLEncoder.encode(eventvalid),
															chepai.substring(2),
															chejia4,
															t.getText().toString()
													);
													httpPost.setEntity(new StringEntity(entity));

													httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
													httpPost.setHeader("Referer", "http://www.gzjjzd.gov.cn/query4jjzd/jkjl.aspx");
													HttpResponse httpResponse = httpClient.execute(httpPost);


													String ret = "";
													BufferedReader br = new BufferedReader(
															new InputStreamReader(httpResponse.getEntity().getContent(),"UTF-8"));
													String line ="";
													while ((line=br.readLine())!=null){
														ret += line +"\n";
													}
													processResult(ret);
												} catch (UnsupportedEncodingException e) {
													callback.onComplete(-10003, "");
												} catch (ClientProtocolException e) {
													callback.onComplete(-10004, "");
												} catch (IOException e) {
													callback.onComplete(-10005, "");
												}
											}
										},1000);
									}
								}).setOnCancelListener(cancelled).create();
						alertDialog.show();
					}
				} else {
					callback.onComplete(-10012,"");
				}
			} else {
				callback.onComplete(-10011,"");
			}

		} catch (ClientProtocolException e) {
			callback.onComplete(-10001, "");
		} catch (IOException e) {
			callback.onComplete(-10002, "");
		}

	}

	/**
	 * Checks three outcomes in order: a script alert before the <html tag, a table headed 提示, then
	 * a results table starting at 处罚机关</th>. The first two report -10031 with the message prefixed
	 * by ret:. If none matches, the result is 0 with empty text.
	 */
	private void processResult(String ret) {
		// Only the text before the first "<html " is searched, so
		// <script>alert('msg');</script><html ... yields msg, cut at the next single quote.
		String indexstr = ret.split("<html ")[0];
		int index = indexstr.indexOf(">alert('");
		if (index>0) {
			callback.onComplete(-10031, "ret:"+indexstr.substring(index+">alert('".length()).split("'")[0]);
		} else {
			index = ret.indexOf("<th scope=\"col\">提示</th>");
			if (index>0) {
				// The message is the contents of the first <td> after the 提示 header.
				callback.onComplete(-10031, "ret:"+ret.substring(index+"<th scope=\"col\">提示</th>".length()).split("<td>")[1].split("</td>")[0]);

			} else {
				index = ret.indexOf("处罚机关</th>");
				if (index>0){
					// rows[0] is the header part, so rows.length-1 equals the number of records
					// parsed. Each cell is cut at its </td> without trimming, so whitespace inside
					// the markup is kept.
					String []rows = ret.substring(index).split("</table>")[0].split("<tr>");
					String retvalue = "";
					for (int i=1;i<rows.length;i++) {
							String[] cols = rows[i].split("<td>");
							// 违法时间
							String shijian = cols[3].split("</td>")[0];
							// 违法地点
							String didian= cols[5].split("</td>")[0];
							// 违法行为
							String code= cols[4].split("</td>")[0];
							retvalue += String.format("shijian:%s\ndidian:%s\ncode:%s\n\n",shijian,didian,code);
					}
					callback.onComplete(rows.length-1, retvalue);
				} else {
					callback.onComplete(0,"");
				}
			}
		}
	}
	/**
	 * These are written by requestParamsFinish and read only when the delayed POST runs. A second
	 * call before the click replaces them, so the post then carries the values of the newer page
	 * load.
	 */
	private String viewstate;
	private String eventvalid;
	

	@Override
	public String[] paramDesc() {
		String[] ret = { "发动机号后6位" };
		return ret;
	}

}
