/*
 * Supplies a submenu for picking a category. The categories are read from the account database
 * once, in the constructor, so one instance never sees later changes. Each preparation clears the
 * submenu and adds one checkable item per category, checking the item whose name equals
 * AuthenticatorActivity.lastCategoryName.
 */
package com.fenvovo.authenticatorplus;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.Toast;

import com.fenvovo.authenticatorplus.AccountDb.CategoryItem;
import com.fenvovo.authenticatorplus.activity.AccountStore;
import com.fenvovo.authenticatorplus.d.NoCategoriesEvent;

import java.util.ArrayList;

public class CategoryPickActionProvider extends ActionProvider {
	private ArrayList<CategoryItem> categories;
	public CategoryPickActionProvider(Context context) {
		super(context);
		categories = AccountStore.getAccountDb().getCategories(false);
	}


	@Override
	public boolean hasSubMenu() {
		return true;
	}

	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {
		subMenu.clear();
		// With no categories the submenu stays empty. A NoCategoriesEvent is posted and the
		// user is told to create one.
		if(categories.size()==0){
			EventBusHolder.getBus().post(new NoCategoriesEvent());
			Toast.makeText(getContext(), getContext().getString(R.string.create_category), Toast.LENGTH_LONG).show();
		} else {
			for (CategoryItem category : categories) {
				// Every item shares one id, so items can only be told apart by their title.
				subMenu.add(Menu.NONE, 1214, Menu.NONE, category.name)
						.setCheckable(true).setChecked(category.name.equals(AuthenticatorActivity.lastCategoryName));
			}
		}
	}

	@Override
	public View onCreateActionView() {
		return null;
	}
}
