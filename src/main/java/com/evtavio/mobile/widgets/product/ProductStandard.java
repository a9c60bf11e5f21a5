/*
 * A vertical layout with a title above a horizontally scrolling row of value buttons, each tagged
 * with its value id. addValue appends a button and may select it from the SKU id. A click on a
 * different value selects it, recolors the row through refresh and notifies the listener.
 * DisableStandardForIds enables or disables buttons and drops a selection that becomes disabled.
 * The selected id is the only selection state, and refresh derives every button's colors from it.
 */
package com.evtavio.mobile.widgets.product;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtavio.mobile.entities.ProductStandardValueVo;

import java.util.Arrays;
import java.util.List;

/**
 * 一行商品规格：标题 + 单选的规格值；
 * setData时选中ID出现在SKU ID（以"_"分隔）中的规格值，用户选择后通知OnChanged(规格值ID)
 */
public class ProductStandard extends LinearLayout {

	private final TextView titleView;
	private final LinearLayout valuesView;
	private final int pad;
	private OnStandardValueChangedEvent changedEvent;
	/**
	 * An empty string means nothing is selected. It is kept non-null because equals is called on
	 * it.
	 */
	private String selected = "";

	public ProductStandard(Context context) {
		super(context);
		setOrientation(VERTICAL);
		// 8dp in pixels, reused for the outer padding, the button padding and the margins.
		pad = (int) (8 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		titleView = new TextView(context);
		addView(titleView);
		HorizontalScrollView scroll = new HorizontalScrollView(context);
		valuesView = new LinearLayout(context);
		scroll.addView(valuesView);
		addView(scroll);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void SetOnStandardValueChangedEvent(OnStandardValueChangedEvent event) {
		changedEvent = event;
	}

	public void setData(List<ProductStandardValueVo> values, String selectedSkuId) {
		for (ProductStandardValueVo v : values) {
			addValue(v.Id, v.Name, selectedSkuId);
		}
	}

	/** 添加一个规格值按钮，其ID在所选SKU中时选中它 */
	protected void addValue(String id, String name, String selectedSkuId) {
		TextView b = new TextView(getContext());
		b.setText(name);
		b.setTag(id);
		b.setPadding(pad * 2, pad, pad * 2, pad);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, pad, pad, 0);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the value that is already selected does nothing and fires no event, so
				// a click can never deselect. Disabled buttons get no click from touch.
				if (!selected.equals(v.getTag())) {
					selected = (String) v.getTag();
					refresh();
					if (changedEvent != null) {
						changedEvent.OnChanged(selected);
					}
				}
			}
		});
		valuesView.addView(b, lp);
		// Example: "12_34_56" splits into 12, 34 and 56, so a value with id "34" is selected. If
		// several values match, the last one added wins. A null selectedSkuId throws here.
		if (Arrays.asList(selectedSkuId.split("_")).contains(id)) {
			selected = id;
		}
		// Recoloring after every add keeps the colors right while the row grows.
		refresh();
	}

	/** 选中的规格值ID，未选时为"" */
	public String SelectedValue() {
		return selected;
	}

	/** 禁用（并取消选中）ID在列表中的规格值，其余启用 */
	public void DisableStandardForIds(List<String> valueIds) {
		for (int i = 0; i < valuesView.getChildCount(); i++) {
			View b = valuesView.getChildAt(i);
			// Buttons are matched by their tag, the value id given to addValue. Unlisted buttons
			// are enabled again, so each call replaces the previous disabled set.
			boolean disable = valueIds.contains(b.getTag());
			b.setEnabled(!disable);
			// The selection is cleared without calling the listener.
			if (disable && selected.equals(b.getTag())) {
				selected = "";
			}
		}
		refresh();
	}

	private void refresh() {
		for (int i = 0; i < valuesView.getChildCount(); i++) {
			TextView b = (TextView) valuesView.getChildAt(i);
			boolean on = selected.equals(b.getTag());
			b.setBackgroundColor(on ? 0xFFE53935 : 0xFFEEEEEE);
			// The selected button is red with white text. Other buttons are light gray, with dark
			// gray text when enabled and paler text when disabled.
			b.setTextColor(on ? Color.WHITE : b.isEnabled() ? Color.DKGRAY : 0xFFBBBBBB);
		}
	}
}
