/*
 * Queries a web page about the chepai field for plates beginning with 苏G, with a captcha that the
 * user reads and types in. requestParamsFinish fetches the captcha image and shows it in a dialog
 * with a text box. A second after the confirm tap, it sends a GET with the plate, params[0] and
 * the typed text through the same DefaultHttpClient, so the captcha request and the query share
 * its cookies. processResult scans the returned HTML for an alert message or a result table. It
 * reports to callback either a code with a "ret:" message, or the row count with a
 * shijian/didian/code text block.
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
import org.apache.http.impl.client.DefaultHttpClient;

public class Lianyungang extends City {

	@Override
	public void requestParamsFinish(final String[] params) {
		// params[0] holds the single value labelled by paramDesc. It and the client are final so
		// the dialog's anonymous classes can use them.
		final String chejia4 = params[0];
		final DefaultHttpClient httpClient = new DefaultHttpClient();

		try {
			HttpGet get1 = new HttpGet("http://www.lygjg.net/codeImg.aspx");
			get1.setHeader("Referer", "http://www.lygjg.net/traffic.aspx");
			HttpResponse rsp = httpClient.execute(get1);
			// decodeStream returns null when the body is not a decodable image. That case is
			// reported as -10006 with a retry message, and no dialog is opened.
			Bitmap bmp = BitmapFactory.decodeStream(rsp.getEntity()
					.getContent());
			if (null == bmp) {
				callback.onComplete(-10006, "ret:获取验证码的时候遇到网络错误，请重试!");
			} else {
				LinearLayout table = new LinearLayout(ctx);
				table.setOrientation(LinearLayout.VERTICAL);
				ImageView image = new ImageView(ctx);
				image.setImageBitmap(bmp);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				// The captcha is stretched (FIT_XY) into a fixed 200 by 50 pixel box, centred in
				// the vertical layout above the full-width input box.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(200, 50);
				lp.gravity = Gravity.CENTER;
				table.addView(image, lp);
				final EditText codeInput = new EditText(ctx);
				table.addView(codeInput, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				// The dialog's only button is the negative one. Closing the dialog any other way
				// goes to the cancelled listener and sends no query.
				new AlertDialog.Builder(ctx)
						.setTitle("请输入下图中的验证码")
						.setView(table)
						.setNegativeButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The query runs one second after the tap, through a
										// Handler bound to the Looper of the thread handling the
										// click. codeInput is read only at that point.
										new Handler().postDelayed(new Runnable() {
											@Override
											public void run() {

												// The plate, the engine digits and the captcha text
												// are URL-encoded.
												HttpGet get2 = new HttpGet(
														"http://www.lygjg.net/traffic.aspx?Num="
																+ URLEncoder
																		.encode(chepai)
																+ "&type=02&owner="
																+ URLEncoder.encode(chejia4)
																+ "&checkCode="
																+ URLEncoder.encode(codeInput
																		.getText()
																		.toString()));
												try {
													get2.setHeader(
															"Referer",
															"http://www.lygjg.net/traffic.aspx");
													HttpResponse rsp = httpClient
															.execute(get2);
													// The body is decoded as UTF-8 and rebuilt with a
													// newline after every line, so the string always
													// ends with a newline unless the body is empty.
													String result = "";
													BufferedReader br = new BufferedReader(
															new InputStreamReader(
																	rsp.getEntity()
																			.getContent(),
																	"UTF-8"));
													String line;
													while ((line = br.readLine()) != null) {
														result += line + "\n";
													}
													processResult(result);
												} catch (UnsupportedEncodingException e) {
													// Failures while sending the query use -10003 to
													// -10005, separate from the -10001 and -10002 used
													// while fetching the captcha.
													callback.onComplete(
															-10003, "");
												} catch (ClientProtocolException e) {
													callback.onComplete(
															-10004, "");
												} catch (IOException e) {
													callback.onComplete(
															-10005, "");
												}
											}
										}, 1000);
									}
								}).setOnCancelListener(cancelled).create().show();
			}
		} catch (ClientProtocolException e) {
			callback.onComplete(-10001, "");
		} catch (IOException e) {
			callback.onComplete(-10002, "");
		}
	}

	private void processResult(String result) {
		// 15 is the length of "<script>alert('". The text after it, up to the next single quote,
		// is passed on as the message with code -10086.
		int index = result.indexOf("<script>alert('");
		if (index > 0) {
			callback.onComplete(-10086,
					"ret:" + result.substring(index + 15).split("'")[0]);
		} else {
			// The rows follow the header cell ending in 违章内容</th>. Skipping its 9 characters and
			// cutting at the first </table> leaves only the data rows.
			index = result.indexOf("违章内容</th>");
			if (index > 0) {
				String str_rows[] = result.substring(index + 9).split(
						"</table>")[0].split("<tr>");
				String retvalue = "";
				// Piece 0 of the split on "<tr>" is the rest of the header row, so data starts at
				// 1. With two data rows the split gives three pieces, and the count passed on is
				// 2.
				for(int i = 1; i < str_rows.length; i++){
					String str_cols[] = str_rows[i].split("<td ");
					// Cells 3, 4 and 5 of the split on "<td " give shijian, didian and code. Each
					// is the text between the cell's first '>' and its closing </td.
					String shijian = str_cols[3].split("</td")[0].split(">")[1];
					String didian = str_cols[4].split("</td")[0].split(">")[1];
					String code = str_cols[5].split("</td")[0].split(">")[1];
					retvalue += String.format("shijian:%s\ndidian:%s\ncode:%s\n\n",
							shijian, didian, code);
				}
				callback.onComplete(str_rows.length - 1, retvalue);
			} else {
				// A page with neither an alert nor the table is reported as zero rows with empty
				// text.
				callback.onComplete(0, "");
			}
		}
	}

	@Override
	public boolean match(String chepai) {
		return chepai.startsWith("苏G");
	}

	@Override
	public String[] paramDesc() {
		return new String[]{"发送机后4位"};
	}

}
