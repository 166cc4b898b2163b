/*
 * Runs a mortgage calculator with three modes in one fragment. Mode 1 finds the monthly payment
 * from price, loan percentage, term and rate. Mode 2 finds the price a payment can buy, and mode 3
 * finds the term a payment needs. Each mode has its own layout, but all three read and write one
 * shared set of numeric strings, so switching modes through the radio group carries the figures
 * across via reloadActivity and the show methods. Text watchers store each edit and call the cal
 * methods, which recompute derived figures and write them back into the views, while
 * allowEditTextChange keeps those writes from starting further rounds. The calculate buttons
 * validate the shared state and open a detail screen with the figures as extras.
 */
package hk.obvotix.yuenlong;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;

/**
 * Registers itself with the mode radio group; onCheckedChanged changes selectType and redraws
 * through reloadActivity.
 */
public class MortCalEx extends Fragment implements RadioGroup.OnCheckedChangeListener{
	/**
	 * Inflated once and handed back by onCreateView on later calls, so its fields and their
	 * watchers last as long as the retained instance.
	 */
	View rootView;
	
	private final static int MORTCALEXMORE_ACTIVITY_REQUEST_CODE = 100;
	private MortCalExLayout mortCalExLayout;
	Activity activity;

	ActionBarRadioGroup actionBarOption;
	
	/**
	 * Whole-number pattern without grouping, used for every stored figure so the strings parse
	 * back with Double.parseDouble and Integer.parseInt; 3036600.4 becomes "3036600".
	 */
	DecimalFormat formater = new DecimalFormat("###0");
	/**
	 * Display pattern for the read-only result labels, so 15701.6 shows as "HK$ 15,702".
	 */
	DecimalFormat formater2 = new DecimalFormat("HK$ #,##0");
	DecimalFormat formaterX = new DecimalFormat("#,##0");

	/**
	 * Current mode: 1 monthly payment, 2 price, 3 years; reloadActivity picks the visible layout
	 * from it.
	 */
	private int selectType;
	/**
	 * Guard the watchers check before recalculating; it is closed while code writes into fields,
	 * so each of those setText calls only stores the new text instead of chaining into another
	 * round of cal calls.
	 */
	private boolean allowEditTextChange;
	
	private String exrateCNY;
	private String updateTimeCNY;
	private boolean showCNY;
	
	//Data
	private String pPrice;
	/**
	 * Purchase price in whole dollars; this and the figures below are kept as strings and parsed
	 * on every use, so each must stay parseable.
	 */
	private String price;
	/**
	 * Loan as a whole percentage of the price, such as "70".
	 */
	private String loan;
	/**
	 * Borrowed amount in whole dollars, the price times the loan percentage.
	 */
	private String loanAmount;
	/**
	 * Term in whole years; calYears stores "-1" when no term up to 99 years pays the loan off.
	 */
	private String years;
	/**
	 * Annual rate in percent; watchers store it through double concatenation, so typing "3" gives
	 * "3.0" and "2.5" stays "2.5".
	 */
	private String interestRate;
	/**
	 * Price minus the borrowed part in whole dollars, written only by the cal methods.
	 */
	private String downPayment;
	/**
	 * Payment per month in whole dollars: a result in mode 1, an input in modes 2 and 3.
	 */
	private String monthlyPayment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps this fragment, its rootView and its data across configuration changes instead of
		// building a new one.
		setRetainInstance(true);
		
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A retained instance comes back here with its earlier view, which is reused rather than
		// inflated again.
		if (rootView != null) {
			return rootView;
		}
		
		rootView = inflater.inflate(R.layout.mortcalex, container, false);
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The retained instance outlives a rotation's old activity, so it takes the current one.
		activity = getActivity();

		// Every view creation starts over in mode 1 with the guard open.
		updateTimeCNY = "";
		selectType = 1;
		this.allowEditTextChange = true;
		showCNY = false;

		// disable show soft keyboard when the app initial
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Helper whose showWordAmount, hideWordAmount and disableWordAmount the focus and text
		// listeners below drive for the money fields.
		mortCalExLayout = new MortCalExLayout(activity, null);

		actionBarOption = (ActionBarRadioGroup) rootView.findViewById(R.id.actionBarOption);
		// selectType was just set to 1, so btnMP is the button checked here.
		if(selectType==1) {
			actionBarOption.check(R.id.btnMP);
		} else if(selectType==2) {
			actionBarOption.check(R.id.btnPrice);
		} else if(selectType==3) {
			actionBarOption.check(R.id.btnYears);
		} 
		// Attaching the listener after the initial check keeps that check from reaching
		// reloadActivity, which parses years and would fail while the fields are still null on
		// first creation.
		actionBarOption.setOnCheckedChangeListener(this);
		
		// Defaults must be in place before reloadActivity and the price extra below, which parse
		// them; resetData also writes results into layoutMP, so rootView must already exist.
		this.resetData();

		// Attaches the watchers once per view creation; each setup method wires only its own
		// mode's layout.
		this.setupMP();
		this.setupPrice();
		this.setupYears();
		
		// price passed in by the calling activity, in units of 10,000
		Bundle bundle = activity.getIntent().getExtras();
		if(bundle!=null) {
			this.pPrice = bundle.getString("price");
		}
		// With a price extra, the loan amount and payment are recomputed; an extra that does not
		// parse or is not above 0 keeps the default 5,000,000 but still recomputes.
		if(this.pPrice!=null) {
			double pPriceDou = 0;
			try {
				pPriceDou = Double.parseDouble(this.pPrice);
			} catch (NumberFormatException e) {
			}
			if(pPriceDou>0) {
				// Example: "500" becomes 5,000,000 and "433.8" 4,338,000, rounded to whole dollars.
				this.price = "" + Math.round(pPriceDou*10000);
			}
			
			// The guard is still open here, so the loan-amount text that calLoanAmount_MP writes
			// also reaches that field's watcher, which reruns calLoan_MP and calMonthlyPayment
			// before this call returns.
			this.calLoanAmount_MP();
			this.calMonthlyPayment();
		}
		
		// Copies the data into the mode-1 fields and hides the other two layouts.
		reloadActivity();
		
		// Each mode's layout has its own reset and calculate buttons, all routed to the same reset
		// and cal, which act on the shared data.
		Button btnMortMPReset = (Button) rootView.findViewById(R.id.buttonReset);
		Button btnMortMPCal = (Button) rootView.findViewById(R.id.buttonCal);
		Button btnMortPriceReset = (Button) rootView.findViewById(R.id.buttonReset2);
		Button btnMortPriceCal = (Button) rootView.findViewById(R.id.buttonCal2);
		Button btnMortYearsReset = (Button) rootView.findViewById(R.id.buttonReset3);
		Button btnMortYearsCal = (Button) rootView.findViewById(R.id.buttonCal3);
		
		btnMortMPReset.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		         reset();
		      }
		   }
		);
		btnMortMPCal.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		         cal();
		      }
		   }
		);
		btnMortPriceReset.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		         reset();
		      }
		   }
		);
		btnMortPriceCal.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		         cal();
		      }
		   }
		);
		btnMortYearsReset.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		         reset();
		      }
		   }
		);
		btnMortYearsCal.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View v) {
		         cal();
		      }
		   }
		);


	}
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Wires mode 1, in which price, loan percentage, loan amount, years and rate are inputs and
	 * any edit recomputes the down payment and monthly payment labels in layoutMP.
	 */
	public void setupMP() {
		View layout = rootView.findViewById(R.id.layoutMP);
		
		final EditText editTextPrice = (EditText) layout.findViewById(R.id.editTextPrice);
		final EditText editTextLoan = (EditText) layout.findViewById(R.id.editTextLoan);
		final EditText editTextLoanAmount = (EditText) layout.findViewById(R.id.editTextLoanAmount);
		final EditText editTextYears = (EditText) layout.findViewById(R.id.editTextYears);
		final EditText editTextInterestRate = (EditText) layout.findViewById(R.id.editTextInterestRate);

		// Money fields show the amount-in-words helper while focused and hide it on leaving; the
		// other fields call disableWordAmount on focus instead.
		editTextPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mortCalExLayout.showWordAmount(editTextPrice);
				} else {
					mortCalExLayout.hideWordAmount();
				}
			}
		});
		// Registered before the data watcher, so it handles each change first; the data watcher
		// strips commas itself before parsing.
		editTextPrice.addTextChangedListener(new NumberTextWatcher(editTextPrice));
		editTextPrice.addTextChangedListener(
			new TextWatcher() {
				public void afterTextChanged(Editable s) {
					double value = 0;
					try {
						// A grouped entry such as "3,500,000" parses as 3500000 once commas are
						// gone; text that still fails to parse leaves value at 0.
						String valueTemp = s.toString().replaceAll(",","");
						value = Double.parseDouble(valueTemp);
					} catch (NumberFormatException e) {}
					// Stored before the guard check, so programmatic setText calls update the data
					// too; the cast drops any fraction.
					MortCalEx.this.price = "" + (int)value;
					
					// Only an edit made while the guard is open recomputes; it is closed around
					// the cal calls because they set other fields whose watchers would otherwise
					// recompute again.
					if(allowEditTextChange==true) {
						allowEditTextChange=false;
						
						// calMonthlyPayment reads price and percentage, not loanAmount, so this
						// order only affects what the fields show.
						MortCalEx.this.calLoanAmount_MP();
						MortCalEx.this.calMonthlyPayment();
						
						// Refreshes the words for the new amount, since typing does not change
						// focus.
						mortCalExLayout.showWordAmount(editTextPrice);
						
						allowEditTextChange=true;
					}
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			}
		);
		
		editTextLoan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mortCalExLayout.disableWordAmount();
				} 
			}
		});
		editTextLoan.addTextChangedListener(new NumberTextWatcher(editTextLoan));
		editTextLoan.addTextChangedListener(
				new TextWatcher() {
					public void afterTextChanged(Editable s) {
						double value = 0;
						try {
							String valueTemp = s.toString().replaceAll(",","");
							value = Double.parseDouble(valueTemp);
						} catch (NumberFormatException e) {}
						MortCalEx.this.loan = "" + (int)value;
						
						if(allowEditTextChange==true) {
							allowEditTextChange=false;
							
							MortCalEx.this.calLoanAmount_MP();
							MortCalEx.this.calMonthlyPayment();
							
							allowEditTextChange=true;
						}
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				}
			);

		editTextLoanAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mortCalExLayout.showWordAmount(editTextLoanAmount);
				} else {
					mortCalExLayout.hideWordAmount();
				}
			}
		});
		editTextLoanAmount.addTextChangedListener(new NumberTextWatcher(editTextLoanAmount));
		editTextLoanAmount.addTextChangedListener(
				new TextWatcher() {
					public void afterTextChanged(Editable s) {
						double value = 0;
						try {
							String valueTemp = s.toString().replaceAll(",","");
							value = Double.parseDouble(valueTemp);
						} catch (NumberFormatException e) {}
						MortCalEx.this.loanAmount = "" + (int)value;
						
						if(allowEditTextChange==true) {
							allowEditTextChange=false;
							
							// Editing the amount derives the percentage, which calMonthlyPayment
							// then uses; the percentage is rounded, so 3,333,333 of 5,000,000
							// becomes 67% and the payment is figured on 3,350,000.
							MortCalEx.this.calLoan_MP();
							MortCalEx.this.calMonthlyPayment();

							mortCalExLayout.showWordAmount(editTextLoanAmount);
							
							allowEditTextChange=true;
						}
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				}
			);

		editTextYears.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mortCalExLayout.disableWordAmount();
				} 
			}
		});
		editTextYears.addTextChangedListener(
				new TextWatcher() {
					public void afterTextChanged(Editable s) {
						double value = 0;
						try {
							// Years are parsed without comma stripping and truncated, so "25.9" is
							// stored as 25.
							value = Double.parseDouble(s.toString());
						} catch (NumberFormatException e) {}
						MortCalEx.this.years = "" + (int)value;
						
						if(allowEditTextChange==true) {
							allowEditTextChange=false;
							MortCalEx.this.calMonthlyPayment();
							allowEditTextChange=true;
						}
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				}
			);

		editTextInterestRate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mortCalExLayout.disableWordAmount();
				} 
			}
		});
		editTextInterestRate.addTextChangedListener(
				new TextWatcher() {
					public void afterTextChanged(Editable s) {
						double value = 0;
						try {
							value = Double.parseDouble(s.toString());
						} catch (NumberFormatException e) {}
						MortCalEx.this.interestRate = "" + value;

						if(allowEditTextChange==true) {
							allowEditTextChange=false;
							
							MortCalEx.this.calMonthlyPayment();
							
							allowEditTextChange=true;
						}
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				}
			);
	}
	
	/**
	 * Wires mode 2, in which monthly payment, loan percentage, years and rate are inputs and the
	 * loan amount, down payment and price follow from them.
	 */
	public void setupPrice() {
		View layout = rootView.findViewById(R.id.layoutPrice);

		final EditText editTextMonthlyPayment = (EditText) layout.findViewById(R.id.editTextMonthlyPayment2);
		final EditText editTextLoan = (EditText) layout.findViewById(R.id.editTextLoan2);
		final EditText editTextLoanAmount = (EditText) layout.findViewById(R.id.editTextLoanAmount2);
		final EditText editTextYears = (EditText) layout.findViewById(R.id.editTextYears2);
		final EditText editTextInterestRate = (EditText) layout.findViewById(R.id.editTextInterestRate2);

		editTextMonthlyPayment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mortCalExLayout.showWordAmount(editTextMonthlyPayment);
				} else {
					mortCalExLayout.hideWordAmount();
				}
			}
		});
		editTextMonthlyPayment.addTextChangedListener(new NumberTextWatcher(editTextMonthlyPayment));
		editTextMonthlyPayment.addTextChangedListener(
			new TextWatcher() {
				public void afterTextChanged(Editable s) {
					double value = 0;
					try {
						String valueTemp = s.toString().replaceAll(",","");
						value = Double.parseDouble(valueTemp);
					} catch (NumberFormatException e) {}
					MortCalEx.this.monthlyPayment = "" + (int)value;
					
					if(allowEditTextChange==true) {
						allowEditTextChange=false;
						
						// The loan amount comes from the payment, term and rate alone; calPrice
						// then scales it up by the loan percentage.
						MortCalEx.this.calLoanAmountFromMonthlyPayment();
						MortCalEx.this.calPrice();
						
						mortCalExLayout.showWordAmount(editTextMonthlyPayment);
						
						allowEditTextChange=true;
					}
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			}
		);
		
		editTextLoan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mortCalExLayout.disableWordAmount();
				} 
			}
		});
		editTextLoan.addTextChangedListener(new NumberTextWatcher(editTextLoan));
		editTextLoan.addTextChangedListener(
				new TextWatcher() {
					public void afterTextChanged(Editable s) {
						double value = 0;
						try {
							String valueTemp = s.toString().replaceAll(",","");
							value = Double.parseDouble(valueTemp);
						} catch (NumberFormatException e) {}
						MortCalEx.this.loan = "" + (int)value;
						
						if(allowEditTextChange==true) {
							allowEditTextChange=false;
							
							// A new percentage changes only the split between the borrowed part
							// and the down payment, so only calPrice runs.
							MortCalEx.this.calPrice();
							
							allowEditTextChange=true;
						}
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				}
			);
		
		editTextLoanAmount.addTextChangedListener(new NumberTextWatcher(editTextLoanAmount));
		// Result only: disabled so it cannot be typed into, and without a data watcher, so its
		// text never feeds back into loanAmount.
		editTextLoanAmount.setEnabled(false);
		
		editTextYears.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mortCalExLayout.disableWordAmount();
				} 
			}
		});
		editTextYears.addTextChangedListener(
				new TextWatcher() {
					public void afterTextChanged(Editable s) {
						double value = 0;
						try {
							value = Double.parseDouble(s.toString());
						} catch (NumberFormatException e) {}
						MortCalEx.this.years = "" + (int)value;

						if(allowEditTextChange==true) {
							allowEditTextChange=false;
							
							// Term changes alter how much the payment can carry, so both the
							// amount and the price are recomputed.
							MortCalEx.this.calLoanAmountFromMonthlyPayment();
							MortCalEx.this.calPrice();
							
							allowEditTextChange=true;
						}
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				}
			);

		editTextInterestRate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mortCalExLayout.disableWordAmount();
				} 
			}
		});
		editTextInterestRate.addTextChangedListener(
				new TextWatcher() {
					public void afterTextChanged(Editable s) {
						double value = 0;
						try {
							value = Double.parseDouble(s.toString());
						} catch (NumberFormatException e) {}
						MortCalEx.this.interestRate = "" + value;
						
						if(allowEditTextChange==true) {
							allowEditTextChange=false;
							
							MortCalEx.this.calLoanAmountFromMonthlyPayment();
							MortCalEx.this.calPrice();
							
							allowEditTextChange=true;
						}
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				}
			);
	}
	
	/**
	 * Wires mode 3, in which price, loan percentage or amount, monthly payment and rate are inputs
	 * and the term is the result shown in textViewYears3.
	 */
	public void setupYears() {
		View layout = rootView.findViewById(R.id.layoutYears);

		final EditText editTextPrice = (EditText) layout.findViewById(R.id.editTextPrice3);
		final EditText editTextLoan = (EditText) layout.findViewById(R.id.editTextLoan3);
		final EditText editTextLoanAmount = (EditText) layout.findViewById(R.id.editTextLoanAmount3);
		final EditText editTextMonthlyPayment = (EditText) layout.findViewById(R.id.editTextMonthlyPayment3);
		final EditText editTextInterestRate = (EditText) layout.findViewById(R.id.editTextInterestRate3);

		editTextPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mortCalExLayout.showWordAmount(editTextPrice);
				} else {
					mortCalExLayout.hideWordAmount();
				}
			}
		});
		editTextPrice.addTextChangedListener(new NumberTextWatcher(editTextPrice));
		editTextPrice.addTextChangedListener(
			new TextWatcher() {
				public void afterTextChanged(Editable s) {
					double value = 0;
					try {
						String valueTemp = s.toString().replaceAll(",","");
						value = Double.parseDouble(valueTemp);
					} catch (NumberFormatException e) {}
					MortCalEx.this.price = "" + (int)value;
					
					if(allowEditTextChange==true) {
						allowEditTextChange=false;

						// Recomputes the borrowed amount from price and percentage, then searches
						// for the term that amount needs at the given payment.
						MortCalEx.this.calLoanAmount_Years();
						MortCalEx.this.calYears();
						
						mortCalExLayout.showWordAmount(editTextPrice);
						
						allowEditTextChange=true;
					}
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			}
		);
		
		editTextLoan.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mortCalExLayout.disableWordAmount();
				} 
			}
		});
		editTextLoan.addTextChangedListener(new NumberTextWatcher(editTextLoan));
		editTextLoan.addTextChangedListener(
				new TextWatcher() {
					public void afterTextChanged(Editable s) {
						double value = 0;
						try {
							String valueTemp = s.toString().replaceAll(",","");
							value = Double.parseDouble(valueTemp);
						} catch (NumberFormatException e) {}
						MortCalEx.this.loan = "" + (int)value;
						
						if(allowEditTextChange==true) {
							allowEditTextChange=false;
							
							MortCalEx.this.calLoanAmount_Years();
							MortCalEx.this.calYears();
							
							allowEditTextChange=true;
						}
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				}
			);
	
		editTextLoanAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mortCalExLayout.showWordAmount(editTextLoanAmount);
				} else {
					mortCalExLayout.hideWordAmount();
				}
			}
		});
		editTextLoanAmount.addTextChangedListener(new NumberTextWatcher(editTextLoanAmount));
		editTextLoanAmount.addTextChangedListener(
				new TextWatcher() {
					public void afterTextChanged(Editable s) {
						double value = 0;
						try {
							String valueTemp = s.toString().replaceAll(",","");
							value = Double.parseDouble(valueTemp);
						} catch (NumberFormatException e) {}
						MortCalEx.this.loanAmount = "" + (int)value;
						
						if(allowEditTextChange==true) {
							allowEditTextChange=false;
							
							// Editing the amount derives the percentage, rounded to a whole
							// number, before the term search.
							MortCalEx.this.calLoan_Years();
							MortCalEx.this.calYears();

							mortCalExLayout.showWordAmount(editTextLoanAmount);
							
							allowEditTextChange=true;
						}
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				}
			);

		editTextMonthlyPayment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mortCalExLayout.showWordAmount(editTextMonthlyPayment);
				} else {
					mortCalExLayout.hideWordAmount();
				}
			}
		});
		editTextMonthlyPayment.addTextChangedListener(new NumberTextWatcher(editTextMonthlyPayment));
		editTextMonthlyPayment.addTextChangedListener(
				new TextWatcher() {
					public void afterTextChanged(Editable s) {
						double value = 0;
						try {
							String valueTemp = s.toString().replaceAll(",","");
							value = Double.parseDouble(valueTemp);
						} catch (NumberFormatException e) {}
						MortCalEx.this.monthlyPayment = "" + (int)value;
						
						if(allowEditTextChange==true) {
							allowEditTextChange=false;
							
							// A payment change leaves the amount as it is and only reruns the term
							// search.
							MortCalEx.this.calYears();
							
							mortCalExLayout.showWordAmount(editTextMonthlyPayment);
							
							allowEditTextChange=true;
						}
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				}
			);

		editTextInterestRate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					mortCalExLayout.disableWordAmount();
				} 
			}
		});
		editTextInterestRate.addTextChangedListener(
				new TextWatcher() {
					public void afterTextChanged(Editable s) {
						double value = 0;
						try {
							value = Double.parseDouble(s.toString());
						} catch (NumberFormatException e) {}
						MortCalEx.this.interestRate = "" + value;

						if(allowEditTextChange==true) {
							allowEditTextChange=false;
							
							MortCalEx.this.calYears();
							
							allowEditTextChange=true;
						}
					}
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
				}
			);
	}
	
	/**
	 * Shows the layout of the current mode; a selectType outside 1 to 3 leaves the views as they
	 * are.
	 */
	public void reloadActivity() {
		if(selectType==1) {
			showMP();
		} else if(selectType==2) {
			showPrice();
		} else if(selectType==3) {
			showYears();
		}
	}
	
	/**
	 * Copies the shared data into the mode-1 fields with recalculation blocked, then makes
	 * layoutMP the only visible layout.
	 */
	public void showMP() {
		this.allowEditTextChange = false;

		// years always holds an integer string here, since the watchers store an int and calYears
		// formats one.
		int yearsPlus = Integer.parseInt(this.years);
		
		// A term of -1 left by mode 3 cannot feed the payment formula, so it becomes 25 and the
		// payment is recomputed.
		if(yearsPlus==-1) {
			this.years = "25";
			this.calMonthlyPayment();
		}
		
		View layoutMP = rootView.findViewById(R.id.layoutMP);

		EditText editTextPrice = (EditText) layoutMP.findViewById(R.id.editTextPrice);
		EditText editTextLoan = (EditText) layoutMP.findViewById(R.id.editTextLoan);
		EditText editTextLoanAmount = (EditText) layoutMP.findViewById(R.id.editTextLoanAmount);
		EditText editTextYears = (EditText) layoutMP.findViewById(R.id.editTextYears);
		EditText editTextInterestRate = (EditText) layoutMP.findViewById(R.id.editTextInterestRate);

		TextView textViewDownPayment = (TextView) layoutMP.findViewById(R.id.textViewDownPayment);
		TextView textViewMonthlyPayment = (TextView) layoutMP.findViewById(R.id.textViewMonthlyPayment);
		
		// Each setText still passes through the field's watcher, which stores the value it parses
		// back, but the closed guard stops recalculation.
		editTextPrice.setText(price);
		editTextLoan.setText(loan);
		editTextLoanAmount.setText(loanAmount);
		editTextYears.setText(years);
		editTextInterestRate.setText(interestRate);
		
		double downPaymentDou = Double.parseDouble(this.downPayment);
		textViewDownPayment.setText(formater2.format(downPaymentDou));

		double monthlyPaymentDou = Double.parseDouble(this.monthlyPayment);
		textViewMonthlyPayment.setText(formater2.format(monthlyPaymentDou));
		
		View layoutPrice = rootView.findViewById(R.id.layoutPrice);
		View layoutYears = rootView.findViewById(R.id.layoutYears);
		
		layoutMP.setVisibility(View.VISIBLE);
		layoutPrice.setVisibility(View.GONE);
		layoutYears.setVisibility(View.GONE);
		
		this.allowEditTextChange = true;
	}
	
	/**
	 * Same as showMP for mode 2, with the down payment and price as formatted result labels.
	 */
	public void showPrice() {
		this.allowEditTextChange = false;

		//update real price
		int yearsPlus = Integer.parseInt(this.years);
		
		// A term of -1 becomes 25 and the price is recomputed from the payment at that term.
		if(yearsPlus==-1) {
			this.years = "25";
			this.calLoanAmountFromMonthlyPayment();
			this.calPrice();
		}
		
		//update show
		View layoutPrice = rootView.findViewById(R.id.layoutPrice);

		EditText editTextMonthlyPayment = (EditText) layoutPrice.findViewById(R.id.editTextMonthlyPayment2);
		EditText editTextLoan = (EditText) layoutPrice.findViewById(R.id.editTextLoan2);
		EditText editTextLoanAmount = (EditText) layoutPrice.findViewById(R.id.editTextLoanAmount2);
		EditText editTextYears = (EditText) layoutPrice.findViewById(R.id.editTextYears2);
		EditText editTextInterestRate = (EditText) layoutPrice.findViewById(R.id.editTextInterestRate2);

		TextView textViewDownPayment = (TextView) layoutPrice.findViewById(R.id.textViewDownPayment2);
		TextView textViewPrice = (TextView) layoutPrice.findViewById(R.id.textViewPrice2);

		editTextMonthlyPayment.setText(monthlyPayment);
		editTextLoan.setText(loan);
		editTextLoanAmount.setText(loanAmount);
		editTextYears.setText(years);
		editTextInterestRate.setText(interestRate);
		
		textViewDownPayment.setText(downPayment);
		textViewPrice.setText(price);
		
		double downPaymentDou = Double.parseDouble(this.downPayment);
		textViewDownPayment.setText(formater2.format(downPaymentDou));

		double priceDou = Double.parseDouble(this.price);
		textViewPrice.setText(formater2.format(priceDou));
		
		View layoutMP = rootView.findViewById(R.id.layoutMP);
		View layoutYears = rootView.findViewById(R.id.layoutYears);
		
		layoutMP.setVisibility(View.GONE);
		layoutYears.setVisibility(View.GONE);
		layoutPrice.setVisibility(View.VISIBLE);
		
		this.allowEditTextChange = true;
	}
	
	/**
	 * Fills the mode-3 fields; the term is only displayed, never typed, so it gets no field of its
	 * own.
	 */
	public void showYears() {
		this.allowEditTextChange = false;

		View layout = rootView.findViewById(R.id.layoutYears);

		EditText editTextPrice = (EditText) layout.findViewById(R.id.editTextPrice3);
		EditText editTextLoan = (EditText) layout.findViewById(R.id.editTextLoan3);
		EditText editTextLoanAmount = (EditText) layout.findViewById(R.id.editTextLoanAmount3);
		EditText editTextMonthlyPayment = (EditText) layout.findViewById(R.id.editTextMonthlyPayment3);
		EditText editTextInterestRate = (EditText) layout.findViewById(R.id.editTextInterestRate3);

		TextView textViewDownPayment = (TextView) layout.findViewById(R.id.textViewDownPayment3);
		TextView textViewYears = (TextView) layout.findViewById(R.id.textViewYears3);

		editTextPrice.setText(price);
		editTextLoan.setText(loan);
		editTextLoanAmount.setText(loanAmount);
		editTextMonthlyPayment.setText(monthlyPayment);
		editTextInterestRate.setText(interestRate);
		
		double downPaymentDou = Double.parseDouble(this.downPayment);
		textViewDownPayment.setText(formater2.format(downPaymentDou));

		int yearsPlus = Integer.parseInt(this.years);
		
		// A -1 from calYears shows the localized incorrect-input text instead of a number.
		if(yearsPlus==-1) {
			textViewYears.setText(Language.MyLocalizedString(activity, R.string.Incorrect_Input_EM));
		} else {
			textViewYears.setText(this.years);
		}
		
		View layoutMP = rootView.findViewById(R.id.layoutMP);
		View layoutPrice = rootView.findViewById(R.id.layoutPrice);
		
		layout.setVisibility(View.VISIBLE);		
		layoutMP.setVisibility(View.GONE);
		layoutPrice.setVisibility(View.GONE);
		
		this.allowEditTextChange = true;
	}
	
	/**
	 * Only changes from the mode group switch modes; an id outside the three buttons keeps the old
	 * mode but still reloads.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		System.out.println("onCheckedChanged");
		if (group == actionBarOption ) {
			if (checkedId == R.id.btnMP) {
				selectType = 1;
			} else if (checkedId == R.id.btnPrice) {
				selectType = 2;
			} else if (checkedId == R.id.btnYears) {
				selectType = 3;
			} 
			
			reloadActivity();
		}
	}

	/*
	 * Cal function
	 */
	public void calLoanAmount_MP() {
		// Sets loanAmount to price times percentage, so 5,000,000 at 70 gives 3,500,000; if either
		// is 0 or below, the amount is 0. The rounded result is written to the mode-1 loan-amount
		// field, whose watcher stores it again.
		double priceDou = Double.parseDouble(this.price);
		double loanDou = Double.parseDouble(this.loan);
		double loanAmountDou = 0;

		if(priceDou>0&&loanDou>0)
			loanAmountDou = (priceDou*loanDou)/100;
		
		this.loanAmount = this.formater.format(loanAmountDou);
		
		View layoutMP = rootView.findViewById(R.id.layoutMP);
		((EditText) layoutMP.findViewById(R.id.editTextLoanAmount)).setText(loanAmount);
	}
	
	public void calLoan_MP() {
		// Inverse of calLoanAmount_MP: amount divided by price times 100, rounded to a whole
		// percent, so 3,200,000 of 5,000,000 gives 64; a price or amount of 0 gives 0.
		double priceDou = Double.parseDouble(this.price);
		double loanAmountDou = Double.parseDouble(this.loanAmount);
		double loanDou = 0;

		if(priceDou>0&&loanAmountDou>0)
			loanDou = (loanAmountDou/priceDou)*100;
		
		this.loan = this.formater.format(loanDou);
		
		View layoutMP = rootView.findViewById(R.id.layoutMP);
		((EditText) layoutMP.findViewById(R.id.editTextLoan)).setText(loan);
	}
	
	public void calMonthlyPayment() {
		// Splits the price by the percentage and divides the borrowed part by the present value of
		// 1 per month; 5,000,000 at 70%, 25 years and 2.5% gives a down payment of 1,500,000, a
		// factor of about 222.9 and a payment of about 15,702.
		double priceDou = Double.parseDouble(this.price);
		double loanDou = Double.parseDouble(this.loan);
		double yearsDou = Double.parseDouble(this.years);
		double interestRateDou = Double.parseDouble(this.interestRate);

		double downPaymentDou = priceDou*(1-(loanDou/100));
		// The annual percent over 100 and 12 gives the monthly rate, 2.5 becoming about 0.002083;
		// a term under one year makes the factor 0, so the division yields infinity, or NaN when
		// nothing is borrowed.
		double monthlyPaymentDou = (priceDou-downPaymentDou)/getInterestFactor(yearsDou, interestRateDou/100/12);
		
		// Stored rounded and ungrouped so other methods can parse them back; the labels get the
		// HK$ format instead.
		this.downPayment = this.formater.format(downPaymentDou);
		this.monthlyPayment = this.formater.format(monthlyPaymentDou);
		
		View layoutMP = rootView.findViewById(R.id.layoutMP);
		((TextView) layoutMP.findViewById(R.id.textViewDownPayment)).setText(formater2.format(downPaymentDou));
		((TextView) layoutMP.findViewById(R.id.textViewMonthlyPayment)).setText(formater2.format(monthlyPaymentDou));
	}
	
	public void calLoanAmountFromMonthlyPayment() {
		// Reverses calMonthlyPayment: a payment carries payment times factor, so 15,702 over 25
		// years at 2.5% supports about 3,500,000. Only the disabled mode-2 loan-amount field is
		// updated.
		double yearsDou = Double.parseDouble(this.years);
		double interestRateDou = Double.parseDouble(this.interestRate);
		double monthlyPaymentDou = Double.parseDouble(this.monthlyPayment);

		double loanAmountDou = monthlyPaymentDou*getInterestFactor(yearsDou, interestRateDou/100/12);
		
		this.loanAmount = this.formater.format(loanAmountDou);
		
		View layout = rootView.findViewById(R.id.layoutPrice);
		((EditText) layout.findViewById(R.id.editTextLoanAmount2)).setText(loanAmount);
	}
	
	public void calPrice() {
		// Recomputes the borrowed amount itself instead of reading loanAmount, so the result does
		// not depend on calLoanAmountFromMonthlyPayment running first.
		double monthlyPaymentDou = Double.parseDouble(this.monthlyPayment);
		double loanDou = Double.parseDouble(this.loan);
		double yearsDou = Double.parseDouble(this.years);
		double interestRateDou = Double.parseDouble(this.interestRate);

		double loanAmountDou = monthlyPaymentDou*getInterestFactor(yearsDou, interestRateDou/100/12);
		
		// The down payment is scaled from the loan percentage: with a loan of 70% of the price and
		// 3,500,000 borrowed, 3,500,000/70*30 = 1,500,000. A loan of 0% leaves both figures at 0.
		double downPaymentDou = 0;
		double priceDou = 0;
		if(loanDou>0) {
			downPaymentDou = (loanAmountDou/loanDou)*(100-loanDou);
			priceDou = loanAmountDou+downPaymentDou;
		}
		
		this.downPayment = this.formater.format(downPaymentDou);
		this.price = this.formater.format(priceDou);
		
		View layoutPrice = rootView.findViewById(R.id.layoutPrice);
		((TextView) layoutPrice.findViewById(R.id.textViewDownPayment2)).setText(formater2.format(downPaymentDou));
		((TextView) layoutPrice.findViewById(R.id.textViewPrice2)).setText(formater2.format(priceDou));
	}
	
	public void calLoanAmount_Years() {
		// Same formula as calLoanAmount_MP, with the result going to the mode-3 loan-amount field.
		double priceDou = Double.parseDouble(this.price);
		double loanDou = Double.parseDouble(this.loan);
		double loanAmountDou = 0;
		
		if(priceDou>0&&loanDou>0)
			loanAmountDou = (priceDou*loanDou)/100;
		
		this.loanAmount = this.formater.format(loanAmountDou);
		
		View layoutYears = rootView.findViewById(R.id.layoutYears);
		((EditText) layoutYears.findViewById(R.id.editTextLoanAmount3)).setText(this.loanAmount);
	}
	
	public void calLoan_Years() {
		// Same formula as calLoan_MP, with the result going to the mode-3 percentage field.
		double priceDou = Double.parseDouble(this.price);
		double loanAmountDou = Double.parseDouble(this.loanAmount);
		double loanDou = 0;
		
		if(priceDou>0&&loanAmountDou>0)
			loanDou = (loanAmountDou/priceDou)*100;
		
		this.loan = this.formater.format(loanDou);
		
		View layoutYears = rootView.findViewById(R.id.layoutYears);
		((EditText) layoutYears.findViewById(R.id.editTextLoan3)).setText(this.loan);
	}
	
	public void calYears() {
		// Turns the borrowed amount per unit of payment into the annuity factor it needs and asks
		// getYears for the term; 3,500,000 over 15,702 is about 222.9, which at 2.5% needs 300
		// months, or 25 years.
		double priceDou = Double.parseDouble(this.price);
		double loanDou = Double.parseDouble(this.loan);
		double interestRateDou = Double.parseDouble(this.interestRate);
		double monthlyPaymentDou = Double.parseDouble(this.monthlyPayment);

		double downPaymentDou = priceDou*(1-(loanDou/100));
		// A payment of 0 makes the factor infinite, so getYears hits its cap and returns -1; a
		// zero loan over a zero payment is NaN, which fails factor>0 at once and gives 0.
		int yearsInt = getYears((priceDou-downPaymentDou)/monthlyPaymentDou,interestRateDou/100/12);
		
		this.downPayment = this.formater.format(downPaymentDou);
		// A -1 is stored as "-1", which showMP and showPrice later replace with 25 and cal reports
		// as incorrect input.
		this.years = this.formater.format(yearsInt);
		
		View layoutYears = rootView.findViewById(R.id.layoutYears);
		((TextView) layoutYears.findViewById(R.id.textViewDownPayment3)).setText(formater2.format(downPaymentDou));

		TextView textViewYears = (TextView) layoutYears.findViewById(R.id.textViewYears3);
		if(yearsInt==-1)
			textViewYears.setText(Language.MyLocalizedString(activity, R.string.Incorrect_Input_EM));
		else
			textViewYears.setText(this.years);		
	}
	
	// Counts the months needed for the discounted payments to cover the factor; -1 if it takes too long
	public int getYears(double factor, double monthInterestRate) {
		// Subtracts each month's discounted unit payment from factor until it is used up, so count
		// is the first month whose total covers the loan; the years are count divided by 12 and
		// rounded down, so 301 months give 25.
		double rate = 1+monthInterestRate;
		double discount = rate;
		int count = 0;
		
		// The cap lets a valid count reach at most 1188, so results run from 0 to 99 years; a
		// payment that never covers the interest runs into it and gets -1.
		while (factor>0 && count<1189) {
			factor -= 1/discount;
			discount *= rate;
			count++;
		}

		return (count<1189) ? (int)Math.floor(count/12.0) : -1;
	}
	
	/*
	 * Others function
	 */
	public void resetData() {
		// Default case of 5,000,000 at 70%, 25 years and 2.5%; the two "0" figures are replaced at
		// once by calMonthlyPayment, which also writes into layoutMP, so rootView must already be
		// inflated.
		this.price = "5000000";
		this.loan = "70";
		this.loanAmount = "3500000";
		this.years = "25";
		this.interestRate = "2.5";
		this.downPayment = "0";
		this.monthlyPayment = "0";

		this.calMonthlyPayment();
	}
	
	public void reset() {
		// resetData sets only the stored strings and the mode-1 labels; reloadActivity then copies
		// them into the visible mode's fields.
		this.resetData();
		reloadActivity();
		// The fields were refilled with the watchers blocked, so the label would keep the old amount.
		mortCalExLayout.hideWordAmount();
	}
	
	public void cal() {
		// Checks the shared figures in a fixed order and reports only the first that is 0,
		// whatever the mode, so the monthly payment is checked in mode 1 as well, where it is a
		// result.
		String message = "";
		
		// The watchers store an emptied field as 0, so a figure of 0 counts as not given.
		if(isZero(this.price)) {
			message = Language.MyLocalizedString(activity, R.string.Please_input_the_price);
		} else if(isZero(this.loan)) {
			message = Language.MyLocalizedString(activity, R.string.Please_input_the_loan_amount);
		} else if(isZero(this.monthlyPayment)) {
			message = Language.MyLocalizedString(activity, R.string.Please_input_the_monthly_payment);
		} else if(isZero(this.years)) {
			message = Language.MyLocalizedString(activity, R.string.Please_input_the_year);
		} else if(isZero(this.interestRate)) {
			message = Language.MyLocalizedString(activity, R.string.Please_input_the_interest_rate);
		}
		
		// This runs even after an empty-field message is set and overrides it.
		if(Integer.parseInt(this.years)==-1) {
			message = Language.MyLocalizedString(activity, R.string.Incorrect_Input_EM);
		}
		
		// An empty message means every check passed; the dialog's OK button has no listener of its
		// own.
		if(message.length()>0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(Language.MyLocalizedString(activity, R.string.Mortgage_Cal));
			builder.setMessage(message);
			builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.OK), null);
			builder.show();
		} else {
			Intent intent = new Intent(activity, MortCalExDetail.class);

			// Passes price, percentage, years and rate as the strings they are stored as; no
			// payment, down payment or loan amount is passed.
			Bundle extras = new Bundle();
			extras.putString("price", this.price);
			extras.putString("loan", this.loan);
			extras.putString("years", this.years);
			extras.putString("interestrate", this.interestRate);
			
			extras.putString("exrateCNY", this.exrateCNY);
			extras.putString("updateTimeCNY", this.updateTimeCNY);

			intent.putExtras(extras);
			this.startActivity(intent);
		}
	}
	
	/**
	 * Whether a stored figure is 0; a figure that does not parse (such as "∞") is not.
	 */
	private boolean isZero(String value) {
		try {
			return Double.parseDouble(value)==0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	public double getInterestFactor(double years, double monthInterestRate) {
		// Present value of one unit paid at the end of each month, the sum of 1/(1+r)^k for k from
		// 1 to years times 12; with r of 0 it is the month count, 300 for 25 years.
		double rate = 1+monthInterestRate;
		double total = 0;
		double discount = rate;
		
		// The cast drops any fractional year before multiplying, so 25.9 also gives 300 months and
		// a term of 0 gives a factor of 0.
		for (int count=0;count<(int)years*12;count++) {
			total += 1/discount;
			discount *= rate;
		}
		return total;
	}
}
