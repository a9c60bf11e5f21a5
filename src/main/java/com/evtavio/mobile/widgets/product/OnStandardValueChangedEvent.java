/*
 * Callback that ProductStandard calls only when a click changes the selected value id.
 */
package com.evtavio.mobile.widgets.product;

/**
 * 规格值选择改变，SkuValue为新选中的规格值ID
 */
public interface OnStandardValueChangedEvent {
	void OnChanged(String SkuValue);
}
