package com.prinovex.fragments;

import android.content.Context;
import android.view.View;

import com.evbezo.main.MainActivity;

/**
 * Pages a listing's large photos, <LargeImagePath>1.jpg, <LargeImagePath>2.jpg and so on, in a
 * row of the large list. A tap on a page opens the detail of that row.
 */
public class LargeImageAdapter extends PhotoAdapter {

    private Context _context;
    /**
     * The row in the large list, not the page. Every page of a row opens the same detail.
     */
    private int idx;

    public LargeImageAdapter(Context context, String largeImagePath, int nCount, int idx) {
        super(context, largeImagePath, nCount);
        this._context = context;
        this.idx = idx;
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        View view = (View) super.instantiateItem(collection, position);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) _context).searchFragment.goDetail(idx);
            }
        });
        return view;
    }
}
