/*
 * Base class for a per-city plate query. doQuery stores the context, plate and result callback,
 * then passes paramDesc() to requestParams with the City itself as the receiver of the entered
 * values. When there are labels, requestParams shows a dialog built by updateParams, with fields
 * prefilled from SharedPreferences keys of the form plate + "p" + index. On confirm it saves the
 * uppercased values under the same keys and calls back one second later. Cancelling calls
 * unlockinput on ctx, so ctx must be a weizhang.
 */
package net.brabetix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class City implements OnRequestParamsFinish {
	protected Context ctx;
	protected OnQueryComplete callback;
	protected String chepai;
	/**
	 * Set by requestParams before the dialog shows and read by the confirm listener; it stays null
	 * until a dialog with labels has been built.
	 */
	private TableLayout paramsTable = null;

	// Dismissing a dialog of the query ends it, so the search input is usable again
	protected final DialogInterface.OnCancelListener cancelled = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			((weizhang) ctx).unlockinput();
		}
	};

	public abstract boolean match(String chepai);
	/**
	 * Labels for the extra values the user must enter; null makes requestParams skip the dialog.
	 */
	public abstract String[] paramDesc();

	// Asks the user for the extra parameters, saves them per plate and hands them to the callback
	protected void requestParams(Context ctx_in, final String chepai_in,
			final String[] descs, final OnRequestParamsFinish cb_in) {
		ctx = ctx_in;
		chepai = chepai_in;
		final OnRequestParamsFinish cb = cb_in;
		if (descs != null) {
			AlertDialog.Builder build = new AlertDialog.Builder(ctx)
					.setTitle("请输入以下信息：");

			build.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							final ArrayList<String> values = new ArrayList<String>();
							SharedPreferences settings = ctx
									.getSharedPreferences("WeiZhangPrefsFile",
											0);
							SharedPreferences.Editor editor = settings.edit();
							// Row i holds the label at child 0 and the EditText at child 1, as
							// updateParams built it. Saving under index i keeps each key matching
							// the one updateParams reads.
							for (int i = 0; i < paramsTable.getChildCount(); i++) {
								String v = (((EditText) ((TableRow) paramsTable
										.getChildAt(i)).getChildAt(1)).getText()
										.toString()).toUpperCase();
								values.add(v);
								editor.putString(chepai + "p" + i, v);
							}
							editor.commit();
							// The Handler is made on the thread that runs onClick, so the callback
							// runs there 1000 ms after confirm, not inside the click.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									cb.requestParamsFinish(values
											.toArray(new String[values.size()]));
								}
							}, 1000);
						}
					});
			// The table must be stored before the dialog is created, because the confirm listener
			// reads this field and not a local.
			paramsTable = updateParams(ctx, chepai_in, build, descs);

			build.setOnCancelListener(cancelled);
			build.create().show();
		} else {
			// No labels means no dialog, so the callback runs at once with null.
			cb_in.requestParamsFinish(null);
		}
	}

	/**
	 * Builds one label and text field row per description and sets the table as the builder's
	 * view. For plate "A1" and two labels, rows read keys "A1p0" and "A1p1", and an empty string
	 * fills any key never saved.
	 */
	public static TableLayout updateParams(Context ctx, String chepai,
			AlertDialog.Builder builder_in, String[] descs) {
		TableLayout paramTable = new TableLayout(ctx);
		paramTable.setColumnStretchable(1, true);

		SharedPreferences settings = ctx.getSharedPreferences(
				"WeiZhangPrefsFile", 0);

		for (int i = 0; i < descs.length; i++) {
			TableRow tr = new TableRow(ctx);
			TextView tv = new TextView(ctx);
			tv.setText(descs[i] + ":");
			tr.addView(tv);

			String value = settings
					.getString(chepai + "p" + i, "");

			EditText sendText = new EditText(ctx);
			sendText.setText(value);

			tr.addView(sendText, new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.WRAP_CONTENT));
			paramTable.addView(tr, new TableLayout.LayoutParams(
					TableLayout.LayoutParams.FILL_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT));
		}
		builder_in.setView(paramTable); // 加入输入框
		return paramTable;
	}

	/**
	 * The stored callback is left for subclasses to use. Passing this makes the City receive
	 * requestParamsFinish.
	 */
	public void doQuery(final Context ctx_in, final String chepai_in,
			final OnQueryComplete callback_in) {
		chepai = chepai_in;
		ctx = ctx_in;
		callback = callback_in;
		requestParams(ctx, chepai_in, paramDesc(), this);
	}
}
