/*
 * Prints what a person would see instead of asserting, so both tests fail only on an exception or
 * a missing button. Without -Dplate only the opening screen is printed.
 */
package net.brabetix.android;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric against the stand-in, types -Dplate, taps 查询 and
 * answers each dialog that opens with the next of -Danswers ("button" or "button=value,value", ";"
 * between them, "?" for the captcha's code), printing every toast, dialog and the result view.
 * query() is a try that begins behind the points check, which stays in force: it types the plate
 * and starts the city's query as the app does once the check is passed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		drive(false);
	}

	@Test
	public void query() throws Exception {
		drive(true);
	}

	/**
	 * true goes through User.query, so the points dialogs never open; false taps the button as a
	 * person does.
	 */
	private void drive(boolean behindTheCheck) throws Exception {
		User user = new User();
		LinearLayout ad = (LinearLayout) user.app.findViewById(R.id.AdLinearLayout);
		System.out.println("车牌: [" + ((EditText) user.app.findViewById(R.id.edt_chepai)).getText() + "] <"
				+ ((Button) user.app.findViewById(R.id.btnsearch)).getText() + ">");
		System.out.println("结果: " + user.result());
		// The first child is read as a TextView, which is what the AdView stub adds; an empty area
		// prints nothing.
		System.out.println("广告: " + (ad.getChildCount() > 0 ? ((TextView) ad.getChildAt(0)).getText() : ""));
		String plate = System.getProperty("plate", "");
		if (plate.isEmpty()) {
			return;
		}
		if (behindTheCheck) {
			System.out.println("> 输入 " + plate + "，积分检查之后开始查询");
			user.query(plate);
		} else {
			System.out.println("> 输入 " + plate + "，点击 查询");
			user.search(plate);
		}
		// An unset -Danswers splits into one empty answer, so the first dialog is printed but not
		// answered.
		String[] answers = System.getProperty("answers", "").split(";");
		// Each round first prints the toasts that arrived since the last round, then deals with
		// the dialog now open.
		for (int next = 0;; next++) {
			for (String toast : user.toasts()) {
				System.out.println("提示: " + toast);
			}
			AlertDialog dialog = user.dialog();
			// The loop ends when no dialog is open, the answers are used up or the next one is
			// empty; with "确定=1102;确定=?" a third dialog would be printed, not answered.
			if (dialog == null || next >= answers.length || answers[next].isEmpty()) {
				if (dialog != null) {
					System.out.println("对话框: " + User.describe(dialog));
				}
				break;
			}
			System.out.println("对话框: " + User.describe(dialog));
			// The limit of 2 keeps a value that itself holds "=" whole.
			String[] answer = answers[next].split("=", 2);
			// An answer such as "继续查询" has no "=", so only the tap is printed.
			System.out.println("> " + (answer.length > 1 ? "填入 " + answer[1] + "，" : "") + "点击 " + answer[0]);
			user.answer(answers[next]);
		}
		System.out.println("结果: " + user.result());
		System.out.println("输入框可用: " + user.inputEnabled());
	}
}
