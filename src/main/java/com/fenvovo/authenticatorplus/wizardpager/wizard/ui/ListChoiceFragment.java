/*
 * Shows the options of a MultiChoicePage as a single-choice list and stores the tapped option's
 * text in the page's data under the key "_". onAttach must run before onCreate, because onCreate
 * asks the activity's PageFragmentCallbacks for the page by key and copies its options.
 * onCreateView builds the list from that copy and checks the row that matches the stored value.
 * onListItemClick writes a new value and then notifies the page.
 */
package com.fenvovo.authenticatorplus.wizardpager.wizard.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvovo.authenticatorplus.R;
import com.fenvovo.authenticatorplus.wizardpager.wizard.model.MultiChoicePage;
import com.fenvovo.authenticatorplus.wizardpager.wizard.model.Page;

import java.util.ArrayList;
import java.util.List;

public class ListChoiceFragment extends ListFragment {
	private static final String ARG_KEY = "key";

	private PageFragmentCallbacks callbacks;
	private String key;
	private Page page;
	private List<String> items;

	/**
	 * The key goes into the fragment arguments, which the framework restores when it recreates the
	 * fragment, so onCreate can always read it back.
	 */
	public static ListChoiceFragment newInstance(String key) {
		Bundle args = new Bundle();
		args.putString(ARG_KEY, key);

		ListChoiceFragment fragment = new ListChoiceFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		key = args.getString(ARG_KEY);
		// callbacks was set in onAttach. The cast below throws ClassCastException if the key names
		// any page other than a MultiChoicePage.
		page = callbacks.createPage(key);

		MultiChoicePage fixedChoicePage = (MultiChoicePage) page;
		items = new ArrayList<>();
		// The options are copied in index order, so list position i is option i. Both the
		// pre-selection and the click handler depend on this.
		for (int i = 0; i < fixedChoicePage.getOptionCount(); i++) {
			items.add(fixedChoicePage.getOption(i));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_page, container,
				false);
		((TextView) rootView.findViewById(android.R.id.title)).setText(page
				.getName());

		final ListView listView = (ListView) rootView
				.findViewById(android.R.id.list);
		setListAdapter(new ArrayAdapter<>(getActivity(),
				android.R.layout.simple_list_item_single_choice,
				android.R.id.text1, items));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Pre-select currently selected item.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				// The posted task runs only after onCreateView has returned. Only the first
				// matching row is checked. If nothing is stored or nothing matches, no row is
				// checked. For example, with items ["A","B"] and "B" stored, row 1 is checked.
				String selection = page.getData().getString("_");
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).equals(selection)) {
						listView.setItemChecked(i, true);
						break;
					}
				}
			}
		});

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails at attach time, before onCreate dereferences callbacks.
		if (!(activity instanceof PageFragmentCallbacks)) {
			throw new ClassCastException(
					"Activity must implement PageFragmentCallbacks");
		}

		callbacks = (PageFragmentCallbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter item is the option string, so the stored value equals one of the items. That
		// is what lets the pre-selection find it again.
		page.getData().putString("_",
				getListAdapter().getItem(position).toString());
		page.notifyChanged();
	}
}
