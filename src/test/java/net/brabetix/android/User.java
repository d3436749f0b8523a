package net.brabetix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;

/** Drives the app as a person does, against the stand-in of stubs/server. */
public class User {
	public final ActivityController<weizhang> controller;
	public final weizhang app;
	/**
	 * Index into the shown-toast list; toasts() moves it forward so each call returns only toasts
	 * it has not returned before.
	 */
	private int toastsSeen = 0;

	public User() throws Exception {
		// Integer.getInteger gives null when -DsocksProxyPort is missing, and unboxing that for
		// ensure throws NullPointerException, so the property is required.
		StandIn.ensure(Integer.getInteger("socksProxyPort"));
		// as the platform's decoder, which gives null for what is not a picture
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// setup() takes the activity from create through resume, so its views exist when the
		// constructor returns.
		controller = Robolectric.buildActivity(weizhang.class).setup();
		app = controller.get();
	}

	/** Types the plate and taps 查询, then waits until the app waits for the person again. */
	public void search(String plate) {
		((EditText) app.findViewById(R.id.edt_chepai)).setText(plate);
		// performClick runs the listener at once; settle then lets the requests and the messages
		// they post finish.
		app.findViewById(R.id.btnsearch).performClick();
		settle();
	}

	/** Types the plate and starts the city's query as the app does once the points check is passed. */
	public void query(String plate) {
		((EditText) app.findViewById(R.id.edt_chepai)).setText(plate);
		// doQuery is called directly, so the points dialogs that the button leads to never open.
		app.doQuery();
		settle();
	}

	/** Answers the dialogs as they open: "button" or "button=value,value", ";" between them. */
	public void answers(String answers) throws Exception {
		// With "确定=1102;确定=?", the first part answers the dialog open now and the second the
		// dialog that opens after it.
		for (String a : answers.split(";")) {
			answer(a);
		}
	}

	/** Answers the open dialog: "button" or "button=value,value". */
	public void answer(String answer) throws Exception {
		String[] parts = answer.split("=", 2);
		// "确定" gives no values; "确定=0133,?" gives 0133 and ? as two values.
		answer(parts[0], parts.length > 1 ? parts[1].split(",") : new String[0]);
	}

	/** Fills the open dialog's fields with the values ("?" stands for the captcha's code) and taps the button. */
	public void answer(String button, String... values) throws Exception {
		// A dialog must be open when this is called.
		AlertDialog dialog = dialog();
		List<View> fields = views(shadowOf(dialog).getView());
		int next = 0;
		// Values go to the EditTexts in view order; extra values are dropped and fields left
		// without a value keep their text.
		for (View v : fields) {
			if (v instanceof EditText && next < values.length) {
				((EditText) v).setText(values[next].equals("?") ? standIn("captcha") : values[next]);
				next++;
			}
		}
		// Only the first button whose text matches exactly is tapped, then the method returns.
		for (Button b : buttons(dialog)) {
			if (b.getText().toString().equals(button)) {
				b.performClick();
				settle();
				return;
			}
		}
		// The message lists the dialog, so a wrong button text shows what was offered.
		throw new AssertionError("no button " + button + " in " + describe(dialog));
	}

	/** The dialog now open, or null. */
	public AlertDialog dialog() {
		// Newest first, so a dialog opened over another wins; the list also keeps dialogs already
		// closed, hence the isShowing test, and a showing dialog that is not an AlertDialog makes
		// the cast throw.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	public boolean inputEnabled() {
		// Both the button and the plate field must be enabled.
		return app.findViewById(R.id.btnsearch).isEnabled() && app.findViewById(R.id.edt_chepai).isEnabled();
	}

	public String result() {
		return ((TextView) app.findViewById(R.id.retview)).getText().toString();
	}

	/** The toasts shown since the last call. */
	public List<String> toasts() {
		List<Toast> all = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		List<String> texts = new ArrayList<>();
		for (; toastsSeen < all.size(); toastsSeen++) {
			// The text is read by reflection from the shadow's field named text; a toast whose
			// text is null shows as "null".
			texts.add(String.valueOf(ReflectionHelpers.<String>getField(shadowOf(all.get(toastsSeen)), "text")));
		}
		return texts;
	}

	/** The title, message, fields and buttons of a dialog, one text. */
	public static String describe(AlertDialog dialog) {
		ShadowAlertDialog shadow = shadowOf(dialog);
		// Builds, for example, "[积分扣取失败] 很抱歉，… <确定> <免费获取积分>": title in brackets, message, field
		// texts in brackets, other texts plain, pictures as (picture) or (no picture), buttons in
		// angle brackets.
		StringBuilder b = new StringBuilder("[" + shadow.getTitle() + "]");
		if (shadow.getMessage() != null) {
			b.append(" ").append(shadow.getMessage());
		}
		for (View v : views(shadow.getView())) {
			if (v instanceof EditText) {
				b.append(" [").append(((EditText) v).getText()).append("]");
			} else if (v instanceof TextView) {
				b.append(" ").append(((TextView) v).getText());
			} else if (v instanceof ImageView) {
				// A missing drawable means the picture did not decode, which the constructor's
				// setting makes visible here.
				b.append(((ImageView) v).getDrawable() != null ? " (picture)" : " (no picture)");
			}
		}
		for (Button button : buttons(dialog)) {
			b.append(" <").append(button.getText()).append(">");
		}
		return b.toString();
	}

	/** Asks the stand-in's own host: "captcha", "log", or "mode?host=…&mode=…". */
	public static String standIn(String what) throws Exception {
		try (InputStream in = new URL("http://standin/" + what).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the app until it waits for the person: a dialog open, or the input usable, and nothing pending. */
	public void settle() {
		// Each round idles the looper for 200 ms of looper time, then sleeps 20 ms of real time so
		// request threads can run. A round is quiet when a dialog shows or the input is usable, no
		// thread is inside HttpConnection, and the main looper has nothing due or scheduled. Five
		// quiet rounds in a row end it, which covers the gap after a request thread has finished
		// reading but before its message is posted; any busy round restarts the count. After 20 s
		// of real time it returns with whatever state it reached, and the assertions judge that.
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (quiet < 5 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			boolean waiting = (dialog() != null || inputEnabled()) && !requesting() && shadowOf(Looper.getMainLooper()).isIdle()
					&& shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().equals(Duration.ZERO);
			quiet = waiting ? quiet + 1 : 0;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The dialog's buttons that show, in the order positive, negative, neutral. */
	private static List<Button> buttons(AlertDialog dialog) {
		List<Button> shown = new ArrayList<>();
		for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
			// getButton gives null for a button that was never set, and hidden buttons are left
			// out too.
			Button b = dialog.getButton(which);
			if (b != null && b.getVisibility() == View.VISIBLE) {
				shown.add(b);
			}
		}
		return shown;
	}

	private static boolean requesting() {
		// Every live thread's stack is searched; startsWith also matches HttpConnection$1, the
		// anonymous thread that runs the request, whose frames stay on its stack until it has
		// posted its message.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith("net.daltevel.sdk.HttpConnection")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Depth first, leaves only, in layout order; groups themselves are never listed, so this order
	 * is the order in which answer fills the fields.
	 */
	private static List<View> views(View root) {
		List<View> all = new ArrayList<>();
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				all.addAll(views(((ViewGroup) root).getChildAt(i)));
			}
		} else if (root != null) {
			all.add(root);
		}
		return all;
	}
}
