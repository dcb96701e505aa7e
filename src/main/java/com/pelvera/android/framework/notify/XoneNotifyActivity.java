/*
 * Popup activity listing menu entries for the collections named in the "notifycollections"
 * string-list extra. onCreate styles the window, resolves each name through loadItems and findItem
 * against the current user's menu tree, and finishes at once if nothing resolves. The list area is
 * sized to at most three rows. Tapping a row opens that collection's list or edit screen, cancels
 * the notification and closes the popup.
 */
package com.pelvera.android.framework.notify;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import app.adapter.LabeledIconAdapter;

import com.pelvera.android.framework.LayoutIds;
import com.pelvera.android.framework.ViewIds;
import com.pelvera.android.framework.activities.EditViewHyper;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;

import app.menu.MenuItemInfo;
import app.menu.MenuParentItem;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public final class XoneNotifyActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * MenuItemInfo entries in collection-name order; names with no match in the menu are skipped.
	 */
	public List notifyItems;
	
	public final void loadItems(List list)
	{
		// Created lazily; a second call appends to the existing entries rather than replacing
		// them.
		if(notifyItems == null)
			notifyItems = new ArrayList();
		
		xoneApp app = xoneApp.getInstance();
		IXoneApp xa = xoneApp.getAppData();		
		// With no app data nothing is added, which makes onCreate finish the activity.
		if(xa != null)
		{
			for(int iCount = 0; iCount < list.size(); iCount++)
			{
				MenuItemInfo info = findItem(app.getUserMenu(xa.getUser()), (String) list.get(iCount));
				if(info != null)
					notifyItems.add(info);
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	public final MenuItemInfo findItem(MenuParentItem root, String szColl)
	{
		
		MenuItemInfo info = null;
		if(root == null)
			return info;
		
		List children = root.getChildren();
		
		if(children != null)
		{
			for(int iCount=0; iCount < children.size(); iCount++)
			{
				MenuParentItem mpi = (MenuParentItem) children.get(iCount);
				if(mpi != null)
				{
					if(StringUtils.safeEquals(szColl, mpi.getItem().getCollection()))
					{
						info = mpi.getItem();
						break;					
					}
					else
					{
						MenuItemInfo child_info = this.findItem(mpi, szColl);
						if(child_info != null)
						{
							info= child_info;
							break;
						}
					}					
				}
			}
		}
		return info;
	}
	
	public void onClick(View v)
	{
		if(v.getId() == ViewIds.closeButton)
			finish();

	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onCreate(Bundle icicle)
	{
		// Window features must be requested before setContentView, so this comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);

		try
		{
			setContentView(LayoutIds.notifyActivity);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
								 WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Half-strength dimming of what lies behind the popup.
			lp.dimAmount=0.5f;
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, 
								 WindowManager.LayoutParams.FLAG_DIM_BEHIND); 
			
						
			Intent intent = getIntent();
			List collections = intent.getStringArrayListExtra("notifycollections");
			// No names or an empty list leave nothing to show, so the activity closes without
			// showing content.
			if(collections == null)
			{
				finish();
				return;
			}
			
			if(collections.isEmpty())
			{
				finish();
				return;
			}
			
			this.loadItems(collections);
			if(notifyItems == null)
			{
				finish();
				return;
			}
			
			if(notifyItems.isEmpty())
			{
				finish();
				return;
			}
			
			Button btn = (Button) findViewById(ViewIds.closeButton);
			if(btn != null)
				btn.setOnClickListener(this);
			
			FrameLayout frame = (FrameLayout) findViewById(ViewIds.listContainer);
			if(frame != null)
			{
				ViewGroup.LayoutParams params = frame.getLayoutParams();
				// Height follows the row count, capped at three rows of 72dp each: 5 items gives
				// 216dp, 2 items gives 144dp.
				int iSize = notifyItems.size() > 3 ? 3 : notifyItems.size();
				params.height = (int) (Utils.dpToPxCtx(this, 72.0f) * iSize);
				frame.setLayoutParams(params);
			}
				
			ListView lv = (ListView) findViewById(ViewIds.notifyList);
			if(lv != null)
			{
				lv.setAdapter(new LabeledIconAdapter(this, collections, notifyItems));
				lv.setOnItemClickListener(this);
			}
		}
		catch (Exception e)
		{
			// Any setup failure is only printed; the activity stays open in whatever state it
			// reached.
			e.printStackTrace();
		}	
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int pos, long id)
	{
		// pos indexes notifyItems, the resolved entries, not the raw collection names.
		MenuItemInfo info = (MenuItemInfo) notifyItems.get(pos);
		if(info ==  null)
			return;
		
		int mode = info.getMode();
		int mask = info.getMask();
		String collection = info.getCollection();		
		Intent irun = new Intent(Intent.ACTION_MAIN);
		
		// Mode 0 opens the collection list; any other mode opens the edit screen for a new object.
		if (mode == 0)
			irun.setClass(this, MainListCollectionActivity.class);
		else
		{
			irun.setClass(this, EditViewHyper.class);
			irun.putExtra("newobject", true);
		}
		
		irun.putExtra("collname", collection);
		irun.putExtra("mode", mode);
		irun.putExtra("mask", mask);
		// A new task is needed because the popup finishes right after starting it.
		irun.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Utils.cancelNotification(this);
		
		startActivity(irun);
		finish();
	}
}
