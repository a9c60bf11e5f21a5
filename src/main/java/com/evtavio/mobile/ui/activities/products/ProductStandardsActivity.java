/*
 * Presents a bottom-anchored panel where the user picks one value per product standard and a
 * quantity, then returns the chosen SKU to the caller. initData parses the product passed in the
 * intent and builds one ProductStandard view per standard. Each view is wired to
 * onStandardValueChangedEvent, which swaps the poster image and calls invalidateStandards.
 * invalidateStandards recomputes everything from the current selections: the selected-text label,
 * the price, the available stock in _stock, the quantity clamp and the values to disable. submit
 * reads the same selections, matches them to an SKU and hands the SKU ID, text, quantity and
 * operation type back through setResult.
 */
package com.evtavio.mobile.ui.activities.products;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.ProductDetailVo;
import com.evtavio.mobile.entities.ProductSkuVo;
import com.evtavio.mobile.entities.ProductStandardValueVo;
import com.evtavio.mobile.entities.ProductStandardVo;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenuAndNet;
import com.evtavio.mobile.utils.Combination;
import com.evtavio.mobile.widgets.product.OnStandardValueChangedEvent;
import com.evtavio.mobile.widgets.product.ProductStandard;
import com.evtavio.mobile.widgets.roundedImageView.RoundedImageView;
import com.evtavio.ysc.i5cc.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 产品规格选择界面
 */
public class ProductStandardsActivity extends BaseActivityWithMenuAndNet {
	// 打开类型
	public enum OpenType{
		/**
		 * The ordinals 0, 1 and 2 are the operation type values that initData compares against and
		 * that the cart and buy buttons pass to submit.
		 */
		OPEN_STANDARD, // 查看规格
		JOIN_CART, // 加入购物车
    	BUY_NOW, // 立即购买
	}
	
	/** SKU图片路径 */
	private Map<String, String> SkuImageMap;
	
	/**
	 * Parsed from the intent content in initData; it stays null when the content is missing or
	 * parsing throws, and initData then finishes the activity.
	 */
	private ProductDetailVo product = null;
	
	// 产品海报
	private RoundedImageView posterImageView;
	// 产品规格容器
	private LinearLayout standardsView;
	// 产品价格
	private TextView priceTextView;
	// 库存
	private TextView stockTextView;
	// 显示已选中的SKU
	private TextView skuTextView;
	// 选择的数量
	private EditText stockEditText;
	// 产品规格选择视图数组
	private List<ProductStandard> standardViewArray;
	
	// 选中的SKU ID
	private String selectSKUId;
	// 选中的SKU Text
	private String selectSKUText = "";
	
	private DisplayImageOptions option;
	private ImageLoader imageLoader;
	
	// 操作类型
	private int operationType = 0;
	// 商品总库存
	int _stock;
	
	/**
	 * The same keys are read in initData and written into the result in submit; INTENT_PARAM_STOCK
	 * carries the chosen quantity as a string, not the inventory.
	 */
	public static String INTENT_PARAM_TYPE = "open_type";
	public static String INTENT_PARAM_SKU_ID = "params_sku_id";
	public static String INTENT_PARAM_SKU_TEXT = "params_sku_text";
	public static String INTENT_PARAM_STOCK = "params_stock";
	public static String INTENT_PARAM_CONTENT = "product_content";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_standards);
		
		// 设置窗体
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		// Full width plus bottom gravity makes the window span the screen width and sit at the
		// bottom edge.
		p.width = WindowManager.LayoutParams.FILL_PARENT;
		p.gravity = Gravity.BOTTOM;
		getWindow().setAttributes(p);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:{
			finish();
			break;
		}
		case R.id.imgMore:{
			showMenu(v);
			break;
		}
		case R.id.reduceStockButton:{
			changeQuantity(-1);
			break;
		}
		case R.id.raiseStockButton:{
			changeQuantity(1);
			break;
		}
		// Uses the operation type received in the intent; initData hides this button when that
		// type is OPEN_STANDARD.
		case R.id.submitTextView:{
			submit(operationType);
			break;
		}
		// In view-standards mode the user picks the action here, so 1 and 2 match the JOIN_CART
		// and BUY_NOW ordinals.
		case R.id.addToCertButton:{
			submit(1); // 加入购物车
			break;
		}
		case R.id.buyNowTextView:{
			submit(2); // 立即购买
			break;
		}
		default:{
			break;
		}
		}
	}
	
	/**
	 * 提交数据
	 * @param {int} $_operationType 类型 0：查看规格，1：加入购物车，2：立即购买
	 * */
	private void submit(int _operationType){
		// The quantity is checked before the selections, so empty or non-positive input stops here
		// with a toast.
		String stock = stockEditText.getText().toString().trim();
		if(stock.isEmpty() || Integer.parseInt(stock) <= 0){
			showToast("数量选择有误！");
			return;
		}
		
		// 已选中的数组
		List<String> selectedValues;
		if(product.Standards.size() > 0){
			selectedValues = new ArrayList<String>();
			for(int i = 0;i < standardViewArray.size();i++){
				// Blank selections are dropped so the count compared below equals the number of
				// standards actually chosen.
				String v = standardViewArray.get(i).SelectedValue().trim();
				if(!v.isEmpty()){
					selectedValues.add(v);
				}
			}
			// 未选择
			if(selectedValues.size() < product.Standards.size()){
				showToast(R.string.order_please_select_standard);
				return;
			}
			
			// 根据规格选择SKU ID
			for(int i = 0;i < product.SKUs.size();i++){
				ProductSkuVo sku = product.SKUs.get(i);
				
				// An SKU ID is its value IDs joined by underscores, and the first SKU containing
				// every selected ID is taken; e.g. selections [r, s] match SKU "r_s".
				String[] ids = sku.Id.split("_");
				List<String> idList = Arrays.asList(ids);
				if(idList.containsAll(selectedValues)){
					selectSKUId = sku.Id;
					break;
				}
			}
		}else{
			// Products without standards use the default SKU, and the product's overall stock must
			// be positive.
			selectSKUId = product.DefaultSKUId;
			if(Integer.parseInt(product.Stock.trim()) <= 0){
				showToast("库存不足");
				return;
			}
		}
		
		// The result carries the quantity string as typed, the selection text last built by
		// invalidateStandards and the operation type of the clicked button.
		Intent intent = new Intent();
		intent.putExtra(INTENT_PARAM_SKU_ID, selectSKUId);
		intent.putExtra(INTENT_PARAM_SKU_TEXT, selectSKUText);
		intent.putExtra(INTENT_PARAM_STOCK, stock);
		intent.putExtra(INTENT_PARAM_TYPE, _operationType);
		
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * 改变数量
	 * @param {int} $value 变量 +1 或 -1
	 * */
	private void changeQuantity(int value){
		// Empty text counts as 1 before the step, then the result is clamped to 1.._stock. E.g.
		// with _stock 5, "5" plus 1 gives 6 and is set back to 5, and "1" minus 1 stays 1. When
		// _stock is 0, raising lands on 0 because the upper clamp is checked after the lower one.
		int quantity = 1;
		if(stockEditText.getText().toString().trim().length() > 0){
			quantity = Integer.parseInt(stockEditText.getText().toString().trim());
		}
		quantity += value;
		if(quantity < 1){
			quantity = 1;
		}else{
			if(quantity > _stock){
				quantity = _stock;
			}
		}
		stockEditText.setText(quantity + "");
	}
	
	@Override
	protected void initViews() {
		// 设置海报容器
		posterImageView = (RoundedImageView)findViewById(R.id.poterImageView);
		
		findViewById(R.id.imgBack).setOnClickListener(this);
		
		// 产品规格容器
		standardsView = (LinearLayout) findViewById(R.id.standardsContainerView);
		// 产品价格
		priceTextView = (TextView)findViewById(R.id.priceTextView);
		// 库存
		stockTextView = (TextView)findViewById(R.id.stockTextView);
		skuTextView = (TextView)findViewById(R.id.skuTextView);
		stockEditText = (EditText)findViewById(R.id.stockEditText);
		findViewById(R.id.reduceStockButton).setOnClickListener(this);
		findViewById(R.id.raiseStockButton).setOnClickListener(this);
		
		findViewById(R.id.submitTextView).setOnClickListener(this);
		findViewById(R.id.addToCertButton).setOnClickListener(this);
		findViewById(R.id.buyNowTextView).setOnClickListener(this);
	}
	
	@Override
	protected void initData() {
		// 加载图片
		option = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.default_pic)
			.showImageOnLoading(R.drawable.default_pic)
			.showImageOnFail(R.drawable.default_pic)
			.cacheOnDisk(true)
			.build();
		imageLoader = ImageLoader.getInstance();
		SkuImageMap = new HashMap<String, String>();
		
		// The intent supplies the product JSON, the preselected SKU ID, the previous quantity and
		// the operation type, which defaults to OPEN_STANDARD (0).
		String content = getIntent().getStringExtra(INTENT_PARAM_CONTENT);
		selectSKUId = getIntent().getStringExtra(INTENT_PARAM_SKU_ID);
		String stock = getIntent().getStringExtra(INTENT_PARAM_STOCK);
		operationType = getIntent().getIntExtra(INTENT_PARAM_TYPE, 0);
		
		// 查看规格操作
		if(operationType == OpenType.OPEN_STANDARD.ordinal()){
			// In view-standards mode the submit button is hidden; in the other modes the
			// operationView group is hidden instead.
			findViewById(R.id.submitTextView).setVisibility(View.GONE);
		}else{
			// 加入购物车、立即购买操作
			findViewById(R.id.operationView).setVisibility(View.GONE);
		}
		
		if(stock != null && !stock.isEmpty()){
			stockEditText.setText(stock);
		}
		
		standardViewArray = new ArrayList<ProductStandard>();
		
		// 规格不为空，则加载规格
		if(content != null && !content.isEmpty()){
			try {
				// Any exception while parsing or building the views, including parsing the price
				// and stock numbers, lands in the catch and sets product to null.
				product = DataParser.getProductDetail(content);
				if(product != null){
					// 加入图片缓存系统，等待加载图片
					if(product.Images.size() > 0){
						imageLoader.displayImage(product.Images.get(0), posterImageView, option);
					}
					
					// The shown price is Price minus MobileExclusive, floored at 0; e.g. Price
					// "99.5" with MobileExclusive 10 shows "¥89.50".
					double price = Double.parseDouble(product.Price);
					price -= product.MobileExclusive;
					if(price < 0){
						price = 0;
					}
					priceTextView.setText("¥" + String.format("%.2f", price));
					
					// 取得总库存数
					_stock = Integer.parseInt(product.Stock);
					
					// 循环创建规格选择组件
					List<String> idList = new ArrayList<String>();
					// The preselected SKU ID is split into value IDs so that a matching value's
					// image can be put on the poster below.
					if(!selectSKUId.isEmpty()){
						String[] ids = selectSKUId.split("_");
						idList = Arrays.asList(ids);
					}
					
					if(product.Standards.size() > 0){
						LayoutInflater inflater = LayoutInflater.from(this);
						
						for(int i = 0;i < product.Standards.size();i++){
							// Each standard view receives the full preselected SKU ID and reports
							// selection changes to onStandardValueChangedEvent.
							ProductStandard standardView = new ProductStandard(mContext);
							standardView.setTitle(product.Standards.get(i).Name);
							standardView.SetOnStandardValueChangedEvent(onStandardValueChangedEvent);
							standardView.setData(product.Standards.get(i).Values, selectSKUId);
							// 双横线
							inflater.inflate(R.layout.ly_separator, standardsView);
							standardsView.addView(standardView);
							standardViewArray.add(standardView);
							
							// 记录规格值图片，已选中的规格值显示其图片
							ProductStandardVo standardVo = product.Standards.get(i);
							// Only values flagged hasImage are mapped; if several preselected
							// values have images, the last one in standard order ends up on the
							// poster.
							for(int j = 0;j < standardVo.Values.size();j++){
								ProductStandardValueVo item = standardVo.Values.get(j);
								if(item.hasImage){
									SkuImageMap.put(item.Id, item.ImageUrl);
									
									if(idList.contains(item.Id)){
										imageLoader.displayImage(item.ImageUrl, posterImageView, option);
									}
								}
							}
						}
						
						// After all views exist, invalidateStandards runs once so that the
						// preselection shows in the label, price, stock and disabled values.
						standardsView.invalidate();
						
						// 初始化规格
						invalidateStandards();
					}else{
						// Without standards, the total stock is shown and the standards container
						// is hidden.
						stockTextView.setText("库存：" + product.Stock);
						standardsView.setVisibility(View.GONE);
					}
				}
			} catch (Exception e) {
				product = null;
			}
		}
		
		// 商品内容缺失或解析失败：提示后关闭，不留半个界面
		if(product == null){
			showToast(R.string.data_parser_error);
			finish();
			return;
		}
		
		// 未加规格组件则隐藏已选择控件
		if(standardViewArray.size() <= 0){
			findViewById(R.id.skuTextView).setVisibility(View.INVISIBLE);
		}
		
		stockEditText.clearFocus();
		// The watcher is attached after the initial quantity has been set, so that first text does
		// not pass through it.
		stockEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 防止死循环
				stockEditText.removeTextChangedListener(this);
				// With _stock 0 the field is forced to "0". Otherwise typed values are clamped
				// into 1.._stock, and an empty field is left as it is.
				if(_stock == 0){ // 库存为0时
					stockEditText.setText("0");
					// 再次加入
					stockEditText.addTextChangedListener(this);
				}else{
					// 非空
					if(s.length() > 0){
						int stock = Integer.parseInt(s.toString());
						if(stock > _stock){
							stockEditText.setText(_stock + "");
						}else{
							// <= 0
							if(stock <= 0){
								stockEditText.setText("1");
							}
						}
					}
					
					// 再次加入
					stockEditText.addTextChangedListener(this);
				}
			}
	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	
	/**
	 * Fired by a ProductStandard when its selection changes; the argument is looked up as a value
	 * ID in SkuImageMap, so values without images leave the poster unchanged.
	 */
	private OnStandardValueChangedEvent onStandardValueChangedEvent = new OnStandardValueChangedEvent() {
		@Override
		public void OnChanged(String SkuValue) {
			// 加载产品图片
			if(SkuImageMap.get(SkuValue) != null){
				imageLoader.displayImage(SkuImageMap.get(SkuValue), posterImageView, option);
			}
			
			// 重置规格选择组件
			invalidateStandards();
		}
	};
	
	/**
	 * 依据选中的规格ID重新初始化规格
	 * */
	private void invalidateStandards(){
		// 取出已选中的值
		List<String> selectedValues = new ArrayList<String>();
		// skuStock sums stock per value ID; hasNoStockStandards collects the value IDs to disable.
		Map<String, Integer> skuStock = new HashMap<String, Integer>();
		List<String> hasNoStockStandards = new ArrayList<String>();
		
		int i, j;
		for(i = 0;i < standardViewArray.size();i++){
			String v = standardViewArray.get(i).SelectedValue().trim();
			if(!v.isEmpty()){
				selectedValues.add(v);
			}
		}
		
		// The label lists, in standard order, the name of the first selected value found in each
		// standard, separated by spaces.
		selectSKUText = "";
		
		for(i = 0;i < product.Standards.size();i++){
			ProductStandardVo standardVo = product.Standards.get(i);
			
			for(j = 0;j < standardVo.Values.size();j++){
				ProductStandardValueVo valueVo = standardVo.Values.get(j);
				
				if(selectedValues.contains(valueVo.Id)){
					selectSKUText += valueVo.Name + " ";
					break;
				}
			}
		}
		((TextView)findViewById(R.id.skuTextView)).setText("已选：" + selectSKUText);
		
		// 已选规格值的组合
		String[] array = selectedValues.toArray(new String[selectedValues.size()]);
		// Each string from Combination.getList() is later split on underscores and treated as a
		// set of selected value IDs.
		Combination combination = new Combination(array);
		List<String> combinations = combination.getList();
		List<String> combinationIds;
		
		// _stock is rebuilt from zero as the summed stock of the SKUs containing every selected
		// value.
		_stock = 0;
		for(j = 0;j < product.SKUs.size();j++){
			ProductSkuVo sku = product.SKUs.get(j);
			
			String[] ids = sku.Id.split("_");
			// The price switches to the SKU sale price only once every standard has a selection,
			// with the same floor at 0 as initData.
			if(selectedValues.size() >= product.Standards.size()){
				List<String> idList = Arrays.asList(ids);
				if(idList.containsAll(selectedValues)){
					double price = Double.parseDouble(sku.SalePrice);
					price -= product.MobileExclusive;
					if(price < 0){
						price = 0;
					}
					priceTextView.setText("¥" + String.format("%.2f", price));
				}
			}
			
			/*
			 * 计算可用库存：累计每个规格值ID的库存，
			 * 并累加包含全部已选规格值的SKU库存
			 * */
			for(i = 0;i < ids.length;i++){
				// Example: SKUs "r_s" stock 3, "r_m" stock 0 and "b_s" stock 2 give r=3, s=5, m=0
				// and b=2 here; with [r] selected, _stock becomes 3.
				String id = ids[i];
				if(skuStock.containsKey(id)){
					int newStock = skuStock.get(id) + sku.Stock;
					skuStock.put(id, newStock);
				}else{
					skuStock.put(id, sku.Stock);
				}
			}
				
			List<String> idList = Arrays.asList(ids);
			// With nothing selected, containsAll is true for every SKU, but that sum is replaced
			// below by the product's total stock.
			if(idList.containsAll(selectedValues)){
				// 加上可用库存
				_stock += sku.Stock;
			}
		}
		
		if(selectedValues.size() > 0){
			// 有SKU选择
		    stockTextView.setText("库存：" + _stock);
		}else{
			_stock = Integer.parseInt(product.Stock);
		    stockTextView.setText("库存：" + product.Stock);
		}
		
		// 判断当前库存是否已超出库存数量
		String stockText = stockEditText.getText().toString().trim();
		// The quantity is lowered to the new _stock when it exceeds it; once the watcher is
		// attached, this setText also passes through it.
		if(!stockText.isEmpty()){
			int stock = Integer.parseInt(stockText);
			if(stock > _stock){
				stockEditText.setText(_stock + "");
			}
		}
		
		/*
		 * 库存为0时，禁用该库存选择组件
		 * */
		Iterator<Entry<String, Integer>> iter = skuStock.entrySet().iterator();
		while (iter.hasNext()) {
		    Entry<String, Integer> entry = iter.next();
		    // A value whose stock summed over all SKUs is 0 or less is disabled whatever the
		    // selection; m in the example above is one.
		    if(!hasNoStockStandards.contains(entry.getKey()) && entry.getValue() <= 0){
		    	hasNoStockStandards.add(entry.getKey());
		    }
		}
		
		for(i = 0;i < combinations.size();i++){
			// For each combination, stock is summed only over SKUs containing all its IDs, and
			// only for value IDs not already selected. A value is therefore disabled when it has
			// no stock together with that part of the selection.
			skuStock.clear();
			combinationIds = Arrays.asList(combinations.get(i).split("_"));
			for(j = 0;j < product.SKUs.size();j++){
				ProductSkuVo sku = product.SKUs.get(j);
				List<String> ids = Arrays.asList(sku.Id.split("_"));
				if(ids.containsAll(combinationIds)){
					for(int k = 0;k < ids.size();k++){
						String id = ids.get(k);
						if(!selectedValues.contains(id)){
							if(skuStock.containsKey(id)){
								int newStock = skuStock.get(id) + sku.Stock;
								skuStock.put(id, newStock);
							}else{
								skuStock.put(id, sku.Stock);
							}
						}
					}
				}
			}
			
			Iterator<Entry<String, Integer>> iter1 = skuStock.entrySet().iterator();
			while (iter1.hasNext()) {
			    Entry<String, Integer> entry = iter1.next();
			    if(!hasNoStockStandards.contains(entry.getKey()) && entry.getValue() <= 0){
			    	hasNoStockStandards.add(entry.getKey());
			    }
			}
		}
		
		// 禁用规格
		for(i = 0;i < standardViewArray.size();i++){
			// Every standard view is given the same list of value IDs.
			standardViewArray.get(i).DisableStandardForIds(hasNoStockStandards);
		}
	}
	
	/**
	 * The response callbacks are empty, so any HTTP result reaching this activity is ignored.
	 */
	@Override
	protected void onHttpSuccess(int RequestCode, String content) {
	}

	@Override
	protected void onHttpTimeout(int RequestCode) {
	}

	@Override
	protected void onHttpFailed(int RequestCode, int ErrorCode, String ErrorMsg) {
	}
}
