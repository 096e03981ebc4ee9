package com.qualevik.vaultx.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qualevik.vaultx.api.VaultItem;
import com.zenrivio.personallocker.R;

import java.util.Stack;

/**
 * The row of path buttons in a SimplePathBar: one button per folder on the path, the root shown
 * as a home button. A click changes the bar's directory to that folder.
 */
public class SimplePathButtonLayout extends LinearLayout {

	private SimplePathBar navigationBar = null;

	public SimplePathButtonLayout(Context context) {
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
	}

	public void setNavigationBar(SimplePathBar bar) {
		this.navigationBar = bar;
	}

	/**
	 * Rebuilds the buttons from the path, root at the bottom of the stack.
	 */
	public void refresh(Stack<VaultItem> path) {
		removeAllViews();
		for (final VaultItem item : path) {
			final View button;
			if (item.getId().equals("")) {
				final ImageButton homeButton = new ImageButton(getContext());
				homeButton.setImageResource(R.drawable.ic_navbar_home);
				homeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				button = homeButton;
			} else {
				final Button folderButton = new Button(getContext());
				folderButton.setText(item.getName());
				button = folderButton;
			}
			button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The stacked item itself, so the bar finds it on its stack.
					if (navigationBar != null) {
						navigationBar.cd(item);
					}
				}
			});
			addView(button);
		}
	}
}
