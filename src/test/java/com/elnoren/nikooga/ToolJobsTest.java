/*
 * Drives the toolbox screens through Robolectric. It finds the toolbox in the main screen's grid
 * and checks that each toolbox button starts its tool. It toggles the torch on a shadowed flash
 * camera, then checks the BMI and house-loan calculators against values the test works out itself.
 * The static helpers act on whichever dialog Robolectric shows last, so each one must follow the
 * click that opens its dialog: type for a text dialog, choose for a list and pick for the
 * three-wheel number picker.
 */
package com.elnoren.nikooga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The toolbox and its tools: torch, BMI, house loan. */
public class ToolJobsTest extends ServerTestBase {

	/** The main screen's grid item with this title, clicked; returns the started intent. */
	static Intent openFromGrid(Activity main, String title) {
		// Only the grid's current child views are searched, so the item must already be attached;
		// titles are compared exactly.
		ViewGroup grid = main.findViewById(R.id.remind_gridview);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View item = grid.getChildAt(i);
			if (title.equals(((TextView) item.findViewById(R.id.grid_btn_item_tvtitle)).getText().toString())) {
				item.performClick();
				// getNextStartedActivity also removes the intent from the shadow's queue, so the
				// caller gets the only copy.
				return shadowOf(main).getNextStartedActivity();
			}
		}
		// A missing title fails the test here rather than returning null to the caller.
		throw new AssertionError("no grid item " + title);
	}

	static Dialog dialog() {
		// getLatestDialog returns the most recently created dialog, so this relies on the
		// preceding click having opened the intended one; the assertion rejects a dialog that was
		// already dismissed.
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	/** Types into the open InputTextDialog and presses OK. */
	static void type(String text) {
		Dialog d = dialog();
		EditText e = d.findViewById(R.id.input_text_edit);
		e.requestFocus();
		e.setText(text);
		d.findViewById(R.id.input_text_ok).performClick();
	}

	/** Chooses an entry of the open AskDialog. */
	static void choose(int position) {
		ListView lv = dialog().findViewById(R.id.askdlg_lv);
		// performItemClick needs a row view, so one is built from the adapter for that position;
		// the position also serves as the row id.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
	}

	/** Sets the open NumberPickerDialog's three digits to the value and presses OK. */
	static void pick(int value) {
		// The value is split into hundreds, tens and units: pick(170) sets 1, 7, 0 and pick(65)
		// sets 0, 6, 5, so only values from 0 to 999 map onto the three wheels.
		Dialog d = dialog();
		((NumberPicker) d.findViewById(R.id.numberPicker_np1)).setValue(value / 100);
		((NumberPicker) d.findViewById(R.id.numberPicker_np2)).setValue(value / 10 % 10);
		((NumberPicker) d.findViewById(R.id.numberPicker_np3)).setValue(value % 10);
		d.findViewById(R.id.numberpicker_btnok).performClick();
	}

	/** The number at the start of a shown amount ("6717.48元", "74.12万元"). */
	static double num(Activity a, int id) {
		// The regex drops everything from the first character that is neither digit nor dot:
		// "74.12万元" becomes "74.12" and parses to 74.12.
		return Double.parseDouble(text(a, id).replaceAll("[^0-9.].*$", ""));
	}

	@Test
	public void toolboxOpensEachToolAndTorchToggles() {
		signInTemporaryUser();
		Activity main = Robolectric.buildActivity(RemindActivity.class).setup().get();
		Intent toToolbox = openFromGrid(main, "工具箱");
		assertEquals(ToolBoxActivity.class.getName(), toToolbox.getComponent().getClassName());
		Activity box = Robolectric.buildActivity(ToolBoxActivity.class, toToolbox).setup().get();
		// ids and tools are parallel arrays, so clicking the button at index i must start the
		// class at the same index.
		int[] ids = { R.id.toolbox_handlight, R.id.toolbox_houseloan, R.id.toolbox_BMI };
		Class<?>[] tools = { HandLightActivity.class, HouseLoanActivity.class, BMIActivity.class };
		Intent toTorch = null;
		for (int i = 0; i < ids.length; i++) {
			box.findViewById(ids[i]).performClick();
			// Each click's intent is taken at once, so the next iteration reads only its own.
			Intent next = shadowOf(box).getNextStartedActivity();
			assertEquals(tools[i].getName(), next.getComponent().getClassName());
			// The torch intent is kept so HandLightActivity can be built later with the exact
			// intent the toolbox sent.
			if (i == 0)
				toTorch = next;
		}
		box.findViewById(R.id.toolbox_btnback).performClick();
		assertTrue(box.isFinishing());

		// a phone with a flash camera: the toggle turns its torch on and off
		CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
		// The flash camera is registered before the torch screen is built, so the screen finds it
		// when it starts.
		shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		CameraManager cameras = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
		shadowOf(cameras).addCamera("0", flash);
		Activity torch = Robolectric.buildActivity(HandLightActivity.class, toTorch).setup().get();
		View sw = torch.findViewById(R.id.light_btnswitcht);
		sw.performClick();
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		assertEquals(R.drawable.switch_open, shadowOf(((ImageView) sw).getDrawable()).getCreatedFromResId());
		// A second click turns the torch off again and swaps the light image back to shou_off.
		sw.performClick();
		assertFalse(shadowOf(cameras).getTorchMode("0"));
		assertEquals(R.drawable.shou_off, shadowOf(((ImageView) torch.findViewById(R.id.light_ivimg)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void bmiFromPickedHeightAndWeight() {
		Activity bmi = Robolectric.buildActivity(BMIActivity.class).setup().get();
		bmi.findViewById(R.id.BMI_height).performClick();
		// 170 cm and 65 kg give 65 / 1.7² ≈ 22.49, shown to one decimal as 22.5.
		pick(170);
		bmi.findViewById(R.id.BMI_weight).performClick();
		pick(65);
		assertEquals("170", text(bmi, R.id.BMI_height_tv));
		assertEquals("65", text(bmi, R.id.BMI_weight_tv));
		bmi.findViewById(R.id.BMI_btn).performClick();
		assertEquals(View.VISIBLE, bmi.findViewById(R.id.BMI_result_ll).getVisibility());
		assertEquals("你的BMI值为22.5，体重标准。", text(bmi, R.id.BMI_result_tv));
	}

	@Test
	public void bmiBandsAndMissingInput() {
		Activity bmi = Robolectric.buildActivity(BMIActivity.class).setup().get();
		// With neither value set, the height toast comes first; with only the height set, the
		// weight toast follows.
		bmi.findViewById(R.id.BMI_btn).performClick();
		assertEquals("请选择身高", ShadowToast.getTextOfLatestToast());
		bmi.findViewById(R.id.BMI_height).performClick();
		pick(100);
		bmi.findViewById(R.id.BMI_btn).performClick();
		assertEquals("请选择体重", ShadowToast.getTextOfLatestToast());
		// 100 cm: BMI = kg; each band starts at its lower bound
		int[] kg = { 18, 19, 24, 27, 30, 35 };
		// At 100 cm the height is 1 m, so the BMI equals the weight; band[i] pairs with kg[i], and
		// if a lower bound were excluded, that weight would fall into the previous band and the
		// check would fail.
		String[] band = { "体重过轻", "体重标准", "过重", "轻度肥胖", "中度肥胖", "重度肥胖" };
		for (int i = 0; i < kg.length; i++) {
			bmi.findViewById(R.id.BMI_weight).performClick();
			pick(kg[i]);
			bmi.findViewById(R.id.BMI_btn).performClick();
			// For i = 2 the expected text is "你的BMI值为24.0，过重。".
			assertEquals("你的BMI值为" + kg[i] + ".0，" + band[i] + "。", text(bmi, R.id.BMI_result_tv));
		}
		// a cancelled pick keeps the value
		bmi.findViewById(R.id.BMI_weight).performClick();
		// The value of 35 set by the loop's last pick must survive the cancel.
		dialog().findViewById(R.id.numberpicker_btncancel).performClick();
		assertEquals("35", text(bmi, R.id.BMI_weight_tv));
	}

	/** Equal instalments: M = P·i(1+i)^n / ((1+i)^n − 1), i = annual rate / 12. */
	static double instalment(double p, double annualPct, int months) {
		// The percentage is divided by 1200 to give a monthly fraction, so 4.5 becomes 0.00375. A
		// zero rate makes f − 1 zero.
		double i = annualPct / 1200, f = Math.pow(1 + i, months);
		return p * i * f / (f - 1);
	}

	@Test
	public void houseLoanCombinedEqualInstalmentsWithTypedRate() {
		Activity loan = Robolectric.buildActivity(HouseLoanActivity.class).setup().get();
		// shown at once for the defaults: 50万 fund at 4.5 %, 50万 commercial at 5.9 %, 20 years
		double m = instalment(500000, 4.5, 240) + instalment(500000, 5.9, 240);
		// The shown monthly amount must equal the two parts added together, to within one cent.
		assertEquals(m, num(loan, R.id.am12), 0.01);
		// Amounts are shown in 万 (10 000), so the two 500 000 parts show as 100.0.
		assertEquals("100.0万元", text(loan, R.id.am10));
		assertEquals("240.0月", text(loan, R.id.am11));

		loan.findViewById(R.id.commercial_rate).performClick();
		type("4.9");
		assertEquals("4.90", text(loan, R.id.commercial_ratetv));
		// Loan amounts are typed in 万, so 30 and 70 mean 300 000 at the fund rate and 700 000 at
		// the typed 4.9 %.
		loan.findViewById(R.id.housing_fund_layout).performClick();
		type("30");
		loan.findViewById(R.id.commercial_rl).performClick();
		type("70");
		loan.findViewById(R.id.sub1).performClick();
		m = instalment(300000, 4.5, 240) + instalment(700000, 4.9, 240);
		assertEquals(m, num(loan, R.id.am12), 0.01);
		// Interest is the total repaid minus the 1 000 000 principal; dividing by 100, rounding
		// and dividing by 100.0 rounds the value in 万 to two decimals.
		assertEquals(Math.round((m * 240 - 1000000) / 100) / 100.0, num(loan, R.id.am13), 0.0001);
		assertEquals(Math.round(m * 240 / 100) / 100.0, num(loan, R.id.am14), 0.0001);
	}

	@Test
	public void houseLoanEqualPrincipalChosenTermAndRateSingleLoans() {
		Activity loan = Robolectric.buildActivity(HouseLoanActivity.class).setup().get();
		loan.findViewById(R.id.houseloanway_rl).performClick();
		// Entry 1 of the repayment list is the one shown as 等额本金.
		choose(1);
		assertEquals("等额本金", text(loan, R.id.houseloanway_tv));
		loan.findViewById(R.id.year_rl).performClick();
		// Entry 5 of the term list is ten years, so n below is 120 months.
		choose(5);
		assertEquals("10年", text(loan, R.id.year_tv));
		// commercial only, at the base rate 7折: 5.9 × 0.7 = 4.13 %
		loan.findViewById(R.id.housing_fund_layout).performClick();
		// A fund amount of 0 leaves only the default 500 000 commercial loan.
		type("0");
		loan.findViewById(R.id.rate_rl).performClick();
		choose(0);
		assertEquals("4.13", text(loan, R.id.commercial_ratetv));
		assertEquals("最新基准利率7折", text(loan, R.id.rate_tv));
		// a cancelled typed rate keeps the chosen one
		loan.findViewById(R.id.commercial_rate).performClick();
		dialog().findViewById(R.id.input_text_edit).requestFocus();
		// Cancelling must leave the 4.13 rate chosen from the list in place.
		dialog().findViewById(R.id.input_text_cancel).performClick();
		loan.findViewById(R.id.sub1).performClick();
		// equal principal: first = P/n + P·i, monthly decrease = P/n·i, interest = P·i·(n+1)/2
		double p = 500000, i = 4.13 / 1200;
		int n = 120;
		assertEquals("首月" + Math.round((p / n + p * i) * 100) / 100.0 + ",月减" + Math.round(p / n * i * 100) / 100.0,
				text(loan, R.id.am12));
		assertEquals(Math.round(p * i * (n + 1) / 2 / 100) / 100.0, num(loan, R.id.am13), 0.0001);
		assertEquals(Math.round((p + p * i * (n + 1) / 2) / 100) / 100.0, num(loan, R.id.am14), 0.0001);
		assertEquals("120.0月", text(loan, R.id.am11));

		// fund only, equal instalments again
		loan.findViewById(R.id.housing_fund_layout).performClick();
		type("40");
		loan.findViewById(R.id.commercial_rl).performClick();
		type("0");
		loan.findViewById(R.id.housing_fund_rate).performClick();
		type("3.25");
		loan.findViewById(R.id.houseloanway_rl).performClick();
		// Entry 0 switches back to equal instalments before recalculating.
		choose(0);
		loan.findViewById(R.id.sub1).performClick();
		assertEquals(instalment(400000, 3.25, 120), num(loan, R.id.am12), 0.01);
		assertEquals("40.0万元", text(loan, R.id.am10));
	}

	@Test
	public void houseLoanZeroRatesRefused() {
		Activity loan = Robolectric.buildActivity(HouseLoanActivity.class).setup().get();
		// The shown result is kept so the test can prove a refused calculation leaves it
		// unchanged.
		String shown = text(loan, R.id.am12);
		loan.findViewById(R.id.commercial_rate).performClick();
		type("0");
		loan.findViewById(R.id.sub1).performClick();
		assertEquals("商业利率不能为零", ShadowToast.getTextOfLatestToast());
		assertEquals(shown, text(loan, R.id.am12));
		loan.findViewById(R.id.housing_fund_rate).performClick();
		type("0");
		loan.findViewById(R.id.sub1).performClick();
		assertEquals("公积金利率不能为零", ShadowToast.getTextOfLatestToast());
		// an empty entry is refused and keeps the rate
		loan.findViewById(R.id.housing_fund_rate).performClick();
		// An empty entry keeps the dialog open, and the rate still reads 0.00 from the previous
		// step.
		type("");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("0.00", text(loan, R.id.housing_fund_ratetv));
		assertEquals("哎呀，一个字都不填可不行啊", ShadowToast.getTextOfLatestToast());
	}
}
