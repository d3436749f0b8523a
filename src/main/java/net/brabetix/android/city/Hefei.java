/*
 * Queries one city's traffic-violation records through an ASP.NET form in three HTTP requests that
 * share one DefaultHttpClient, so its cookies carry across all of them. requestParamsFinish loads
 * the form page, copies the hidden __VIEWSTATE and __EVENTVALIDATION values into two fields,
 * downloads the captcha image and shows it in a dialog. When the dialog's button is pressed, a
 * Runnable posted one second later sends the form with those saved values, the plate, the user's
 * value and the typed captcha, and passes the reply to processResult. processResult reports either
 * the page's alert text or the parsed record rows through callback, and each failure on the way
 * reports its own negative code.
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

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

public class Hefei extends City {
    
    /**
     * Reads the stream one byte at a time until read() returns -1 and returns every byte read, in
     * order. An empty stream gives an empty array, which BitmapFactory.decodeByteArray cannot
     * decode, so the caller reports -10006.
     */
    public static byte[] convertInputStreamToByteArray(InputStream inputStream)      
            throws IOException {
        BufferedInputStream bis = new BufferedInputStream(inputStream);  
        ByteArrayOutputStream buf = new ByteArrayOutputStream();  
        int result = bis.read();  
        while(result != -1) {  
          buf.write(result);  
          result = bis.read();  
        }        
        return buf.toByteArray();
    }
    
    /**
     * Hidden ASP.NET form values scraped in requestParamsFinish and read later by the delayed
     * POST. The dialog is only shown after both were found, so they are filled before the button
     * can be pressed.
     */
    private String viewstate = "";
    private String eventvalid = "";
    
    @Override
    public void requestParamsFinish(String[] values) {
        // values[0] is the single value asked for by paramDesc.
        String chejia4 = values[0];
        // One client for all three requests, so cookies set by the form page and the captcha
        // request go out with the POST; it is final because the anonymous classes use it.
        final DefaultHttpClient httpClient = new DefaultHttpClient();
        try
        {
            HttpGet get = new HttpGet("http://www.hfjjzd.gov.cn/hfwebquery/Default.aspx");
            HttpResponse rsp = httpClient.execute(get);
            BufferedReader br = new BufferedReader(new InputStreamReader(rsp.getEntity().getContent(),"UTF-8"));
            String result = "";
            String line = null;
            while((line = br.readLine())!=null)
            {
                result = result + line + "\n";
            }
            // ASP.NET form state is needed for the later postback
            int index = result.indexOf("id=\"__VIEWSTATE\" value=\"");
            // A missing marker, or one found at position 0, takes the else branch and reports
            // -10001.
            if(index>0)
            {
                // 24 is the length of the searched marker, so the substring starts at the value
                // itself; splitting on the double quote keeps everything up to the closing quote.
                this.viewstate = result.substring(index+24).split("\"")[0];
                index = result.indexOf("id=\"__EVENTVALIDATION\" value=\"");
                if(index>0)
                {
                    // Same extraction, with 30 as the length of the event-validation marker.
                    this.eventvalid = result.substring(index+30).split("\"")[0];
                    // The captcha is fetched on the same client with the form page as Referer, so
                    // the session cookies go along with it.
                    HttpGet get2 = new HttpGet("http://www.hfjjzd.gov.cn/hfwebquery/VerifyCode.aspx?");
                    get2.setHeader("Referer","http://www.hfjjzd.gov.cn/hfwebquery/Default.aspx");
                    HttpResponse rsp2 = httpClient.execute(get2);
                    byte[] content = convertInputStreamToByteArray(rsp2.getEntity().getContent());
                    Bitmap bmp = BitmapFactory.decodeByteArray(content, 0, content.length);
                    // A null bitmap means the bytes did not decode as an image, for example an
                    // empty body; the method then reports -10006 and shows no dialog.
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
                    // Fixed 200 by 50 size for the captcha image, which FIT_XY stretches to fill.
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(200, 50);
                    p.gravity = Gravity.CENTER;
                    table.addView(v, p);
                    final EditText t = new EditText(ctx);
                    table.addView(t, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // show() returns at once; the query runs only from the button's click, and
                    // cancelling goes to the inherited cancelled listener.
                    new AlertDialog.Builder(ctx)
                    .setTitle("请输入下图中的验证码")
                    .setView(table)
                    .setNegativeButton("确定",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This Handler is bound to the thread running onClick, and the query
                            // starts one second after the click.
                            new Handler().postDelayed(new Runnable(){

                                @Override
                                public void run() {
                                    HttpPost post = new HttpPost("http://www.hfjjzd.gov.cn/hfwebquery/Default.aspx");
                                    try {
                                        // The body is percent-encoded by hand in the format
                                        // string, so literal percent signs are doubled as %% for
                                        // String.format. The two saved ASP.NET values and the
                                        // plate are URL-encoded, the plate as UTF-8.
                                        post.setEntity(new StringEntity(
                                                String.format("__EVENTTARGET=&__EVENTARGUMENT=&__VIEWSTATE=%s&__EVENTVALIDATION=%s&ctl00%%24ContentPlaceHolder1%%24ddrhpzl=02&ctl00%%24ContentPlaceHolder1%%24txthphm=%s&ctl00%%24ContentPlaceHolder1%%24butSearch=%%E6%%9F%%A5++%%E8%%AF%%A2&ctl00%%24ContentPlaceHolder1%%24txtclsbdh=%s&ctl00%%24ContentPlaceHolder1%%24txtcode=%s",
                                                        URLEncoder.encode(viewstate),
                                                        URLEncoder.encode(eventvalid),
                                                        URLEncoder.encode(chepai,"UTF-8"),
                                                        chejia4,
                                                        t.getText().toString()
                                                        )));
                                        post.setHeader("Content-Type", "application/x-www-form-urlencoded");
                                        post.setHeader("Referer","http://www.hfjjzd.gov.cn/hfwebquery/Default.aspx");
                                        HttpResponse rsp = httpClient.execute(post);
                                        String result = "";
                                        BufferedReader br = new BufferedReader(new InputStreamReader(rsp.getEntity().getContent(),"UTF-8"));
                                        String line = null;
                                        while((line = br.readLine())!=null)
                                        {
                                            result = result + line + "\n";
                                        }
                                        processResult(result);
                                    } catch (UnsupportedEncodingException e) {
                                        // Errors during the POST report -10003, -10004 or -10005
                                        // with empty text; ClientProtocolException is caught
                                        // before IOException, which it extends.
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
                }
                else
                {
                    callback.onComplete(-10002, "");
                }
            }
            else
            {
                callback.onComplete(-10001,"");
            }
        }
        catch (ClientProtocolException e1){
            // Same codes as the two missing-marker cases: -10001 for a protocol error and -10002
            // for any other I/O error on the first two requests.
            this.callback.onComplete(-10001, "");
        } catch (IOException e2) {
            this.callback.onComplete(-10002, "");
        }
    }
    /**
     * Decides the outcome from the POST reply: an alert script before the html tag wins, otherwise
     * the result grid is parsed, otherwise zero records are reported.
     */
    private void processResult(String result) {
        // Only text before the first "<html " is searched for the alert, so an alert inside the
        // page body is ignored; without that tag the whole reply is searched.
        String head = result.split("<html ")[0];
        int index = head.indexOf(">alert('");
        if(index>0)
        {
            // 8 is the length of >alert(' ; the message runs to the next single quote and is
            // reported with -10031 and a ret: prefix.
            this.callback.onComplete(-10031, "ret:" + head.substring(index + 8).split("'")[0]);
        }
        else
        {
            index = result.indexOf("ctl00_ContentPlaceHolder1_GridView1");
            if(index>0)
            {
                // The grid is cut at its first </div> and split on <table. Piece 0 is the text
                // before the first such tag, so each later piece is one record: three pieces give
                // rows.length 3 and a count of 2.
                String[] rows = result.substring(index).split("</div>")[0].split("<table");
                String retvalue = "";
                for(int i=1;i<rows.length;i++)
                {
                    String[] cols = rows[i].split("<td");
                    // Cells 6, 10 and 12 are read. A cell's text lies between the first ">" and
                    // "</td", with &nbsp; removed.
                    String shijian = cols[6].split("</td")[0].split(">")[1].replace("&nbsp;", "").trim();
                    String didian = cols[10].split("</td")[0].split(">")[1].replace("&nbsp;", "").trim();
                    String code = cols[12].split("</td")[0].split(">")[1].replace("&nbsp;", "").trim();
                    // Each record adds three labelled lines followed by a blank line.
                    retvalue+=String.format("shijian:%s\ndidian:%s\ncode:%s\n\n",shijian,didian,code);
                }
                this.callback.onComplete(rows.length-1, retvalue);
            }
            else
            {
                // No alert and no grid: reported as zero records with empty text.
                this.callback.onComplete(0, "");
            }
        }
        
    }
    @Override
    public boolean match(String chepai) {
        // Claims only plates whose first two characters are 皖A.
        return chepai.startsWith("皖A");
    }

    @Override
    public String[] paramDesc() {
        // One prompt, so requestParamsFinish reads just values[0].
        String[] s = {"车辆识别代号后六位"};
        return s;
    }

    
}
