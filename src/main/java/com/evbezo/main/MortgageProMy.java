/*
 * Lets the user enter a down payment, loan term and rate, reformats the down payment and rate
 * fields as they are typed, and keeps saved combinations in the shared
 * ExuroMarketApp.getInstance().listMortgage list shown below them. The text watchers parse the
 * typed text into parsedDP and parsedRate. The save button reads those two values plus the years
 * field and passes them to addMortgage, which skips exact duplicates, persists the list through
 * saveMortgage and refreshes the adapter. Tapping a saved row copies it into
 * ExuroMarketApp.curMortgage and back into the three fields, while a horizontal swipe deletes it.
 */
package com.evbezo.main;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prinovex.constants.Constants;
import com.prinovex.data.MortgageInfo;
import com.evbezo.libs.R;

import java.util.Locale;

public class MortgageProMy extends FragmentActivity implements OnClickListener,
		TextWatcher {

	/**
	 * Reads its rows straight from the shared listMortgage, so every change to that list has to be
	 * followed by notifyDataSetChanged.
	 */
	private ListAdapter adapter;
	private EditText edtDownPayment, edtYears, edtRate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_mortgage_pro_my);

		init();
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	/**
	 * Registered on the down payment field in init; each edit there goes through onDownPayment.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		onDownPayment();
	}

	public void init() {
		ImageView img;
		ListView listView;

		img = (ImageView) findViewById(R.id.ivToMain);
		img.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.listRates);
		adapter = new ListAdapter();
		listView.setAdapter(adapter);

		img = (ImageView) findViewById(R.id.ivSave);
		img.setOnClickListener(this);

		edtDownPayment = (EditText) findViewById(R.id.edtDownPayment);
		edtDownPayment.addTextChangedListener(this);
		edtYears = (EditText) findViewById(R.id.edtYears);
		edtRate = (EditText) findViewById(R.id.edtRate);

		// The rate field gets its own watcher so that its edits go to onRate instead of
		// onDownPayment.
		edtRate.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				onRate();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Each row shows one entry of the shared listMortgage; the row position, not getItem, links a
	 * row to its entry.
	 */
	public class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ExuroMarketApp.getInstance().listMortgage.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view;
			// Rows recycled by the ListView are reused as they are, so every text and the tag
			// below are rebound for the new position.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater
						.from(MortgageProMy.this);
				view = (LinearLayout) inflater.inflate(R.layout.list_rate_item,
						null);
			} else {
				view = (LinearLayout) convertView;
			}

			MortgageInfo mortgage = ExuroMarketApp.getInstance().listMortgage
					.get(position);

			TextView txt = (TextView) view.findViewById(R.id.txtDown);
			txt.setText(Constants.currencyFormat.format(mortgage.nDownPayment));

			txt = (TextView) view.findViewById(R.id.txtYear);
			txt.setText(mortgage.nYears + "");

			txt = (TextView) view.findViewById(R.id.txtRate);
			// Uses the default locale, e.g. 4.5 shows as 4.500 % where the decimal separator is a
			// dot.
			txt.setText(String.format("%.3f %%", mortgage.nRate));

			// The touch handler reads this tag when the touch ends, so a recycled row acts on the
			// entry it currently shows, not the one it was first built for.
			view.setTag(position);
			view.setOnTouchListener(new OnTouchListener() {

				private float oldX = 0;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int idx = (Integer) v.getTag();

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Remembers where the finger went down; an ACTION_UP that finds oldX still
						// 0 is ignored as a touch whose start was not seen.
						oldX = event.getX();
						break;
					case MotionEvent.ACTION_UP:
						if (oldX != 0) {
							// Example: down at x=300 and up at x=100 gives dX=-200, so the row is
							// deleted; up at x=260 gives -40, and the row is loaded into the
							// fields.
							float dX = event.getX() - oldX;
							// a horizontal swipe removes the entry, a tap loads it
							if (Math.abs(dX) >= 150) {
								ExuroMarketApp.getInstance().listMortgage
										.remove(idx);
								ExuroMarketApp.getInstance().saveMortgage();
								adapter.notifyDataSetChanged();
							} else {
								// A fresh MortgageInfo with copied values keeps later assignments
								// to curMortgage's fields from changing the saved list entry.
								ExuroMarketApp.curMortgage = new MortgageInfo();
								ExuroMarketApp.curMortgage.nDownPayment = ExuroMarketApp
										.getInstance().listMortgage
										.get(idx).nDownPayment;
								ExuroMarketApp.curMortgage.nYears = ExuroMarketApp
										.getInstance().listMortgage.get(idx).nYears;
								ExuroMarketApp.curMortgage.nRate = ExuroMarketApp
										.getInstance().listMortgage.get(idx).nRate;

								// Setting these texts fires the field watchers, so the down
								// payment and rate are reparsed into parsedDP and parsedRate as if
								// they had been typed.
								edtDownPayment
										.setText(Constants.currencyFormat
												.format(ExuroMarketApp.curMortgage.nDownPayment));
								edtYears.setText(ExuroMarketApp.curMortgage.nYears
										+ "");
								// Locale.US keeps a dot as the decimal separator so that onRate's
								// Double.parseDouble can read it back, e.g. 4.5 is written as
								// "4.500%" and then rewritten as "4.5%".
								edtRate.setText(String.format(Locale.US, "%.03f%%",
										ExuroMarketApp.curMortgage.nRate));
							}
						}
						break;
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_CANCEL:
						// Clearing oldX makes a later ACTION_UP with no new ACTION_DOWN do
						// nothing.
						oldX = 0;
						break;

					default:
						break;
					}
					// Returning true consumes every event, so the row's own click handling never
					// sees them.
					return true;
				}
			});
			return view;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.ivToMain) {
			onBackPressed();
		}

		if (id == R.id.ivSave) {
			// An empty years field counts as 0.
			int nYears = edtYears.getText().length() == 0 ? 0 : Integer
					.parseInt(edtYears.getText().toString());
			// The casts truncate: a parsed down payment of 1200.75 is stored as 1200, and the rate
			// is narrowed to float.
			addMortgage((int) parsedDP, nYears, (float) parsedRate);
		}

	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	/**
	 * Last text written by onDownPayment; comparing against it stops the method from reformatting
	 * text it produced itself.
	 */
	private String currentDP = "";
	/**
	 * Updated on every down payment edit and read by the save button.
	 */
	private double parsedDP = 0;

	private void onDownPayment() {
		String strDown = edtDownPayment.getText().toString();
		if (!strDown.toString().equals(currentDP)) {
			// The watcher is detached while setText runs below, because that call would otherwise
			// re-enter this method.
			edtDownPayment.removeTextChangedListener(this);

			// Example: "$1,250" becomes "1250" and parses to 1250.0.
			String cleanString = strDown.replaceAll("[$,]", "");

			// A lone "." or "-" is no amount yet, as empty text is.
			if (cleanString.length() == 0)
				parsedDP = 0;
			else try {
				parsedDP = Double.parseDouble(cleanString);
			} catch (NumberFormatException e) {
				parsedDP = 0;
			}

			String formated = Constants.currencyFormat.format(parsedDP);

			currentDP = formated;
			edtDownPayment.setText(formated);
			// Puts the cursor at the end so that typing continues after the formatted amount.
			edtDownPayment.setSelection(formated.length());

			edtDownPayment.addTextChangedListener(this);
		}
	}

	/**
	 * Last text written by onRate; when that text comes back through a watcher, the comparison
	 * stops a second pass.
	 */
	private String currentRate = "";
	private double parsedRate = 0;

	private void onRate() {
		String strRate = edtRate.getText().toString();
		if (!strRate.toString().equals(currentRate)) {
			edtRate.removeTextChangedListener(this);

			// Example: "5.25%" cleans to "5.25", parses to 5.25 and is written back as "5.25%".
			String cleanString = strRate.replaceAll("%", "");

			// Input such as a lone "." does not read as a number yet; it stays as typed, and
			// parsedRate keeps its last value.
			if (cleanString.length() == 0)
				parsedRate = 0;
			else try {
				parsedRate = Double.parseDouble(cleanString);
			} catch (NumberFormatException e) {
				edtRate.addTextChangedListener(this);
				return;
			}

			// Zero prints as "0%" rather than "0.0%"; other values use Double's default text, e.g.
			// 6.0 gives "6.0%".
			String formated = parsedRate == 0 ? "0%" : parsedRate + "%";

			currentRate = formated;
			edtRate.setText(formated);
			// keep the cursor in front of the percent sign
			edtRate.setSelection(formated.length() - 1);

			edtRate.addTextChangedListener(this);
		}
	}

	/**
	 * An entry counts as a duplicate only when all three values match exactly, including float
	 * equality on the rate; a duplicate is dropped without any message.
	 */
	private void addMortgage(int nDownPayment, int nYears, float fRate) {
		for (int i = 0; i < ExuroMarketApp.getInstance().listMortgage.size(); i++) {
			MortgageInfo mortgage = ExuroMarketApp.getInstance().listMortgage
					.get(i);

			if (mortgage.nDownPayment == nDownPayment
					&& mortgage.nRate == fRate && mortgage.nYears == nYears) {
				return;
			}
		}

		// The new entry also becomes curMortgage, the same object that is stored in the list.
		ExuroMarketApp.curMortgage = new MortgageInfo();
		ExuroMarketApp.curMortgage.nDownPayment = nDownPayment;
		ExuroMarketApp.curMortgage.nYears = nYears;
		ExuroMarketApp.curMortgage.nRate = fRate;

		ExuroMarketApp.getInstance().listMortgage
				.add(ExuroMarketApp.curMortgage);
		// Persists the whole list after each addition, as the swipe-delete path does after each
		// removal.
		ExuroMarketApp.getInstance().saveMortgage();

		adapter.notifyDataSetChanged();
	}
}
