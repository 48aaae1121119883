/*
 * Pages through a fixed number of photos in a ViewPager, inflating one page per position; each
 * page shows the image at orgFolder followed by the 1-based index and ".jpg". A page shows its
 * image at once when ExuroMarketApp returns a drawable. Otherwise a background GetImageTask
 * fetches the image and reports it to the handler, which finds the page through hashViews. Pages
 * enter that map in instantiateItem and leave it in destroyItem, so an image that arrives for a
 * destroyed page is dropped.
 */
package com.prinovex.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.evbezo.libs.R;
import com.evbezo.main.ExuroMarketApp;

import java.util.HashMap;

public class PhotoAdapter extends PagerAdapter {

    private Context _context;
    private LayoutInflater li;
    /**
     * This adapter's pages, keyed by position.
     */
    private HashMap<Integer,View> hashViews = new HashMap<Integer, View>();
    private String orgFolder = "";
    /**
     * Page count, fixed when the adapter is constructed.
     */
    private int count;

    public PhotoAdapter(Context context,String orgFolder,int nCount) {
        this._context = context;
        li = LayoutInflater.from(_context);
        this.orgFolder = orgFolder;
        this.count = nCount;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // instantiateItem returns the page view itself, so the key object and the view are
        // compared directly.
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(View pager, int position, Object view) {
        hashViews.remove(position);
        ((ViewPager) pager).removeView((View) view);
        System.gc();
    }


    // receives images loaded in the background; msg.what is the page position
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int nIdx = msg.what;
            Drawable d = (Drawable)msg.obj;
            // Null when the page was destroyed before the image arrived; the drawable is then
            // discarded.
            View view = hashViews.get(nIdx);
            if (view != null) {
                TouchRemoteImageView picture = (TouchRemoteImageView) view.findViewById(R.id.picture);
                picture.setImageDrawable(d);
            }
        }
    };

    @Override
    public Object instantiateItem(View collection, int position) {
        View view = li.inflate(R.layout.photo_item, null);
        TouchRemoteImageView pictureView = (TouchRemoteImageView) view.findViewById(R.id.picture);

        // Position 0 loads orgFolder + "1.jpg", position 1 loads "2.jpg", and so on.
        String url = String.format("%s%d.jpg",orgFolder,position+1);

        Drawable d = ExuroMarketApp.LoadImageFromWebOperations(url, true);
        if (d != null) {
            pictureView.setVisibility(View.VISIBLE);
            pictureView.setImageDrawable(d);
        } else {
            pictureView.setImageDrawable(null);
            // The position is passed along as msg.what so the handler can find the page in
            // hashViews.
            new ExuroMarketApp.GetImageTask(url, position, handler).execute();
        }

        ((ViewPager) collection).addView(view);
        hashViews.put(position, view);

        return view;
    }
}
