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
import com.evbezo.main.MainActivity;

import java.util.HashMap;

/**
 * Pages a listing's large photos, <LargeImagePath>1.jpg, <LargeImagePath>2.jpg and so on, in a
 * row of the large list. A tap on a page opens the detail of that row.
 */
public class LargeImageAdapter extends PagerAdapter {

    private Context _context;
    private LayoutInflater li;
    private HashMap<Integer, View> hashViews = new HashMap<Integer, View>();
    private String largeImagePath;
    private int count;
    private int idx;

    public LargeImageAdapter(Context context, String largeImagePath, int nCount, int idx) {
        this._context = context;
        li = LayoutInflater.from(_context);
        this.largeImagePath = largeImagePath;
        this.count = nCount;
        this.idx = idx;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(View pager, int position, Object view) {
        hashViews.remove(position);
        ((ViewPager) pager).removeView((View) view);
    }

    // receives images loaded in the background; msg.what is the page position
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            View view = hashViews.get(msg.what);
            if (view != null) {
                TouchRemoteImageView picture = (TouchRemoteImageView) view.findViewById(R.id.picture);
                picture.setImageDrawable((Drawable) msg.obj);
            }
        }
    };

    @Override
    public Object instantiateItem(View collection, int position) {
        View view = li.inflate(R.layout.photo_item, null);
        TouchRemoteImageView pictureView = (TouchRemoteImageView) view.findViewById(R.id.picture);

        String url = String.format("%s%d.jpg", largeImagePath, position + 1);
        Drawable d = ExuroMarketApp.LoadImageFromWebOperations(url, true);
        pictureView.setImageDrawable(d);
        if (d == null)
            new ExuroMarketApp.GetImageTask(url, position, handler).execute();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) _context).searchFragment.goDetail(idx);
            }
        });

        ((ViewPager) collection).addView(view);
        hashViews.put(position, view);
        return view;
    }
}
