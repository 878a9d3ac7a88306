/*
 * Draws each wanted-book row by reusing the parent adapter's items and checkedStates lists, so
 * only getView differs. For each row it inflates the wanted-item layout once per recycled view and
 * caches its three child views in a ViewHolder tag. It then fills in the title, the check state
 * and the posted date for the given position.
 */
package com.dorravan.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorravan.studentbook.R;

import java.text.SimpleDateFormat;

/**
 * Adapter that manages a Wanted-Book List: the for-sale list's items and checked states, with a
 * row of title, checkbox and posted date.
 */
public class AdapterWantedItem extends AdapterForSaleItem {

    public AdapterWantedItem(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A null convertView means the list has no row to recycle, so the layout is inflated and
        // its views are looked up once. Later calls read the cached holder from the tag instead of
        // searching the view tree again.
        if(convertView==null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_wanted_item,null);

            viewHolder = new ViewHolder();
            viewHolder.title = (TextView)convertView.findViewById(R.id.book_title_text);
            viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox_item);
            viewHolder.postedDate = (TextView)convertView.findViewById(R.id.postedDate_item);

            convertView.setTag(viewHolder);
        }else{
            viewHolder =(ViewHolder) convertView.getTag();
        }

        viewHolder.title.setText(items.get(position).book.title);
        // The check state is read at the same index as items, so checkedStates must stay the same
        // length and order as items.
        viewHolder.checkBox.setChecked(checkedStates.get(position));
        // The pattern gives day, month and a two-digit year, separated by slashes.
        viewHolder.postedDate.setText(new SimpleDateFormat("dd/MM/yy").format(items.get(position).postedOn));

        return convertView;
    }
}
