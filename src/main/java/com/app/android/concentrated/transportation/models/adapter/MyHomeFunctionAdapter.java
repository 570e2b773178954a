/*
 * Supplies the three fixed function tiles of the home screen to a list or grid view. The
 * constructor builds one NameIdBean per tile from an icon array and two string-array resources;
 * the tip text is stored in the bean's id field. getView inflates item_home_function views or
 * reuses them through a holder, loads the icon with Glide, and sets the name and the tip. When the
 * holder is created it sets each tile's height from the screen width, so every tile has the same
 * size.
 */
package com.app.android.concentrated.transportation.models.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.android.concentrated.transportation.R;
import com.app.android.concentrated.transportation.models.beans.NameIdBean;
import com.app.android.concentrated.transportation.views.widgets.MyFakeBoldTextView;
import com.bumptech.glide.Glide;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.xutils.common.util.DensityUtil;
import org.xutils.x;

public class MyHomeFunctionAdapter extends BaseAdapter {

    /**
     * Weak so the adapter does not keep the context alive; initList and each inflation call get()
     * without a null check, so the context must still exist at those times.
     */
    private WeakReference<Context> reference;
    /**
     * Filled once in the constructor and not changed afterwards, so getCount is always the number
     * of beans added there.
     */
    private ArrayList<NameIdBean> DATA_LIST = new ArrayList<>();

    public MyHomeFunctionAdapter(Context context){
        reference = new WeakReference<>(context);
        initList();
    }

    private void initList(){
        int[] iconRes = new int[]{
                R.drawable.icon_home_function_3,
                R.drawable.icon_home_function_1,
                R.drawable.icon_home_function_4
        };
        // Both arrays need at least three entries, or the loop below throws
        // ArrayIndexOutOfBoundsException.
        String[] name = reference.get().getResources().getStringArray(R.array.home_function_name);
        String[] tip = reference.get().getResources().getStringArray(R.array.home_function_tip);

        for(int i = 0 ; i < 3 ; i++) {
            NameIdBean bean = new NameIdBean();
            bean.setName(name[i]);
            // The tip is kept in the id field; getView reads it back through getId for
            // homeFunctionTip.
            bean.setId(tip[i]);
            bean.setIcon(iconRes[i]);
            DATA_LIST.add(bean);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return DATA_LIST.size();
    }

    @Override
    public Object getItem(int position) {
        return DATA_LIST.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is a stable id because the list never changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FunctionHolder holder;
        if (convertView == null){
            convertView = LayoutInflater.from(reference.get()).inflate(R.layout.item_home_function,parent,false);
            holder = new FunctionHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (FunctionHolder) convertView.getTag();
            // A reused view is cleared first so the old icon and text do not show while Glide
            // loads the new icon.
            holder.initiate();
        }

        // Glide is tied to the application context, so the load does not follow the lifecycle of
        // the hosting screen.
        Glide.with(x.app()).load(DATA_LIST.get(position).getIcon()).into(holder.homeFunctionIcon);
        holder.homeFunctionText.setText(DATA_LIST.get(position).getName());
        holder.homeFunctionTip.setText(DATA_LIST.get(position).getId());
        return convertView;
    }

    private static class FunctionHolder{
        private ImageView homeFunctionIcon;
        private MyFakeBoldTextView homeFunctionText;
        private RelativeLayout homeFunctionRoot;
        private TextView homeFunctionTip;

        FunctionHolder(View v){
            homeFunctionIcon = v.findViewById(R.id.homeFunctionIcon);
            homeFunctionText = v.findViewById(R.id.homeFunctionText);
            homeFunctionRoot = v.findViewById(R.id.homeFunctionRoot);
            homeFunctionTip = v.findViewById(R.id.homeFunctionTip);
            // The cast assumes homeFunctionRoot is the inflated root view, whose params come from
            // the AbsListView parent.
            AbsListView.LayoutParams params = (AbsListView.LayoutParams) homeFunctionRoot.getLayoutParams();
            // Half the screen width minus 34dp, and the height is (w - 10dp) / 2. For example, a
            // 1080px screen at density 3 gives w = (1080 - 102) / 2 = 489 and a height of (489 -
            // 30) / 2 = 229px.
            int w = (DensityUtil.getScreenWidth() - DensityUtil.dip2px(34))/2;
            params.height = (w - DensityUtil.dip2px(10))/2;
            homeFunctionRoot.setLayoutParams(params);
        }

        /**
         * Resets every bound view so the holder can be filled again.
         */
        void initiate(){
            homeFunctionIcon.setImageDrawable(null);
            homeFunctionText.setText(null);
            homeFunctionTip.setText(null);
        }
    }
}
