/*
 * A mortgage calculator screen for one property. onCreateView takes the property from
 * SearchDetailFragment and sets mode to true, and initUI then wires the fields, shows the
 * thumbnail, address and price, and calls Refresh to fill the down payment, term and rate from
 * ExuroMarketApp.curMortgage. Each edit of price or down payment is reparsed and rewritten as
 * currency. The Done action on the rate field computes the monthly payment, the month count and
 * the total. The favorite icon posts an HTTP request, and on success a badge is shown and then
 * hidden by a Timer through the Handler h.
 */
package com.prinovex.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinovex.constants.Constants;
import com.prinovex.data.FavoriteResult;
import com.prinovex.data.Property;
import com.prinovex.http.AsyncHttpTask;
import com.prinovex.utils.UIDialog;
import com.evbezo.libs.R;
import com.evbezo.main.ExuroMarketApp;
import com.evbezo.main.MainActivity;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CalcFragment extends Fragment  implements TextWatcher,View.OnKeyListener,View.OnClickListener {
	
	private EditText edtPrice, edtDownPayment, edtYears, edtRate;
	private ImageView ivFavor, ivMap, ivDetail;
	private Button btnDownPayment;
	
	private ViewGroup mRootView;
	/**
	 * Set to true in onCreateView before initUI and Refresh read it.
	 */
	private boolean mode = false; // false = general mode, true = detail mode
	/**
	 * Static, so it is shared by all instances. It is filled from SearchDetailFragment.property in
	 * onCreateView and read by initUI, onFavorite and showFavorited.
	 */
	public static Property property = null;
	/**
	 * Static flag set to true when the map icon is tapped, just before MainActivity is brought
	 * forward.
	 */
	public static boolean bShowMap = false;
	
	/**
	 * One Timer per favorite. It is cancelled by h once the badge is hidden, or by the next
	 * favorite.
	 */
	private Timer timer;
	/**
	 * Last currency text this class wrote into a field. When the field's text still equals it, the
	 * reparse and rewrite are skipped, which also stops the fragment's own setText from being
	 * reformatted again.
	 */
	private String currentPrice = "";
	private String currentDP = "";

	/**
	 * Last parsed loan amount and down payment. Both are kept across calls, so the percentage on
	 * btnDownPayment uses whichever values were parsed most recently.
	 */
	private double parsedLA = 0.0,parsedDP = 0.0;	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
		LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mRootView = (ViewGroup) li.inflate(R.layout.activity_calc, null);
		mode = true;
		if(mode) 
			property = SearchDetailFragment.property;
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initUI runs here because it needs both getActivity() and mRootView, which onCreateView
		// has already built.
		initUI();
	}
	private void initUI() {
		edtPrice = (EditText)mRootView.findViewById(R.id.edtLoanAmount);
		edtDownPayment = (EditText)mRootView.findViewById(R.id.edtDownPayment);
		edtYears = (EditText)mRootView.findViewById(R.id.edtYears);
		edtRate = (EditText)mRootView.findViewById(R.id.edtRate);
		btnDownPayment = (Button)mRootView.findViewById(R.id.btnDownPayment);
		ivFavor = (ImageView)mRootView.findViewById(R.id.ivFavor);
		ivMap = (ImageView)mRootView.findViewById(R.id.ivMap);
		ivDetail = (ImageView)mRootView.findViewById(R.id.ivDetail);
		ImageView ivFavorited = (ImageView)mRootView.findViewById(R.id.ivFavorited);
		ivFavorited.setVisibility(View.GONE);
		
		
		// Only IME_ACTION_DONE is consumed, so other editor actions keep their default handling.
		edtRate.setOnEditorActionListener(new TextView.OnEditorActionListener() {				
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					hideKeyboard();
					onEnterIR();
					handled = true;
                    break;
				}
				return handled;
			}
		});
		
		// The fragment listens to both currency fields, so every change to them runs
		// onChangeLAandDP.
		edtPrice.addTextChangedListener(this);
		edtDownPayment.addTextChangedListener(this);
		
		edtPrice.setOnKeyListener(this);
		edtDownPayment.setOnKeyListener(this);
		if(mode) { // detail mode
			ImageView ivThumb = (ImageView)mRootView.findViewById(R.id.ivThumb);
			if(property != null) {
				// When no drawable comes back, the thumbnail is cleared and GetImageTask is
				// started with handler, whose handleMessage sets the drawable carried in msg.obj.
				Drawable d = ExuroMarketApp.LoadImageFromWebOperations(property.Image, true);
				if(d!=null) {
					ivThumb.setVisibility(View.VISIBLE);
					ivThumb.setBackgroundDrawable(d);
				}
				else {
					ivThumb.setBackgroundDrawable(null);
					new ExuroMarketApp.GetImageTask(property.Image,0,handler).execute();
				}
				
				TextView txtAddr1 = (TextView)mRootView.findViewById(R.id.txtAddr1);
				txtAddr1.setText((property.FullStreetAddress));
				TextView txtAddr2 = (TextView)mRootView.findViewById(R.id.txtAddr2);
				txtAddr2.setText((property.City));

				// The listener is already attached, so this setText runs onChangeLAandDP, which
				// reparses the formatted price. The long cast drops cents, so a list price of
				// 250000.7 is shown as 250000.
				edtPrice.setText(Constants.currencyFormat.format((long)property.ListPrice));
			}		
			ivFavor.setOnClickListener(this);
			ivMap.setOnClickListener(this);
			ivDetail.setOnClickListener(this);
		}
		else { // general mode
			ivFavor.setOnClickListener(null);
			ivMap.setOnClickListener(null);
			ivDetail.setOnClickListener(null);
		}
		
		Refresh();
	}
	public void Refresh() {
		// Without a current mortgage, the term and rate keep whatever the layout holds and no
		// percentage is computed.
		if(ExuroMarketApp.curMortgage == null)
			return;
		edtDownPayment.setText(Constants.currencyFormat.format(ExuroMarketApp.curMortgage.nDownPayment));
		edtYears.setText(""+ExuroMarketApp.curMortgage.nYears);
		// Locale.US keeps the decimal point a ".", which Float.parseFloat in onEnterIR accepts.
		// For example, a rate of 6.5 is shown as "6.500".
		edtRate.setText(String.format(Locale.US, "%.3f",ExuroMarketApp.curMortgage.nRate));
		if(mode) onChangeLAandDP();
	}
    
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			Drawable d = (Drawable)msg.obj;
			ImageView imgThumbnail = (ImageView)mRootView.findViewById(R.id.ivThumb);
			imgThumbnail.setBackgroundDrawable(d);
		}
	};
	/**
	 * Runs on the Enter key in the price or down payment field. It reparses both fields as
	 * onChangeLAandDP does, then rejects a down payment larger than the price. The "$0" written at
	 * the end goes through the text listener, so onChangeLAandDP reparses it.
	 */
	private void onEnterLAandDP() {
		
		String strPrice = edtPrice.getText().toString();		
		String cleanString;
		
		if (!strPrice.toString().equals(currentPrice)) {
			edtPrice.removeTextChangedListener(this);
			
			// Strips "$" and "," before parsing, so "$1,250,000" becomes "1250000".
			cleanString = strPrice.replaceAll("[$,]", "");
			if (cleanString.length() == 0)
				parsedLA = 0.0;
			else
				parsedLA = Double.parseDouble(cleanString);

			String formated = Constants.currencyFormat.format(parsedLA);

			currentPrice = formated;
			edtPrice.setText(formated);
			// Moves the cursor to the end, because setText would otherwise leave it at the start.
			edtPrice.setSelection(formated.length());
			
			edtPrice.addTextChangedListener(this);
		}
		
		String strDown = edtDownPayment.getText().toString();
		if(!strDown.toString().equals(currentDP)) {
			edtDownPayment.removeTextChangedListener(this);			
			cleanString = strDown.replaceAll("[$,]", "");
			if(cleanString.length()==0)
				parsedDP = 0.0;
			else
				parsedDP = Double.parseDouble(cleanString);
			String formated = Constants.currencyFormat.format(parsedDP);

			currentDP = formated;
	        edtDownPayment.setText(formated);
	        edtDownPayment.setSelection(formated.length());
	        edtDownPayment.addTextChangedListener(this);
		}
		
		if(parsedDP > parsedLA) {
			UIDialog.showAlert(getActivity(), "Warning", "Cash is king, but lower your down payment!");	
			btnDownPayment.setText("0%");	
			edtDownPayment.setText("$0");
		}
	}
	/**
	 * Checks the price, then the rate, then the term. The first empty one shows an alert and stops
	 * the calculation.
	 */
	private void onEnterIR() {
		String strPrice = edtPrice.getText().toString();
		String cleanString;
		
		if(strPrice.length()==0) {
			UIDialog.showAlert(getActivity(), "Mortgage Calculator", "Loan Amount Text Field");			
		}
		else {
			if (!strPrice.toString().equals(currentPrice)) {
				edtPrice.removeTextChangedListener(this);
				
				cleanString = strPrice.replaceAll("[$,]", "");
				if (cleanString.length() == 0)
					parsedLA = 0.0;
				else
					parsedLA = Double.parseDouble(cleanString);

				String formated = Constants.currencyFormat.format(parsedLA);

				currentPrice = formated;
				edtPrice.setText(formated);
				edtPrice.setSelection(formated.length());
				
				edtPrice.addTextChangedListener(this);
			}
			
			String strIR = edtRate.getText().toString();
			if(strIR.length()==0) {
				UIDialog.showAlert(getActivity(), "Mortgage Calculator", "Interest Rate Text Field");
			}
			else {
				// A rate that does not read as a number, such as a lone ".", is reported as the
				// empty one is.
				float ir;
				try {
					ir = Float.parseFloat(strIR);
				} catch (NumberFormatException e) {
					UIDialog.showAlert(getActivity(), "Mortgage Calculator", "Interest Rate Text Field");
					return;
				}
				
				String strMT = edtYears.getText().toString();
				if(strMT.length()==0) {
					UIDialog.showAlert(getActivity(), "Mortgage Calculator", "Mortgage Term Text Field");
				}
				else {
					float mt = Float.parseFloat(strMT);
					
					String strDown = edtDownPayment.getText().toString();
					
					if(!strDown.toString().equals(currentDP)) {
						edtDownPayment.removeTextChangedListener(this);			
						cleanString = strDown.replaceAll("[$,]", "");
						if(cleanString.length()==0)
							parsedDP = 0.0;
						else
							parsedDP = Double.parseDouble(cleanString);
						String formated = Constants.currencyFormat.format(parsedDP);

						currentDP = formated;
				        edtDownPayment.setText(formated);
				        edtDownPayment.setSelection(formated.length());
				        edtDownPayment.addTextChangedListener(this);
					}
					
					// Parses strDown and strPrice, which were read before any rewrite, so parsedDP
					// and parsedLA match the typed text whether or not the rewrite branches ran.
					cleanString = strDown.replaceAll("[$,]", "");
					if(cleanString.length()==0)
						parsedDP = 0.0;
					else
						parsedDP = Double.parseDouble(cleanString);
					
					cleanString = strPrice.replaceAll("[$,]", "");		
					
					if(cleanString.length()==0)
						parsedLA = 0.0;
					else
						parsedLA = Double.parseDouble(cleanString);
					// For example, a price of 300000 with 60000 down finances 240000.
					double financed = parsedLA - parsedDP;
					
					// Turns years into months and the percent rate into a monthly fraction, so 30
					// years at 6 gives 360 months and j=0.005.
					float months = mt*12f;
					float j = ir/(12*100f);
					
					double paymentPerMonth;
					// Standard annuity payment P*j/(1-(1+j)^-n). Example: 240000 financed, 6% over
					// 30 years gives j=0.005, n=360 and about 1438.92 a month. A rate of 0 pays the
					// amount off in equal parts.
					paymentPerMonth = j == 0 ? financed/months : financed*(j/(1-Math.pow(1+j,-months)));
					TextView txtPaymentperMonths = (TextView)mRootView.findViewById(R.id.txtPaymentperMonths);
					// The long cast truncates, so 1438.92 is shown as 1438. The total uses the
					// untruncated payment, so 360 × 1438.92 is shown as 518011.
					txtPaymentperMonths.setText(Constants.currencyFormat.format((long)paymentPerMonth));
					TextView txtMonths = (TextView)mRootView.findViewById(R.id.txtMonths);
					txtMonths.setText(Constants.numberFormat.format((long)months));
					TextView txtTotal = (TextView)mRootView.findViewById(R.id.txtTotal);
					txtTotal.setText(Constants.numberFormat.format((long)(months*paymentPerMonth)));
				}	
			}
		}		
	}
	/**
	 * Runs on every text change of either currency field. Text that fails to parse counts as 0
	 * instead of throwing, because the fields are read while they are still being typed.
	 */
	private void onChangeLAandDP() {
		String strPrice = edtPrice.getText().toString();		
		String cleanString;

		if (!strPrice.toString().equals(currentPrice)) 
		{
			// The listener is detached because setText would otherwise call onTextChanged, which
			// would reenter this method.
			edtPrice.removeTextChangedListener(this);
			
			cleanString = strPrice.replaceAll("[$,]", "");
			
			// A lone "." or "-" is no amount yet, as empty text is.
			if(cleanString.length()==0)
				parsedLA = 0.0;
			else try {
				parsedLA = Double.parseDouble(cleanString);
			} catch (NumberFormatException e) {
				parsedLA = 0.0;
			}
			
			
			String formated = Constants.currencyFormat.format(parsedLA);

			currentPrice = formated;
			edtPrice.setText(formated);
			edtPrice.setSelection(formated.length());
			
			edtPrice.addTextChangedListener(this);
			
		}
		
		String strDown = edtDownPayment.getText().toString();
		
		
		if(!strDown.toString().equals(currentDP)) {
			edtDownPayment.removeTextChangedListener(this);		
			
			cleanString = strDown.replaceAll("[$,]", "");
			if(cleanString.length()==0)
				parsedDP = 0.0;
			else try {
				parsedDP = Double.parseDouble(cleanString);
			} catch (NumberFormatException e) {
				parsedDP = 0.0;
			}
						
			String formated = Constants.currencyFormat.format(parsedDP);

			currentDP = formated;
	        edtDownPayment.setText(formated);
	        edtDownPayment.setSelection(formated.length());
	        edtDownPayment.addTextChangedListener(this);
		}
		
		// Skipped when the price is 0 to avoid dividing by zero. The down payment is capped at the
		// price, so the button shows at most 100%. For example, 60000 of 300000 shows "20%".
		if(parsedLA>0) {
			double shownDP = Math.min(parsedDP, parsedLA);
			btnDownPayment.setText(String.format("%d%%", (int)(shownDP/parsedLA*100)));
		}

	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		onChangeLAandDP();
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the key-down of Enter is consumed, so key-up events and other keys still reach the
		// field.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        switch (keyCode) {
	            case KeyEvent.KEYCODE_ENTER:
					onEnterLAandDP();
					handled = true;
	            break;
	            default:
	                break;
	        }
	    }		
		return handled;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ivFavor) {
			onFavorite();
		}
		else if (id == R.id.ivMap) {
			bShowMap = true;
			Intent intent = new Intent(getActivity(),MainActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and finishes the
			// activities above it, instead of stacking a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	getActivity().startActivity(intent);
        	getActivity().onBackPressed();
		}
		else if (id == R.id.ivDetail) {
			getActivity().onBackPressed();
		}
	}
	/*
	 * Favoriting task
	 */
	private class FavoriteProc extends AsyncHttpTask<FavoriteResult> {

		/**
		 * Hands FavoriteResult.class to AsyncHttpTask together with the URL, the progress message
		 * and the post pairs.
		 */
		public FavoriteProc(Context context, String reqUrl, String msg,
				String filepath, String[] postDataPair, boolean bProgress) {
			super(context, reqUrl, FavoriteResult.class, msg, filepath, postDataPair,
					bProgress);
		}
		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			// The parsed result arrives as values[0]. Null is reported as a login failure, and any
			// status other than "success" (compared ignoring case) shows the server's msg.
			FavoriteResult result = (FavoriteResult)values[0];
			if(result == null)
				UIDialog.showAlert(CalcFragment.this.getActivity(), "Error", "Login Failed.");
			else if(!result.status.equalsIgnoreCase("success"))
				UIDialog.showAlert(CalcFragment.this.getActivity(), "Error", result.msg);
			else {
				showFavorited();
			}
		}
		@Override
		protected void onPostExecute(FavoriteResult result) {
			super.onPostExecute(result);
		}
	};	
	private void onFavorite() {
		if(property == null)
		{
			UIDialog.showAlert(getActivity(), "Error", "The PropertyID must be not");
			return;
		}
			
		// The action name is appended to the agency's API URL as a query parameter.
		String url = String.format("%s?action=%s", ExuroMarketApp.getInstance().agencyInfo.apiurl, "set_favourite");
		
		// Alternating name and value entries for appcode, userid, securitykey and pid.
		String[] param = new String[]{"appcode",ExuroMarketApp.getInstance().getVALUE_APP_CODE(),"userid",String.format("%d",ExuroMarketApp.getInstance().userInfo.userid),"securitykey",ExuroMarketApp.getInstance().userInfo.securitykey,"pid",String.format("%d",property.propertyId)};
		new FavoriteProc(getActivity(), url, "Favoriting...", null, param, true).execute();
	}
	/**
	 * The Timer thread cannot touch views, so firstTask only sends a message here. Cancelling the
	 * timer on the first message stops the one-second repeats.
	 */
	final Handler h = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			timer.cancel();  //For Cancel Timer
	        timer.purge();    
			ImageView ivFavorited = (ImageView)mRootView.findViewById(R.id.ivFavorited);
	        ivFavorited.setVisibility(View.GONE);
		}
	};
	/**
	 * Shows the badge and adds the property to listFavorites unless an entry with the same
	 * propertyId is already there, so repeated favorites add no duplicates.
	 */
	private void showFavorited() {
		
		ImageView ivFavorited = (ImageView)mRootView.findViewById(R.id.ivFavorited);
        ivFavorited.setVisibility(View.VISIBLE);
		
        boolean bFound = false;
        int nSize = ExuroMarketApp.getInstance().listFavorites.size();
        for (int i = 0; i < nSize; i++) {
			if(property.propertyId == ExuroMarketApp.getInstance().listFavorites.get(i).propertyId) {
				bFound = true;
				break;
			}
		}
        if(!bFound)
        	ExuroMarketApp.getInstance().listFavorites.add(property);
        
        // A favorite within the two seconds replaces the running timer, which is cancelled first.
        if (timer != null)
        	timer.cancel();
        timer = new Timer();
        // First run after 2000 ms, then every 1000 ms, until h cancels the timer.
        timer.schedule(new firstTask(), 2000,1000);
	}
    
    /**
     * Timer task that signals the handler to hide the favorited badge.
     */
    class firstTask extends TimerTask {

        @Override
        public void run() {
            h.sendEmptyMessage(0);
        }

    }
    
    public void hideKeyboard() {   
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks to hide the soft keyboard once for each field's window token.
        imm.hideSoftInputFromWindow(edtPrice.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edtDownPayment.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edtYears.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(edtRate.getWindowToken(), 0);
    }
}
