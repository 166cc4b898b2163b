/*
 * Computes a mortgage breakdown from the price, loan percentage, term and interest rate passed in
 * the launching intent. It shows the result either as a sectioned, checkable list or as a
 * server-built page in a WebView, chosen by a two-button segmented control. onChangeLocale builds
 * the screen and starts InitTask, which fills parallel arrays indexed by the kRecord constants
 * through calMortgage and then attaches the list adapter. Checked rows are summed into the Initial
 * Expenses total, and their codes are kept in twenty preference slots so the selection survives
 * restarts. A persisted flag switches every amount between HKD and CNY using the passed exchange
 * rate, and the checked rows can be shared as plain text.
 */
package hk.obvotix.yuenlong;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Arrays;

public class MortCalExDetail extends ABActivity implements RadioGroup.OnCheckedChangeListener {
    private ShareActionProvider mShareActionProvider;
	/**
	 * 1 shows the local list (layoutInfo) and 2 shows the WebView detail (layoutDetail);
	 * onCheckedChanged sets it and reloadActivity reads it.
	 */
	private int selectType;
	ListView lv;
	private WebView myWebView;
	private Activity activity;
	private boolean showCNY;
	/**
	 * True once the detail page has been requested, so returning to the detail tab doesn't load it
	 * again; toggleCurrency clears it so the page is fetched again in the new currency.
	 */
	private boolean isLoadDetail;
	SegmentedRadioGroup segmentType;
	
	/**
	 * Number of preference slots for checked row codes; calMortgage marks 15 rows as checkable, so
	 * every code fits.
	 */
	final int savedMortCalExDetailAmountCheckedMaxIndex = 20;
	final String savedMortCalExDetailAmountCheckedPrefix = "savedMortCalExDetailAmountChecked"; // <= will combine with index "savedMortCalExDetailAmountChecked1"
	/**
	 * Used as a complete preference key, not combined with an index like the prefix above.
	 */
	final String savedMortCalExDetailShowCNYPrefix = "savedMortCalExDetailShowCNY";
	
	/**
	 * Section ids in display order; each one has a matching rowCount constant and a header record
	 * at its first position.
	 */
	final int kSection_Summary = 0;
	final int kSection_Stresstest = 1;
	final int kSection_Other = 2;
	final int kSection_Reg = 3;
	final int kSection_Stampduty = 4;
	final int kSection_Total = 5;
	final int kSection_SSD = 6;
	final int rowCount_Summary = 9;
	final int rowCount_Stresstest = 3;
	final int rowCount_Other = 7;
	final int rowCount_Reg = 6;
	final int rowCount_Stampduty = 5;
	final int rowCount_Total = 2;
	final int rowCount_SSD = 6;
	/**
	 * 9+3+7+6+5+2+6 = 38 rows, so record indices run from 0 to 37 and every kRecord constant must
	 * stay below this.
	 */
	final int recordCount = rowCount_Summary + rowCount_Stresstest + rowCount_Other + rowCount_Reg + rowCount_Stampduty + rowCount_Total + rowCount_SSD;
	/**
	 * Section id of each record, written by updateRecordAtIndex.
	 */
	int[] dSectionindex;
	final int kRecord_HeaderSummary = 0;
	final int kRecord_Price = 1;
	final int kRecord_Downpayment = 2;
	final int kRecord_Loanamount = 3;
	final int kRecord_Monthlypayment = 4;
	final int kRecord_Interestrate = 5;
	final int kRecord_Years = 6;
	final int kRecord_Totalpayment = 7;
	final int kRecord_Totalinterestpaid = 8;
	final int kRecord_HeaderStresstest = 9;
	final int kRecord_Stresstest_interestrate = 10;
	final int kRecord_Stresstest_income = 11;
	final int kRecord_HeaderOther = 12;
	final int kRecord_Spagreement = 13;
	final int kRecord_Assignment = 14;
	final int kRecord_Mortgagedeed = 15;
	final int kRecord_Agencycommission = 16;
	final int kRecord_Mortgageinsurance = 17;
	final int kRecord_Expensesremark = 18;
	final int kRecord_HeaderReg = 19;
	final int kRecord_Spreg = 20;
	final int kRecord_Grantdeed = 21;
	final int kRecord_Regmortgagedeed = 22;
	final int kRecord_Regfee = 23;
	final int kRecord_Landregister = 24;
	final int kRecord_HeaderStampduty = 25;
	final int kRecord_Stampduty = 26;
	/**
	 * Row 27 holds the second-residential duty and row 28 the non-residential duty, so the list
	 * shows them in that order; both are mutually exclusive with kRecord_Stampduty in the click
	 * handler.
	 */
	final int kRecord_Stampdutydsd = 28;
	final int kRecord_Stampdutydsd_New = 27;
	final int kRecord_Stampdutybsd = 29;
	final int kRecord_HeaderTotal = 30;
	final int kRecord_Total = 31;
	final int kRecord_HeaderSSD = 32;
	final int kRecord_Stampdutyssd6 = 33;
	final int kRecord_Stampdutyssd12 = 34;
	final int kRecord_Stampdutyssd36 = 35;
	final int kRecord_Stampdutyremark = 36;
	/**
	 * Last row, placed in the SSD section; its only content is the exchange-rate remark that
	 * updateMortRecordAmount sets in CNY mode.
	 */
	final int kRecord_Exrate = 37;
	
	private String[] dCaption;
	/**
	 * Displayed amount text per row; for rows whose value is -1 it keeps the text passed at
	 * creation, such as the interest rate and term lines.
	 */
	private String[] dAmount;
	/**
	 * Numeric HKD amount per row, or -1 for rows without one; only rows with a value of 0 or more
	 * are reformatted when the currency changes.
	 */
	private double[] dValue;
	/**
	 * Lower end of a displayed range, or -1 for a single amount; only the title deed row uses it
	 * (230 to 450).
	 */
	private double[] dValueFrom;
	private boolean[] dCanChecked;
	/**
	 * Whether a row counts toward the total; only rows with dCanChecked set are ever toggled or
	 * restored.
	 */
	private boolean[] dChecked;
	private String[] dRemark;
	/**
	 * Key stored in the preference slots to remember a checked row; empty for rows that can't be
	 * checked.
	 */
	private String[] dCode;

	/**
	 * No grouping separator, so its output can be parsed back with Double.parseDouble, as
	 * updateRecordAtIndex and calTotalChecked do. DecimalFormat rounds half-even by default, so
	 * 2.5 becomes "2" and 3.5 becomes "4".
	 */
	DecimalFormat roundToFormat = new DecimalFormat("###0");
	/**
	 * For example, 1234567.4 formats as "$1,234,567".
	 */
	DecimalFormat amountToFormat = new DecimalFormat("$#,##0");
	/**
	 * Used for every amount, range and the total while showCNY is set.
	 */
	DecimalFormat amountCNYToFormat = new DecimalFormat("\ufffd\ufffd\ufffd?##0");
	
	/**
	 * Raw strings from the intent extras. calMortgage parses the first four as doubles, and
	 * reloadActivity also sends them unchanged in the detail URL.
	 */
	private String pPrice;
	private String pLoan;
	private String pYears;
	private String pInterestRate;
	private String pExrateCNY;
	private String pUpdateTimeCNY;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Builds the whole screen, reads the inputs and starts the background calculation. Because
	 * setContentView runs here, every view reference is looked up again after it. The WebView is
	 * only configured here; it loads nothing until the detail tab is chosen.
	 */
	public void onChangeLocale() {
		super.onChangeLocale();
		setContentView(R.layout.mortcalexdetail);
		setTitle(Language.MyLocalizedString(this, R.string.Mortgage_Detail));
	    lv = (ListView)findViewById(android.R.id.list);

		Bundle ext = getIntent().getExtras();
		if (ext != null) {
		    pPrice = ext.getString("price");
		    pLoan = ext.getString("loan");
		    pYears = ext.getString("years");
		    pInterestRate = ext.getString("interestrate");
		    pExrateCNY = ext.getString("exrateCNY");
		    pUpdateTimeCNY = ext.getString("updateTimeCNY");
		}
	    
		segmentType = (SegmentedRadioGroup) findViewById(R.id.segmentType);
		segmentType.setOnCheckedChangeListener(this);
		activity = this;
		// The list is shown first; the detail page loads only when the detail button is checked.
		selectType = 1;
		// Restored before InitTask starts, because calMortgage formats every amount in the chosen
		// currency.
		showCNY = getShowCNY();
		initTask = new InitTask();
		initTask.execute(this);
		
		myWebView = (WebView)findViewById(R.id.layoutDetailWebview);
		myWebView.getSettings().setUseWideViewPort(true);
		myWebView.clearCache(true);
		// Initial zoom as a percentage: 100 times the display width divided by 320.
		float scale = 100 * (Utils.getDisplayWidth(activity) / 320); //Make ScaleSize
	    myWebView.setInitialScale((int)scale);
	    
        myWebView.setWebChromeClient(new WebChromeClient() {
        	public void onProgressChanged(WebView webView, int progress) {
        		// Swaps the loading indicator for the page only when loading has fully completed.
        		if (progress == 100) {
        			findViewById(R.id.layoutDetailLoading).setVisibility(View.GONE);
        			findViewById(R.id.layoutDetailMain).setVisibility(View.VISIBLE);
        		}
	        }
	    });
        
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	view.loadUrl(url);
            	return true;

            }

        });
	}
	
	/**
	 * Requires that InitTask has finished, because it reformats the arrays and redraws the list.
	 * Amounts and the total are rebuilt from dValue, not from the earlier text.
	 */
	public void toggleCurrency(boolean valueCNY) { // true : RMB, false : HKD
		showCNY = valueCNY;
		saveShowCNY();
		updateMortRecordAmount();
		calTotalChecked();
		lv.invalidateViews();
		// The server builds the detail page for one currency, so a loaded page is discarded.
		// reloadActivity fetches it again at once only if the detail tab is showing; otherwise the
		// next switch to that tab fetches it.
		if (isLoadDetail) {
			isLoadDetail = false;
			reloadActivity();
		}
	}
	
	/**
	 * Restores the default checked set and rewrites the preference slots, then recomputes the
	 * total and redraws the rows.
	 */
	public void resetTotalChecked() {
		resetSavedAmountChecked(); // reset Total Checked
		calTotalChecked();
	    lv.invalidateViews();
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * setHeader, setCaption, setRemark and setAmount each show the given text, or the fallback
	 * when the text is empty; getView calls them only with non-empty text and an empty fallback.
	 */
	public void setHeader(TextView textView, String caption, String defaultCaption) {
		if (caption.length() == 0) {
			textView.setText(defaultCaption);
		} else {
			textView.setText(caption);
		}
	}
	
	public void setCaption(TextView textView, String caption, String defaultCaption) {
		if (caption.length() == 0) {
			textView.setText(defaultCaption);
		} else {
			textView.setText(caption);
		}
	}
	
	public void setRemark(TextView textView, String caption, String defaultCaption) {
	    if (caption.length() == 0) {
	    	textView.setText(defaultCaption);
		} else {
			textView.setText(caption);
		}
	}
	
	public void setAmount(TextView textView, String amount, String defaultAmount) {
	    if (amount.length() == 0) {
	    	textView.setText(defaultAmount);
		} else {
			textView.setText(amount);
		}
	}
	
	/**
	 * Serves the fixed records in index order, so a list position always equals its kRecord
	 * constant.
	 */
	class ListAdapter extends BaseAdapter {
		@Override
		public boolean isEnabled(int position) {
			return dCanChecked[position];
		}
		
		@Override
		public int getCount() {
			return recordCount;
		}

		@Override
		public Object getItem(int position) {
			return dCaption[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Binds one row from the parallel arrays. Recycled rows keep the size, colour, typeface
		 * and visibility of the row they last showed, so every branch below sets each property
		 * explicitly.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder viewHolder;

			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.mortcalexdetailitem, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.viewItem = view.findViewById(R.id.layoutItem);
				viewHolder.viewHeader = view.findViewById(R.id.tableRowHeader);
				viewHolder.textHeader = (TextView)view.findViewById(R.id.textHeader);
				viewHolder.viewRecord = view.findViewById(R.id.tableRowRecord);
				viewHolder.textCaption = (TextView)view.findViewById(R.id.textCaption);
				viewHolder.textAmount = (TextView)view.findViewById(R.id.textAmount);
				viewHolder.textRemark = (TextView)view.findViewById(R.id.textRemark);
				viewHolder.checkboxSelected = (CheckBox)view.findViewById(R.id.checkboxSelected);
				view.setTag(viewHolder);
			} else { 
				viewHolder = (ViewHolder)view.getTag();
			}
		
			int section = sectionInPosition(position);
			
			// Header rows show only the header bar; the Total section's header has an empty
			// caption, so that row collapses completely.
			if (isSectionHeader(section, position)) {
				if (dCaption[position].length() > 0) {
					setHeader(viewHolder.textHeader, dCaption[position], "");
					viewHolder.viewHeader.setVisibility(View.VISIBLE);
				} else {
					viewHolder.viewHeader.setVisibility(View.GONE);
				}
				viewHolder.viewRecord.setVisibility(View.GONE); 
			} else {
				if (dCaption[position].length() > 0) {
					setCaption(viewHolder.textCaption, dCaption[position], "");
					// The Initial Expenses total is shown at 17sp in bold; the else branch resets
					// recycled views to 15sp in normal type.
					if (position == kRecord_Total) {
						viewHolder.textCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
						viewHolder.textCaption.setTypeface(null, Typeface.BOLD);
					} else {
						viewHolder.textCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
						viewHolder.textCaption.setTypeface(null, Typeface.NORMAL);
					}
					viewHolder.textCaption.setVisibility(View.VISIBLE);
				} else {
					viewHolder.textCaption.setVisibility(View.GONE);
				}
				if (dRemark[position].length() > 0) {
					setRemark(viewHolder.textRemark, dRemark[position], "");
					viewHolder.textRemark.setVisibility(View.VISIBLE);
				} else {
					viewHolder.textRemark.setVisibility(View.GONE);
				}
				if (dAmount[position].length() > 0) {
					setAmount(viewHolder.textAmount, dAmount[position], "");
					if (position == kRecord_Total) {
						viewHolder.textAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
						viewHolder.textAmount.setTextColor(Color.rgb(0x00, 0x7a, 0xff));
						viewHolder.textAmount.setTypeface(null, Typeface.BOLD);
					} else {
						viewHolder.textAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
						viewHolder.textAmount.setTextColor(Color.rgb(0x00, 0x00, 0x00));
						viewHolder.textAmount.setTypeface(null, Typeface.NORMAL);
					}
					viewHolder.textAmount.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE rather than GONE keeps the amount column's space reserved on rows
					// without an amount.
					viewHolder.textAmount.setVisibility(View.INVISIBLE);
				}
				if (dCanChecked[position]) {
					viewHolder.checkboxSelected.setVisibility(View.VISIBLE);
					viewHolder.checkboxSelected.setChecked(dChecked[position]);
				} else {
					// Non-checkable rows likewise keep the checkbox's space but hide it.
					viewHolder.checkboxSelected.setVisibility(View.INVISIBLE);
				}				
				viewHolder.viewHeader.setVisibility(View.GONE); // Hide the Header
				viewHolder.viewRecord.setVisibility(View.VISIBLE); // Show the Record
			}
			
			// Only the monthly payment row gets the highlight colour; every other row is reset to
			// white because views are recycled.
			if (position == kRecord_Monthlypayment) {
				viewHolder.viewItem.setBackgroundColor(getResources().getColor(R.color.mortCalExDetailHighLightColor));
			} else {
				viewHolder.viewItem.setBackgroundColor(Color.WHITE);
			}
			
			return view;
		}
	}
	
	/**
	 * Caches a row's child views in the view's tag, so getView doesn't repeat lookups and the
	 * click handler can read the checkbox state.
	 */
	public static class ViewHolder {
		View viewItem;
		View viewHeader;
		View viewRecord;
		TextView textHeader;
		TextView textCaption;
		TextView textAmount;
		TextView textRemark;
		CheckBox checkboxSelected;
	}
	
	/**
	 * Shows the panel for selectType. For the detail panel it loads the page only while
	 * isLoadDetail is false, then sets the flag, so repeated tab switches reuse the loaded page.
	 */
	public void reloadActivity() {
		if (selectType == 1) {
			findViewById(R.id.layoutDetail).setVisibility(View.GONE);
			findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE); 
		} else if (selectType == 2) {
			findViewById(R.id.layoutInfo).setVisibility(View.GONE);
			findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);
			if (!isLoadDetail) {
				isLoadDetail = true;
				String strURL;
				// In CNY mode the URL also carries the rate, the currency and the URL-encoded
				// update time; if encoding fails, the time is sent empty.
				if (showCNY) {
					String strEncUpdateTimeCNY = "";
					try {
						strEncUpdateTimeCNY  = URLEncoder.encode(pUpdateTimeCNY, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					strURL = "https://agent-portal.example/agent/rss/mortgage2v_detail.php?lang=" + Language.getLang(this) + "&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + "&p=" + pPrice + "&l=" + pLoan + "&y=" + pYears + "&i=" + pInterestRate + "&exrate=" + pExrateCNY + "&cur=CNY&curupdatetime=" + strEncUpdateTimeCNY;
				} else {
					strURL = "https://agent-portal.example/agent/rss/mortgage2v_detail.php?lang=" + Language.getLang(this) + "&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + "&p=" + pPrice + "&l=" + pLoan + "&y=" + pYears + "&i=" + pInterestRate;
				}
				// cid is the MD5 of the full URL with a key resource appended, so it is computed
				// after every other parameter is in place and added last.
				String strCID = Utils.md5(strURL + getResources().getString(R.string.KEY_MORTGAGE));
				strURL = strURL + "&cid=" + strCID;
				myWebView.loadUrl(strURL);
			}
			myWebView.clearFocus();
		}
	}
	
	/**
	 * Events from any other group are ignored; an unknown button id keeps the previous selectType
	 * but still refreshes the panel.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group == segmentType) {
			if (checkedId == R.id.btnSummary) {
				selectType = 1;
			} else if (checkedId == R.id.btnDetail) {
				selectType = 2;
			}
			reloadActivity();
		}
	}
	
	/**
	 * Allocates every parallel array at recordCount; this must run before calMortgage, which
	 * writes each index.
	 */
	public void initRecord() {
		dCaption = new String[recordCount];
	    dAmount = new String[recordCount];
	    dRemark = new String[recordCount];
	    dSectionindex = new int[recordCount];
	    dValueFrom = new double[recordCount];
	    dValue = new double[recordCount];
	    dCanChecked = new boolean[recordCount];
	    dChecked = new boolean[recordCount];
	    dCode = new String[recordCount];
	}
	
	/**
	 * Runs on InitTask's background thread. It fills all records, then formats them in the current
	 * currency, restores or creates the checked set, and computes the total. For example, a price
	 * of 5,000,000 with a loan of 70 gives a down payment of 1,500,000 and a loan amount of
	 * 3,500,000.
	 */
	public void calMortgage() {
		// Handle Summary of Mortgage Terms
		double price = Double.parseDouble(pPrice);
		double loan = Double.parseDouble(pLoan);
		double years = Double.parseDouble(pYears);
		double interestRate = Double.parseDouble(pInterestRate);
	    double downpayment = price * (1 - loan / 100);
		double loanAmount = price - downpayment;
		// getInterestFactor returns the present value of 1 paid at the end of each month, so
		// dividing the loan by it gives the level payment. At a zero rate over 1 year the factor
		// is 12, so a 120,000 loan costs 10,000 a month.
		double monthlyPayment = loanAmount / getInterestFactor(years, interestRate / 100 / 12);
		// The cast applies to years before the multiplication, so a 20.5-year term becomes 240
		// months, the same count getInterestFactor uses.
		int months = (int) years * 12;
		double totalRepayment = monthlyPayment * months;
		// A value of "-1" marks a row without a numeric amount; its amount argument, if any, is
		// shown as text instead.
		updateRecordAtIndex(kRecord_HeaderSummary, Language.MyLocalizedString(this, R.string.Calculation_of_Mortgage_Terms_and_Estimate_of_Expenses), "", "-1", -1, false, "", "", kSection_Summary);
		updateRecordAtIndex(kRecord_Price, Language.MyLocalizedString(this, R.string.Property_Price), "", roundToFormat.format(price), -1, false, "", "", kSection_Summary);
		updateRecordAtIndex(kRecord_Downpayment, Language.MyLocalizedString(this, R.string.Down_Payment), "", roundToFormat.format(downpayment), -1, true, "", "DOWNPAYMENT", kSection_Summary);
		updateRecordAtIndex(kRecord_Loanamount, Language.MyLocalizedString(this, R.string.Loan_Amount) + " (" + pLoan + "%)", "", roundToFormat.format(loanAmount), -1, false, "", "", kSection_Summary);
		updateRecordAtIndex(kRecord_Monthlypayment, Language.MyLocalizedString(this, R.string.Monthly_Payment), "", roundToFormat.format(monthlyPayment), -1, false, "", "", kSection_Summary);
		updateRecordAtIndex(kRecord_Interestrate, Language.MyLocalizedString(this, R.string.Interest_Rate), pInterestRate + Language.MyLocalizedString(this, R.string._PT_) + months + Language.MyLocalizedString(this, R.string._HYterm), "-1", -1, false, "", "", kSection_Summary);
		updateRecordAtIndex(kRecord_Years, Language.MyLocalizedString(this, R.string.Term), pYears + " " + Language.MyLocalizedString(this, R.string.Years), "-1", -1, false, "", "", kSection_Summary);
		updateRecordAtIndex(kRecord_Totalpayment, Language.MyLocalizedString(this, R.string.Total_Repayment), "", roundToFormat.format(totalRepayment), -1, false, "", "", kSection_Summary);
		updateRecordAtIndex(kRecord_Totalinterestpaid, Language.MyLocalizedString(this, R.string.Total_Interest_Paid), "", roundToFormat.format(totalRepayment - loanAmount), -1, false, "", "", kSection_Summary);
		
		// Handle Stresstest
		double testInterestRate = interestRate + 3;
		double testMonthlyPayment = loanAmount / getInterestFactor(years, testInterestRate / 100 / 12);
		String strMonthlyIncome = roundToFormat.format(testMonthlyPayment / (0.6));
		updateRecordAtIndex(kRecord_HeaderStresstest, Language.MyLocalizedString(this, R.string.Stress_Test), "", "-1", -1, false, "", "", kSection_Stresstest);
		updateRecordAtIndex(kRecord_Stresstest_interestrate, Language.MyLocalizedString(this, R.string.Test_Interest_Rate) + " (" + pInterestRate + "%+3%)", new DecimalFormat("0.###").format(testInterestRate) + "%", "-1", -1, false, "", "", kSection_Stresstest);
		updateRecordAtIndex(kRecord_Stresstest_income, Language.MyLocalizedString(this, R.string.Minimum_Income) , "", strMonthlyIncome, -1, false, Language.MyLocalizedString(this, R.string.Monthly_payment_can_not_exceed_income_55_PT), "", kSection_Stresstest);		
		
		// Handle Other
		updateRecordAtIndex(kRecord_HeaderOther, Language.MyLocalizedString(this, R.string.Miscellaneous_Expenses), "", "-1", -1, false, "", "", kSection_Other);
		updateRecordAtIndex(kRecord_Spagreement, Language.MyLocalizedString(this, R.string.S_ANP_Agreement), "", roundToFormat.format(getSPAgreement(price)), -1, true, "", "SPAGREEMENT", kSection_Other);
		updateRecordAtIndex(kRecord_Assignment, Language.MyLocalizedString(this, R.string.Assignment_ST), "", roundToFormat.format(getAssignment(price)), -1, true, "", "ASSIGNMENT", kSection_Other);
		// Fixed amounts here and in the Reg section don't depend on the price; the title deed row
		// is a range from 230 to 450.
		updateRecordAtIndex(kRecord_Mortgagedeed, Language.MyLocalizedString(this, R.string.Mortgage_Deed_ST), "", roundToFormat.format(7375), -1, true, "", "MORTGAGEDEED", kSection_Other);
		// 2% of the price, for example 100,000 on a price of 5,000,000.
		updateRecordAtIndex(kRecord_Agencycommission, Language.MyLocalizedString(this, R.string.Agency_Commission), "", roundToFormat.format(price * 0.02), -1, true, "", "AGENCYCOMMISSION", kSection_Other);
		updateRecordAtIndex(kRecord_Mortgageinsurance, Language.MyLocalizedString(this, R.string.Mortgage_Insurance), "", roundToFormat.format(getMortgageInsurance(price, loanAmount, (int) years)), -1, true, Language.MyLocalizedString(this, R.string._LBone_HYtime_payment_RB), "MORTGAGEINSURANCE", kSection_Other);															
		updateRecordAtIndex(kRecord_Expensesremark, "", "", "-1", -1, false, Language.MyLocalizedString(this, R.string._STThe_exact_charges_to_be_determined_by_the_solicitors_DT), "", kSection_Other);		
		
		// Handle Reg 
		updateRecordAtIndex(kRecord_HeaderReg, Language.MyLocalizedString(this, R.string.Registration_Fee), "", "-1", -1, false, "", "", kSection_Reg);
		updateRecordAtIndex(kRecord_Spreg, Language.MyLocalizedString(this, R.string.S_ANP_Reg), "", roundToFormat.format(210), -1, true, "", "SPREG", kSection_Reg);
		updateRecordAtIndex(kRecord_Grantdeed, Language.MyLocalizedString(this, R.string.Title_Deed), "", roundToFormat.format(450), 230, true, "", "GRANTDEED", kSection_Reg);
		updateRecordAtIndex(kRecord_Regmortgagedeed, Language.MyLocalizedString(this, R.string.Mortgage_Deed), "", roundToFormat.format(210), -1, true, "", "REGMORTGAGEDEED", kSection_Reg);
		updateRecordAtIndex(kRecord_Regfee, Language.MyLocalizedString(this, R.string.Reg_Fee), "", roundToFormat.format(300), -1, true, "", "REGFEE", kSection_Reg);
		updateRecordAtIndex(kRecord_Landregister, Language.MyLocalizedString(this, R.string.Land_Register), "", roundToFormat.format(30), -1, true, "", "LANDREGISTER", kSection_Reg);
		
		// Stamp Duty
		updateRecordAtIndex(kRecord_HeaderStampduty, Language.MyLocalizedString(this, R.string.Stamp_Duty_NO), "", "-1", -1, false, "", "", kSection_Stampduty);
		updateRecordAtIndex(kRecord_Stampduty, Language.MyLocalizedString(this, R.string.First_Property), "", roundToFormat.format(getStampDuty(price)), -1, true, "", "STAMPDUTY", kSection_Stampduty);
		updateRecordAtIndex(kRecord_Stampdutydsd, Language.MyLocalizedString(this, R.string.Non_Res_Property), "", roundToFormat.format(getStampDutyDSD(price)), -1, true, "", "STAMPDUTYDSD", kSection_Stampduty);
		updateRecordAtIndex(kRecord_Stampdutydsd_New, Language.MyLocalizedString(this, R.string.Second_Res_Property), "", roundToFormat.format(getStampDutyDSD_New(price)), -1, true, "", "STAMPDUTYDSD_NEW", kSection_Stampduty);		
		updateRecordAtIndex(kRecord_Stampdutybsd, Language.MyLocalizedString(this, R.string.Buyer_SQs_Stamp_Duty_LBBSD_RB), "", roundToFormat.format(getStampDutyBSD(price)), -1, true, Language.MyLocalizedString(this, R.string._Not_HK_People), "STAMPDUTYBSD", kSection_Stampduty);
		
		// Total
		updateRecordAtIndex(kRecord_HeaderTotal, "", "", "-1", -1, false, "", "", kSection_Total);
		updateRecordAtIndex(kRecord_Total, Language.MyLocalizedString(this, R.string.Initial_Expenses), "", "-1", -1, false, "", "", kSection_Total);
		
		
		// Handle Special Stamp Duty
		updateRecordAtIndex(kRecord_HeaderSSD, Language.MyLocalizedString(this, R.string.Special_Stamp_Duty_LBSSD_RD_NO), "", "-1", -1, false, "", "", kSection_SSD);
		updateRecordAtIndex(kRecord_Stampdutyssd6, Language.MyLocalizedString(this, R.string.Property_has_been_held_for_6_months_or_less), "", roundToFormat.format(getStampDutySSD6(price)), -1, false, "", "", kSection_SSD);
		updateRecordAtIndex(kRecord_Stampdutyssd12, Language.MyLocalizedString(this, R.string.Property_has_been_held_for_more_than_6_months_but_for_12_months_or_less), "", roundToFormat.format(getStampDutySSD12(price)), -1, false, "", "", kSection_SSD);
		updateRecordAtIndex(kRecord_Stampdutyssd36, Language.MyLocalizedString(this, R.string.Property_has_been_held_for_more_than_12_months_but_for_24_months_or_less), "", roundToFormat.format(getStampDutySSD36(price)), -1, false, "", "", kSection_SSD);
		updateRecordAtIndex(kRecord_Stampdutyremark, "", "", "-1", -1, false, Language.MyLocalizedString(this, R.string._NOThe_exact_stamp_duty_to_be_determined_by_the_government_DT), "", kSection_SSD);
		
		// Handle Exrate
		updateRecordAtIndex(kRecord_Exrate, "", "", "-1", -1, false, "", "", kSection_SSD);
		
		// Must run after every record exists, since it formats each row with a value of 0 or more.
		updateMortRecordAmount();
		
		// With no done flag stored yet, the default checked set is written; otherwise the checked
		// rows are restored from the preference slots.
		if (checkSavedAmountCheckedDone() == false) {
			resetSavedAmountChecked();
		} else {
			addSavedAmountChecked();
		}
		calTotalChecked();
	}
	
	/**
	 * Writes the formatted total into kRecord_Total and rebinds that row if it is visible. In CNY
	 * mode each checked value is converted and rounded before summing, so the total matches the
	 * displayed figures. For example, values 3 and 3 at a rate of 0.5 each round to 2, giving 4
	 * rather than 3.
	 */
	public void calTotalChecked() {
		if (showCNY) {
			double exrateCNY = Double.parseDouble(pExrateCNY);
			double total = 0;
			for (int i = 0; i < recordCount; i++) {
				if (dChecked[i]) {
					total = total + Double.parseDouble(roundToFormat.format(dValue[i] * exrateCNY)); // sum the rounded amounts as displayed
				}
			}
			dAmount[kRecord_Total] = amountCNYToFormat.format(total);
		} else {
			double total = 0;
			for (int i = 0; i < recordCount; i++) {
				if (dChecked[i]) {
					total = total + dValue[i];
				}
			}
			dAmount[kRecord_Total] = amountToFormat.format(total);
		}
		updateItemAtPosition(kRecord_Total);
    }
	
	/**
	 * Rebinds one row in place when it is on screen by passing its current child to getView as
	 * convertView; off-screen rows pick up new data when they are next bound. Before the adapter
	 * is attached the list has no children, so the range is empty and nothing is touched.
	 */
	public void updateItemAtPosition (int updatePosition) {
		final int firstListItemPosition = lv.getFirstVisiblePosition();
		// Child indices count from the first visible position, so the last visible position is
		// first + childCount - 1.
		final int lastListItemPosition = firstListItemPosition + lv.getChildCount() - 1;
		
		if (updatePosition >= firstListItemPosition && updatePosition <= lastListItemPosition) {
			final int childIndex = updatePosition - firstListItemPosition;
			final View itemView = lv.getChildAt(childIndex);
			lv.getAdapter().getView(updatePosition, itemView, lv);
		}
	}
	
	/**
	 * Rebuilds the text of each row with a value of 0 or more from dValue, and from dValueFrom for
	 * ranges, in the current currency; rows with -1 keep their text. In HKD mode, for example, the
	 * title deed row reads "$230 - $450".
	 */
	public void updateMortRecordAmount () {
		if (showCNY) {
			double exrateCNY = Double.parseDouble(pExrateCNY);
			for (int i = 0; i < recordCount; i++) {
				if (dValue[i] >= 0) {
					if (dValueFrom[i] >= 0) {
						dAmount[i] = amountCNYToFormat.format(dValueFrom[i] * exrateCNY) + " - " + amountCNYToFormat.format(dValue[i] * exrateCNY);
					} else {
						dAmount[i] = amountCNYToFormat.format(dValue[i] * exrateCNY);
					}
				}
			}
			// The exchange-rate remark appears only in CNY mode and is cleared otherwise.
			dRemark[kRecord_Exrate] = "HK$ 1 = " + Language.MyLocalizedString(this, R.string.CNY) + " \u00A5 " + pExrateCNY + " (" + pUpdateTimeCNY + ")";
		} else {
			for (int i = 0; i < recordCount; i++) {
				if (dValue[i] >= 0) {
					if (dValueFrom[i] >= 0) {
						dAmount[i] = amountToFormat.format(dValueFrom[i]) + " - " + amountToFormat.format(dValue[i]);
					} else {
						dAmount[i] = amountToFormat.format(dValue[i]);
					}
				}
			}
			dRemark[kRecord_Exrate] = "";
		}
	}
	
	/**
	 * Overwrites every array slot for one record. value must be plain digits that
	 * Double.parseDouble accepts; a string with grouping separators such as "1,000" would throw
	 * NumberFormatException.
	 */
	public void updateRecordAtIndex (int index, String caption, String amount, String value, double valueFrom, boolean canChecked, String remark, String code, int sectionIndex) {
		dCaption[index] = caption;
		dAmount[index] = amount;
		dValue[index] = Double.parseDouble(value);
		dValueFrom[index] = valueFrom;
		dCanChecked[index] = canChecked;
		dRemark[index] = remark;
		dCode[index] = code;
		dSectionindex[index] = sectionIndex;
	}
	
	InitTask initTask;
	/**
	 * The background step builds the arrays. onPostExecute runs on the UI thread, attaches the
	 * adapter and click listener, and then swaps the loading view for the list. Nothing on the UI
	 * thread may read the arrays before this completes.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {
		protected String doInBackground(Context... params) {
			initRecord();
			calMortgage();
			return "COMPLETE";
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
		protected void onCancelled() {
			super.onCancelled();
		}

		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			lv.setAdapter(new ListAdapter());
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// Toggles a checkable row from its checkbox's current state, saves the change to
				// the preference slots, then recomputes the total.
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if ((position < recordCount)) {
						if (dCanChecked[position]) {
							ViewHolder viewHolder = (ViewHolder)view.getTag();
							dChecked[position] = !viewHolder.checkboxSelected.isChecked();
							viewHolder.checkboxSelected.setChecked(dChecked[position]);
							updateSavedAmountChecked(position);
							// The first-property, second-residential and non-residential duties
							// are alternatives: clicking any one of them, checked or unchecked,
							// clears the other two. Buyer's stamp duty is independent of them.
							if (position == kRecord_Stampduty) {
								dChecked[kRecord_Stampdutydsd] = false;
								updateSavedAmountChecked(kRecord_Stampdutydsd);
								updateItemAtPosition(kRecord_Stampdutydsd);
								
								dChecked[kRecord_Stampdutydsd_New] = false;
								updateSavedAmountChecked(kRecord_Stampdutydsd_New);
								updateItemAtPosition(kRecord_Stampdutydsd_New);
							} else if (position == kRecord_Stampdutydsd){ 
								dChecked[kRecord_Stampduty] = false;
								updateSavedAmountChecked(kRecord_Stampduty);
								updateItemAtPosition(kRecord_Stampduty);
								
								dChecked[kRecord_Stampdutydsd_New] = false;
								updateSavedAmountChecked(kRecord_Stampdutydsd_New);
								updateItemAtPosition(kRecord_Stampdutydsd_New);
							}else if (position == kRecord_Stampdutydsd_New){ 
								dChecked[kRecord_Stampduty] = false;
								updateSavedAmountChecked(kRecord_Stampduty);
								updateItemAtPosition(kRecord_Stampduty);
								
								dChecked[kRecord_Stampdutydsd] = false;
								updateSavedAmountChecked(kRecord_Stampdutydsd);
								updateItemAtPosition(kRecord_Stampdutydsd);
							} 
							
							calTotalChecked();
						}
					}
				}
			});
			findViewById(R.id.layoutInfoLoading).setVisibility(View.GONE);
			findViewById(R.id.layoutInfoMain).setVisibility(View.VISIBLE);
		}
		
		
	}
	
	/**
	 * Row count per section id; unknown ids give 0.
	 */
	public int numberOfRowInSection (int section) {
		int nRow = 0;
		switch (section) {
		case kSection_Summary:
			nRow = rowCount_Summary;
			break;
		case kSection_Stresstest:
			nRow = rowCount_Stresstest;
			break;
		case kSection_Other:
			nRow = rowCount_Other;
			break;
		case kSection_Reg:
			nRow = rowCount_Reg;
			break;
		case kSection_Stampduty:
			nRow = rowCount_Stampduty;
			break;
		case kSection_Total:
			nRow = rowCount_Total;
			break;	
		case kSection_SSD:
			nRow = rowCount_SSD;
			break;
		default:
			nRow = 0;
		}
		return nRow;
	}
	
	/**
	 * Walks the cumulative section sizes: Summary 0–8, Stress test 9–11, Other 12–18, Reg 19–24,
	 * Stamp duty 25–29, Total 30–31 and SSD 32–37. Position 20, for example, is not below 9, 12 or
	 * 19 but is below 25, so it is in Reg. Positions beyond 37 give -1.
	 */
	public int sectionInPosition(int position) {
		int nSection = -1;
		int iRow = 0;
		
		iRow = iRow + rowCount_Summary;
		if (position < iRow) {
			nSection = kSection_Summary;
			return nSection;
		} 
		iRow = iRow + rowCount_Stresstest;
		if (position < iRow) {
			nSection = kSection_Stresstest;
			return nSection;
		}
		iRow = iRow + rowCount_Other;
		if (position < iRow) {
			nSection = kSection_Other;
			return nSection;
		}
		iRow = iRow + rowCount_Reg;
		if (position < iRow) {
			nSection = kSection_Reg;
			return nSection;
		}
		iRow = iRow + rowCount_Stampduty;
		if (position < iRow) {
			nSection = kSection_Stampduty;
			return nSection;
		}
		iRow = iRow + rowCount_Total;
		if (position < iRow) {
			nSection = kSection_Total;
			return nSection;
		}
		iRow = iRow + rowCount_SSD;
		if (position < iRow) {
			nSection = kSection_SSD;
			return nSection;
		}
		
		return nSection;
	}
	
	/**
	 * True only for the header record of the given section, which is always that section's first
	 * position.
	 */
	public boolean isSectionHeader(int section, int position) {
		boolean isHeader = false;
		if (section == kSection_Summary) {
			if (position == kRecord_HeaderSummary) {
				isHeader = true;
			}
		} else if (section == kSection_Stresstest) {
			if (position == kRecord_HeaderStresstest) {
				isHeader = true;
			}
		} else if (section == kSection_Other) {
			if (position == kRecord_HeaderOther) {
				isHeader = true;
			}
		} else if (section == kSection_Reg) {
			if (position == kRecord_HeaderReg) {
				isHeader = true;
			}
		} else if (section == kSection_Stampduty) {
			if (position == kRecord_HeaderStampduty) {
				isHeader = true;
			}
		} else if (section == kSection_Total) {
			if (position == kRecord_HeaderTotal) {
				isHeader = true;
			}	
		} else if (section == kSection_SSD) {
			if (position == kRecord_HeaderSSD) {
				isHeader = true;
			}
		}
		return isHeader;
	}
	
	/**
	 * Chooses the rate table. Prices above 6,000,000 use the new table, and prices above 4,000,000
	 * up to 6,000,000 use it only at a loan-to-value of 0.9 or more; all other prices use the old
	 * table. For example, 3,600,000 on 4,000,000 over 20 years isn't above 4,000,000, so the old
	 * 16–20 year rate of 0.0375 gives 135,000.
	 */
	public double getMortgageInsurance(double propertyPrice, double loanAmount, int years) {
		double insurance = 0;
		
		if (propertyPrice > 6000000) {
			insurance = getNewMortgageInsurance(propertyPrice, loanAmount, years);
		} else if (propertyPrice > 4000000){
			double LToV = (loanAmount / propertyPrice);
			if (LToV >= 0.9) { 
				insurance = getNewMortgageInsurance(propertyPrice, loanAmount, years);
			} else {
				insurance = getOldMortgageInsurance(propertyPrice, loanAmount, years);
			}
		} else {
			insurance = getOldMortgageInsurance(propertyPrice, loanAmount, years);
		}
		
		return insurance;
	}
	
	/**
	 * The one-off premium is loan × rate. The rate depends on the term band (up to 10, 11–15,
	 * 16–20, 21–25 or 26–30 years) and the loan-to-value band (above 0.6 up to 0.8, up to 0.85, or
	 * above 0.85). A loan-to-value of 0.6 or less, or a term over 30 years, gives 0.
	 */
	public double getNewMortgageInsurance(double propertyPrice, double loanAmount, int years) {
		double LToV = loanAmount / propertyPrice;
		double insurance = 0;
		double rate = 0;
		// Loans below 1 produce a zero premium.
		if (loanAmount < 1) {
			loanAmount = 0;
		}
		if (LToV > 0.6) {
			if (years <= 10) {
				if (LToV > 0.6 && LToV <= 0.8) {
					rate = 0.0132;
				} else if (LToV > 0.8 && LToV <= 0.85) {
					rate = 0.0207;
				} else if (LToV > 0.85) {
					rate = 0.0299;
				} else {
					return insurance;
				}
			} else if (years >= 11 && years <= 15) {
				if (LToV > 0.6 && LToV <= 0.8) {
					rate = 0.0173;
				} else if (LToV > 0.8 && LToV <= 0.85) {
					rate = 0.0262;
				} else if (LToV > 0.85) {
					rate = 0.0366;
				} else {
					return insurance;
				}
			} else if (years >= 16 && years <= 20) {
				if (LToV > 0.6 && LToV <= 0.8) {
					rate = 0.0213;
				} else if (LToV > 0.8 && LToV <= 0.85) {
					rate = 0.0308;
				} else if (LToV > 0.85) {
					rate = 0.0431;
				} else {
					return insurance;
				}
			} else if (years >= 21 && years <= 25) {
				if (LToV > 0.6 && LToV <= 0.8) {
					rate = 0.0230;
				} else if (LToV > 0.8 && LToV <= 0.85) {
					rate = 0.0339;
				} else if (LToV > 0.85) {
					rate = 0.0472;
				} else {
					return insurance;
				}
			} else if (years >= 26 && years <= 30) {
				if (LToV > 0.6 && LToV <= 0.8) {
					rate = 0.0247;
				} else if (LToV > 0.8 && LToV <= 0.85) {
					rate = 0.0351;
				} else if (LToV > 0.85) {
					rate = 0.0500;
				} else {
					return insurance;
				}
			} else {
				return insurance;
			}
			insurance = loanAmount * rate;
		}
		return insurance;
	}
	
	/**
	 * Same bands as getNewMortgageInsurance with a lower rate in each; for example, a
	 * loan-to-value of 0.7 over 25 years gives 0.0200 of the loan.
	 */
	public double getOldMortgageInsurance(double propertyPrice, double loanAmount, int years) {
		double LToV = loanAmount / propertyPrice;
		double insurance = 0;
		double rate = 0;
		if (loanAmount < 1) {
			loanAmount = 0;
		}
		if (LToV > 0.6) {
			if (years <= 10) {
				if (LToV > 0.6 && LToV <= 0.8) {
					rate = 0.0115;
				} else if (LToV > 0.8 && LToV <= 0.85) {
					rate = 0.0180;
				} else if (LToV > 0.85) {
					rate = 0.0260;
				} else {
					return insurance;
				}
			} else if (years >= 11 && years <= 15) {
				if (LToV > 0.6 && LToV <= 0.8) {
					rate = 0.0150;
				} else if (LToV > 0.8 && LToV <= 0.85) {
					rate = 0.0228;
				} else if (LToV > 0.85) {
					rate = 0.0318;
				} else {
					return insurance;
				}
			} else if (years >= 16 && years <= 20) {
				if (LToV > 0.6 && LToV <= 0.8) {
					rate = 0.0185;
				} else if (LToV > 0.8 && LToV <= 0.85) {
					rate = 0.0268;
				} else if (LToV > 0.85) {
					rate = 0.0375;
				} else {
					return insurance;
				}
			} else if (years >= 21 && years <= 25) {
				if (LToV > 0.6 && LToV <= 0.8) {
					rate = 0.0200;
				} else if (LToV > 0.8 && LToV <= 0.85) {
					rate = 0.0295;
				} else if (LToV > 0.85) {
					rate = 0.0410;
				} else {
					return insurance;
				}
			} else if (years >= 26 && years <= 30) {
				if (LToV > 0.6 && LToV <= 0.8) {
					rate = 0.0215;
				} else if (LToV > 0.8 && LToV <= 0.85) {
					rate = 0.0305;
				} else if (LToV > 0.85) {
					rate = 0.0435;
				} else {
					return insurance;
				}
			} else {
				return insurance;
			}
			insurance = loanAmount * rate;
		}
		return insurance;
	}
	
	/**
	 * Fixed fee by price band: 1,250 up to 500,000, then 1,500, 1,750, 2,000 and 2,500, and 3,000
	 * above 10,000,000. A NaN price fails every comparison and gets 0.
	 */
	public double getSPAgreement(double price) {
		double spAgreement;
		if (price <= 500000) { 
			spAgreement  = 1250;
		} else if (price > 500000 && price <= 1000000) {
			spAgreement = 1500;
		} else if (price > 1000000 && price <= 2000000) {
			spAgreement = 1750;
		} else if (price > 2000000 && price <= 5000000) {
			spAgreement = 2000;
		} else if (price > 5000000 && price <= 10000000) {
			spAgreement = 2500;
		} else if (price > 10000000) {
			spAgreement = 3000;
		} else {
			spAgreement = 0;
		}
		return spAgreement;
	}
	
	/**
	 * Linear in each band per 10,000 of price. For example, 300,000 gives 3,750 + 5 × 100 = 4,250
	 * and 2,000,000 gives 10,000 + 100 × 50 = 15,000. Prices under 250,000 come out below 3,750.
	 */
	public double getAssignment(double price) {
		double assignment;
		if (price <= 500000) { 
			assignment = 3750 + ((price - 250000) / 10000) * 100;
		} else if (price > 500000 && price <= 1000000) {
			assignment = 6250 + ((price - 500000) / 10000) * 75;
		} else if (price > 1000000 && price <= 5000000) {
			assignment = 10000 + ((price - 1000000) / 10000) * 50;
		} else if (price > 5000000) {
			assignment = 30000 + ((price - 5000000) / 10000) * 25;
		} else {
			assignment = 0;
		}
		return assignment;
	}
	
	/**
	 * Special stamp duty is 20%, 15% or 10% of the price depending on the holding period, rounded
	 * up to a whole dollar. For example, 5,000,000 gives 1,000,000 for 6 months or less.
	 */
	public double getStampDutySSD6(double price) // Special Stamp Duty
	{
		double stampduty = price * 20 / 100.00;
		stampduty = Math.ceil(stampduty);
		return stampduty;
	}
	
	public double getStampDutySSD12(double price) // Special Stamp Duty
	{
		double stampduty = price * 15 / 100.00;
		stampduty = Math.ceil(stampduty);
		return stampduty;
	}
	
	public double getStampDutySSD36(double price) // Special Stamp Duty
	{
		double stampduty = price * 10 / 100.00;
		stampduty = Math.ceil(stampduty);
		return stampduty;
	}
	
	/**
	 * A flat 15% of the price, rounded up; getStampDutyDSD_New computes the same figure.
	 */
	public double getStampDutyBSD(double price) 
	{
		double stampduty = price * 15 / 100.00;
		stampduty = Math.ceil(stampduty);
		return stampduty;
	}	
	
	public double getStampDutyDSD_New(double price) 
	{
		double stampduty = price * 15 / 100.00;
		stampduty = Math.ceil(stampduty);
		return stampduty;
	}	
	
	
	/**
	 * Bands alternate between a flat percentage of the whole price and a marginal 20% of the
	 * amount above a threshold. For example, 2,100,000 falls in the 2,000,000–2,176,470 band and
	 * gives 30,000 + 100,000 × 20% = 50,000. The result is rounded up.
	 */
	public double getStampDutyDSD(double price) 
	{
		double stampduty = 0;
		if (price <= 2000000) {
			stampduty = price * 1.5 / 100.00;
		} else if (price > 2000000 && price <= 2176470) {
			stampduty = 30000 + ((price - 2000000) * 20 / 100.00);
		} else if (price > 2176470 && price <= 3000000) {
			stampduty = price * 3.0 / 100.00;
		} else if (price > 3000000 && price <= 3290330) {
			stampduty = 90000 + ((price - 3000000) * 20 / 100.00);
		} else if (price > 3290330 && price <= 4000000) {
			stampduty = price * 4.5 / 100.00;
		} else if (price > 4000000 && price <= 4428580) {
			stampduty = 180000 + ((price - 4000000) * 20 / 100.00);	
		} else if (price > 4428580 && price <= 6000000) {
			stampduty = price * 6.0 / 100.00;	
		} else if (price > 6000000 && price <= 6720000) {	
			stampduty = 360000 + ((price - 6000000) * 20 / 100.00);
		} else if (price > 6720000 && price <= 20000000) {
			stampduty = price * 7.5 / 100.00;	
		} else if (price > 20000000 && price <= 21739130) {
			stampduty = 1500000 + ((price - 20000000) * 20 / 100.00);	
		} else if (price > 21739130) {
			stampduty = price * 8.5 / 100.00;	
		} else {
			stampduty = 0;
		}
		stampduty = Math.ceil(stampduty);
		return stampduty;
	}
	
	/**
	 * Bands alternate between a flat percentage of the whole price and 10% of the amount above a
	 * threshold; 2,000,000 or less pays a flat 100. For example, 2,200,000 gives 100 + 200,000 ×
	 * 0.1 = 20,100, rounded up.
	 */
	public double getStampDuty(double price) 
	{
		double stampduty = 0;
		if (price <= 2000000) {
			stampduty = 100;
		} else if (price > 2000000 && price <= 2351760) {
			stampduty = 100 + ((price - 2000000) * 0.1);
		} else if (price > 2351760 && price <= 3000000) {
			stampduty = price * 1.5 / 100.00;
		} else if (price > 3000000 && price <= 3290320) {
			stampduty = 45000 + ((price - 3000000) * 0.1);
		} else if (price > 3290320 && price <= 4000000) {
			stampduty = price * 2.25 / 100.00;
		} else if (price > 4000000 && price <= 4428570) {
			stampduty = 90000 + ((price - 4000000) * 0.1);	
		} else if (price > 4428570 && price <= 6000000) {
			stampduty = price * 3.0 / 100.00;	
		} else if (price > 6000000 && price <= 6720000) {	
			stampduty = 180000 + ((price - 6000000) * 0.1);
		} else if (price > 6720000 && price <= 20000000) {
			stampduty = price * 3.75 / 100.00;	
		} else if (price > 20000000 && price <= 21739120) {
			stampduty = 750000 + ((price - 20000000) * 0.1);	
		} else if (price > 21739120) {
			stampduty = price * 4.25 / 100.00;	
		}
		
		stampduty = Math.ceil(stampduty);
		return stampduty;
	}
	
	/**
	 * Sums 1/(1+r)^k for k from 1 to the number of months, with t starting at 1+r and multiplied
	 * by 1+r each month. Years are truncated to whole years, and zero months give a factor of 0.
	 */
	public double getInterestFactor (double years, double rate) {
	    double factor = 0;
	    double t = Math.pow((rate + 1), 1);
	    int months = ((int) years) * 12;
	    for (int i = 0; i < months; i++) {
	        factor = factor + (1 / t);
	        t = t * (rate + 1);
	    }
	    return factor;
	}
	
	/**
	 * True once resetSavedAmountChecked has written the default slots at least once.
	 */
	public boolean checkSavedAmountCheckedDone () {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isDone = sp.getBoolean("savedMortCalExDetailAmountCheckedDone", false);	
		return isDone;
	}
	
	/**
	 * Marks each row whose code appears in any of the 20 slots; empty slots are skipped, so they
	 * never match the empty codes of non-checkable rows. It only sets flags and never clears them,
	 * so it relies on freshly allocated arrays.
	 */
	public void addSavedAmountChecked() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		for (int i = 0; i < savedMortCalExDetailAmountCheckedMaxIndex; i++) {
			String strKey = savedMortCalExDetailAmountCheckedPrefix + i;
			String strValue = sp.getString(strKey, "");
			if (!strValue.isEmpty()) {
				int index = Arrays.asList(dCode).indexOf(strValue);
				if (0 <= index) {
					dChecked[index] = true;
				}
			}
		}
	}
	
	/**
	 * Clears all 20 slots, then checks every checkable row except the three alternative duties
	 * (which include buyer's stamp duty) and writes their codes into consecutive slots from 0.
	 * With the current records that is 12 codes in slots 0–11, and the done flag is saved in the
	 * same edit.
	 */
	public void resetSavedAmountChecked () {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean("savedMortCalExDetailAmountCheckedDone", true);

		for (int i = 0; i < savedMortCalExDetailAmountCheckedMaxIndex; i++) {
			String strKey = savedMortCalExDetailAmountCheckedPrefix + i;
			spe.putString(strKey, "");
		}
		
		int iMortCalExDetailAmountCheckedIndex = 0;
		for (int i = 0; i < recordCount; i++) {
			if ((i == kRecord_Stampdutydsd) || (i == kRecord_Stampdutybsd) || (i == kRecord_Stampdutydsd_New)) {
				dChecked[i] = false;
			} else {
				if (dCanChecked[i]) {
					dChecked[i] = true;
					String strKey = savedMortCalExDetailAmountCheckedPrefix + iMortCalExDetailAmountCheckedIndex;
					spe.putString(strKey, dCode[i]);
					iMortCalExDetailAmountCheckedIndex++;
				}
			}
		}
		spe.apply();
	}
	
	/**
	 * Keeps the slots in step with dChecked[index]. A newly checked code goes into the first empty
	 * slot unless it is already stored, and an unchecked code's slot is emptied. Reads go through
	 * the preferences, which already hold values from earlier apply() calls.
	 */
	public void updateSavedAmountChecked (int index) {
		String strCode = dCode[index];
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor spe = sp.edit();
		
		
		int savedIndex = -1;
		for (int i = 0; i < savedMortCalExDetailAmountCheckedMaxIndex; i++) {
			String strKey = savedMortCalExDetailAmountCheckedPrefix + i;
			String strValue = sp.getString(strKey, "");
			if (strValue.equals(strCode)) {
				savedIndex = i;
				break;
			}
		}
		
		if (dChecked[index]) {
			if (savedIndex == -1) {
				int emptyIndex = -1;
				for (int i = 0; i < savedMortCalExDetailAmountCheckedMaxIndex; i++) {
					String strKey = savedMortCalExDetailAmountCheckedPrefix + i;
					String strValue = sp.getString(strKey, "");
					if (strValue.length() == 0) {
						emptyIndex = i;
						break;
					}
				}
				
				String strKey = savedMortCalExDetailAmountCheckedPrefix + emptyIndex;
				spe.putString(strKey, strCode);
				spe.apply();
			}
		} else {
			if (!(savedIndex == -1)) {
				String strKey = savedMortCalExDetailAmountCheckedPrefix + savedIndex;
				spe.putString(strKey, "");
				spe.commit();
			}
		}
		
	}
	
	/**
	 * Persists showCNY; getShowCNY reads it back with false (HKD) as the default.
	 */
	public void saveShowCNY() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean(savedMortCalExDetailShowCNYPrefix, this.showCNY);
		spe.apply();
	}
	
	public boolean getShowCNY() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		return sp.getBoolean(savedMortCalExDetailShowCNYPrefix, false);
	}
	
	/**
	 * The menu key opens the options dialog and consumes the event; every other key goes to the
	 * superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
	    	showMenu();
	    	return true;
	    } 
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Reset and cancel are always offered, and a third item switches currency. The case numbers in
	 * each listener must follow the order of its items array.
	 */
	private void showMenu() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(Language.MyLocalizedString(this, R.string.Please_select_item));
        
        if (showCNY) {
        	String[] items = {Language.MyLocalizedString(this, R.string.Reset_Initial_Expenses), Language.MyLocalizedString(this, R.string.Show_Currency_In_HK_DS), Language.MyLocalizedString(this, R.string.Cancel)};
        	alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
		            switch (which) {
		            case 0:
		            	resetTotalChecked();
		                break;
		            case 1:
		            	toggleCurrency(false);
		                break;
		            case 2:
		            	dialog.dismiss();
		                break;
		            }
		        }
		    });
        } else {
        	// An empty update time is treated as no CNY rate supplied, so only reset and cancel
        	// are offered.
        	if (pUpdateTimeCNY.length() == 0) {
        		String[] items = {Language.MyLocalizedString(this, R.string.Reset_Initial_Expenses), Language.MyLocalizedString(this, R.string.Cancel)};
        		alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				switch (which) {
        				case 0:
        					resetTotalChecked();
        					break;
        				case 1:
        					dialog.dismiss();
        					break;
        				}
        			}
        		});
        	} else {
        		String[] items = {Language.MyLocalizedString(this, R.string.Reset_Initial_Expenses), Language.MyLocalizedString(this, R.string.Show_Currency_In_China_Yuan), Language.MyLocalizedString(this, R.string.Cancel)};
        		alertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				switch (which) {
        				case 0:
        					resetTotalChecked();
        					break;
        				case 1:
        					toggleCurrency(true);
        					break;
        				case 2:
        					dialog.dismiss();
        					break;
        				}
        			}
        		});
        	}
        }
        
        alertDialogBuilder.create().show();
    }
	
	/**
	 * Builds plain text from records 0 through kRecord_Total, so the SSD section and the
	 * exchange-rate row are left out. A row is included when its caption is non-empty and it is
	 * either not checkable or checked, so unchecked expenses are omitted. Headers appear in
	 * brackets with a blank line before each one except the first, and a blank line also precedes
	 * the total.
	 */
	public String exportToText() {
		String strMortgageDetail = "";
		int count = 0;
		int section = -1;
		
		for (int i = 0; i <= kRecord_Total; i++) {
			if (!(dCaption[i].length() == 0)) {
				if (dChecked[i] || !dCanChecked[i]) {
					section = sectionInPosition(i);
					if (isSectionHeader(section, i)) {
						if (!(count == 0)) {
							strMortgageDetail = strMortgageDetail + "\n";
						}
						strMortgageDetail = strMortgageDetail + "[" + dCaption[i] + "]" + "\n";
					} else {
						if (i == kRecord_Total) {
							strMortgageDetail = strMortgageDetail + "\n";
						}
						strMortgageDetail = strMortgageDetail + dCaption[i] + " : " + dAmount[i] + "\n";
					}
					count++;
				}
			}
		}
		// In CNY mode the rate and its update time are appended before the footer.
		if (showCNY) {
			strMortgageDetail = strMortgageDetail + "\n" + "HK$ 1 = " + Language.MyLocalizedString(this, R.string.CNY) + "  \u00A5 " + pExrateCNY + " (" + pUpdateTimeCNY + ")" + "\n";
		}
		strMortgageDetail = strMortgageDetail + "\n" + "(" + Language.MyLocalizedString(this, R.string.Yuenlong_Mortgage_Calculator) + ")";
		return strMortgageDetail;
	}
	
	
    /**
     * Shares the exported text as plain text with a subject line, through a chooser so the user
     * picks the target app.
     */
    public void shareOnClick(View view) {
    	String strMortgageDetail = exportToText();
    	Intent sendIntent = new Intent();
    	sendIntent.setAction(Intent.ACTION_SEND);
    	sendIntent.setType("text/plain");
    	String strSubject = Language.MyLocalizedString(this, R.string.Mortgage_Calculator__HY_Summary);
    	sendIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
    	sendIntent.putExtra(Intent.EXTRA_TEXT, strMortgageDetail);
    	startActivity(Intent.createChooser(sendIntent, Language.MyLocalizedString(this, R.string.Share_via)));
	}

}
