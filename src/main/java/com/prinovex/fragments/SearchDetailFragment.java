/*
 * Shows the details of the property held in the static field property, which must be set before
 * the fragment's activity is created. onActivityCreated sets up the agent button and posts a
 * get_detail request. LoadDetail stores the returned record in detail and calls showInfo, which
 * fills the screen and, when ExuroMarketApp.curMortgage is set, a monthly payment on the list
 * price. The favorite control posts set_favourite through FavoriteProc; on success a badge
 * appears, the property joins the app's favorites, and a timer hides the badge two seconds later
 * through the handler h.
 */
package com.prinovex.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinovex.constants.Constants;
import com.prinovex.data.FavoriteResult;
import com.prinovex.data.Property;
import com.prinovex.data.PropertyDetail;
import com.prinovex.data.PropertyDetailResult;
import com.prinovex.http.AsyncHttpTask;
import com.prinovex.utils.UIDialog;
import com.evbezo.libs.R;
import com.evbezo.main.AboutMeActivity;
import com.evbezo.main.ExuroMarketApp;
import com.evbezo.main.MainActivity;
import com.evbezo.main.MortgageCalcActivity;
import com.evbezo.main.PhotoShowActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SearchDetailFragment extends Fragment implements View.OnClickListener{

    private ViewGroup mRootView;
    private LayoutInflater li;
    /**
     * Static, so it must be set before this fragment runs; loadDetail, showInfo, onFavorite and
     * showFavorited all read it.
     */
    public static Property property = null;
    /**
     * Static and shared; a successful load replaces it with the server record before showInfo
     * reads it.
     */
    public static PropertyDetail detail = new PropertyDetail();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same inflation as MortgageFragment: the activity's inflater with a null parent.
        li = (LayoutInflater)getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mRootView = (ViewGroup)li.inflate(R.layout.activity_search_detail, null);
        return  mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init needs only the inflated layout; the rest of the screen is filled when loadDetail's
        // result arrives.
        init();
        loadDetail();
    }

    public void init(){
        ((ImageView)mRootView.findViewById(R.id.ivFavorited)).setVisibility(View.GONE);
        
        LinearLayout llAgent = (LinearLayout)mRootView.findViewById(R.id.llAgent);
        llAgent.setOnClickListener(this);
        TextView tvAgent = (TextView)llAgent.findViewById(R.id.tvAgent);
        String btntitle = ExuroMarketApp.getInstance().agencyInfo.btntitle;
        // An empty button title from the agency settings falls back to "Contact Agent".
        if (btntitle.length() == 0)
            btntitle = "Contact Agent";
        tvAgent.setText(btntitle);
    }

    public void loadDetail(){

        long pid = property.propertyId;

        String url = String.format("%s?action=%s", ExuroMarketApp.getInstance().agencyInfo.apiurl, "get_detail");
        // Flat name/value pairs: each even index is a field name and the next entry is its value.
        String[] param = new String[]{"appcode", ExuroMarketApp.getInstance().getVALUE_APP_CODE(),
                "userid",String.format("%d",ExuroMarketApp.getInstance().userInfo.userid),
                "securitykey",ExuroMarketApp.getInstance().userInfo.securitykey,
                "pid","" + pid};
        // The reply is handled in LoadDetail.onProgressUpdate.
        new LoadDetail(getActivity(),url,"Loading...",null,param,true).execute();
    }



    private void showInfo(){

        ImageView ivThumb = (ImageView)mRootView.findViewById(R.id.ivThumb);
        ivThumb.setOnClickListener(this);
        // The thumbnail comes from the list entry's Image URL. When no drawable is returned at
        // once, a GetImageTask fetches it with index 0 and the handler sets it.
        Drawable d = ExuroMarketApp.LoadImageFromWebOperations(property.Image, true);
        if (d != null) {
            ivThumb.setVisibility(View.VISIBLE);
            ivThumb.setImageDrawable(d);
        } else {
            ivThumb.setImageDrawable(null);
            new ExuroMarketApp.GetImageTask(property.Image, 0, handler).execute();
        }

        ImageView ivCalc = (ImageView)mRootView.findViewById(R.id.ivCalc);
        ivCalc.setOnClickListener(this);

        TextView txtSubject = (TextView)mRootView.findViewById(R.id.txtSubject);
        txtSubject.setText(property.ListingStatus);

        TextView txtAddress = (TextView)mRootView.findViewById(R.id.txtAddress);
        txtAddress.setText(detail.FullStreetAddress);

        TextView txtCountry = (TextView)mRootView.findViewById(R.id.txtCountry);
        txtCountry.setText(detail.City + ", " + detail.State + "-" + detail.ZipCode);

        TextView txtPrice = (TextView)mRootView.findViewById(R.id.txtPrice);
        txtPrice.setText(Constants.currencyFormat.format((long)detail.ListPrice));

        TextView txtMortgage = (TextView)mRootView.findViewById(R.id.txtMortgage);
        // Cleared first, so the payment stays blank when no current mortgage is set.
        txtMortgage.setText("");

        TextView txtBed = (TextView)mRootView.findViewById(R.id.txtBed);
        txtBed.setText("Beds - " + detail.BedroomsTotal);

        TextView txtBath = (TextView)mRootView.findViewById(R.id.txtBath);
        txtBath.setText("Baths - " + detail.BathsTotal);

        TextView txtSqft = (TextView)mRootView.findViewById(R.id.txtSqft);
        txtSqft.setText("Sqft - " + Constants.numberFormat.format(detail.BuildingSize));

        TextView txtLot = (TextView)mRootView.findViewById(R.id.txtLot);
        txtLot.setText("Lot - " + Constants.numberFormat.format(detail.LotSizeSQFT));

        TextView txtContent = (TextView)mRootView.findViewById(R.id.txtContent);
        // Remarks, then four line breaks, the listing agent, company and license lines, and the
        // disclaimer field from the end of this class.
        String content = String.format("%s\n\n\n\nListing Agent %s %s\nListing Company %s\nLicense %s\n\n%s",detail.PublicRemarks,
                detail.ListAgentFirstName,detail.ListAgentLastName,detail.ListOfficeName,
                detail.ListAgentLicenseNumber,disclaimer);
        txtContent.setText(content);



        TextView txtViews = (TextView)mRootView.findViewById(R.id.txtTotalView);
        txtViews.setText(""+ detail.ViewCount);

        TextView txtFavor = (TextView)mRootView.findViewById(R.id.txtFavor);
        txtFavor.setText(""+ detail.FavouriteCount);

        LinearLayout llFavor = (LinearLayout)mRootView.findViewById(R.id.llFavor);
        llFavor.setOnClickListener(this);

        LinearLayout llShare = (LinearLayout)mRootView.findViewById(R.id.llShare);
        llShare.setOnClickListener(this);

        // ExuroMarketApp.curMortgage is set by MortgageFragment when an entry is saved or tapped.
        if (ExuroMarketApp.curMortgage != null){
            int dp = ExuroMarketApp.curMortgage.nDownPayment;
            float i = ExuroMarketApp.curMortgage.nRate;
            int years = ExuroMarketApp.curMortgage.nYears;
            // Principal is the list price less the down payment, computed in float.
            float p = (float)detail.ListPrice - dp;

            // monthly payment: p * r / (1 - (1 + r)^-n) with monthly rate r and n months
            i = i/1200;
            float n = years*12;
            // At a 0% rate the principal is paid off in equal parts.
            float m = i == 0 ? p/n : (float) (p * (i/(1-(Math.pow(1+i, -n)))));
            // A down payment above the price makes p, and so m, negative; the payment then shows
            // as 0.
            if (m < 0){
                m = 0;
            }
            // Truncated to whole units. For example, a price of 300000, 60000 down and 6% over 30
            // years give p = 240000, i = 0.005 and n = 360; (1.005)^-360 ≈ 0.1660, so m ≈ 240000 ×
            // 0.005 / 0.8340 ≈ 1438.9, formatted from 1438.
            txtMortgage.setText(Constants.currencyFormat.format((long)m));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The photo and calculator screens open with the same slide animations; the calculator
        // also gets the extra "mode" set to true.
        if (id == R.id.ivThumb){
            Intent intent = new Intent(getActivity(), PhotoShowActivity.class);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } else if (id == R.id.ivCalc){
            Intent intent = new Intent(getActivity(), MortgageCalcActivity.class);
            intent.putExtra("mode",true);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } else if (id == R.id.llFavor){
            onFavorite();
        } else if (id == R.id.llShare){
            ((MainActivity)getActivity()).onShare();
        } else if (id == R.id.llAgent){
            onShowAgent();
        }
    }

    private void onFavorite(){
        // Same request shape as loadDetail, with action set_favourite; here the pid is formatted
        // with %d.
        String url = String.format("%s?action=%s", ExuroMarketApp.getInstance().agencyInfo.apiurl, "set_favourite");
        String[] param = new String[]{"appcode", ExuroMarketApp.getInstance().getVALUE_APP_CODE(),
                "userid",String.format("%d",ExuroMarketApp.getInstance().userInfo.userid),
                "securitykey",ExuroMarketApp.getInstance().userInfo.securitykey,
                "pid",String.format("%d",property.propertyId)};
        new FavoriteProc(getActivity(),url,"Favoriting...",null,param,true).execute();
    }

    /**
     * Receives the thumbnail drawable from GetImageTask. msg.what carries the 0 passed in
     * showInfo, and only the drawable is applied.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int nIdx = msg.what;
            Drawable d = (Drawable)msg.obj;
            ImageView imgThumbnail = (ImageView)mRootView.findViewById(R.id.ivThumb);
            imgThumbnail.setImageDrawable(d);
        }
    };

    private Timer timer;
    /**
     * Runs on the Timer's own thread, so it only posts to h, which changes the view on the
     * handler's thread.
     */
    class firstTask extends TimerTask {
        @Override
        public void run() {
            h.sendEmptyMessage(0);
        }
    }

    // hides the "favorited" badge on the UI thread once the timer fires
    final Handler h = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The first tick cancels the timer, so the 1000 ms repeat set in showFavorited does
            // not keep running.
            timer.cancel(); //this will cancel the timer
            timer.purge();
            ((ImageView) mRootView.findViewById(R.id.ivFavorited)).setVisibility(View.GONE);
        }
    };

    private void showFavorited(){

        ((ImageView)mRootView.findViewById(R.id.ivFavorited)).setVisibility(View.VISIBLE);

        // The property is added to the app's favorites only if no entry has the same propertyId,
        // so repeated favorites do not create duplicates.
        int nSize = ExuroMarketApp.getInstance().listFavorites.size();
        boolean bFound = false;
        for (int i=0; i<nSize; i++){
            if (property.propertyId == ExuroMarketApp.getInstance().listFavorites.get(i).propertyId){
                bFound = true;
                break;
            }
        }

        if (!bFound){
            ExuroMarketApp.getInstance().listFavorites.add(property);
        }

        // A favorite within the two seconds replaces the running timer, which is cancelled first.
        if (timer != null){
            timer.cancel();
        }
        timer = new Timer();
        // First run after 2000 ms; h cancels the timer on that run.
        timer.schedule(new firstTask(), 2000, 1000);
    }

    private void onShowAgent(){
        Intent intent = new Intent(getActivity(), AboutMeActivity.class);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * Both request tasks read their parsed reply from objects[0] in onProgressUpdate; their
     * onPostExecute adds nothing to the base class.
     */
    private class FavoriteProc extends AsyncHttpTask<FavoriteResult> {
        public FavoriteProc(Context context, String reqUrl, String msg, String filepath, String[] postDataPair,boolean bProgress) {
            super(context, reqUrl, FavoriteResult.class, msg, filepath, postDataPair,bProgress);
        }

        @Override
        protected void onProgressUpdate(Object... objects) {
            super.onProgressUpdate(objects);

            FavoriteResult result = (FavoriteResult)objects[0];
            // A null reply shows an alert and leaves the badge and the favorites list untouched; a
            // non-success status shows the server's msg instead.
            if (result == null)
            {
                UIDialog.showAlert(getActivity(), "Error", "Login Failed.");
                return;
            }

            if (!result.status.equalsIgnoreCase("success")){
                UIDialog.showAlert(getActivity(), "Error", result.msg);
            } else {
                showFavorited();
            }
        }

        @Override
        protected void onPostExecute(FavoriteResult result) {
            super.onPostExecute(result);


        }
    }

    private class LoadDetail extends AsyncHttpTask<PropertyDetailResult> {
        public LoadDetail(Context context, String reqUrl, String msg, String filepath, String[] postDataPair,boolean bProgress) {
            super(context, reqUrl, PropertyDetailResult.class, msg, filepath, postDataPair,bProgress);
        }

        @Override
        protected void onProgressUpdate(Object... objects) {
            super.onProgressUpdate(objects);

            PropertyDetailResult result = (PropertyDetailResult)objects[0];
            // A null reply shows a connection alert, and the screen stays without data.
            if (result == null)
            {
                UIDialog.showAlert(getActivity(), "Error", "Server connection failed.");
                return;
            }

            // A non-success status shows the alert and renders nothing, as it has no property.
            if (!result.status.equalsIgnoreCase("success")){
                UIDialog.showAlert(getActivity(), "Error", result.msg);
                return;
            }

            // Replaces the static detail before showInfo reads it.
            detail = result.property;
            showInfo();
        }

        @Override
        protected void onPostExecute(PropertyDetailResult result) {
            super.onPostExecute(result);

        }
    }

    /**
     * Appended after the listing lines in showInfo. As an instance field it is set when the
     * fragment is constructed, before showInfo can run.
     */
    private final String disclaimer = "The information being provided by CARETS is for the visitor's personal, non-commercial use and may not be used for any purpose other than to identify prospective properties visitor may be interested in purchasing. \nAny information relating to a property referenced on this web site comes from the Internet Data Exchange (IDX) program of the CARETS MLS. This web site may reference real estate listing(s) held by a brokerage firm other than the broker and/or agent who owns this web site. \nAny information relating to a property, regardless of source, including but not limited to square footages and lot sizes, is deemed reliable but not guaranteed and should be personally verified through personal inspection by and/or with the appropriate professionals. \nThe data contained herein is copyrighted by CARETS\ufffd and is protected by all applicable copyright laws. Any dissemination of this information is in violation of copyright laws and is strictly prohibited.";
}
