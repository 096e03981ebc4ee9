package com.qualevik.identityx.ui;

import android.content.Context;
import android.widget.ImageView;

import com.actionbarsherlock.view.CollapsibleActionView;
import com.zenrivio.personallocker.R;

/**
 * Library SearchView with an added close() that clears the text and collapses through the close
 * button.
 */
public class SearchView extends com.actionbarsherlock.widget.SearchView implements CollapsibleActionView {
	
    private final ImageView mCloseButton;

	
    /**
     * @param context The Context the view is running in, through which it can
     *        access the current theme, resources, etc.
     */
    public SearchView(Context context) {
        super(context);
        
        // Looked up by the library's own id. If that view is absent, this is null and close()
        // throws NullPointerException.
        mCloseButton = (ImageView) findViewById(R.id.abs__search_close_btn);
        
    }

	public void close() {
        // false clears the text without submitting it as a query.
        setQuery("", false);
        mCloseButton.performClick();		
	}
}
