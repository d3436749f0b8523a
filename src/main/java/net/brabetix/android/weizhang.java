/*
 * Runs a single-screen lookup of traffic violations for a seven-character plate, gating searches
 * behind a points balance or a stored unlock flag. A search starts in doSearch, which locks the
 * input and, depending on how CityManager rates the plate's city, reports an unsupported city,
 * asks for extra parameters, or asks the server in mode 1 whether the query may run. Queries go
 * through City.doQuery and return to onComplete, which reports the outcome to the server, renders
 * the reply and unlocks the input. A reply beginning "ret:more" makes processMore open a numbered
 * dialog whose answer is sent back in mode 3 and again ends in onComplete. Plate, unlock flags and
 * per-plate parameters persist in one SharedPreferences file.
 */
package net.brabetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.waps.AdView;
import com.waps.AppConnect;
import com.waps.UpdatePointsNotifier;

import java.io.IOException;
import java.net.URLEncoder;

import net.daltevel.sdk.Base64;
import net.daltevel.sdk.HttpConnection;
import net.daltevel.sdk.SdkUtils;

public class weizhang extends Activity implements OnQueryComplete {
	
	/**
	 * Search states returned by getStatusFromChePai; doSearch switches on them to pick one of
	 * three request paths.
	 */
	private static final int IMPLEMENTATING = 2;
	private static final int IMPLEMENTATED = 3;
	private static final int NO_IMPLEMETATION = 1;
	protected static final int POINTS_SINGLE_DAY = 2;
	public static final String PREFS_NAME = "WeiZhangPrefsFile";
	public static final String UrlBase = "http://wzcx.example/appstore/wzcx.php?";
	/**
	 * Request id taken from a "more" reply and sent back with the mode 3 answer so the server can
	 * match it.
	 */
	protected String rid = "";
	/**
	 * Dialog id from the last "more" reply; it indexes MORE_LAYOUTS and MORE_FIELDS, so it must
	 * stay within 1..5.
	 */
	protected int dialogid = 0;
	/**
	 * Root view holding the main layout; the progress view is stacked on top of it while a request
	 * runs.
	 */
	private FrameLayout frame;
	/**
	 * Inflated once in onCreate and added or removed by lockinput, unlockinput and onComplete, so
	 * it is attached at most once per lock.
	 */
	private View progress;
	
	@Override
	 public void onResume() {
	 super.onResume();
	 //统计时长
	 MobclickAgent.onResume(this);
	}
	@Override
	 public void onPause() {
	super.onPause();
	   MobclickAgent.onPause(this);
	}

	/**
	 * Returns the package's versionName, or an empty string when it is null, empty or the lookup
	 * throws.
	 */
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
		}
		return versionName;
	}

	/**
	 * Undoes lockinput; call it only while progress is attached, as every path out of a locked
	 * search does.
	 */
	protected void unlockinput() {
		EditText text = (EditText)findViewById(R.id.edt_chepai);
		Button me = (Button)findViewById(R.id.btnsearch);
		me.setEnabled(true);
		text.setEnabled(true);
		frame.removeView(progress);
	}	
	
	/**
	 * Receives the reply to onComplete's outcome report; what 2 is only logged and nothing else
	 * reacts.
	 */
	private Handler reporthandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {		
			case 1:
				break;	            
	        case 2:	        	
				Log.d("myown", "body" + msg.obj);
				break;				 
			}
		}
    };

	/**
	 * Table of parameter rows built by City.updateParams; the help-me dialog reads column 1 of
	 * each row as the entered value.
	 */
	private TableLayout paramTable = null; 
    /**
     * Handles the mode 1 permission reply; handlers in this class treat what 1 as a network
     * failure and what 2 as a reply whose obj is the body string.
     */
    private Handler mode1handler =  new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {		
			case 1:
				unlockinput();
				onComplete(-1, "ret:网络错误");
				break;	            
	        case 2:
	        	String body = (String) msg.obj;
				Log.d("myown", "srver say:" + body);
				
				body = body.trim();
	        	// "no" means points are needed, "ok" unlocks for good, other text is shown as a
	        	// message and input is released, and an empty body lets the query run.
	        	if(body.equals("no")) {
	        		unlockinput();
	        		showGetPoint();
	        	}else if(body.trim().equals("ok")) {
	        		// Stores the unlock before querying so later searches skip the mode 1 request.
	        		saveInfoPref();
	        		doQuery();
	        	} else if (body.trim().length() > 0){
	        		unlockinput();
	        		new AlertDialog.Builder(weizhang.this).setIcon(R.drawable.icon)
					.setMessage(body.trim())
					.setTitle("信息")
					.create().show();
	        	}else {
	        		doQuery();
				}
				break;			
			}
		}
    };
    
    /**
     * Reply to the help-me request; whatever arrives, onComplete(-2) shows the "coming soon" toast
     * and unlocks the input.
     */
    protected Handler helpmehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onComplete(-2, "");
		}
    };
    
    /**
     * Reply to the unsupported-city report; onComplete(-3) shows the unsupported toast and
     * unlocks.
     */
    private Handler unsupportedhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onComplete(-3, "");
		}
    };
    
    /**
     * Once the server has received the mode 4 unlock report, marks it as delivered so onCreate
     * stops resending it.
     */
    private Handler mode4handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
 		   SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		   SharedPreferences.Editor editor = settings.edit();
		   editor.putBoolean("unlockinformed", true);
		   // Commit the edits!
		   editor.commit();
		}
    };
    
	/**
	 * Mirrors the "unlocked" preference; when true doSearch runs the query without asking the
	 * server.
	 */
	private boolean unlocked = false;
	
	/**
	 * Offers a permanent unlock for 300 points or a single query for 10, reading the balance once
	 * before the dialog opens.
	 */
	protected void showGetPoint() {
		// Fetched before the buttons exist, so each choice compares against this snapshot, not a
		// fresh balance.
		final int total = getJiFenTotal();
 		new AlertDialog.Builder(this)
		.setTitle("需要积分支持")
		.setMessage("您觉得这个软件有用吗？请通过积分支持本软件，" +
				"积分的获取是免费的，您可以选择查询一次扣除10个积分或者一次性扣除300个积分永久解锁两种方式，" +
				"您的选择是？")
		.setPositiveButton("300个积分永久解锁", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int whichButton) {			
				// A permanent unlock saves the flag, reports it in mode 4 and then, through
				// showSucc, runs the query.
				if (total >= 300) {
					if(spendJiFen(300)) {
						
						saveInfoPref();
						doInfo();
						showSucc("积分扣取成功，点击确定继续您的查询.");
						
					} else {
						showSpendFail("很抱歉，扣取积分失败，请重试!");
					}					
				} else {
					showSpendFail(String.format("很抱歉，您的积分(%d)不足，请先免费获取更多积分", total));
				}
			}
		})
		.setNegativeButton("10个积分查询一次", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int sumthin) {
				// Spending 10 points only affects this search; nothing is stored, so the next
				// search asks the server again.
				if (total >= 10) {
					if(spendJiFen(10)) {		
						showSucc("积分扣取成功，点击确定继续您的查询.");
					} else {
						showSpendFail("很抱歉，扣取积分失败，请重试!");
					}
				} else {
					showSpendFail(String.format("很抱歉，您的积分(%d)不足，请先免费获取更多积分", total));
				}
			}

		})
		.setNeutralButton("免费获取积分", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int sumthin) {
				showJiFenWall();
			}

		})
		.setIcon(R.drawable.icon)
		.create()
		.show();
	}
	
	/**
	 * Reports the unlock with the device IMEI in mode 4; mode4handler records that the report went
	 * out.
	 */
	protected void doInfo() {
		String url = UrlBase+"mode=4&imei=" + SdkUtils.getIMEI(this);
		new HttpConnection(this, mode4handler).get(url);
	}

	/**
	 * Sets unlockinformed to false so that, if the mode 4 report never arrives, onCreate retries
	 * it on the next start.
	 */
	protected void saveInfoPref() {
		 unlocked = true;
		   
		   SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		   SharedPreferences.Editor editor = settings.edit();
		   editor.putBoolean("unlocked", true);
		   editor.putBoolean("unlockinformed", false);
		   // Commit the edits!
		   editor.commit();
	}

	/**
	 * The only button continues straight into doQuery.
	 */
	protected void showSucc(String string) {
		new AlertDialog.Builder(this)
		.setTitle("积分成功扣除")
		.setMessage(string)
		.setPositiveButton("继续查询", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface arg0, int arg1) {				
				doQuery();
			}
		})
		.setIcon(R.drawable.icon)
		.create()
		.show();
	}
	
	protected void showSpendFail(String string) {
 		new AlertDialog.Builder(this)
		.setTitle("积分扣取失败")
		.setMessage(string)
		.setPositiveButton("确定", null)
		.setIcon(R.drawable.icon)
		.setNeutralButton("免费获取积分", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface arg0, int arg1) {
				showJiFenWall();
			}
		})
		.create()
		.show();
	}
	
	/**
	 * Opens the points offer wall where free points are earned.
	 */
	void showJiFenWall() {
		AppConnect.getInstance(this).showOffers(this);
	}

	/**
	 * Shared result slot for both blocking points calls; -1 means the points service reported a
	 * failure.
	 */
	int totalPoints = 0;
	
	/**
	 * Blocks the calling thread until the points service answers, then returns the balance or -1.
	 */
	int getJiFenTotal(){
		UpdatePointsNotifier cb = new UpdatePointsNotifier() {
			@Override
			public void getUpdatePoints(String currencyName, int points) {
				totalPoints = points;				
				// Here this is the callback object itself, the same monitor the caller waits on.
				synchronized (this) {  
					notify();
				}
			}
	 
			@Override
			public void getUpdatePointsFailed(String error) {
				totalPoints = -1;
				synchronized (this) {  
					notify();
				}
			}
		};	
		AppConnect.getInstance(this).getPoints(cb);	
		try {
			// Waits on the callback so the method can return the balance synchronously.
			synchronized (cb) {
				cb.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return totalPoints;
	}
	
	/**
	 * Spends amount points and blocks like getJiFenTotal; true when the service answered with a
	 * balance, false after a failure.
	 */
	boolean spendJiFen(int amount) {				
		UpdatePointsNotifier cb = new UpdatePointsNotifier() {
			@Override
			public void getUpdatePoints(String currencyName, int points) {
				totalPoints = points;				
				synchronized (this) {  
					notify();
				}
			}
	 
			@Override
			public void getUpdatePointsFailed(String error) {
				totalPoints = -1;
				synchronized (this) {  
					notify();
				}
			}
		};	
		AppConnect.getInstance(this).spendPoints(amount, cb);		
		
		try {
			synchronized (cb) {
				cb.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return totalPoints >= 0;
	}
	
    /**
     * Runs the query through the plate's City, which reports back through onComplete; an unknown
     * plate does nothing and leaves the input as it is.
     */
    protected void doQuery() {
    	EditText text = (EditText)findViewById(R.id.edt_chepai);
    	String chepai = text.getText().toString();
    	City city = CityManager.getCity(chepai);
    	if (city != null) {
    		city.doQuery(weizhang.this, chepai, weizhang.this);
    	}
    }
    
    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		// Builds the frame, restores the last plate, wires the search triggers, resends a pending
		// unlock report and starts the ad view.
		super.onCreate(icicle);    
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		AppConnect.getInstance(this);
		frame = new FrameLayout(this);		
		LayoutInflater factory = LayoutInflater.from(this);
		final View mainView = factory.inflate(R.layout.main,null);
		frame.addView(mainView);
		progress = factory.inflate(R.layout.progress, null);
		// The frame is the content view so progress can later be laid over mainView.
		setContentView(frame);		
		
		Button searchButton = (Button) findViewById(R.id.btnsearch);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager in = 
					(InputMethodManager) getSystemService(
							INPUT_METHOD_SERVICE);
						in.hideSoftInputFromWindow(
								v.getApplicationWindowToken(), 
								InputMethodManager.HIDE_NOT_ALWAYS);
	
					doSearch();
			}
		});
		
		// The last searched plate is restored; a fresh install shows the default_chepai string.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		String chepai = settings.getString("chepai", getString(R.string.default_chepai));
		
		EditText text = (EditText)findViewById(R.id.edt_chepai);
		text.setText(chepai);
		text.setSingleLine();
		text.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager in = 
						(InputMethodManager) getSystemService(
								INPUT_METHOD_SERVICE);
					in.hideSoftInputFromWindow(
							v.getApplicationWindowToken(), 
							InputMethodManager.HIDE_NOT_ALWAYS);
	
					doSearch();
				}
				return false;
			}
		
		});

   		TextView retView = (TextView)findViewById(R.id.retview);   		
   		retView.setText(Html.fromHtml(getString(R.string.help)));
		
		unlocked = settings.getBoolean("unlocked", false);
		if (unlocked) {
			Log.d("myown", "unlocked!!");
		}
		
		// Defaults to true, so only a saved unlock whose mode 4 report has not been acknowledged
		// triggers doInfo.
		boolean unlockinformed = settings.getBoolean("unlockinformed", true);
		if (!unlockinformed) {
			doInfo();
		}
		
		LinearLayout container = (LinearLayout)this.findViewById(R.id.AdLinearLayout);  
        AdView adView =  new  AdView( this , container);
        adView.DisplayAd(20);
	}    
	
    /**
     * Validates, saves and locks, then dispatches on the plate's city status.
     */
    protected void doSearch() {
    	EditText text = (EditText)findViewById(R.id.edt_chepai);
		// Length is counted in chars, so the seven-char form like 晋A12345 passes and any other
		// length only gets a toast.
		if (text.getText().toString().length() != 7) {
			Toast.makeText(this, "车牌号码应该为七位，比如：晋A12345，请重新输入", 
        	Toast.LENGTH_LONG).show();
		} else {	
			// Upper-cased before saving so the stored plate and the per-plate preference keys use
			// one form.
			text.setText(text.getText().toString().toUpperCase());
			
   		   SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
   		   SharedPreferences.Editor editor = settings.edit();
   		   editor.putString("chepai", text.getText().toString());
   		   editor.commit();
			
			// Locked before any request; every branch below must end in unlockinput or onComplete
			// to release it.
			lockinput();
   		  
			String chepai = text.getText().toString();
			
			String url = UrlBase + "chepai=" + URLEncoder.encode(chepai);
			int status = getStatusFromChePai(chepai); 
			switch (status) {
			case NO_IMPLEMETATION:
				url += "&result=-3";
				new HttpConnection(this, unsupportedhandler).get(url);
				break;
			case IMPLEMENTATING:
				showHelpMeDialog(chepai);
				break;
			case IMPLEMENTATED:
				if (unlocked) {
					doQuery();
				} else {
					// useok=1 goes with the mode 1 request that mode1handler answers with "ok",
					// "no" or a message.
					url += "&mode=1&useok=1";
					new HttpConnection(this, mode1handler).get(url);
				}				
				break;
			}		
		}
	}
	
	/**
	 * Disables the field and button and overlays the progress view until the request finishes.
	 */
	private void lockinput() {
		EditText text = (EditText)findViewById(R.id.edt_chepai);
		Button me = (Button)findViewById(R.id.btnsearch);
		me.setEnabled(false);
		frame.addView(progress);
		text.setEnabled(false);
	}

	/**
	 * Collects the extra parameters a partly supported city needs, sends them with result=-2, and
	 * unlocks when cancelled or when there is nothing to ask.
	 */
	private void showHelpMeDialog(final String pai) {	
		String[] descs = getParamsDesc(pai);
		if (descs != null && descs.length > 0) {		
			AlertDialog.Builder build =  new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle("请输入以下信息：")
			.setNegativeButton("确定", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface arg0, int arg1) {
					String url = UrlBase + "chepai=" + URLEncoder.encode(pai) + "&result=-2";					
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	  		     	SharedPreferences.Editor editor = settings.edit();
					// Row i's value goes out as p(i+1) and is stored under plate+"p"+i, the key
					// onComplete reads back.
					for (int i = 0; i < paramTable.getChildCount(); i++) { 
						String paramValue = ((EditText)((TableRow)paramTable.getChildAt(i)).getChildAt(1)).getText().toString();
					    url += "&p" + (i + 1) + "=" + URLEncoder.encode(paramValue);
					    editor.putString(pai + "p" + i, paramValue);
					}
					editor.commit();
		  		   	new HttpConnection(weizhang.this, helpmehandler).get(url);
				}});
			
			// Adds the parameter rows to the builder and keeps the table so the OK handler can
			// read it.
			paramTable = City.updateParams(this, pai, build, descs);
     		// Backing out is the only way out besides OK, so it must unlock input itself.
     		build.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					unlockinput();
				}
			});
     		build.create()
	  		 .show();
		} else {
			unlockinput();
		}
	}

	private String[] getParamsDesc(final String pai) {
   		return CityManager.getParamDesc(pai);
	}

	/**
	 * Finished wins over finishing; a plate that is neither counts as unsupported.
	 */
	private int getStatusFromChePai(String chepai) {
		return CityManager.isFinished(chepai) ? IMPLEMENTATED : (
				CityManager.isFinishing(chepai) ? IMPLEMENTATING : 
					NO_IMPLEMETATION);
	}    
    
    /**
     * A "ret:" reply is a message, or after "ret:" and spaces "more" asks for extra data; any
     * other reply is the record list.
     */
    protected void processCommonResult(String result) {
    	
    	if (result.startsWith("ret:")) {
			if (result.substring(4).trim().startsWith("more")) {
				processMore(result);				
	    	} else {
	    		showToast(result.substring(4));
	    		TextView retView = (TextView)findViewById(R.id.retview);
	    		retView.setText(Html.fromHtml(result.substring(4)));
	    	}		
		} else {
			processResult(result);
		}		
	}

	private void showToast(String substring) {
		Toast t = Toast.makeText(this, substring, Toast.LENGTH_LONG);
		t.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 70);
		t.show();
	}

	/**
	 * Renders records split by blank lines into HTML; e.g.
	 * "shijian:t1\ncode:c1\n\nshijian:t2\ncode:c2" gives a toast of 2 and two blue times each
	 * followed by its code.
	 */
	private void processResult(String result) {
		String s = result.trim();
		if (s.length() > 0) {
			String[] results = s.trim().split("\n\n");
			showToast("共查到您有" + results.length + "次违章");
			String ret = "";						
			for (int i = 0; i < results.length; i++) {
				String[] cols = results[i].split("\n");
				for (int j = 0; j < cols.length; j ++) {
					// Only the text after the first colon is shown, so values may contain colons.
					if (cols[j].split(":")[0].equals("shijian")) {
						ret += "<font color=\"#0000FF\">" + cols[j].substring(cols[j].indexOf(":") + 1) + "</font>：";
					} else if (cols[j].split(":")[0].equals("code")) {
						ret += "&nbsp;&nbsp;&nbsp;" + cols[j].substring(cols[j].indexOf(":") + 1) + "<p/>";
					} else {
						ret += cols[j].substring(cols[j].indexOf(":") + 1);
					}
				}
			}			
			TextView retView = (TextView)findViewById(R.id.retview);
			retView.setText(Html.fromHtml(ret));
		} else {
			showToast("就我们所知的:什么违章都没有");
		}
	}
	
	/**
	 * Base64 image carried by a "more" reply; onPrepareDialog turns it into the picture shown in
	 * dialogs 4 and 5.
	 */
	private String code;
	private ImageView codeimgview;	

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        // Only layouts 4 and 5 hold the code image, so only they decode code.
        if(id == 4 || id == 5) {                
        	try {
    			byte[] bitmapArray;    			
    			bitmapArray = Base64.decode(code);
    			Bitmap bmp = BitmapFactory.decodeByteArray(bitmapArray, 0,  
		                 bitmapArray.length);  
    			this.codeimgview.setImageBitmap(bmp);
    		} catch (IOException e) {
    			e.printStackTrace();
    		}  
        }
    }
		
	// the dialogs the app's server asks more data in, by dialogid, and the fields sent as p1, p2
	private static final int[] MORE_LAYOUTS = {0, R.layout.more_chejia6_layout, R.layout.more_fadongji_layout,
		R.layout.more_shibiema_layout, R.layout.more_code_layout, R.layout.more_chejia4_code_layout};
	private static final int[][] MORE_FIELDS = {{}, {R.id.chejia6_chejia6}, {R.id.fadongji_fadongji},
		{R.id.shibiema_shibiema}, {R.id.code_code}, {R.id.code_chejia4, R.id.code_code}};

	/**
	 * Answer to a mode 3 request; success passes the record count and body on, anything else
	 * reports -1.
	 */
	private Handler morehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				String body = (String) msg.obj;
				// Counts records by the "shijian:" marker: a body holding it twice splits into
				// three parts, giving 2.
				onComplete(body.split("shijian:").length - 1, body);
			} else {
				onComplete(-1, "");
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Called once per id until removeDialog, so a removed dialog is built fresh on the next
		// showDialog.
		final View view = LayoutInflater.from(this).inflate(MORE_LAYOUTS[id], null);
		codeimgview = (ImageView) view.findViewById(R.id.code_code_img);
		// made anew for each request, so codeimgview is always the picture of the dialog shown
		final DialogInterface.OnClickListener remove = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				// Removing on both buttons forces onCreateDialog to run again next time,
				// refreshing codeimgview.
				removeDialog(id);
			}
		};
		return new AlertDialog.Builder(this).setIcon(R.drawable.icon)
		.setTitle(R.string.needmore)
		.setView(view)
		.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				remove.onClick(dlg, which);
				// Field i of the dialog goes out as p(i+1), in MORE_FIELDS order, with the rid
				// from processMore.
				String url = UrlBase + "mode=3&rid=" + rid;
				for (int i = 0; i < MORE_FIELDS[id].length; i++) {
					String value = ((EditText) view.findViewById(MORE_FIELDS[id][i])).getText().toString();
					url += "&p" + (i + 1) + "=" + URLEncoder.encode(value);
				}
				lockinput();
				new HttpConnection(weizhang.this, morehandler).get(url);
			}
		})
		.setNegativeButton(R.string.alert_dialog_cancel, remove)
		.create();
	}

	/**
	 * Reads key:value lines from the second blank-line-separated block, storing rid, dialogid and
	 * code, then opens the matching dialog.
	 */
	private void processMore(String result) {		
		String[] rows = result.split("\n\n");
		// The reply needs at least two blocks; the first block is not read.
		String[] descrows = rows[1].split("\n");
		for (int i = 0; i < descrows.length; i++) {
			// Only the text between the first and second colon is kept as the value.
			String[] keyvalue = descrows[i].split(":");
			String key = keyvalue[0];
	    	String value = keyvalue[1];
	    	
	    	if(key.equals("rid")) {
	    		rid = value;
	    	} else if(key.equals("dialogid")) {
	    		dialogid = Integer.parseInt(value);
	    	} else if(key.equals("code")) {
	    		code = value;
	    	}
		}
		showDialog(dialogid);
	}

	/**
	 * Shared end of every search: reports the outcome unless the city is unsupported or pending,
	 * shows the result, and unlocks input.
	 */
	@Override
	public void onComplete(int result, String detail) {
		EditText text = (EditText)findViewById(R.id.edt_chepai);
		// The report carries the plate, the numeric result and up to three parameters saved for
		// this plate, empty when none were saved.
		String url = UrlBase + "chepai=" + URLEncoder.encode(text.getText().toString()) + "&result=" + result;
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		for(int i = 0; i < 3; i++) {
			String savedValue = settings.getString(text.getText().toString() + "p" + i, "");
		    url += "&p" + (i + 1) + "=" + URLEncoder.encode(savedValue);
		}
		
		// -2 and -3 only show a toast and unlock; their reports were already sent by doSearch or
		// the help-me dialog.
		if (result <= -2 && result >= -3) {
						
			if (result == -3) {
 				Toast.makeText(this, "您所在的城市目前还不被支持，请关注后续升级版本。", 
        	    	       Toast.LENGTH_LONG).show();
 				unlockinput();
 				return;
			} else if (result == -2) {
 				Toast.makeText(this, "您所在的城市将很快被支持，请关注后续升级版本。", 
        	    	       Toast.LENGTH_LONG).show();
 				unlockinput();
 				return;
			}
		} else {
			Log.d("myown", url);
			new HttpConnection(this, reporthandler).get(url);
		}
				
		// Text is shown in preference to the code; with no text, 0 means a clean record and any
		// other code an error.
		if (detail != null && detail.length() > 0) {			
			processCommonResult(detail);
		} else if (result == 0){
			Toast.makeText(this, "恭喜您，暂时没有任何违章记录", 
   	    	       Toast.LENGTH_LONG).show();    			
		}else {					
			String hint = "对不起，出错了，错误代码：" + result;
			if (result > -2 || result < -3) {
				hint += "，请稍后重试！";
			}
			Toast.makeText(this, hint, 
 	    	       Toast.LENGTH_LONG).show();
		}
		  
		// Same release as unlockinput, done here so every completed search frees the input.
		Button me = (Button)findViewById(R.id.btnsearch);
		me.setEnabled(true);
		text.setEnabled(true);
		frame.removeView(progress);
	}
	
	/**
	 * Releases the points service connection before the activity finishes.
	 */
	@Override
	public void onBackPressed() {		
		super.onBackPressed();
		AppConnect.getInstance(this).finalize();
		finish();
	}
}
