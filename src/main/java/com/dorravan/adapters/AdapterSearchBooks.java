/*
 * Shows books found by a search as rows with a title, author text, publisher, published date and
 * cover image. Rows come from the public items list, which the caller fills, rather than from
 * ArrayAdapter's own storage, and there are zero rows while that list is null. Covers are fetched
 * through the shared Util.imageLoader with display options built once in the constructor. A nested
 * listener fades each cover in the first time its address finishes loading and shows it plainly
 * afterwards.
 */
package com.dorravan.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorravan.data.Book;
import com.dorravan.studentbook.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Adapter that manages a list of books found by a search.
 */
public class AdapterSearchBooks extends ArrayAdapter<Book> {

    public ArrayList<Book> items;
    private Context context;
    DisplayImageOptions options;
    /**
     * One listener serves all rows of this adapter; the record of URIs it keeps is static, so it
     * spans every instance.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    public AdapterSearchBooks(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;

        // A placeholder cover appears while loading and when a book has no thumbnail address;
        // loaded bitmaps are kept in memory and faded in over 800 ms.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.nocover_noedge) //stub image shown while loading.
                .showImageForEmptyUri(R.drawable.nocover_noedge)
                .cacheInMemory()
                .displayer(new FadeInBitmapDisplayer(800))
                .build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if(convertView==null){
            //get layout
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_row_search_book,null);

            viewHolder = new ViewHolder();
            viewHolder.title = (TextView)convertView.findViewById(R.id.search_book_title);
            viewHolder.author = (TextView)convertView.findViewById(R.id.search_book_author);
            viewHolder.publisher = (TextView)convertView.findViewById(R.id.search_book_publisher);
            viewHolder.img = (ImageView)convertView.findViewById(R.id.search_book_cover_image);
            viewHolder.published_date = (TextView)convertView.findViewById(R.id.search_book_published_date);


            // Storing the holder lets a recycled row reuse the views already looked up.
            convertView.setTag(viewHolder);


        }else{
            viewHolder =(ViewHolder) convertView.getTag();
        }

        // A recycled row takes this position's shade
        if(position%2 == 0)
            convertView.setBackgroundColor(context.getResources().getColor(R.color.grid_gray));
        else
            convertView.setBackgroundColor(Color.TRANSPARENT);

        //set the content
        viewHolder.title.setText(items.get(position).title);
        viewHolder.publisher.setText(items.get(position).publisher);
        viewHolder.author.setText(items.get(position).AuthorString());
        viewHolder.published_date.setText(items.get(position).publishedDate);

        // Runs on every bind, recycled rows included, so the loader replaces whatever cover the
        // reused ImageView last showed, with the placeholder shown until this book's image
        // arrives.
        Util.imageLoader.displayImage(items.get(position).thumbURL, viewHolder.img, options, animateFirstListener);

        return convertView;
    }

    @Override
    public int getCount() {
        // Zero while items is null, which keeps getView from indexing a missing list.
        return items != null ? items.size() : 0;
    }

    /**
     * Indexes items directly, so a position outside zero to size minus one throws instead of
     * returning null; null comes back only while items is unset.
     */
    public Book getBook(int pos) {
        if(items != null)
            return items.get(pos);
        return null;
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static and only ever added to, so a URI faded in once stays remembered for every adapter
         * instance.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Nothing happens when no bitmap arrived.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                // The first completion for a URI fades the view in over 500 ms and records the
                // URI. Later completions, such as a recycled row showing the same cover again, set
                // the bitmap without animation.
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }else{
                    imageView.setImageBitmap(loadedImage);
                }
            }
        }
    }

    /**
     * Holds a row's views so getView can fill them without searching the layout again.
     */
    protected static class ViewHolder {
        TextView title;
        TextView author;
        TextView published_date;
        TextView publisher;
        ImageView img;

    }

}
