/*
 * Runs a mortgage calculator screen. Each edit to the price or down payment field calls
 * onChangeLAandDP, which reparses both as numbers into parsedLA and parsedDP. It writes them back
 * as currency, records that text in currentPrice and currentDP, and updates the down-payment
 * percent button. Enter on those fields calls onEnterLAandDP, which also warns when the down
 * payment exceeds the price. Done on the rate field calls onEnterIR, which checks price, rate and
 * term, then writes the monthly payment, month count and total paid. Refresh prefills down
 * payment, years and rate from ExuroMarketApp.curMortgage when it is set.
 */
package com.evbezo.main;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinovex.constants.Constants;
import com.prinovex.utils.UIDialog;
import com.evbezo.libs.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MortgageProCalcActivity extends FragmentActivity implements View.OnClickListener, TextWatcher, View.OnKeyListener{
	public static boolean bShowMap = false;
	private EditText edtPrice, edtDownPayment, edtYears, edtRate;
	
	private Button btnDownPayment;
	
	private ImageView ivFavor, ivMap, ivDetail;
	/**
	 * currentPrice and currentDP hold the last text this class wrote into each field; matching
	 * against them tells a user edit from the class's own setText, so formatted text is not parsed
	 * and rewritten again.
	 */
	private String currentPrice = "";
	private String currentDP = "";
	
	private Timer timer;
	/**
	 * The last numeric price and down payment read from the fields, shared by the change, Enter
	 * and rate handlers; both start at 0.
	 */
	private double parsedLA = 0, parsedDP =0;	
	
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			Drawable d = (Drawable)msg.obj;
			ImageView imgThumbnail = (ImageView)findViewById(R.id.ivThumb);
			imgThumbnail.setBackgroundDrawable(d);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_mortgage_pro_calculator);
		init();
	}

	public void init() {
		ImageView ivMain = (ImageView)findViewById(R.id.ivToMain);
		ivMain.setOnClickListener(this);
		edtPrice = (EditText)findViewById(R.id.edtLoanAmount);
		edtDownPayment = (EditText)findViewById(R.id.edtDownPayment);
		edtYears = (EditText)findViewById(R.id.edtYears);
		edtRate = (EditText)findViewById(R.id.edtRate);
		
		btnDownPayment = (Button)findViewById(R.id.btnDownPayment);
		
		ivFavor = (ImageView)findViewById(R.id.ivFavor);
		ivMap = (ImageView)findViewById(R.id.ivMap);
		ivDetail = (ImageView)findViewById(R.id.ivDetail);
		
		ImageView ivFavorited = (ImageView)findViewById(R.id.ivFavorited);
		ivFavorited.setVisibility(View.GONE);		
		
		ImageView imgThumbnail = (ImageView)findViewById(R.id.ivThumb);
		imgThumbnail.setVisibility(View.INVISIBLE);
		
		// The header and separator get height 0 as well as INVISIBLE, because INVISIBLE alone
		// still keeps their space in the layout.
		LinearLayout llHeader = (LinearLayout)findViewById(R.id.llHeader);
		ViewGroup.LayoutParams lyParams = llHeader.getLayoutParams();
		lyParams.height = 0;
		llHeader.setLayoutParams(lyParams);
		llHeader.setVisibility(View.INVISIBLE);
		ivFavor.setVisibility(View.INVISIBLE);
		ivMap.setVisibility(View.INVISIBLE);
		ivDetail.setVisibility(View.INVISIBLE);
		
		ImageView ivSeparator = (ImageView)findViewById(R.id.ivSeparator);
		lyParams = ivSeparator.getLayoutParams();
		lyParams.height = 0;
		ivSeparator.setLayoutParams(lyParams);
		ivSeparator.setVisibility(View.INVISIBLE);
				
		// Only IME_ACTION_DONE on the rate field triggers the calculation; other actions return
		// false so the default handling still runs.
		edtRate.setOnEditorActionListener(new TextView.OnEditorActionListener() {	        
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            boolean handled = false;	            
	            if (actionId == EditorInfo.IME_ACTION_DONE) {
	         	   hideKeyboard();
	         	   onEnterIR();	              
	               handled = true;
	            }
	            return handled;
	        }
	    });
		
		// Both money fields share this activity as their TextWatcher, so an edit to either one
		// normalizes both through onChangeLAandDP.
		edtPrice.addTextChangedListener(this);
		edtDownPayment.addTextChangedListener(this);
		edtPrice.setOnKeyListener(this);
		edtDownPayment.setOnKeyListener(this);
		
		
		// Listeners are attached first, so the down payment text set by Refresh already passes
		// through onChangeLAandDP and gets formatted.
		Refresh();
	}	
	
	public void Refresh() {		
		if(ExuroMarketApp.curMortgage != null)
		{
			// The rate is written with three decimals in the US locale, e.g. 6.5 shows as "6.500",
			// giving a dot decimal that parseFloat reads later.
			edtDownPayment.setText(Constants.currencyFormat.format(ExuroMarketApp.curMortgage.nDownPayment));
			edtYears.setText(""+ExuroMarketApp.curMortgage.nYears);
			edtRate.setText(String.format(Locale.US, "%.3f", ExuroMarketApp.curMortgage.nRate));
		}		
	}
	
	/**
	 * Applies the same normalization as onChangeLAandDP to both money fields, then checks the down
	 * payment against the price.
	 */
	private void onEnterLAandDP() {	
		
		String strPrice = edtPrice.getText().toString();
		String cleanString ;
		// transform input string to numeric value
        if (!strPrice.toString().equals(currentPrice)) {  
        	// The watcher is removed around setText so that this write does not fire onTextChanged
        	// and reenter the formatting.
        	edtPrice.removeTextChangedListener(this);

            // Stripping "$" and "," turns text like "$250,000" into "250000" for parseDouble.
            cleanString  = strPrice.replaceAll("[$,]", "");

            if(cleanString.length()==0)
            	parsedLA = 0;
            else
            	parsedLA = Double.parseDouble(cleanString);
            
            String formated = Constants.currencyFormat.format(parsedLA);
            
            currentPrice = formated;            
            edtPrice.setText(formated);
            // Puts the cursor back at the end of the rewritten text so typing continues after the
            // last digit.
            edtPrice.setSelection(formated.length());   

            edtPrice.addTextChangedListener(this);
        }
        
        String strDown = edtDownPayment.getText().toString();
        if (!strDown.toString().equals(currentDP)) {
        	edtDownPayment.removeTextChangedListener(this);

            cleanString  = strDown.replaceAll("[$,]", "");
            if(cleanString.length()==0)
            	parsedDP = 0;
            else
            	parsedDP = Double.parseDouble(cleanString);            

            String formated = Constants.currencyFormat.format(parsedDP);
            currentDP = formated;            
            
            edtDownPayment.setText(formated);
            edtDownPayment.setSelection(formated.length());      
            
            edtDownPayment.addTextChangedListener(this);
        }
        
        // Check Down Payment amount
        if(parsedDP > parsedLA) {
        	UIDialog.showAlert(this, "Warning", "Cash is king, but lower your down payment!");
        	btnDownPayment.setText("0%");
        	// The watcher is attached here, so "$0" runs onChangeLAandDP, which parses it to 0 and
        	// reformats the field.
        	edtDownPayment.setText("$0");
        }
	}

	/**
	 * Checks the price, rate and term fields in that order and alerts on the first empty one,
	 * stopping there; when all are present it computes and shows the results.
	 */
	private void onEnterIR() {
		String strPrice = edtPrice.getText().toString();
		if (strPrice.length()==0) {
			UIDialog.showAlert(this, "Mortgage Calculator", "Loan Amount Text Field");
		} else {
			// transform input string to numeric value
			String cleanString ;
	        if (!strPrice.toString().equals(currentPrice)) {  
	        	edtPrice.removeTextChangedListener(this);

	            cleanString  = strPrice.replaceAll("[$,]", "");

	            if(cleanString.length()==0)
	            	parsedLA = 0;
	            else
	            	parsedLA = Double.parseDouble(cleanString);
	                        	
	            String formated = Constants.currencyFormat.format(parsedLA);            
	            currentPrice = formated;            
	            edtPrice.setText(formated);
	            edtPrice.setSelection(formated.length());   

	            edtPrice.addTextChangedListener(this);
	        }
	        
			String strIR = edtRate.getText().toString();
			if (strIR.length()==0) {
				UIDialog.showAlert(this, "Mortgage Calculator", "Interest Rate Text Field");	
			} else {
				// A rate that parseFloat cannot read, such as a lone ".", is reported as the empty
				// one is.
				float ir;
				try {
					ir = Float.parseFloat(strIR);
				} catch (NumberFormatException e) {
					UIDialog.showAlert(this, "Mortgage Calculator", "Interest Rate Text Field");
					return;
				}
				String strMT = edtYears.getText().toString();
				if (strMT.length()==0) {
					UIDialog.showAlert(this, "Mortgage Calculator", "Mortgage Term Text Field");	
				} else {
					// The term is in years; months becomes years × 12, so 30 gives 360.
					float mt = Float.parseFloat(strMT);
					
					
					// Down Payment
			        String strDown = edtDownPayment.getText().toString();
			        if (!strDown.toString().equals(currentDP)) {
			        	edtDownPayment.removeTextChangedListener(this);

			            cleanString  = strDown.replaceAll("[$,]", "");
			            if(cleanString.length()==0)
			            	parsedDP = 0;
			            else
			            	parsedDP = Double.parseDouble(cleanString);
			                        	
			            String formated = Constants.currencyFormat.format(parsedDP);
			            currentDP = formated;     
			            
			            edtDownPayment.setText(formated);
			            edtDownPayment.setSelection(formated.length());
			            
			            edtDownPayment.addTextChangedListener(this);
			        }
			        
			        // The loan is price minus down payment, the down payment capped at the price.
			        double loanAmount = parsedLA - Math.min(parsedDP, parsedLA);
			        float months = mt*12.0f;
					// j is the monthly rate as a fraction, e.g. a 6% annual rate gives 6/1200 =
					// 0.005.
					float j = ir/1200.0f;
					
					// Standard amortization formula, payment = L·j / (1 − (1+j)^−n). For example,
					// L = 200,000, 6% over 30 years gives j = 0.005, n = 360 and about 1,199 per
					// month. A rate of 0 pays the loan off in equal parts.
					double paymentPerMonth = j == 0 ? loanAmount/months : loanAmount*(j/(1-Math.pow((1+j), -months)));
					
					TextView txtPaymentperMonths = (TextView)findViewById(R.id.txtPaymentperMonths);
					// The long cast truncates the payment toward zero before formatting, so about
					// 1,199.10 is shown from 1,199.
					txtPaymentperMonths.setText(Constants.currencyFormat.format(((long)paymentPerMonth)));
					
					TextView txtMonths = (TextView)findViewById(R.id.txtMonths);
					txtMonths.setText(Constants.numberFormat.format(((long)(months))));
					
					TextView txtTotal = (TextView)findViewById(R.id.txtTotal);
					// The total multiplies months by the untruncated payment and then truncates,
					// e.g. 360 × 1,199.10 gives about 431,676.
					txtTotal.setText(Constants.numberFormat.format(((long)(months*paymentPerMonth))));
				}
			}
		}
	}

	/**
	 * Runs on each keystroke in either money field by way of onTextChanged, so every intermediate
	 * text has to parse or fall back to 0.
	 */
	private void onChangeLAandDP() {
		String strPrice = edtPrice.getText().toString();
		String cleanString ;
		// transform input string to numeric value
        if (!strPrice.toString().equals(currentPrice)) {  
        	edtPrice.removeTextChangedListener(this);

            cleanString  = strPrice.replaceAll("[$,]", "");

            // A lone "." or "-" is no amount yet, as empty text is.
            if(cleanString.length()==0)
            	parsedLA = 0;
            else try {
            	parsedLA = Double.parseDouble(cleanString);
            } catch (NumberFormatException e) {
            	parsedLA = 0;
            }
                        	
            String formated = Constants.currencyFormat.format(parsedLA);
            currentPrice = formated;            
            edtPrice.setText(formated);
            edtPrice.setSelection(formated.length());   

            edtPrice.addTextChangedListener(this);
        }
        
        // Down Payment
        String strDown = edtDownPayment.getText().toString();
        if (!strDown.toString().equals(currentDP)) {
        	edtDownPayment.removeTextChangedListener(this);

            cleanString  = strDown.replaceAll("[$,]", "");
            if(cleanString.length()==0)
            	parsedDP = 0;
            else try {
            	parsedDP = Double.parseDouble(cleanString);
            } catch (NumberFormatException e) {
            	parsedDP = 0;
            }
                        	
            String formated = Constants.currencyFormat.format(parsedDP);
            currentDP = formated;     
            
            edtDownPayment.setText(formated);
            edtDownPayment.setSelection(formated.length());
            
            edtDownPayment.addTextChangedListener(this);
        }
        
		// The percent is computed only when the price is positive, which avoids dividing by zero.
		// The shown down payment is capped at the price, so the label never goes above 100%, while
		// parsedDP keeps the typed amount for the warning on Enter.
		if(parsedLA > 0) {
			double shownDP = Math.min(parsedDP, parsedLA);
			// The int cast truncates, e.g. price 200,000 with down payment 40,000 gives "20%", and
			// 1 out of 3 gives "33%".
			btnDownPayment.setText(String.format("%d%%", (int)(shownDP/parsedLA * 100.0)));
		}
	}
	
	@Override
	public void onClick(View view) {
		
		int viewId = view.getId();
		if (viewId == R.id.ivToMain) {
			onBackPressed();
		} 	
	}

	@Override
	public void onBackPressed() {
			
		finish();		
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
	
	/**
	 * Posts an empty message to h from the timer's thread, so the view work in h runs on the
	 * thread that created h.
	 */
	class firstTask extends TimerTask {

		@Override
		public void run() {
			h.sendEmptyMessage(0);
		}
	}
	
	/**
	 * On any message, stops and purges the timer and hides the favorited icon.
	 */
	final Handler h = new Handler() {
		public void handleMessage(Message msg) {
			timer.cancel();
			timer.purge();

			ImageView ivFavorited = (ImageView)findViewById(R.id.ivFavorited);
			ivFavorited.setVisibility(View.GONE);		
		}
	};
	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	/**
	 * The only TextWatcher callback with a body; both money fields reach onChangeLAandDP through
	 * it.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		onChangeLAandDP();
	}
	/**
	 * Asks the input method manager to hide the soft keyboard for each of the four fields' window
	 * tokens.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edtPrice.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(edtDownPayment.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(edtYears.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(edtRate.getWindowToken(), 0);
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the key-down of Enter counts, so the matching key-up does not run onEnterLAandDP a
		// second time.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			onEnterLAandDP();
			handled = true;
		}
		return handled;	
	}
}
