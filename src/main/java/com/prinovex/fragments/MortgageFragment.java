/*
 * Lets the user enter a down payment, a loan term and an interest rate, reformats the money and
 * rate inputs as they are typed, and saves each new combination to the app-wide mortgage list held
 * by ExuroMarketApp. Two text watchers parse the inputs into parsedDP and parsedRate. The save
 * button reads those values plus the years field and hands them to addMortgage, which skips exact
 * duplicates, persists the list and sets ExuroMarketApp.curMortgage. The inner adapter renders
 * that same shared list: a swipe on a row deletes it, and a tap writes it back into the three
 * inputs and into curMortgage. initUI needs mRootView, so it must run after onCreateView.
 */
package com.prinovex.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
import com.evbezo.main.ExuroMarketApp;

import java.util.Locale;

public class MortgageFragment extends Fragment implements View.OnClickListener, TextWatcher {

    private ViewGroup mRootView;
    private LayoutInflater li;

    private EditText edtDownPayment,edtYears,edtRate;
    private ListAdapter adapter;
    /**
     * Last text this fragment wrote into the down-payment field; onDownPayment acts only when the
     * field's text differs from it, so text it wrote itself is not parsed a second time.
     */
    private String currentDP = "";
    /**
     * Parsed down payment, read by onClick on save and truncated to int there.
     */
    private double parsedDP = 0.0;

    /**
     * Same role for the rate field: onRate skips any text equal to this one, so it does not react
     * to the text it just wrote.
     */
    private String currentRate = "";
    /**
     * Rate as a percentage, e.g. 5.5 for "5.5%"; it keeps its last value while the typed text does
     * not parse.
     */
    private double parsedRate = 0.0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with the activity's inflater and a null parent, so the passed inflater and
        // container are not used and no parent layout params are applied.
        li = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mRootView = (ViewGroup)li.inflate(R.layout.activity_mortgage, null);
        return  mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreateView, because it looks up views in mRootView, which
        // exists by now.
        initUI();
    }

    public void initUI(){
        ListView listView = (ListView)mRootView.findViewById(R.id.listRates);
        adapter = new ListAdapter();
        listView.setAdapter(adapter);

        ImageView ivSave = (ImageView)mRootView.findViewById(R.id.ivSave);
        ivSave.setOnClickListener(this);

        edtDownPayment = (EditText)mRootView.findViewById(R.id.edtDownPayment);
        // The fragment itself is the down-payment watcher, and its onTextChanged calls
        // onDownPayment.
        edtDownPayment.addTextChangedListener(this);

        edtYears = (EditText)mRootView.findViewById(R.id.edtYears);
        edtRate = (EditText)mRootView.findViewById(R.id.edtRate);
        // The rate field has its own watcher, which sends every change to onRate.
        edtRate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                onRate();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void onRate() {
        String strRate = edtRate.getText().toString();
        // Returns at once when the text equals what onRate last wrote; that is the case when its
        // own setText below fires the watcher again.
        if (!strRate.toString().equals(currentRate))
        {
            edtRate.removeTextChangedListener(this);
            // Only '%' is stripped. For example, typing 2 in front of the '%' of "5%" gives "52%",
            // which is cleaned to "52" and parsed as 52.0.
            String cleanString = strRate.replaceAll("%", "");
            if (cleanString.length() == 0){
                parsedRate = 0.0;
            } else {
                // Input such as a lone "." or "1.2.3" does not read as a number yet; it stays as
                // typed, and parsedRate keeps its last value.
                try {
                    parsedRate = Double.parseDouble(cleanString);
                } catch (NumberFormatException e) {
                    edtRate.addTextChangedListener(this);
                    return;
                }
            }
            String formated;
            // A rate that parses to zero shows as "0%". Others use Java's double-to-string, so 52
            // becomes "52.0%".
            if (parsedRate == 0.0) {
                formated = "0%";
            } else {
                formated = parsedRate + "%";
            }
            // Recorded before setText, so the re-entrant onRate call sees equal text and does
            // nothing.
            currentRate = formated;
            edtRate.setText(formated);
            // keep the cursor in front of the trailing '%'
            edtRate.setSelection(formated.length() - 1);
            edtRate.addTextChangedListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivSave){
            int nYears;
            // An empty years field saves as 0 years.
            if (edtYears.getText().length() == 0){
                nYears = 0;
            } else {
                nYears = Integer.parseInt(edtYears.getText().toString());
            }
            // The down payment is truncated (1999.99 saves as 1999), and the rate is narrowed to
            // float.
            addMortgage((int)parsedDP,nYears,(float)parsedRate);
        }
    }

    private void onDownPayment() {
        String strDown = edtDownPayment.getText().toString();
        if (!strDown.toString().equals(currentDP))
        {
            // Here the watcher being removed is the one registered on this field, so the setText
            // below does not call back into onDownPayment.
            edtDownPayment.removeTextChangedListener(this);
            // Strips dollar signs and commas so formatted text parses again. For example, typing 5
            // after "$1,200" gives "$1,2005", which reads as 12005.0.
            String cleanString = strDown.replaceAll("[$,]", "");
            // A lone "." or "-" is no amount yet, as empty text is.
            if (cleanString.length() == 0){
                parsedDP = 0.0;
            } else {
                try {
                    parsedDP = Double.parseDouble(cleanString);
                } catch (NumberFormatException e) {
                    parsedDP = 0.0;
                }
            }

            // The field is rewritten with the formatted amount and the cursor is moved to its end,
            // so further digits are appended.
            String formated = Constants.currencyFormat.format(parsedDP);
            currentDP = formated;
            edtDownPayment.setText(formated);
            edtDownPayment.setSelection(formated.length());
            edtDownPayment.addTextChangedListener(this);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onDownPayment();
    }

    private void addMortgage(int nDownPayment,int nYears,float fRate){
        // Skips saving when an entry has the same truncated down payment, the same years and an
        // exactly equal float rate; curMortgage is then left as it was.
        for (int i=0; i<ExuroMarketApp.getInstance().listMortgage.size(); i++){
            MortgageInfo mortgage = ExuroMarketApp.getInstance().listMortgage.get(i);
            if (mortgage.nDownPayment == nDownPayment && mortgage.nRate == fRate && mortgage.nYears == nYears){
                return;
            }
        }

        // A new entry also becomes the app-wide current mortgage, which SearchDetailFragment uses
        // for its monthly payment.
        ExuroMarketApp.curMortgage = new MortgageInfo();
        ExuroMarketApp.curMortgage.nDownPayment = nDownPayment;
        ExuroMarketApp.curMortgage.nYears = nYears;
        ExuroMarketApp.curMortgage.nRate = fRate;
        ExuroMarketApp.getInstance().listMortgage.add(ExuroMarketApp.curMortgage);
        // Persist after every addition; deletion by swipe persists too.
        ExuroMarketApp.getInstance().saveMortgage();

        // Redraws the list; the adapter reads its count straight from the shared list.
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads ExuroMarketApp's listMortgage directly by position, so any add or remove on that list
     * shows once notifyDataSetChanged is called.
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

            // Reuses the row view the ListView passes back; the texts, tag and touch listener are
            // bound again on each call.
            if (convertView == null) {
                view = (LinearLayout)li.inflate(R.layout.list_rate_item, null);
            } else {
                view = (LinearLayout)convertView;
            }

            MortgageInfo mortgage = ExuroMarketApp.getInstance().listMortgage.get(position);

            TextView txtDown = (TextView)view.findViewById(R.id.txtDown);
            txtDown.setText(Constants.currencyFormat.format(mortgage.nDownPayment));

            TextView txtYear = (TextView)view.findViewById(R.id.txtYear);
            txtYear.setText("" + mortgage.nYears);

            TextView txtRate = (TextView)view.findViewById(R.id.txtRate);
            // Default locale with three decimals, e.g. 5.5 shows as "5.500 %" where '.' is the
            // decimal point.
            txtRate.setText(String.format("%.3f %%",mortgage.nRate));
            // The tag holds the row's current position and is read when a touch arrives, so a
            // recycled row acts on the entry it now shows.
            view.setTag(position);
            view.setOnTouchListener(new View.OnTouchListener() {
                // X of the last ACTION_DOWN. A value of 0 counts as no press recorded, so an
                // ACTION_UP with it does nothing.
                private float oldX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int idx = (Integer) v.getTag();
                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            oldX = event.getX();
                            break;
                        // When oldX is 0, the break inside the if is never reached and control
                        // falls into the cancel case, which only resets oldX.
                        case MotionEvent.ACTION_UP:if (oldX != 0) {
                            float dX = event.getX() - oldX;
                            // a horizontal swipe deletes the entry, a tap loads it into the inputs
                            if (Math.abs(dX) >= 150) {
                                // Deletes by position from the shared list and saves it. A 200 px
                                // drag in either direction removes the row, while a 40 px one
                                // counts as a tap.
                                ExuroMarketApp.getInstance().listMortgage.remove(idx);
                                ExuroMarketApp.getInstance().saveMortgage();
                                adapter.notifyDataSetChanged();
                            } else {
                                ExuroMarketApp.curMortgage = new MortgageInfo();
                                ExuroMarketApp.curMortgage.nDownPayment = ExuroMarketApp.getInstance().listMortgage.get(idx).nDownPayment;
                                ExuroMarketApp.curMortgage.nYears = ExuroMarketApp.getInstance().listMortgage.get(idx).nYears;
                                ExuroMarketApp.curMortgage.nRate = ExuroMarketApp.getInstance().listMortgage.get(idx).nRate;

                                // These setText calls fire the input watchers, so onDownPayment
                                // and onRate reparse the loaded values; the rate is reformatted,
                                // e.g. "5.500%" becomes "5.5%". edtYears has no watcher and is
                                // read on save.
                                edtDownPayment.setText(Constants.currencyFormat.format(ExuroMarketApp.curMortgage.nDownPayment));
                                edtYears.setText("" + ExuroMarketApp.curMortgage.nYears);
                                edtRate.setText(String.format(Locale.US, "%.03f%%", ExuroMarketApp.curMortgage.nRate));
                            }
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            oldX = 0;
                            break;
                    }
                    // Consuming every event keeps the row receiving the rest of the gesture,
                    // including ACTION_UP.
                    return true;
                }
            });
            return view;
        }
    }
}
