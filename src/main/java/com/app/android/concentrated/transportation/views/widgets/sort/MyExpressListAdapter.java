/*
 * RecyclerView adapter showing one firm name per row, from a list that updateData installs by
 * reference. scrollToSection finds where a letter's rows begin, using the comparator's section
 * rule, and moves that row to the top. It does this through the layout manager given by
 * setLayoutManager, which must be set before any scroll. A row click looks up the holder's current
 * adapter position at click time and passes it, with that firm, to the select listener.
 */
package com.app.android.concentrated.transportation.views.widgets.sort;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.beans.ExpressFirmBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Express firm list, sorted by section letter; a row click reports the firm.
 */
public class MyExpressListAdapter extends RecyclerView.Adapter<MyExpressListAdapter.ExpressHolder> {

    private final Context context;
    /**
     * Starts empty so that getItemCount and scrollToSection work before the first updateData call.
     */
    private List<ExpressFirmBean> data = new ArrayList<>();
    private MyExpressCompanySelectListener listener;
    private LinearLayoutManager layoutManager;

    public MyExpressListAdapter(Context context) {
        this.context = context;
    }

    public void setOnMyExpressCompanySelectListener(MyExpressCompanySelectListener listener) {
        this.listener = listener;
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Keeps the given list itself (the section decoration shares it) and redraws.
     */
    public void updateData(List<ExpressFirmBean> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Scrolls the first firm of the given section to the top; nothing happens when the section
     * has no firm.
     */
    public void scrollToSection(String letter) {
        // Linear scan for the first row whose section equals the letter. With a list sorted by
        // ExpressFirmComparator, that row is where the section begins.
        for (int i = 0; i < data.size(); i++) {
            if (ExpressFirmComparator.getSection(data.get(i)).equals(letter)) {
                // Offset 0 puts the row's top edge at the top of the list, even when the row is
                // already visible further down.
                layoutManager.scrollToPositionWithOffset(i, 0);
                return;
            }
        }
    }

    @NonNull
    @Override
    public ExpressHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_express_firm, parent, false);
        ExpressHolder holder = new ExpressHolder(view);
        view.setOnClickListener(v -> {
            // The position is read on each click rather than captured at bind time, so it stays
            // correct after inserts or removals. NO_POSITION means the row is leaving or the
            // layout has not caught up with a data change, so the click is ignored.
            int position = holder.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION && listener != null) {
                listener.onExpressSelect(position, data.get(position));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ExpressHolder holder, int position) {
        holder.expressFirmName.setText(data.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class ExpressHolder extends RecyclerView.ViewHolder {
        private final TextView expressFirmName;

        ExpressHolder(View view) {
            super(view);
            expressFirmName = view.findViewById(R.id.expressFirmName);
        }
    }
}
