/*
 * Shows the stored categories in a drag-sortable list where the user reorders them by a handle and
 * creates new ones from a dialog. onCreate binds views and configures dragging, and onStart
 * reloads the categories and builds a fresh adapter on every start. A drop reorders the adapter,
 * writes every category's index back to the database and sets the app-wide categoriesChanged flag.
 * Creating a category runs on an AsyncTask that saves and reloads the list, rebuilds the adapter
 * and opens the edit screen; tapping a row opens that screen for the tapped category.
 */
package com.fenvovo.authenticatorplus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.fenvovo.authenticatorplus.AccountDb.CategoryItem;
import com.fenvovo.authenticatorplus.activity.AccountStore;
import com.fenvovo.authenticatorplus.activity.BaseActivity2;
import com.fenvovo.authenticatorplus.ui.UiHelper;

import java.util.ArrayList;

public class CategoryListActivity extends BaseActivity2 {

	@BindView(R.id.activity_category_list)
	public DragSortListView mDragSortListView;
	private ArrayList<CategoryItem> categories;
	private CategoryAdapter categoryAdapter;
	protected DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

		@Override
		public void drop(int from, int to) {
			// A drop onto its own position changes nothing, so no database write happens.
			if (from != to) {
				DragSortListView list = mDragSortListView;
				CategoryItem item = categoryAdapter.getItem(from);
				categoryAdapter.remove(item);
				categoryAdapter.insert(item, to);
				// Keeps the list's checked state attached to the row that moved.
				list.moveCheckState(from, to);

				//persist changes.
				int count = categoryAdapter.getCount();
				// Every index is rewritten because all rows between from and to shift. Example:
				// dragging A from 0 to 2 in [A,B,C] gives [B,C,A], stored as B.id→0, C.id→1,
				// A.id→2.
				SparseArray<Integer> itemPositions = new SparseArray<Integer>(count);
				for (int index = 0; index < count; index++) {
					CategoryItem categoryItem = categoryAdapter.getItem(index);
					itemPositions.put(categoryItem.id, index);
				}
				AccountStore.getAccountDb().updateCategoryPositions(itemPositions);
				AuthenticatorApplication.categoriesChanged = true;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("com.fenvovo.authenticatorplus.CategoryListActivity");
		super.onCreate(savedInstanceState);
		ButterKnife.bind(this);

		mDragSortListView.setDragEnabled(true);
		mDragSortListView.setDropListener(dropListener);
		// One controller acts as both float view manager and touch listener. Dragging starts as
		// soon as the drag_handle view is pressed, and removal is disabled, so only reordering is
		// possible.
		DragSortController controller = new DragSortController(mDragSortListView);
		controller.setDragHandleId(R.id.drag_handle);
		controller.setClickRemoveId(R.id.click_remove);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DOWN);
		mDragSortListView.setFloatViewManager(controller);
		mDragSortListView.setOnTouchListener(controller);
	}

	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("com.fenvovo.authenticatorplus.CategoryListActivity");
		super.onStart();
		// Reloaded on every start, so the list shows the database's current state after returning
		// from another screen.
		categories = AccountStore.getAccountDb().getCategories(false);
		categoryAdapter = new CategoryAdapter(CategoryListActivity.this, categories);
		mDragSortListView.setAdapter(categoryAdapter);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_category_list;
	}

	private DragSortListView.DragScrollProfile floatSlideCurve = new DragSortListView.DragScrollProfile() {

		@Override
		public float getSpeed(float slideFraction, long curTime) {
			if (slideFraction > 0.8f) {
				return categories.size() / 0.001f;
			} else {
				return 10.0f * slideFraction;
			}
		}
	};

	@OnClick(R.id.category_new)
	public void newCategory() {
		View dialogView = LayoutInflater.from(CategoryListActivity.this).inflate(R.layout.activity_catogory_new, null);
		final EditText categoryNewInput = ((EditText) dialogView.findViewById(R.id.category_new_input));
		final TextView categoryTitle = (TextView) dialogView.findViewById(R.id.category_new_title);
		if (DebugFlags.ENABLED) {
			categoryNewInput.setText("Category ");
		}
		// The positive button gets a null listener here; its real listener is set in onShow, so a
		// rejected name does not close the dialog.
		final AlertDialog dialog = new AlertDialog.Builder(CategoryListActivity.this)
				.setView(dialogView)
				.setPositiveButton(getString(R.string.category_create), null)
				.setNegativeButton(R.string.cancel, null)
				.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The button exists only once the dialog is shown. It starts disabled, so text
				// prefilled before the watcher was added still needs an edit to enable it.
				createButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				createButton.setEnabled(false);
				createButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						String name = categoryNewInput.getText().toString();
						if (AppUtils.isNotEmpty(name)) {
							// A name already in the database, or "All Accounts" after trimming,
							// keeps the dialog open with the error shown on the field and on the
							// title.
							if (AccountStore.getAccountDb().categoryExists(name) || name.trim().equals("All Accounts")) {
								categoryNewInput.setError(getString(R.string.category_name_exists));
								categoryTitle.setText(getString(R.string.category_name_exists));
								return;
							}
							// The dialog closes before the task starts, and the name is saved
							// trimmed.
							dialog.dismiss();
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								new CategoryCreateTask().execute(categoryNewInput.getText().toString().trim());
							} else {
								new CategoryCreateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
										categoryNewInput.getText().toString().trim());
							}
						}
					}
				});
			}
		});

		categoryNewInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (createButton != null) {
					// The button is enabled only when the field is non-empty and
					// AppUtils.isNotBlank accepts the text. createButton is null until a dialog
					// has been shown, hence the null check.
					boolean postCondition = categoryNewInput.length() >= 1;
					boolean preCondition = categoryNewInput.length() != 0 && AppUtils.isNotBlank(editable);
					createButton.setEnabled(preCondition && postCondition);
				}
			}
		});

		// Asks for the soft keyboard to be visible as soon as the dialog opens.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	@OnItemClick(R.id.activity_category_list)
	protected void itemClicked(int position) {
		CategoryItem categoryItem = categoryAdapter.getItem(position);

		Intent categoryEdit = new Intent();
		// CategoryItem is passed whole as the "category" extra, so it must be a type putExtra
		// accepts.
		categoryEdit.putExtra("category", categoryItem);
		AppUtils.launchActivityWithIntent(CategoryListActivity.this, CategoryEditActivity.class, categoryEdit);
	}

	/**
	 * ArrayAdapter fills the category_list_name TextView of each row with the item's toString.
	 */
	protected class CategoryAdapter extends ArrayAdapter<CategoryItem> {
		ArrayList<CategoryItem> categories;

		public CategoryAdapter(Context context, ArrayList<CategoryItem> categories) {
			super(context, R.layout.activity_category_list_item, R.id.category_list_name, categories);
			this.categories = categories;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// The drag handle icon is set only on freshly inflated rows; recycled rows already
			// carry it.
			if (convertView == null) {
				ImageView dragHandle = (ImageView) ButterKnife.findById(view, R.id.drag_handle);
				dragHandle.setImageResource(R.drawable.ic_drag_handle_24dp);
			}
			return view;
		}
	}

	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("com.fenvovo.authenticatorplus.CategoryListActivity");
		super.onResume();
	}

	/**
	 * Shared by the onShow listener and the text watcher; it holds the positive button of the most
	 * recently shown dialog.
	 */
	Button createButton;

	class CategoryCreateTask extends AsyncTask<String, Void, ArrayList<CategoryItem>> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = UiHelper.createProgressDialog(CategoryListActivity.this, R.string.please_wait);
			progressDialog.show();
		}

		@Override
		protected ArrayList<CategoryItem> doInBackground(String... categoryNames) {
			return createCategory(categoryNames);
		}

		protected ArrayList<CategoryItem> createCategory(String... categoryNames) {
			// This runs on the background thread. The new category's position is the current
			// count, for example 3 when three exist, which places it after indices 0 to 2.
			AccountStore.getAccountDb().saveCategory(-1, categoryNames[0], categories.size());
			return AccountStore.getAccountDb().getCategories(false);
		}

		protected void onCategoryCreated(ArrayList<CategoryItem> categories) {
			// Any exception from dismissing is swallowed, so the list is still refreshed and the
			// edit screen still opens.
			try {
				progressDialog.dismiss();
			} catch (Exception ignore) {
			}
			// Both the list and the adapter are replaced, so the activity's fields match what the
			// ListView shows.
			CategoryListActivity.this.categories = categories;
			CategoryListActivity.this.categoryAdapter = new CategoryAdapter(CategoryListActivity.this, categories);
			mDragSortListView.setAdapter(categoryAdapter);
			AuthenticatorApplication.categoriesChanged = true;
			//goto edit screen.
			CategoryItem categoryItem = CategoryListActivity.this.categories.get(CategoryListActivity.this.categories.size() - 1);
			Intent categoryEdit = new Intent();
			categoryEdit.putExtra("category", categoryItem);
			AppUtils.launchActivityWithIntent(CategoryListActivity.this, CategoryEditActivity.class, categoryEdit);
		}

		@Override
		protected void onPostExecute(ArrayList<CategoryItem> categories) {
			onCategoryCreated(categories);
		}
	}

}
