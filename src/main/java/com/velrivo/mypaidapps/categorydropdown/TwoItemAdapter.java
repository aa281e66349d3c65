/*
 * Binds CategoryItem objects to rows of a list widget, showing each item's title above its
 * subtitle. Only getView is overridden: it inflates the two-line layout when no recycled row is
 * passed in, then fills both text views from the item at that position. Dropdown rows are left to
 * ArrayAdapter, which shows each item's toString, the description.
 */
package com.velrivo.mypaidapps.categorydropdown;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velrivo.mypaidapps.R;

import java.util.List;

public class TwoItemAdapter extends ArrayAdapter<CategoryItem> {

    /**
     * The list given to the constructor; getView reads items from it by position.
     */
    List<CategoryItem> categories;

    public TwoItemAdapter(Context context, int resource, int textViewResourceId,
                               List<CategoryItem> objects) {
        super(context, resource, textViewResourceId, objects);
        this.categories = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A non-null convertView is a recycled row that already has the two-line layout, so only
        // its texts are replaced.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.twolinelayout, parent, false);
        }
        TextView twoItemTop = (TextView) convertView.findViewById(R.id.twoitems_text1);
        TextView twoItemBottom = (TextView) convertView.findViewById(R.id.twoitems_text2);

        CategoryItem categoryItem = this.categories.get(position);
        twoItemTop.setText(categoryItem.title);
        twoItemBottom.setText(categoryItem.subtitle);
        return convertView;
    }

}
