/*
 * Shows the static favorite_description layout in a ScrollView and ends the progress indicator as
 * soon as the activity is created, because nothing is loaded.
 */
package com.zenlanex.chain.tac07414.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.zenlanex.chain.tac07414.AbstractFragment;
import com.zenlanex.chain.tac07414.R;

public class FavoriteDescriptionFragment extends AbstractFragment {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		finishProgress();
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		ScrollView parent = (ScrollView) inflater.inflate(
				R.layout.favorite_description, container, false);
		return parent;
	}
}
