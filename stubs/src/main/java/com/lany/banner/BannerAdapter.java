// Stand-in for the com.lany.banner carousel's adapter: only the members this app calls, written from the app's callers.
package com.lany.banner;

import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/** Supplies the pages of a BannerView: one page per item of the list. */
public abstract class BannerAdapter<T> {

    final List<T> list;

    public BannerAdapter(List<T> list) {
        this.list = list;
    }

    /** Loads the item's picture into the page's ImageView. */
    public abstract void bindImage(ImageView imageView, T item);

    /** Fills the title shown at the bottom for the current page; left empty it stays hidden. */
    public abstract void bindTitle(TextView titleText, T item);

    public abstract void onItemClicked(int position, T item);
}
