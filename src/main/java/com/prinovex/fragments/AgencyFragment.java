/*
 * Shows the agency record held by the application singleton. It places the logo as an avatar
 * background and fills text boxes with the name, subtitle, contact and social fields; one row
 * opens the mortgage screen. onCreateView inflates the layout into mRootView, then
 * onActivityCreated calls initUI, which looks up every widget through that view. If the loader
 * does not return the logo at once, a background task is given handler, which sets the image later
 * on the same ImageView.
 */
package com.prinovex.fragments;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.prinovex.data.AgencyInfo;
import com.evbezo.libs.R;
import com.evbezo.main.ExuroMarketApp;
import com.evbezo.main.MortgagePro;

public class AgencyFragment extends Fragment implements View.OnClickListener{
    private ViewGroup mRootView;
    private EditText textName, textTitle, textEmail, textContact, textTwitter, textFacebook, textInstagram;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root is kept in mRootView so that initUI and handler can find their views later.
        mRootView = (ViewGroup) li.inflate(R.layout.activity_agent, null);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initUI();
    }

    public void initUI()
    {
        // agencyInfo must already be loaded; if it is null, the first field access below throws.
        AgencyInfo agencyInfo = ExuroMarketApp.getInstance().agencyInfo;

        ImageView ivAvatar = (ImageView)mRootView.findViewById(R.id.ivAvatar);
        Drawable back = ExuroMarketApp.LoadImageFromWebOperations(agencyInfo.logo, true);
        // A null result means no image is ready yet, so the background is cleared and the
        // asynchronous fetch fills it in through handler.
        if (back!=null)
            ivAvatar.setBackgroundDrawable(back);
        else
        {
            ivAvatar.setBackgroundDrawable(null);
            new ExuroMarketApp.GetImageTask(agencyInfo.logo, 0, handler).execute();
        }

        textName = (EditText)mRootView.findViewById(R.id.txtName);
        textName.setText(agencyInfo.appname);

        textTitle = (EditText)mRootView.findViewById(R.id.txtTitle);
        textTitle.setText(agencyInfo.subtitle);

        textEmail = (EditText)mRootView.findViewById(R.id.txtEmail);
        textEmail.setText(agencyInfo.email);

        textContact = (EditText)mRootView.findViewById(R.id.txtContact);
        textContact.setText(agencyInfo.phone);

        textTwitter = (EditText)mRootView.findViewById(R.id.txtTwitter);
        textTwitter.setText(agencyInfo.twitter);

        textFacebook = (EditText)mRootView.findViewById(R.id.txtFacebook);
        textFacebook.setText(agencyInfo.facebook);

        textInstagram = (EditText)mRootView.findViewById(R.id.txtInsta);
        textInstagram.setText(agencyInfo.email);


        LinearLayout llMortgage = (LinearLayout)mRootView.findViewById(R.id.llMortgage);
        // The fragment is its own listener, and onClick tells clicks apart by view id.
        llMortgage.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        // Only llMortgage is wired to this listener, so any other id does nothing.
        if (v.getId() == R.id.llMortgage) {
            startActivity(new Intent(getActivity(), MortgagePro.class));
            // This runs right after startActivity, so the slide animations replace the default
            // transition for this launch.
            getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    // Receives the downloaded logo and shows it as the avatar background
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // msg.obj is cast without a check, so anything posted here must be a Drawable or null;
            // null clears the background.
            final Drawable d = (Drawable) msg.obj;

            // The ImageView is looked up again from mRootView, which relies on onCreateView having
            // already run.
            ImageView ivAvatar = (ImageView)mRootView.findViewById(R.id.ivAvatar);
            ivAvatar.setBackgroundDrawable(d);
        }
    };
}
