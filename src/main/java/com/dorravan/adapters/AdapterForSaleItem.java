/*
 * Binds a list of books for sale to rows that show the title, condition, price, posted date, a
 * check box and an animated sold sign. The caller assigns items directly, then calls
 * notifyNewDataSetChanged. That call resets the two parallel flag lists so each position has one
 * unchecked and one unsold entry before the view redraws. getView reads those flags by position,
 * so checkedStates and checkedSold must be at least as long as items whenever the list is drawn.
 */
package com.dorravan.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorravan.data.SaleItem;
import com.dorravan.studentbook.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Adapter that manages a Book-For-Sale List.
 */
public class AdapterForSaleItem extends ArrayAdapter<SaleItem>{

    Context context;
    public ArrayList<SaleItem> items;
    /**
     * One flag per position in items, read by getView for the check box and filled with false in
     * notifyDataSetChanged.
     */
    public ArrayList<Boolean> checkedStates = new ArrayList<>();
    /**
     * Per-position flag for the sold sign, kept at the same length and index as checkedStates.
     */
    public ArrayList<Boolean> checkedSold = new ArrayList<>();

    /**
     * Loaded once in the constructor and reused for every row's sold sign.
     */
    final Animation anim;

    public AdapterForSaleItem(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;

        anim =  AnimationUtils.loadAnimation(context, R.anim.rotate_sold);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // Two-digit day, month and year separated by slashes; a new formatter is built on each
        // call.
        SimpleDateFormat dateFormatDDMMYY = new SimpleDateFormat("dd/MM/yy");

        if(convertView==null){
            //get layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_forsale_item,null);

            viewHolder = new ViewHolder();
            viewHolder.title = (TextView)convertView.findViewById(R.id.book_title_text);
            viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox_item);
            viewHolder.conidtion = (TextView)convertView.findViewById(R.id.condition_item);
            viewHolder.price = (TextView)convertView.findViewById(R.id.price_item);
            viewHolder.postedDate = (TextView)convertView.findViewById(R.id.postedDate_item);
            viewHolder.sold = convertView.findViewById(R.id.sold_sign);

            // Storing the holder on the row lets a recycled row skip the view lookups above.
            convertView.setTag(viewHolder);
        }else{
            viewHolder =(ViewHolder) convertView.getTag();
        }

        //set the content
        viewHolder.title.setText(items.get(position).book.title);
        viewHolder.conidtion.setText(items.get(position).condition);
        viewHolder.price.setText(items.get(position).getPriceString());
        viewHolder.checkBox.setChecked(checkedStates.get(position));
        viewHolder.postedDate.setText(dateFormatDDMMYY.format(items.get(position).postedOn));

        // Even positions are gray and odd ones transparent. Both branches set a colour because a
        // recycled row keeps its previous one; a row moved from position 2 to 3 would otherwise
        // stay gray.
        if(position%2 == 0)
            convertView.setBackgroundColor(context.getResources().getColor(R.color.grid_gray));
        else
            convertView.setBackgroundColor(Color.TRANSPARENT);

        if(checkedSold.get(position)){
            // Only a hidden sign starts the rotation, so redrawing a row already marked sold does
            // not replay it. A recycled row whose item is unsold has its sign hidden again.
            if(viewHolder.sold.getVisibility() == View.GONE) {
                viewHolder.sold.setVisibility(View.VISIBLE);
                viewHolder.sold.startAnimation(anim);
            }
        }else
            viewHolder.sold.setVisibility(View.GONE);


        return convertView;
    }

    @Override
    public int getCount() {
        // Zero until items is assigned, so getView is never asked for a row while the list is
        // null.
        return items != null ? items.size() : 0;
    }

    //Call this method when there is a change in underlying item list from this adapter
    public void notifyNewDataSetChanged(){
        // Clearing first makes the size check in notifyDataSetChanged pass whenever items is
        // non-empty, so every position gets fresh false flags.
        checkedStates.clear();
        checkedSold.clear();
        this.notifyDataSetChanged();
    }

    //adds unchecked states for the items before notifying the view
    @Override
    public void notifyDataSetChanged() {
        // Appends one false pair per item when the counts differ. With the lists cleared
        // beforehand they end up exactly items.size() long; for example, 4 items give 4 unchecked
        // and 4 unsold flags.
        if(items != null && checkedStates.size() != items.size()) {
            for (SaleItem b : items) {
                checkedStates.add(false);
                checkedSold.add(false);
            }
        }

        super.notifyDataSetChanged();

    }

    @Override
    public SaleItem getItem(int pos) {
        // Reads the public items list rather than the adapter's own storage, and returns null
        // before that list is set.
        return items != null ? items.get(pos) : null;
    }


    protected static class ViewHolder {
        TextView title;
        CheckBox checkBox;
        TextView conidtion;
        TextView price;
        TextView postedDate;
        View sold;

    }
}
