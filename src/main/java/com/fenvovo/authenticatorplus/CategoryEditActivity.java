/*
 * Edits one category: renaming it, choosing which accounts belong to it, or deleting it. onCreate
 * reads the category from the intent, loads every account into a list shared with the row adapter,
 * records each account's starting category by uid, and opens an action mode whose save and delete
 * items drive the work. Ticking rows changes only the in-memory accounts. Save writes the rename
 * and the collected memberships through SaveTask, then closes the screen, and ending the action
 * mode closes it as well.
 */
package com.fenvovo.authenticatorplus;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.bumptech.glide.Glide;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.fenvovo.authenticatorplus.activity.AccountStore;
import com.fenvovo.authenticatorplus.activity.ThemedActivity;
import com.fenvovo.authenticatorplus.ui.IconTinter;
import com.fenvovo.authenticatorplus.ui.UiHelper;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CategoryEditActivity extends ThemedActivity {
	/**
	 * This is the category being edited, read from the intent extra "category". Its name is the
	 * old name used to match member accounts.
	 */
	private AccountDb.CategoryItem category;
	/**
	 * This list holds every account. The adapter shows this same list, and the check boxes change
	 * each item's category in place.
	 */
	private ArrayList<AccountDb.AccountItem> accounts;
	/**
	 * Records each account's category by uid as it was loaded, so unchecking a row can put the
	 * account back where it was.
	 */
	private HashMap<String, String> originalCategories;

	@BindView(R.id.category_edit_name)
	protected EditText categoryName;

	@BindView(android.R.id.list)
	protected ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("com.fenvovo.authenticatorplus.CategoryEditActivity");
		super.onCreate(savedInstanceState);
		category = getIntent().getParcelableExtra("category");

		ButterKnife.bind(this);
		categoryName.setText(category.name);
		// Started once here: a second start in onStart would end this mode, whose end closes the screen.
		startSupportActionMode(actionModeCallback);

		accounts = new ArrayList<>();
		AccountStore.getAccountDb().getAllAccounts(accounts);

		originalCategories = new HashMap<>(accounts.size());
		for (AccountDb.AccountItem item : accounts) {
			originalCategories.put(item.uid, item.category);
		}

		list.setAdapter(new MyAdapter(this, R.layout.activity_category_edit_item, accounts));
		// Tapping anywhere on a row clicks its check box, so the box's own click listener does the
		// toggling and the category change.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CheckBox cb = (CheckBox) view.findViewById(R.id.category_edit_check);
				cb.performClick();
			}
		});
	}

	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("com.fenvovo.authenticatorplus.CategoryEditActivity");
		super.onStart();
		getSupportActionBar().setTitle("Edit " + category.name);
		categoryName.setSelection(categoryName.length());
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_category_edit;
	}

	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("com.fenvovo.authenticatorplus.CategoryEditActivity");
		super.onResume();
	}

	/**
	 * Saves in three steps. onPreExecute reads the views on the UI thread, doInBackground writes
	 * to the database, and onPostExecute closes the dialog and the screen.
	 */
	class SaveTask extends AsyncTask<String, Void, ArrayList<AccountDb.CategoryItem>> {
		ProgressDialog progressDialog;
		int itemCount;
		HashMap<String, String> updatedCategories;
		String newName;

		public SaveTask() {
			updatedCategories= new HashMap<>();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = UiHelper.createProgressDialog(CategoryEditActivity.this, R.string.please_wait);
			progressDialog.show();
			AccountDb.AccountItem item;
			newName = categoryName.getText().toString().trim();
			itemCount = list.getCount();
			// Every account with a category gets an entry. Accounts in the old name take the new
			// name, and the others keep their current one; renaming Work to Jobs maps a ticked
			// account to Jobs and an account in Home to Home.
			for (int i = 0; i < itemCount; i++) {
				item = (AccountDb.AccountItem) list.getItemAtPosition(i);
				if (item.category != null) {
					String value = item.category.equals(category.name) ? newName : item.category;
					updatedCategories.put(item.uid, value);
				}
			}
		}

		@Override
		protected ArrayList<AccountDb.CategoryItem> doInBackground(String... params) {
			AccountDb db = AccountStore.getAccountDb();

			// Only a changed name touches the category row and the stored selected category, while
			// membership is written in either case.
			if (!newName.equals(category.name)) {
				String n = AppUtils.isNotEmpty(newName) ? newName : category.name;
				db.saveCategory(category.id, n, -1);
				// If the category stored in Preferences is the one being renamed, matched by its
				// old name, it is updated so it still names an existing category.
				AccountDb.CategoryItem cat = Preferences.getCategory();
				if (cat.name.equals(category.name)) {
					cat.name = newName;
					Preferences.setCategory(cat);
				}
			}
			db.updateCategories(updatedCategories);
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<AccountDb.CategoryItem> returnedCategories) {
			onSaveFinished(returnedCategories);
		}

		protected void onSaveFinished(ArrayList<AccountDb.CategoryItem> returnedCategories) {
			try {
				progressDialog.dismiss();
			} catch (Exception ignored) {
			}

			AuthenticatorApplication.categoriesChanged = true;

			finish();
		}
	}

	/**
	 * Callback for the action mode that serves as this screen's toolbar. Delete and save are its
	 * menu items, and destroying the mode finishes the activity.
	 */
	protected android.support.v7.view.ActionMode.Callback actionModeCallback = new android.support.v7.view.ActionMode.Callback() {
		@Override
		public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
			Timber.d((String) mode.getTitle());
			mode.getMenuInflater().inflate(R.menu.context_action_bar_categoryedit, menu);

			mode.setTitle(getString(R.string.category_edit_title) + " " + category.name);
			IconTinter.INSTANCE.setMenuIcon(menu.findItem(R.id.category_edit_delete), CategoryEditActivity.this, R.drawable.ic_delete_black_24dp);
			IconTinter.INSTANCE.setMenuIcon(menu.findItem(R.id.category_edit_save), CategoryEditActivity.this, R.drawable.ic_save_black_24dp);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.category_edit_delete:
					// Deletes at once with no confirmation. If the deleted category was the one
					// stored in Preferences, matched by id, the stored category falls back to id
					// -1 named All Accounts.
					AccountStore.getAccountDb().deleteCategory(category.id, category.name, category.position);
					AccountDb.CategoryItem cat = Preferences.getCategory();
					if (cat.id == category.id) {
						cat.id = -1;
						cat.name = "All Accounts";
						Preferences.setCategory(cat);
					}

					AuthenticatorApplication.categoriesChanged = true;
					finish();
					break;
				case R.id.category_edit_save:
					String newName = categoryName.getText().toString().trim();
					// A blank name would move the members to category "" while the table keeps the old name.
					if (newName.isEmpty()) {
						categoryName.setError(getString(R.string.category_name_empty));
						break;
					}
					// A name that differs from the old one, ignoring case, is refused when a
					// category with that name exists or when it is All Accounts. A change of case
					// only, such as work to Work, passes.
					if (!newName.equalsIgnoreCase(category.name) &&
							(newName.equalsIgnoreCase(category.name)
									|| AccountStore.getAccountDb().categoryExists(newName) || newName.equals("All Accounts"))) {

						categoryName.setError(getString(R.string.category_name_exists));
						SnackbarUtil.showStringRes(CategoryEditActivity.this, R.string.category_name_exists);
						break;
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						new SaveTask().execute();
					} else {
						new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					break;
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
			// Any end of the action mode, including its close button, finishes the activity, so
			// the mode cannot be dismissed while staying on this screen.
			finish();
		}
	};

	/**
	 * Shows each account as a row with its label, its logo, a check box for membership in the
	 * edited category and, when it belongs elsewhere, that category in brackets.
	 */
	class MyAdapter extends ArrayAdapter<AccountDb.AccountItem> {
		private LayoutInflater inflater;

		public MyAdapter(Context context, int res, ArrayList<AccountDb.AccountItem> list) {
			super(context, res, list);
			inflater = LayoutInflater.from(context);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows carry their ViewHolder in the tag, so the view lookups run only when a
			// row is first inflated.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.activity_category_edit_item, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}

			final AccountDb.AccountItem item = getItem(position);
			// With an issuer the row reads issuer:email and loads a logo by issuer name. Without
			// one it shows the email and a fixed placeholder image.
			if (AppUtils.isNotEmpty(item.issuer)) {

				holder.name.setText(item.issuer + ":" + item.email);
				Glide.with(CategoryEditActivity.this).load(String.format(Locale.ENGLISH, "https://logos.otp-vendor.example/%s.png", item.issuer)).into(holder.logo);
			} else {
				holder.name.setText(item.email);
				holder.logo.setImageResource(R.drawable.logo_unknown);
			}

			// The bracket label is hidden for members. All Accounts is shown as the uncategorized
			// string, and any other category by its name.
			if (item.category.equals(category.name)) {
				holder.currentCategory.setVisibility(View.GONE);
			} else {
				if (item.category.equals("All Accounts")) {
					holder.currentCategory.setText("[ " + getString(R.string.cat_edit_uncategorized) + " ]");
					holder.currentCategory.setVisibility(View.VISIBLE);
				} else {
					holder.currentCategory.setText("[ " + item.category + " ]");
					holder.currentCategory.setVisibility(View.VISIBLE);
				}
			}

			// The check state is reset on every bind, because a recycled row would otherwise keep
			// the previous account's state.
			holder.checkBox.setChecked(category.name.equals(item.category));
			holder.checkBox.setTag(item.uid);
			holder.checkBox.setTag(R.id.category_edit_check, item.email);
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v;
					if (checkBox.isChecked()) {
						item.category = category.name;
					} else {
						// Unchecking restores the account's original category, or leaves it uncategorized
						String originalCategory = originalCategories.get(item.uid);
						// For example, an account loaded in Home that is ticked and then unticked
						// goes back to Home, while one loaded in this category goes to All
						// Accounts.
						if (originalCategory.equals(category.name)) {
							item.category = "All Accounts";
						} else {
							item.category = originalCategory;
						}
					}
					// Redraws all rows so the bracket label and check state match the changed
					// category.
					notifyDataSetChanged();
				}
			});

			return convertView;
		}

		class ViewHolder {
			@BindView(R.id.category_edit_image)
			ImageView logo;

			@BindView(R.id.category_edit_name)
			TextView name;

			@BindView(R.id.category_edit_check)
			CheckBox checkBox;

			@BindView(R.id.category_edit_category)
			protected TextView currentCategory;

			public ViewHolder(View view) {
				ButterKnife.bind(this, view);
			}
		}

		@OnCheckedChanged(R.id.category_edit_check)
		public void checked(boolean checked) {

		}
	}
}
