package net.brabetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.widget.EditText;

import com.waps.AppConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The main screen, the search, the points and closing, as a person uses them. */
@RunWith(RobolectricTestRunner.class)
public class WeizhangTest {
	/**
	 * The log only grows, so cutting off the earlier text leaves the lines added since: "a" then
	 * "a\nb" gives "\nb".
	 */
	private static String sentSince(String log) throws Exception {
		return User.standIn("log").substring(log.length());
	}

	private static String plate(User user) {
		return ((EditText) user.app.findViewById(R.id.edt_chepai)).getText().toString();
	}

	/**
	 * The second User is a new activity; finding the searched plate there shows the search stored
	 * it, not merely that it stayed in the field.
	 */
	@Test
	public void startShowsTheLastPlateElseTheDefaultTheHelpAndTheAd() throws Exception {
		User user = new User();
		assertEquals("晋A12345", plate(user));
		assertTrue(user.result().startsWith("使用说明"));
		assertTrue(user.inputEnabled());
		user.search("粤X12345");
		assertEquals("粤X12345", plate(new User()));
	}

	/**
	 * A six-character plate is refused before any request, so the log gains nothing.
	 */
	@Test
	public void aPlateOfSixCharactersIsRefusedAndNothingSent() throws Exception {
		User user = new User();
		String log = User.standIn("log");
		user.search("晋A1234");
		assertEquals("[车牌号码应该为七位，比如：晋A12345，请重新输入]", user.toasts().toString());
		assertEquals("", sentSince(log));
		assertTrue(user.inputEnabled());
	}

	/**
	 * An unknown city is still reported to the server: the log must hold result=-3.
	 */
	@Test
	public void anUnknownCityIsReportedAndTheInputIsUsableAgain() throws Exception {
		User user = new User();
		String log = User.standIn("log");
		user.search("粤X12345");
		assertEquals("[您所在的城市目前还不被支持，请关注后续升级版本。]", user.toasts().toString());
		assertTrue(sentSince(log).contains("result=-3"));
		assertTrue(user.inputEnabled());
	}

	/**
	 * 浙A asks for one field, sends it with result=-2, and a second search opens the same dialog
	 * already filled with it.
	 */
	@Test
	public void aCityInPreparationSendsItsDataAndKeepsIt() throws Exception {
		User user = new User();
		String log = User.standIn("log");
		user.search("浙A12345");
		assertEquals("[请输入以下信息：]  凭证号码: [] <确定>", User.describe(user.dialog()));
		user.answers("确定=P123456");
		assertEquals("[您所在的城市将很快被支持，请关注后续升级版本。]", user.toasts().toString());
		String sent = sentSince(log);
		assertTrue(sent, sent.contains("result=-2") && sent.contains("p1=P123456"));
		assertTrue(user.inputEnabled());
		user.search("浙A12345");
		assertEquals("[请输入以下信息：]  凭证号码: [P123456] <确定>", User.describe(user.dialog()));
	}

	/**
	 * Cancelling must hand the input back at each stage: the 浙A dialog, 晋A's data dialog after
	 * unlocking with 300 points, 沪A's first dialog, and 沪A's captcha dialog after the first
	 * answer.
	 */
	@Test
	public void dismissingADialogOfTheSearchMakesTheInputUsableAgain() throws Exception {
		AppConnect.getInstance(null).setPoints(300);
		User user = new User();
		user.search("浙A12345");
		user.dialog().cancel();
		user.settle();
		assertTrue(user.inputEnabled());

		user.search("晋A12345");
		user.answers("300个积分永久解锁;继续查询");
		user.dialog().cancel();
		user.search("沪A12345");
		user.dialog().cancel();
		user.settle();
		assertTrue(user.inputEnabled());

		user.search("沪A12345");
		user.answers("确定=SH171116");
		assertTrue(User.describe(user.dialog()).startsWith("[请输入下图中的验证码]"));
		user.dialog().cancel();
		user.settle();
		assertTrue(user.inputEnabled());
	}

	@Test
	public void aSupportedCityAsksTheServerThenForPoints() throws Exception {
		AppConnect.getInstance(null).setPoints(0);
		User user = new User();
		String log = User.standIn("log");
		user.search("晋A12345");
		String sent = sentSince(log);
		assertTrue(sent, sent.contains("mode=1") && sent.contains("useok=1"));
		assertTrue(User.describe(user.dialog()).startsWith("[需要积分支持]"));
		user.answers("10个积分查询一次");
		assertEquals("[积分扣取失败] 很抱歉，您的积分(0)不足，请先免费获取更多积分 <确定> <免费获取积分>", User.describe(user.dialog()));
		int shown = AppConnect.getInstance(null).offersShown;
		user.answers("免费获取积分");
		assertEquals(shown + 1, AppConnect.getInstance(null).offersShown);
		assertTrue(user.inputEnabled());
	}

	/**
	 * 25 points pay one query and leave 15; without the unlock, the next search asks for points
	 * again.
	 */
	@Test
	public void tenPointsPayOneQuery() throws Exception {
		AppConnect.getInstance(null).setPoints(25);
		User user = new User();
		user.search("晋A12345");
		user.answers("10个积分查询一次");
		assertTrue(User.describe(user.dialog()).startsWith("[积分成功扣除]"));
		user.answers("继续查询;确定=000122");
		assertEquals("[共查到您有2次违章]", user.toasts().toString());
		assertEquals(15, user.app.getJiFenTotal());
		user.search("晋A12345");
		assertTrue(User.describe(user.dialog()).startsWith("[需要积分支持]"));
	}

	/**
	 * Spending all 300 unlocks for good: mode=4 is sent, the balance drops to 0 and unlocked is
	 * stored, so a restarted User goes straight to the city's dialog without asking the server
	 * with mode=1.
	 */
	@Test
	public void threeHundredPointsUnlockForGood() throws Exception {
		AppConnect.getInstance(null).setPoints(300);
		User user = new User();
		String log = User.standIn("log");
		user.search("晋A12345");
		user.answers("300个积分永久解锁;继续查询");
		assertTrue(User.describe(user.dialog()).contains("车架号后六位"));
		assertTrue(sentSince(log).contains("mode=4"));
		assertEquals(0, user.app.getJiFenTotal());
		assertTrue(user.app.getSharedPreferences(weizhang.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("unlocked", false));

		User restarted = new User();
		log = User.standIn("log");
		restarted.search("晋A12345");
		assertTrue(User.describe(restarted.dialog()).contains("车架号后六位"));
		assertFalse(sentSince(log).contains("mode=1"));
	}

	@Test
	public void theServersOtherAnswers() throws Exception {
		User user = new User();
		// Reads the private field mode1handler by name, so renaming it breaks this test; the
		// messages below arrive as the server's answers would.
		Handler server = ReflectionHelpers.getField(user.app, "mode1handler");
		// Any other text is shown in a 信息 dialog; "" goes on to the city without storing the
		// unlock, "ok" goes on and stores it, and what 1 gives the 网络错误 toast.
		server.obtainMessage(2, "本软件正在维护").sendToTarget();
		user.settle();
		assertEquals("[信息] 本软件正在维护", User.describe(user.dialog()));
		user.dialog().dismiss();

		server.obtainMessage(2, "").sendToTarget();
		user.settle();
		assertTrue(User.describe(user.dialog()).contains("车架号后六位"));
		assertFalse(user.app.getSharedPreferences(weizhang.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("unlocked", false));
		user.dialog().dismiss();

		server.obtainMessage(2, "ok").sendToTarget();
		user.settle();
		assertTrue(User.describe(user.dialog()).contains("车架号后六位"));
		assertTrue(user.app.getSharedPreferences(weizhang.PREFS_NAME, Context.MODE_PRIVATE).getBoolean("unlocked", false));

		server.obtainMessage(1).sendToTarget();
		user.settle();
		assertEquals("[网络错误]", user.toasts().toString());
	}

	/**
	 * A city's typed data is kept per plate: the second query opens its dialog already holding
	 * 000122.
	 */
	@Test
	public void aCitysDataIsKeptForThePlate() throws Exception {
		User user = new User();
		user.query("晋A12345");
		user.answers("确定=000122");
		user.query("晋A12345");
		assertEquals("[请输入以下信息：]  车架号后六位: [000122] <确定>", User.describe(user.dialog()));
	}

	@Test
	public void backClosesTheApp() throws Exception {
		User user = new User();
		user.app.onBackPressed();
		assertTrue(user.app.isFinishing());
	}
}
