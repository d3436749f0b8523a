package net.brabetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/**
 * Each city's query as the app runs it once the points check is passed, then the branches its
 * answer takes: the site's message for wrong data or a wrong captcha, no violations,
 * a network failure, a picture that does not decode, an error page.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class QueryTest {
	/**
	 * Toast of nearly every successful row; 云A's row expects a count message instead, since its
	 * page gives only a number.
	 */
	private static final String TWO = "共查到您有2次违章";
	/**
	 * Expected for the rows whose plates end in 54321; those rows check no record.
	 */
	private static final String NONE = "恭喜您，暂时没有任何违章记录";

	/**
	 * Names hold plate, answers and mode, so plates used in several rows still give distinct test
	 * names.
	 */
	@Parameters(name = "{0} {1} {2}")
	public static Collection<Object[]> cases() {
		return Arrays.asList(new Object[][] {
			// plate, answers, host=mode of the stand-in, the toast, the result view's last record
			{"宁A12345", "确定=LNBSC12K8CA000101,NX201101", "", TWO, "2026-05-12 17:40：解放西街"},
			{"苏G12345", "确定=1102;确定=?", "", TWO, "2026-06-02 18:05：通灌北路"},
			{"浙C12345", "确定=000103;确定=?", "", TWO, "2026-07-19 07:55：学院中路"},
			{"浙B12345", "确定=000104", "", TWO, "2026-08-08 20:45：世纪大道"},
			{"蒙A12345", "确定=000105;确定=?", "", TWO, "2026-09-01 16:20：成吉思汗大街"},
			{"鲁F12345", "确定=0106", "", TWO, "2026-10-10 09:05：观海路"},
			{"贵A12345", "确定=801107;确定=?", "", TWO, "2026-06-16 19:30：瑞金南路"},
			{"皖A12345", "确定=000108;确定=?", "", TWO, "2026-11-02 07:25：徽州大道"},
			{"冀B12345", "", "", TWO, "未提供时间信息：建设北路"},
			{"甘A12345", "确定=LGWEF4A50BF000110", "", TWO, "2026-08-18 17:05：东岗西路"},
			{"新A12345", "", "", TWO, "2026-09-23 08:30：未提供地点"},
			{"粤C12345", "确定=1112;确定=?", "", TWO, "2026-10-29 18:50：迎宾南路"},
			{"闽D12345", "确定=000113", "", TWO, "2026-07-07 14:20：厦禾路"},
			{"粤S12345", "确定=0114;确定=?", "", TWO, "2026-11-11 09:15：鸿福路"},
			{"陕A12345", "确定=LVVDB11B8BD000115", "", TWO, "2026-08-30 21:10：南二环西段"},
			{"沪A12345", "确定=SH171116;确定=?", "", TWO, "2026-06-25 13:35：南北高架"},
			{"鲁B12345", "确定=0117;确定=?", "", TWO, "2026-09-14 07:50：山东路"},
			{"云A12345", "确定=1118", "", "很抱歉，您有3个违章，但我们无法给您提供更详细的信息", "很抱歉，您有3个违章"},
			{"青A12345", "", "", TWO, "2026-08-12 15:30：昆仑中路"},
			{"苏A12345", "确定=1120", "", TWO, "2026-07-14 11:00：龙蟠路"},
			{"冀A12345", "", "", TWO, "2026-09-09 16:55：裕华路"},
			{"晋A12345", "确定=000122", "", TWO, "2026-06-11 17:45：并州路"},
			{"粤A12345", "确定=1123", "", TWO, "2026-10-05 09:25：天河路"},
			{"辽A12345", "确定=?", "", TWO, "2026-08-21 18:40：北陵大街"},
			{"粤B12345", "确定=0125;确定=?", "", TWO, "2026-11-20 20:30：滨河大道"},
			{"黑A12345", "", "", TWO, "2026-07-30 08:50：红旗大街"},
			{"鄂A12345", "确定=?", "", TWO, "2026-09-27 10:40：武珞路"},
			{"豫A12345", "确定=LKLA1B2B5B0000128", "", TWO, "2026-08-04 19:50：中州大道"},
			{"桂A12345", "确定=450102198001010039", "", TWO, "2026-06-29 08:20：朝阳路"},
			// the app's server: one more-dialog, two in a row, and the picture ones
			{"京A12345", "确定=000130", "", TWO, "2026-10-22 17:10：东三环中路"},
			{"湘A12345", "确定=CS321131;确定=?", "", TWO, "2026-07-02 18:15：芙蓉中路"},
			{"川A12345", "确定=LFMJW30F8B2000132", "", TWO, "2026-11-06 14:50：蜀都大道"},
			{"辽B12345", "确定=0133,?", "", TWO, "2026-09-18 09:35：黄河路"},

			// wrong vehicle data: the site's message
			{"粤A12345", "确定=9999", "", "发动机号不正确，请核对后重新输入", null},
			{"云A12345", "确定=9999", "", "车辆信息不正确，请核对号牌号码和发动机号", null},
			{"甘A12345", "确定=LGWEF4A50BF000999", "", "未找到违章记录，注意：兰州市在车辆信息输入错误的时候返回同样的结果", null},
			{"苏A12345", "确定=9999", "", "号牌号码与发动机号不符", null},
			{"桂A12345", "确定=450102198001019999", "", "号牌号码与身份证明号码不符", null},
			{"晋A12345", "确定=999999", "", "号牌号码与车架号不符，请重新输入", null},
			{"陕A12345", "确定=LVVDB11B8BD000999", "", "号牌号码与车架号不符！", null},
			{"闽D12345", "确定=999999", "", "对不起，出错了，错误代码：-10001，请稍后重试！", null},
			{"鲁F12345", "确定=9999", "", "号牌号码与车架号不符", null},
			{"豫A12345", "确定=LKLA1B2B5B0000999", "", "请核实输入信息是否正确。", null},
			{"宁A12345", "确定=LNBSC12K8CA000101,NX999999", "", "查询失败：车辆识别代号或发动机号不正确", null},
			{"浙B12345", "确定=999999", "", "号牌号码与车辆识别代码不符", null},
			{"贵A12345", "确定=999999;确定=?", "", "号牌号码与发动机号不符", null},
			{"鲁B12345", "确定=9999;确定=?", "", "您输入的车辆识别号有误或不存在！", null},
			{"沪A12345", "确定=SH999999;确定=?", "", "没有获取到任何违章，请注意，如果您的输入的发动机号不正确，也将是这样的查询结果。", null},
			{"粤B12345", "确定=9999;确定=?", "", "号牌号码与车架号不符", null},
			{"京A12345", "确定=999999", "", "您输入的信息不正确，请重新查询", null},
			// data typed with a space goes out encoded, and the site answers it
			{"蒙A12345", "确定=000 105;确定=?", "", "号牌号码与车辆识别代号不符！", null},
			{"浙C12345", "确定=000 103;确定=?", "", "号牌号码与车辆识别代码不符！", null},
			// data of another length than the site takes
			{"晋A12345", "确定=12345", "", "请输入车架号后六位", null},
			// a wrong captcha
			{"苏G12345", "确定=1102;确定=x", "", "验证码错误！", null},
			{"浙C12345", "确定=000103;确定=x", "", "验证码错误！", null},
			{"蒙A12345", "确定=000105;确定=x", "", "验证码错误！", null},
			{"贵A12345", "确定=801107;确定=x", "", "验证码错误！", null},
			{"皖A12345", "确定=000108;确定=x", "", "验证码错误！", null},
			{"粤C12345", "确定=1112;确定=x", "", "对不起！您输入的验证码错误！！！", null},
			{"粤S12345", "确定=0114;确定=x", "", "验证码错误，请重新输入", null},
			{"沪A12345", "确定=SH171116;确定=x", "", "验证码错误！", null},
			{"鲁B12345", "确定=0117;确定=x", "", "验证码错误！", null},
			{"辽A12345", "确定=x", "", "验证码输入有误，请重新输入！", null},
			{"粤B12345", "确定=0125;确定=x", "", "验证码错误！", null},
			{"鄂A12345", "确定=x", "", "对不起，附加码输入有误！", null},
			// no violations
			{"晋A54321", "确定=000201", "", NONE, null},
			{"粤B54321", "确定=0202;确定=?", "", NONE, null},
			{"黑A54321", "", "", NONE, null},
			{"冀A54321", "", "", NONE, null},
			{"京A54321", "确定=000203", "", NONE, null},
			// a site that does not answer, and a picture that does not decode
			{"黑A12345", "", "www.hrbjtwf.com=fail", "对不起，出错了，错误代码：-1，请稍后重试！", null},
			{"浙B12345", "确定=000104", "wf.nbjj.gov.cn=fail", "对不起，出错了，错误代码：-10002，请稍后重试！", null},
			{"沪A12345", "确定=SH171116", "www.shjtaq.com=fail", "对不起，出错了，错误代码：-10002，请稍后重试！", null},
			{"京A12345", "", "wzcx.example=fail", "对不起，出错了，错误代码：-1，请稍后重试！", null},
			{"粤S12345", "确定=0114", "jj.gdga.gov.cn=broken", "获取验证码的时候遇到网络错误，请重试!", null},
			// a site that answers an error page
			{"晋A12345", "确定=000122", "www.tyjj.gov.cn/illegal_query_result.aspx=down", "对不起，出错了，错误代码：-10004，请稍后重试！", null},
			{"甘A12345", "确定=LGWEF4A50BF000110", "gsgajt.gov.cn=down", "对不起，出错了，错误代码：-10001，请稍后重试！", null},
		});
	}

	/**
	 * One row of cases(), in its column order, as the runner passes it to the constructor.
	 */
	private final String plate, answers, mode, toast, record;

	public QueryTest(String plate, String answers, String mode, String toast, String record) {
		this.plate = plate;
		this.answers = answers;
		this.mode = mode;
		this.toast = toast;
		this.record = record;
	}

	@Test
	public void query() throws Exception {
		User user = new User();
		String[] hostMode = mode.split("=");
		if (hostMode.length == 2) {
			// Set before the query, as the failure must hit the requests that query and answers
			// make.
			User.standIn("mode?host=" + hostMode[0] + "&mode=" + hostMode[1]);
		}
		try {
			user.query(plate);
			// An empty cell must not reach answers, which would then try to tap a button with
			// empty text.
			if (!answers.isEmpty()) {
				user.answers(answers);
			}
		} finally {
			if (hostMode.length == 2) {
				User.standIn("mode?host=" + hostMode[0] + "&mode=normal");
			}
		}
		// Comparing with a one-element list makes an extra or a missing toast fail too, since
		// toasts() returns every toast this User has not yet read.
		assertEquals(Arrays.asList(toast), user.toasts());
		if (record != null) {
			// Records are written with plain spaces, so any no-break space in the view is made one
			// first; the failure message shows the whole result.
			assertTrue(user.result(), user.result().replace('\u00a0', ' ').contains(record));
		}
		// Every branch, the failure ones included, must hand the plate field and the button back.
		assertTrue(user.inputEnabled());
	}
}
