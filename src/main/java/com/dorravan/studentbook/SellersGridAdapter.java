/*
 * Supplies grid cells for a list of sellers, each showing price, condition and city. The list is a
 * public field set by the caller; the count is 0 until it is set. Cells are reused when the grid
 * passes one back.
 */
package com.dorravan.studentbook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorravan.data.Seller;

import java.util.ArrayList;

public class SellersGridAdapter extends BaseAdapter
{

	private Context context;

	public SellersGridAdapter(Context context)
	{
		this.context = context;
	}

	/**
	 * Assigned from outside after construction; getCount reads it, so the grid stays empty while
	 * it is null.
	 */
	public ArrayList<Seller> sellers;
	
	
	public View getView(int position, View convertView, ViewGroup parent)
	{

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View sellItem;
		if (convertView == null)
		{
			sellItem = li.inflate(R.layout.layout_sell_item, null);
		}
		else
		{
			sellItem = convertView;
		}

		// A recycled cell is filled again with this position's seller
		TextView price = (TextView) sellItem.findViewById(R.id.price);
		TextView condition = (TextView) sellItem.findViewById(R.id.condition);
		TextView city = (TextView) sellItem.findViewById(R.id.city);

		// getCount bounds position by the list size, so position is always a valid index here.
		if (sellers != null && sellers.size() > 0)
		{
			price.setText(context.getString(R.string.price_label) + sellers.get(position).getPriceString());
			condition.setText(sellers.get(position).condition);
			city.setText(sellers.get(position).city);
		}

		return sellItem;
	}

	@Override
	public int getCount()
	{
		return sellers != null ? sellers.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		// Items and ids are not exposed; cells are built only from the sellers list by position.
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}
}
