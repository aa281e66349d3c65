/*
 * Inflates the main fragment layout and fills its section label with a welcome and privacy notice
 * built as one string. Character offsets are recorded while the text is appended. They are then
 * used to make two phrases bold and to draw the refresh icon inline, so the offsets and the append
 * order must change together.
 */
package com.velrivo.mypaidapps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class WelcomeFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        //Inflate the layout
		View rootView = inflater.inflate(R.layout.fragment_main, container,
				false);
		
		TextView textView = (TextView) rootView
				.findViewById(R.id.section_label);

		StringBuilder welcome_txt = new StringBuilder();

        int welcome_head_start = welcome_txt.length();
        // append returns the same builder, so length() right after it gives the end offset; this
        // heading spans offsets 0 to 35.
        int welcome_head_end = welcome_txt.append("Thanks for installing My Paid Apps!").length();

        welcome_txt.append("\n");
        welcome_txt.append("Hit the");
        // placeholder character that the refresh icon replaces
        int welcome_img_start = welcome_txt.length();
        // After "\n" and "Hit the" the length is 43, so the range 43 to 44 covers the leading
        // space of the next append, which the icon is drawn over. Any text added before this point
        // moves that range.
        int welcome_img_end = welcome_txt.length()+1;
        welcome_txt.append(" button to retrieve a list of all your paid apps, but please read this security and privacy notice first!\n\n");

        welcome_txt.append("The first time you fetch your list of apps, My Paid Apps will ask you for ");

        int welcome_head2_start = welcome_txt.length();
        int welcome_head2_end = welcome_txt.append("Full Access to your Google Account").length();

        welcome_txt.append(". Unfortunately this is the only way " +
                "to access the required information. This app only requests the URL " +
                "play.google.com/store/account, no personal information is stored, no information " +
                "about your apps is shared with the developer of this app, nor shared with any third parties.");

        welcome_txt.append("\n\n");
        welcome_txt.append("Feel free to disable the ads from the settings if they annoy you, but");
        welcome_txt.append(" please consider donating if you find the app useful!");

        //Make the title bold
        Spannable styledText = new SpannableString(welcome_txt.toString());
        // Span ends are exclusive. INCLUSIVE_INCLUSIVE only matters if text is later inserted at
        // the span edges.
        styledText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),welcome_head_start,welcome_head_end , Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        //Insert images
        Bitmap image = BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_refresh_dark);

        styledText.setSpan(new ImageSpan(getActivity(),image),welcome_img_start,welcome_img_end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        //Make full account access bold
        styledText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),welcome_head2_start,welcome_head2_end , Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        //Set the text
        textView.setText(styledText, TextView.BufferType.SPANNABLE);
        // BufferType.SPANNABLE keeps the bold and image spans on the displayed text.
        return rootView;
	}
}
