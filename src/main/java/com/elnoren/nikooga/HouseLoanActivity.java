/*
 * Computes monthly repayments for a house purchase that combines a housing-fund loan and a
 * commercial loan, choosing between equal-installment and equal-principal repayment. Each tap on a
 * setting row opens either a list picker (AskDialog) or a text input dialog (InputTextDialog). The
 * result is written into the string and double fields and echoed on that row's label. Nothing is
 * recalculated at that point: JiSuan runs once at startup and again only when sub1 is pressed. It
 * parses the stored strings and hands amounts, months and yearly rates to cal, which fills the
 * five am result labels.
 */
package com.elnoren.nikooga;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.elnoren.customclass.myToast;
import com.elnoren.dialog.AskDialog;
import com.elnoren.dialog.AskDlgItem;
import com.elnoren.dialog.InputTextDialog;
import com.elnoren.loader.HRActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class HouseLoanActivity extends HRActivity {
	private static final String[] nx = { "1", "2", "3", "4", "5", "10", "15",
			"20", "25", "30" };

	private static final String[] lv = { "最新基准利率7折", "最新基准利率7.5折",
			"最新基准利率8折", "最新基准利率8.5折", "最新基准利率9折", "最新基准利率9.5折",
			"最新基准利率", "最新基准利率1.1倍", "最新基准利率1.2倍", "最新基准利率1.3倍" };
	/**
	 * This, not commercialrate, is the commercial rate JiSuan uses: the typed rate, or showRate's
	 * commercialrate times the chosen multiplier.
	 */
	private double yearrate = 5.9;
	/**
	 * Repayment method picked in showFangshi: 0 is equal installment (等额本息) and 1 is equal
	 * principal (等额本金); cal reads it to choose which result set to show.
	 */
	private int way = 0;

	/**
	 * Defaults are strings in the units the user types (万元 for amounts, years, percent for rates);
	 * they are only parsed when JiSuan runs, so malformed text surfaces there as a
	 * NumberFormatException.
	 */
	private String housingfund = "50";
	private String commercial = "50";
	private String year = "20";
	private String housingfundrate = "4.5";
	private String commercialrate = "5.9";
	/**
	 * Label of the rate multiplier last picked in showRate, shown on rate_tv.
	 */
	private String ratestr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house_loan);
		// Sets up views and shows results for the default field values.
		initMyView();
	}

	private void initMyView() {
		// init must run before clear, since clear writes to the am labels that init looks up.
		init();
		clear();
		findViewById(R.id.fangdai_btnback).setOnClickListener(this);
		findViewById(R.id.houseloanway_rl).setOnClickListener(this);
		findViewById(R.id.housing_fund_layout).setOnClickListener(this);
		houseloanwaytv = (TextView) findViewById(R.id.houseloanway_tv);
		housingfundtv = (TextView) findViewById(R.id.housing_fund_tv);

		findViewById(R.id.commercial_rl).setOnClickListener(this);
		commercialtv = (TextView) findViewById(R.id.commercial_tv);

		findViewById(R.id.year_rl).setOnClickListener(this);
		year_tv = (TextView) findViewById(R.id.year_tv);

		findViewById(R.id.rate_rl).setOnClickListener(this);
		rate_tv = (TextView) findViewById(R.id.rate_tv);

		findViewById(R.id.housing_fund_rate).setOnClickListener(this);
		housingfundratetv = (TextView) findViewById(R.id.housing_fund_ratetv);

		findViewById(R.id.commercial_rate).setOnClickListener(this);
		commercialratetv = (TextView) findViewById(R.id.commercial_ratetv);

		subj1 = (Button) findViewById(R.id.sub1);
		subj1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				JiSuan();
			}
		});
		// Clear seeds the result labels with zeros; this first JiSuan call fills them from the
		// defaults.
		JiSuan();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.fangdai_btnback:
			finish();
			break;
		case R.id.houseloanway_rl:// 贷款方式
			showFangshi();
			break;
		case R.id.housing_fund_layout:
			showHousingFund();
			break;
		case R.id.commercial_rl:
			showCommercial();
			break;
		case R.id.year_rl:
			showYear();
			break;
		case R.id.rate_rl:
			showRate();
			break;
		case R.id.housing_fund_rate:
			showHousingFundRate();
			break;
		case R.id.commercial_rate:
			showCommercialRate();
			break;
		default:
			break;
		}
	}

	/**
	 * A typed commercial rate replaces both the base rate and yearrate, so any multiplier from
	 * showRate is replaced until a list entry is picked again.
	 */
	private void showCommercialRate() {
		InputTextDialog inputTextDialog = new InputTextDialog(
				HouseLoanActivity.this, 10, "商业年率利", true,
				new InputTextDialog.InputTextDialogCallBack() {

					@Override
					public void onResult(boolean result, String text) {
						if (result) {
							commercialrate = text;
							yearrate = Double.parseDouble(commercialrate);
						}
						// Also runs on cancel, redrawing the stored value; new BigDecimal(String)
						// throws if the stored text is not numeric.
						commercialratetv.setText(new BigDecimal(commercialrate)
								.setScale(2, BigDecimal.ROUND_HALF_DOWN)
								.toString());
					}
				});
		inputTextDialog.setHintContent("请输入商业年率利");
		inputTextDialog.show();
	}

	private void showHousingFundRate() {
		InputTextDialog inputTextDialog = new InputTextDialog(
				HouseLoanActivity.this, 10, "公积金年利率", true,
				new InputTextDialog.InputTextDialogCallBack() {

					@Override
					public void onResult(boolean result, String text) {
						if (result) {
							housingfundrate = text;
						}
						housingfundratetv.setText(new BigDecimal(
								housingfundrate).setScale(2,
								BigDecimal.ROUND_HALF_DOWN).toString());
					}
				});
		inputTextDialog.setHintContent("请输入公积金年利率");
		inputTextDialog.show();
	}

	/**
	 * Each lv entry's index is also the multiplier index getLiLv switches on, so lv and getLiLv
	 * must stay in the same order.
	 */
	private void showRate() {
		List<AskDlgItem> items = new ArrayList<AskDlgItem>();
		for (int i = 0; i < lv.length; i++) {
			items.add(new AskDlgItem(lv[i], 0));
		}
		final AskDialog mDlg = new AskDialog(this, items, 0);
		mDlg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mDlg.dismiss();
				ratestr = lv[position];
				// The multiplier is applied to commercialrate, the typed base, not to yearrate, so
				// picking several entries in a row never compounds: base 5.9 at position 2 always
				// gives 4.72.
				yearrate = getLiLv(Double.parseDouble(commercialrate), position);
				commercialratetv.setText(new BigDecimal(yearrate).setScale(2,
						BigDecimal.ROUND_HALF_DOWN).toString());
				rate_tv.setText(ratestr);
			}
		});
		mDlg.setTitle("年率利");

		mDlg.show();
	}

	private void showYear() {
		List<AskDlgItem> items = new ArrayList<AskDlgItem>();
		for (int i = 0; i < nx.length; i++) {
			items.add(new AskDlgItem(nx[i], 0));
		}
		final AskDialog mDlg = new AskDialog(this, items, 0);
		mDlg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mDlg.dismiss();

				// nx holds whole years as strings; JiSuan multiplies by 12, so "20" becomes 240
				// months.
				year = nx[position];
				year_tv.setText(year + "年");
			}
		});
		mDlg.setGravity(Gravity.CENTER);
		mDlg.setTitle("贷款年限");
		mDlg.show();
	}

	private void showCommercial() {
		InputTextDialog inputTextDialog = new InputTextDialog(
				HouseLoanActivity.this, 10, "商业贷款总额(单位:万元)", true,
				new InputTextDialog.InputTextDialogCallBack() {

					@Override
					public void onResult(boolean result, String text) {
						if (result) {
							commercial = text;
						}
						commercialtv.setText(commercial + "万元");
					}
				});
		inputTextDialog.setHintContent("请输入商业贷款总额");
		inputTextDialog.show();
	}

	private void showHousingFund() {
		InputTextDialog inputTextDialog = new InputTextDialog(
				HouseLoanActivity.this, 10, "公积金贷款总额(单位:万元)", true,
				new InputTextDialog.InputTextDialogCallBack() {

					@Override
					public void onResult(boolean result, String text) {
						if (result) {
							housingfund = text;
						}
						housingfundtv.setText(housingfund + "万元");
					}
				});
		inputTextDialog.setHintContent("请输入公积金贷款总额");
		inputTextDialog.show();
	}

	private void showFangshi() {
		List<AskDlgItem> items = new ArrayList<AskDlgItem>();
		items.add(new AskDlgItem("等额本息", 0));
		items.add(new AskDlgItem("等额本金", 0));
		final AskDialog mDlg = new AskDialog(this, items, 0);
		mDlg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mDlg.dismiss();
				switch (position) {
				case 0:
					way = 0;
					houseloanwaytv.setText("等额本息");
					break;
				case 1:
					way = 1;
					houseloanwaytv.setText("等额本金");
					break;
				}
			}
		});
		mDlg.setTitle("贷款方式");
		mDlg.show();
	}

	/**
	 * Rates of zero are rejected because the equal-installment formula in cal divides by (1 +
	 * r/12)^n − 1, which is zero when r is zero and would yield NaN or infinity.
	 */
	private void JiSuan() {
		if (Double.parseDouble(housingfundrate) == 0) {
			myToast.showToast(this, "公积金利率不能为零", 1000);
		} else if (Double.parseDouble(commercialrate) == 0) {
			myToast.showToast(this, "商业利率不能为零", 1000);
		} else {
			// Amounts are entered in 万元, so multiplying by 10000 gives yuan: the default "50"
			// becomes 500000.
			double ze = Double.parseDouble(housingfund) * 10000;// 公积金贷款总额
			double nx = Double.parseDouble(year) * 12;// 贷款月数
			double rate = Double.parseDouble(housingfundrate) / 100;// 利率

			double ze1 = Double.parseDouble(commercial) * 10000;// 商业贷款总额
			// Uses yearrate rather than commercialrate, so a multiplier chosen in showRate takes
			// effect here.
			double rate1 = yearrate / 100;// 利率

			cal(ze, nx, rate, ze1, rate1);
			setData(1, 100,ze,nx,rate);
		}

	}

	/**
	 * Both repayment methods are computed for both loans every time; per-loan figures are summed,
	 * rounded to cents with HALF_UP, and way decides which set reaches the labels.
	 */
	public void cal(double ze, double nx, double rate, double ze1, double rate1) {
		// 公积金贷款
		// 等额本息
		// 贷款金额*月利率*(1+月利率)^还款月数/((1+月利率)^还款月数-1)
		// 还款总额=还款期数×每期应还金额
		// 总利息=还款总额-贷款总额
		double zem, amount, rateAmount, benjinm, lixim, huankuanm, diff, zuihoukuan, zong, zongli;
		// 商业贷款，利率不一样
		double zem1, amount1, rateAmount1, benjinm1, lixim1, huankuanm1, diff1, zuihoukuan1, zong1, zongli1;

		// Monthly installment A = P·i·(1+i)^n / ((1+i)^n − 1) with i = rate/12; for 500000 at 4.5%
		// over 240 months, i = 0.00375, (1+i)^240 ≈ 2.4555, giving about 3163 yuan per month.
		zem = (ze * rate / 12) * Math.pow((1 + rate / 12), nx)
				/ (Math.pow((1 + rate / 12), nx) - 1);
		amount = zem * nx;
		rateAmount = amount - ze;

		zem1 = (ze1 * rate1 / 12) * Math.pow((1 + rate1 / 12), nx)
				/ (Math.pow((1 + rate1 / 12), nx) - 1);
		amount1 = zem1 * nx;
		rateAmount1 = amount1 - ze1;

		BigDecimal zemvalue = new BigDecimal(zem + zem1);
		double zemval = zemvalue.setScale(2, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
		BigDecimal amountvalue = new BigDecimal(amount + amount1);
		double amountval = amountvalue.setScale(2, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
		BigDecimal rateAmountvalue = new BigDecimal(rateAmount + rateAmount1);
		double rateAmountval = rateAmountvalue.setScale(2,
				BigDecimal.ROUND_HALF_UP).doubleValue();

		// 等额本金
		// 首月还款=（贷款金额／贷款月数）＋（总贷款金额-已归还本金累计额）×月利率
		// 月递减额=（总贷款金额／贷款月数）×月利率
		// 还款总额=（首月还款+末月还款）/2*还款月数
		// 总利息=还款总额-贷款总额
		benjinm = ze / nx;
		// First month's interest is on the whole principal: 500000 × 0.00375 = 1875, so the first
		// payment is 2083.33 + 1875 = 3958.33.
		lixim = ze * (rate / 12);
		// Each month the principal still owed falls by benjinm, so the interest (and payment)
		// falls by benjinm·i; this also equals the last month's interest, making zuihoukuan the
		// final payment (2083.33 + 7.81 = 2091.15).
		diff = benjinm * (rate / 12);
		huankuanm = benjinm + lixim;
		zuihoukuan = diff + benjinm;
		// Payments fall linearly, so the total is the average of the first and last payments times
		// n: (3958.33 + 2091.15) / 2 × 240 ≈ 725937.5, of which 225937.5 is interest.
		zong = (huankuanm + zuihoukuan) / 2 * nx;
		zongli = zong - ze;

		benjinm1 = ze1 / nx;
		lixim1 = ze1 * (rate1 / 12);
		diff1 = benjinm1 * (rate1 / 12);
		huankuanm1 = benjinm1 + lixim1;
		zuihoukuan1 = diff1 + benjinm1;
		zong1 = (huankuanm1 + zuihoukuan1) / 2 * nx;
		zongli1 = zong1 - ze1;

		BigDecimal huankuanmvalue = new BigDecimal(huankuanm + huankuanm1);
		double huankuanmval = huankuanmvalue.setScale(2,
				BigDecimal.ROUND_HALF_UP).doubleValue();
		BigDecimal diffvalue = new BigDecimal(diff + diff1);
		double diffmval = diffvalue.setScale(2, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
		BigDecimal zongvalue = new BigDecimal(zong + zong1);
		double zongval = zongvalue.setScale(2, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
		BigDecimal zonglivalue = new BigDecimal(zongli + zongli1);
		double zonglival = zonglivalue.setScale(2, BigDecimal.ROUND_HALF_UP)
				.doubleValue();
		if (way == 0) {

			// Yuan are divided back by 10000 so the total principal and the totals below display
			// in 万元.
			am10.setText(new BigDecimal((ze + ze1) / 10000).setScale(2,
					BigDecimal.ROUND_HALF_UP).doubleValue()
					+ "万元");
			am11.setText(nx + "月");
			am12.setText(zemval + "元");
			am13.setText(new BigDecimal(rateAmountval / 10000).setScale(2,
					BigDecimal.ROUND_HALF_UP).doubleValue()
					+ "万元");
			am14.setText(new BigDecimal(amountval / 10000).setScale(2,
					BigDecimal.ROUND_HALF_UP).doubleValue()
					+ "万元");
		} else {

			am10.setText(new BigDecimal((ze + ze1) / 10000).setScale(2,
					BigDecimal.ROUND_HALF_UP).doubleValue()
					+ "万元");
			am11.setText(nx + "月");
			// Equal principal has no single monthly figure, so the label shows the first month's
			// payment and the fixed monthly decrease instead.
			am12.setText("首月" + huankuanmval + ",月减" + diffmval);
			am13.setText(new BigDecimal(zonglival / 10000).setScale(2,
					BigDecimal.ROUND_HALF_UP).doubleValue()
					+ "万元");
			am14.setText(new BigDecimal(zongval / 10000).setScale(2,
					BigDecimal.ROUND_HALF_UP).doubleValue()
					+ "万元");
		}
	}

	private void setData(int count, float range,double ze,double nx,double rate) {
		// 等额本息
		// 贷款金额*月利率*(1+月利率)^还款月数/((1+月利率)^还款月数-1)
		double xxzem = (ze * rate / 12) * Math.pow((1 + rate / 12), nx)
				/ (Math.pow((1 + rate / 12), nx) - 1);
		// 等额本息还款总额=还款期数×每期应还金额
		double xxamount = xxzem * nx;
		// 等额本息总利息=还款总额-贷款总额
		double xxrateAmount = xxamount - ze;
	}

	/**
	 * Caches the five result labels that clear and cal write to.
	 */
	public void init() {
		am10 = (TextView) findViewById(R.id.am10);
		am11 = (TextView) findViewById(R.id.am11);
		am12 = (TextView) findViewById(R.id.am12);
		am13 = (TextView) findViewById(R.id.am13);
		am14 = (TextView) findViewById(R.id.am14);

	}

	public void clear() {
		am10.setText("0万元");
		am11.setText("0月");
		am12.setText("0元");
		am13.setText("0万元");
		am14.setText("0万元");
	}

	private TextView houseloanwaytv;
	private TextView housingfundtv;
	private TextView commercialtv;
	private TextView year_tv;
	private TextView rate_tv;
	private TextView housingfundratetv;
	private TextView commercialratetv;
	private Button subj1;
	private TextView am10, am11, am12, am13, am14;

	
	/**
	 * Maps a position in lv to its multiplier, 0.7 to 1.3; for example 5.9 at position 1 gives 5.9
	 * × 0.75 = 4.425. A position outside 0–9 returns the rate unchanged.
	 */
	private double getLiLv(double lilv, int position) {
		switch (position) {
		case 0:
			lilv = lilv * 0.7;
			break;
		case 1:
			lilv = lilv * 0.75;
			break;
		case 2:
			lilv = lilv * 0.8;
			break;
		case 3:
			lilv = lilv * 0.85;
			break;
		case 4:
			lilv = lilv * 0.9;
			break;
		case 5:
			lilv = lilv * 0.95;
			break;
		case 6:
			lilv = lilv * 1;
			break;
		case 7:
			lilv = lilv * 1.1;
			break;
		case 8:
			lilv = lilv * 1.2;
			break;
		case 9:
			lilv = lilv * 1.3;
			break;
		}
		return lilv;
	}

}
