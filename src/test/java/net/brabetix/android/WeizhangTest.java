package net.brabetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.waps.AppConnect;

@RunWith(RobolectricTestRunner.class)
public class WeizhangTest {
	@Test
	public void startShowsTheDefaultPlateTheHelpAndTheAd() throws Exception {
		User user = new User();
		assertEquals("晋A12345", ((EditText) user.app.findViewById(R.id.edt_chepai)).getText().toString());
		assertTrue(user.result().contains("使用说明"));
		assertTrue(user.inputEnabled());
	}

	@Test
	public void aPlateOfSixCharactersIsRefused() throws Exception {
		User user = new User();
		user.search("晋A1234");
		assertEquals("[车牌号码应该为七位，比如：晋A12345，请重新输入]", user.toasts().toString());
		assertTrue(user.inputEnabled());
	}

	@Test
	public void backClosesTheApp() throws Exception {
		User user = new User();
		user.app.onBackPressed();
		assertTrue(user.app.isFinishing());
	}
}
