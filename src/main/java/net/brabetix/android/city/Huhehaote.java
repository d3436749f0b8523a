/*
 * Queries violation records for plates starting with 蒙A. It loads the start page and a captcha
 * image on one DefaultHttpClient, so cookies carry over, and shows the captcha in a dialog. One
 * second after the dialog's button is pressed, a Runnable sends the query on the same client,
 * reads the reply as GBK and passes it to processResult. processResult reports an alert message,
 * the parsed table rows or zero through callback. Failures report negative codes, including -10006
 * when the captcha does not decode.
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
import org.apache.http.impl.client.DefaultHttpClient;

public class Huhehaote extends City {
    
    @Override
    public void requestParamsFinish(String[] values) {
        // values[0] holds the single value described by paramDesc.
        String chejia4 = values[0];
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        try
        {
            // Load the start page first so the session is set up
            HttpGet get = new HttpGet("http://cgs.hhhtgajt.com/");
            HttpResponse rsp = httpClient.execute(get);
            BufferedReader br = new BufferedReader(new InputStreamReader(rsp.getEntity().getContent(),"UTF-8"));
            String result = "";
            String line = null;
            while((line = br.readLine())!=null)
            {
                result = result + line + "\n";
            }
            // The captcha request goes out on the same client with the start page as Referer.
            HttpGet get2 = new HttpGet("http://cgs.hhhtgajt.com/Yzm.aspx?mark=JDC&consti=1");
            get2.setHeader("Referer","http://cgs.hhhtgajt.com/");
            HttpResponse rsp2 = httpClient.execute(get2);
            // Decoded straight from the stream; a null bitmap means the body was not an image, and
            // the method reports -10006 without showing a dialog.
            Bitmap bmp = BitmapFactory.decodeStream(rsp2.getEntity().getContent());
            if(bmp==null)
            {
                callback.onComplete(-10006, "ret:获取验证码的时候遇到网络错误，请重试!");
                return;
            }
            // Show the captcha and ask the user to type it in
            LinearLayout table = new LinearLayout(ctx);
            table.setOrientation(LinearLayout.VERTICAL);
            ImageView v = new ImageView(ctx);
            v.setImageBitmap(bmp);
            v.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(200, 50);
            p.gravity = Gravity.CENTER;
            table.addView(v, p);
            final EditText t = new EditText(ctx);
            table.addView(t, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // show() returns at once; the query happens only on the button click, and cancelling
            // goes to the inherited cancelled listener.
            new AlertDialog.Builder(ctx)
            .setTitle("请输入下图中的验证码")
            .setView(table)
            .setNegativeButton("确定",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This Handler belongs to the thread running onClick, and the query starts one
                    // second later.
                    new Handler().postDelayed(new Runnable(){

                        @Override
                        public void run() {
                            // substring(2) drops the two-character prefix that match() checks. All
                            // parameters travel in the URL query, the typed ones URL-encoded, and the
                            // POST has no body.
                            HttpPost post = new HttpPost("http://cgs.hhhtgajt.com/JdcXxxx.aspx?hpzl=02&hphm="+chepai.substring(2)+
                                    "&clsbdh6="+URLEncoder.encode(chejia4)+"&yzm="+
                                    URLEncoder.encode(t.getText().toString())
                                );
                            try {
                                post.setHeader("Referer","http://cgs.hhhtgajt.com/");
                                HttpResponse rsp = httpClient.execute(post);
                                String result = "";
                                // The reply is decoded as GBK, unlike the UTF-8 used for the start
                                // page.
                                BufferedReader br = new BufferedReader(new InputStreamReader(rsp.getEntity().getContent(),"GBK"));
                                String line = null;
                                while((line = br.readLine())!=null)
                                {
                                    result = result + line + "\n";
                                }
                                processResult(result);
                            } catch (UnsupportedEncodingException e) {
                                // -10003 to -10005 cover errors after the click;
                                // ClientProtocolException is caught before IOException, which it
                                // extends.
                                callback.onComplete(-10003, "");
                            } catch (ClientProtocolException e) {
                                callback.onComplete(-10004, "");
                            } catch (IOException e) {
                                callback.onComplete(-10005, "");
                            }
                        }
                    }, 1000);
                }
            })
            .setOnCancelListener(cancelled)
            .create()
            .show();
        }catch (ClientProtocolException e1){
            // -10001 for a protocol error and -10002 for other I/O errors on the start page or the
            // captcha request.
            this.callback.onComplete(-10001, "");
        } catch (IOException e2) {
            this.callback.onComplete(-10002, "");
        }
    }
    /**
     * Uses the same alert-first rule as the Hefei parser: an >alert(' before the first "<html "
     * gives -10031 and the quoted text.
     */
    private void processResult(String result) {
        String head = result.split("<html ")[0];
        int index = head.indexOf(">alert('");
        if(index>0)
        {
            this.callback.onComplete(-10031, "ret:" + head.substring(index + 8).split("'")[0]);
        }
        else
        {
            // The table is located by its header cell text; no match, or a match at position 0,
            // means zero records.
            index = result.indexOf("处理时间</td>");
            if(index>0)
            {
                // Cut at the first </table> and split on <tr. Piece 0 holds the header and each
                // later piece holds one record, so three pieces mean two records.
                String[] rows = result.substring(index).split("</table>")[0].split("<tr");
                String retvalue = "";
                for(int i=1;i<rows.length;i++)
                {
                    // Splitting on the exact <td> tag puts the first cell at cols[1]. Cells 1, 3
                    // and 4 fill shijian, didian and code, each taken up to </td> without
                    // trimming.
                    String[] cols = rows[i].split("<td>");
                    String shijian = cols[1].split("</td>")[0];
                    String didian = cols[3].split("</td>")[0];
                    String code = cols[4].split("</td>")[0];
                    retvalue+=String.format("shijian:%s\ndidian:%s\ncode:%s\n\n",shijian,didian,code);
                }
                this.callback.onComplete(rows.length-1, retvalue);
            }
            else
            {
                this.callback.onComplete(0, "");
            }
        }
        
    }
    
    
    @Override
    public boolean match(String chepai) {
        // Claims only plates beginning with 蒙A.
        return chepai.startsWith("蒙A");
    }

    @Override
    public String[] paramDesc() {
        String[] s = {"车辆识别代号后6位"};
        return s;
    }

    
}
