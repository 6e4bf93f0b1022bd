/*
 * Lets the user choose favourite shops for one state, given by the PARAM_STATE argument.
 * onActivityCreated starts FavoriteShopSetupAPI for that state. The shops that arrive in
 * setStateHallList are shown as a checkable list, and only then is FavoriteShopSearchAPI started.
 * Its result, stored by setHallList, is the full favourites list across all states. getSid merges
 * the checked rows with favourites from other states, so both lists must have arrived before it is
 * called.
 */
package com.zenlanex.chain.tac07414.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.zenlanex.chain.tac07414.AbstractFragment;
import com.zenlanex.chain.tac07414.R;
import com.zenlanex.chain.tac07414.actionbarcompat.ActionBarActivity;
import com.zenlanex.chain.tac07414.adapter.CommonAdapter;
import com.zenlanex.chain.tac07414.api.FavoriteShopSearchAPI;
import com.zenlanex.chain.tac07414.api.FavoriteShopSetupAPI;
import com.zenlanex.chain.tac07414.model.ShopModel;

import java.util.List;

public class FavoriteShopSetupFragment extends AbstractFragment implements StateShopList, ShopList {
    /**
     * Set by createView; setListView looks up the target LinearLayout inside it, so the view must
     * exist before any shop list arrives.
     */
    private ScrollView parent = null;
    private ListView listView = null;
    /**
     * Favourites across every state, stored by setHallList; getSid iterates it without a null
     * check, so it must be set first.
     */
    private List<ShopModel> favoList = null;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// The arguments must carry PARAM_STATE; it selects which state's shops are loaded here and
		// which favourites getSid leaves untouched.
		Bundle bundle = getArguments();
        String state = bundle.getString("PARAM_STATE");
        FavoriteShopSetupAPI api = new FavoriteShopSetupAPI(this, state);
        api.load();
    }

    public void onResume() {
        super.onResume();
        ActionBarActivity activity = (ActionBarActivity)getActivity();
        // The compat action bar shows the OK item and hides the invisible one while this fragment
        // is resumed.
        activity.getActionBarHelper().showMenu(R.id.actionbar_compat_item_ok, true);
        activity.getActionBarHelper().showMenu(R.id.actionbar_compat_item_invisible, false);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Both options-menu items are hidden here; onResume sets the matching compat action bar
        // items instead.
        menu.findItem(R.id.menu_ok).setVisible(false);
        menu.findItem(R.id.menu_invisible).setVisible(false);
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        parent = (ScrollView) inflater.inflate(R.layout.favorite_hall_setup, container, false);
        Button help_favo_hall_button = (Button)parent.findViewById(R.id.help_favo_hall_button);
        help_favo_hall_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FavoriteDescriptionFragment fragment = new FavoriteDescriptionFragment();
                addFragmentToStack(fragment);


            }
        });
        return parent;
    }

    /**
     * The favourites search starts only after the state list view has been built, so setHallList
     * follows this list for the same load.
     */
    public void setStateHallList(List<ShopModel> list) {
        setListView(list, R.id.hall_list);
        FavoriteShopSearchAPI api = new FavoriteShopSearchAPI(this);
        api.load();
    }

    private void setListView(List<ShopModel> list, int id) {
        CommonAdapter adapter = new CommonAdapter(getActivity(), R.layout.check_item);
        adapter.setData(list);
        ColorDrawable divcolor = new ColorDrawable(getResources().getColor(R.color.list_divider));
        // A new ListView is built on each call and replaces the field, so getSid reads only the
        // most recently built list.
        listView = new ListView(getActivity().getApplicationContext());
        listView.setAdapter(adapter);
        listView.setDivider(divcolor);
        listView.setDividerHeight(1);
        // A tap only flips the row's checkbox; the selection lives in the row views, not in
        // ShopModel.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBox checkBox = ((CheckBox)view.findViewById(R.id.checkBox));
                checkBox.setChecked( ! checkBox.isChecked());
            }

        });
        // The list is appended to the LinearLayout with the given id inside the inflated scroll
        // view.
        LinearLayout linearLayout = (LinearLayout)parent.findViewById(id);
        linearLayout.addView(listView);
        setHeight(listView);
    }

    /**
     * Returns ids joined with a trailing comma. Example: rows A and B, only A checked, and
     * favoList holding A (this state) and X (other state), gives "A,X,". With nothing selected and
     * no other-state favourites, the result is "".
     */
    public String getSid() {
        StringBuilder sid = new StringBuilder();
        ListAdapter adapter = listView.getAdapter();
        // Child view i is paired with adapter item i, so only the rows currently attached to the
        // ListView are read.
        for(int i = 0; i < listView.getChildCount(); i ++) {
            CheckBox checkBox = (CheckBox)listView.getChildAt(i).findViewById(R.id.checkBox);
            if(checkBox.isChecked()) {
                ShopModel model = (ShopModel)adapter.getItem(i);
                sid.append(model.getId());
                sid.append(",");
            }
        }
        Bundle bundle = getArguments();
        String state = bundle.getString("PARAM_STATE");
        // favourites belonging to other states are kept unchanged
        for(ShopModel model : favoList) {
            // Favourites of this state are skipped because the checked rows above already stand
            // for them.
            if(model.getState().equals(state)) {
                continue;
            }
            sid.append(model.getId());
            sid.append(",");
        }
        return sid.toString();
    }

    public void setHallList(List<ShopModel> list) {
        // The progress indicator stays up until this second load finishes.
        favoList = list;
        finishProgress();
    }

}
