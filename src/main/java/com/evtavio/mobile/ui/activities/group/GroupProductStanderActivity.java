/*
 * Shows a product's option picker pinned to the bottom of the screen, where the user picks one
 * value per attribute, a quantity and an action. It returns the chosen SKU id, its label, the
 * quantity and the action to the caller through setResult. initData reads the product JSON and the
 * starting selection from intent extras, then builds one GroupProductStandard row per attribute.
 * Each selection change runs invalidateStandards, which recomputes the price, the label, the
 * available stock and which values to disable. The shared _stock field is the upper bound that
 * changeQuantity, the quantity TextWatcher and invalidateStandards all apply to the quantity
 * field.
 */
package com.evtavio.mobile.ui.activities.group;

import android.content.Intent;
import android.graphics.Color;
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
import com.evtavio.mobile.entities.GroupAttributeValueVo;
import com.evtavio.mobile.entities.GroupDetailVo;
import com.evtavio.mobile.entities.GroupProductInfoVo;
import com.evtavio.mobile.entities.GroupSkuItemVo;
import com.evtavio.mobile.entities.GroupSkus;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenuAndNet;
import com.evtavio.mobile.utils.Combination;
import com.evtavio.mobile.widgets.product.GroupProductStandard;
import com.evtavio.mobile.widgets.product.OnStandardValueChangedEvent;
import com.evtavio.mobile.widgets.roundedImageView.RoundedImageView;
import com.evtavio.ysc.i5cc.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupProductStanderActivity extends BaseActivityWithMenuAndNet {

    /**
     * Intent extra keys. The caller supplies content, SKU id, quantity, per-person limit and open
     * type; the result intent reuses the SKU id, SKU text, quantity and type keys.
     */
    public static String INTENT_PARAM_CONTENT = "product_content";
    public static String INTENT_PARAM_SKU_ID = "params_sku_id";
    public static String INTENT_PARAM_SKU_TEXT = "params_sku_text";
    public static String INTENT_PARAM_STOCK = "params_stock";
    public static String INTENT_PARAM_STOCK_GROUP = "params_stock_group";
    public static String INTENT_PARAM_TYPE = "open_type";

    public enum OpenType {
        OPEN_STANDARD , JOIN_CART , BUY_NOW
    }

    private RoundedImageView posterImageView;

    private LinearLayout standardsView;

    private TextView priceTextView;
    private TextView stockTextView;

    private TextView skuTextView;

    private EditText stockEditText;

    private TextView tvSubmit;

    /**
     * Set in initData from the parsed content; submit and invalidateStandards read its skuItems,
     * skus and string stock fields.
     */
    private GroupProductInfoVo product = null;

    /**
     * One row per entry of product.skuItems, in the same order; each row's SelectedValue() is a
     * value id or empty.
     */
    private List<GroupProductStandard> standardViewArray;

    /**
     * Underscore-joined value ids such as "12_34", seeded from the intent and replaced in submit
     * when a matching SKU is found.
     */
    private String selectSKUId;
    /**
     * Rebuilt by invalidateStandards as the selected value names, each followed by a space.
     */
    private String selectSKUText = "";

    private int operationType = 0;  //操作类型 0单独关注商品，1加入购物车，  2 立即购买

    /**
     * Per-person purchase limit as a string; overwritten from the intent and parsed in initData
     * and for buy-now in submit.
     */
    private String StockGroup = "1";

    /**
     * Upper bound for the quantity: activity stock when operationType is 2, otherwise normal
     * stock, for the current selection.
     */
    int _stock;
    int _stockgroup;
    /**
     * Maps a value id to its image URL, only for values flagged to use an attribute image.
     */
    private Map<String,String> SkuImageMap;
    private ImageLoader imageLoader;
    private DisplayImageOptions option;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_product_stander);

        WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数
        p.width =  WindowManager.LayoutParams.MATCH_PARENT;                 //设置宽度
        // With full width and bottom gravity, the window sits along the bottom edge of the screen.
        p.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(p);
    }

    /**
     * The HTTP callbacks are required by the base class and do nothing here; all data comes from
     * the intent.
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

    /**
     * The submit button uses the open type from the intent, while the cart and buy-now buttons
     * force type 1 or 2 regardless of how the screen was opened.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.imgBack:
                finish();
                break;
            case R.id.imgMore:
                showMenu(v);
                break;
            case R.id.reduceStockButton:
                changeQuantity(-1);
                break;
            case R.id.raiseStockButton:
                changeQuantity(+1);
                break;
            case R.id.submitTextView:
                submit(operationType);
                break;
            case R.id.addToCertButton:
                submit(1);
                break;
            case R.id.buyNowTextView:
                submit(2);
                break;
        }

    }

    /**
     * The quantity must be a positive integer, and for buy-now it must not exceed the limit; for
     * example, limit "3" with quantity 4 only shows a toast. Only a passing request sets the
     * result and closes the screen.
     */
    private void submit(int _operationType)
    {
        String stock = stockEditText.getText().toString().trim();
        if(stock.isEmpty() || Integer.parseInt(stock) <= 0)
        {
            showToast("数量选择有误！");
        }else if(_operationType == 2 && Integer.parseInt(stock) > (Integer.parseInt(StockGroup))){
            showToast("购买数量不能超过每人限购数！");
        }
        else
        {
            // Every attribute row must have a selection. The first SKU whose id parts contain all
            // selected ids wins, so selections "12" and "34" match "12_34". If none matches,
            // selectSKUId keeps its earlier value.
            if(product.skuItems.size() > 0) {
                List<String> selectedValues = new ArrayList<>();
                for (int i = 0; i < standardViewArray.size(); i++) {
                    String v = standardViewArray.get(i).SelectedValue().trim();
                    if (!v.isEmpty()) {
                        selectedValues.add(v);
                    }
                }
                if (selectedValues.size() < product.skuItems.size()) {
                    showToast(R.string.order_please_select_standard);
                    return;
                } else  {
                    for (int j = 0; j < product.skus.size(); j++) {
                        GroupSkus sku = product.skus.get(j);
                        String[] ids = sku.SkuId.split("_");
                        List<String> idList= Arrays.asList(ids);
                        if(idList.containsAll(selectedValues))
                        {
                            selectSKUId = sku.SkuId;
                            break;
                        }
                    }
                }
            }else{
                // A product with no attributes uses its default SKU. It is refused when the
                // product-wide stock is zero or less, using activity stock for buy-now.
                selectSKUId = product.defaultSku.SkuId;
                if(Integer.parseInt((_operationType == 2 ? product.ActivityStock : product.Stock).trim()) <= 0 ){
                    showToast("库存不足");
                    return;
                }
            }

            // The quantity goes back as the trimmed string from the field, not as an int.
            Intent intent = new Intent();
            intent.putExtra(INTENT_PARAM_SKU_ID,selectSKUId);
            intent.putExtra(INTENT_PARAM_SKU_TEXT,selectSKUText);
            intent.putExtra(INTENT_PARAM_STOCK,stock);
            intent.putExtra(INTENT_PARAM_TYPE,_operationType);
            setResult(RESULT_OK,intent);

            finish();
        }
    }

    /**
     * An empty field counts as 1 before the step is added, and the result is clamped to 1.._stock.
     * For example, "5" plus 1 with _stock 5 gives 6, which is clamped back to 5 with a toast. The
     * lower bound is checked first, so with _stock 0 the result is 1; the watcher then rewrites it
     * to "0".
     */
    private void changeQuantity( int increment)
    {
        int quantity = 1;
        if(stockEditText.getText().toString().trim().length() > 0 ) {
            quantity = Integer.parseInt(stockEditText.getText().toString().trim());
        }
        quantity += increment;
        if(quantity < 1)
        {
            showToast("数量必须大于1");
            quantity = 1;
        }else if( quantity > _stock){
            showToast("已达到库存上限");
            quantity = _stock;
        }

        stockEditText.setText(""+quantity);
    }
    @Override
    protected void initViews() {
        posterImageView = (RoundedImageView) findViewById(R.id.poterImageView);

        findViewById(R.id.imgBack).setOnClickListener(this);
        standardsView = (LinearLayout) findViewById(R.id.standardsContainerView);
        priceTextView = (TextView) findViewById(R.id.priceTextView);
        stockTextView = (TextView)findViewById(R.id.stockTextView);
        skuTextView = (TextView)findViewById(R.id.skuTextView);

        stockEditText = (EditText)findViewById(R.id.stockEditText);
        tvSubmit = (TextView)findViewById(R.id.submitTextView);

        findViewById(R.id.reduceStockButton).setOnClickListener(this);
        findViewById(R.id.raiseStockButton).setOnClickListener(this);

        tvSubmit.setOnClickListener(this);
        findViewById(R.id.addToCertButton).setOnClickListener(this);
        findViewById(R.id.buyNowTextView).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // The same placeholder covers empty URLs, loading and failures, and loaded images are
        // cached on disk.
        option = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_product_img)
                .showImageOnLoading(R.drawable.default_product_img)
                .showImageOnFail(R.drawable.default_product_img)
                .cacheOnDisk(true)
                .build();
        imageLoader = ImageLoader.getInstance();
        SkuImageMap = new HashMap<>();

        // When a product parses, selectSKUId.isEmpty() is called below, so callers must pass a SKU
        // id extra, even an empty one.
        String content = getIntent().getStringExtra(INTENT_PARAM_CONTENT);
        selectSKUId = getIntent().getStringExtra(INTENT_PARAM_SKU_ID);
        String stock = getIntent().getStringExtra(INTENT_PARAM_STOCK);
        StockGroup = getIntent().getStringExtra(INTENT_PARAM_STOCK_GROUP);
        operationType = getIntent().getIntExtra(INTENT_PARAM_TYPE,0);

        // Type 0 hides the single submit button and keeps the cart and buy-now bar; the other
        // types do the reverse.
        if(operationType == 0)
        {
            tvSubmit.setVisibility(View.GONE);
        }else{
            findViewById(R.id.operationView).setVisibility(View.GONE);
        }

        if(stock != null && !stock.isEmpty() )
        {
            stockEditText.setText(stock);
        }

        // The per-person limit label is shown only for buy-now.
        if(operationType == 2) {
            ((TextView) findViewById(R.id.tvStockGroup)).setText("(每人限购" + StockGroup + "件)");
        }else{
            ((TextView) findViewById(R.id.tvStockGroup)).setVisibility(View.GONE);
        }

        standardViewArray = new ArrayList<>();

        if(content != null && !content.isEmpty() )
        {
            try {

                // Any exception here, including a non-numeric stock or limit string parsed below,
                // shows a toast and closes the screen.
                GroupDetailVo detailVo = DataParser.getGroupProductDetail(content);

                product = detailVo.productInfo;

                if( product != null) {

                    // This is the product-level starting price; invalidateStandards replaces it
                    // with the SKU price once every attribute has a matching selection.
                    if(operationType == 2) {
                        priceTextView.setText("¥" + detailVo.FightPrice);
                    }else{
                        priceTextView.setText("¥" + detailVo.SalePrice);
                    }

                    if(product.productpics.size() > 0) {
                        imageLoader.displayImage(product.productpics.get(0),posterImageView,option);
                    }

                    // This starting bound is recomputed by invalidateStandards when there are
                    // attribute rows.
                    _stock = Integer.parseInt(operationType == 2 ? product.ActivityStock : product.Stock);
                    _stockgroup = Integer.parseInt(StockGroup);

                    // Value ids of the preselected SKU, used below to show the matching value
                    // image as the poster.
                    List<String> idList = new ArrayList<>();
                    if (!selectSKUId.isEmpty()) {
                        String[] ids = selectSKUId.split("_");
                        idList = Arrays.asList(ids);
                    }

                    if(product.skuItems.size() > 0) {

                        LayoutInflater mInflater =  LayoutInflater.from(this);

                        // A separator is inflated into the container before each row, so the rows
                        // and separators alternate.
                        for (int i = 0; i < product.skuItems.size(); i++) {
                            GroupProductStandard s = new GroupProductStandard(mContext);
                            s.setTitle(product.skuItems.get(i).AttributeName);
                            s.SetOnStandardValueChangedEvent(onStandardValueChangedEvent);
                            s.setData(product.skuItems.get(i).attributeValue, selectSKUId);
                            mInflater.inflate(R.layout.ly_separator,standardsView);
                            standardsView.addView(s);
                            standardViewArray.add(s);
                            GroupSkuItemVo v = product.skuItems.get(i);
                            for (int j = 0; j < v.attributeValue.size(); j++) {
                                GroupAttributeValueVo item = v.attributeValue.get(j);
                                // The "True" flag is compared without regard to case. When several
                                // preselected values have images, the last one in attribute order
                                // ends up on the poster.
                                if (item.UseAttributeImage.equalsIgnoreCase("True")) {
                                    SkuImageMap.put(item.ValueId, item.ImageUrl);
                                    if (idList.contains(item.ValueId) && item.ImageUrl != null && item.ImageUrl.trim().length() != 0) {
                                        imageLoader.displayImage(item.ImageUrl, posterImageView, option);
                                    }
                                }
                            }
                        }
                        standardsView.invalidate();
                        // Runs once so the starting selection's price, stock and disabled values
                        // are shown before any change.
                        invalidateStandards();
                    }else{
                        // With no attributes there is nothing to choose, so the product-wide stock
                        // is shown and the container is hidden.
                        if(operationType == 2){
                            stockTextView.setText("库存：" + product.ActivityStock);
                        }else {
                            stockTextView.setText("库存：" + product.Stock);
                        }
                        standardsView.setVisibility(View.GONE);
                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace();
                showToast(R.string.data_parser_error);
                finish();//规格页没建好，关掉，免得后面的操作出错
            }
        }

        if( standardViewArray.size() <= 0)
        {
            // INVISIBLE keeps the label's space in the layout while hiding it.
            findViewById(R.id.skuTextView).setVisibility(View.INVISIBLE);
        }

        // 添加TextWatcher
        stockEditText.clearFocus();
        // Clamps typed quantities. The watcher removes itself before calling setText so its own
        // edit does not re-enter it, then adds itself back. With _stock 0 it forces "0". Otherwise
        // a value above _stock becomes _stock, and zero or less becomes 1; for example, typing "9"
        // with _stock 5 gives "5". An empty field is left alone.
        stockEditText.addTextChangedListener(new TextWatcher()  {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
                // 在TextChanged前删除TextWatcher监听
                stockEditText.removeTextChangedListener(this);

                if( _stock == 0 )
                {
                    stockEditText.setText("0");
                    stockEditText.setSelection(stockEditText.getText().toString().trim().length());

                    // 在TextChanged完成后,重新注册TextWatcher监听
                    stockEditText.addTextChangedListener(this);

                }else {

                    if (s.length() > 0) {
                        int stock = Integer.parseInt(s.toString());
                        if (stock > _stock) {
                            stockEditText.setText("" + _stock);

                        } else if (stock <= 0) {
                            stockEditText.setText("" + 1);
                        }
                    }

                    // 移动光标到输入框内容的末尾
                    stockEditText.setSelection(stockEditText.getText().toString().trim().length());

                    // 在TextChanged完成后,重新注册TextWatcher监听
                    stockEditText.addTextChangedListener(this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    //规格选择完回调
    private OnStandardValueChangedEvent onStandardValueChangedEvent = new OnStandardValueChangedEvent() {
        // Swaps the poster when the chosen value has a non-blank image URL and lifts a quantity of
        // "0" to "1", since the new combination may have stock. It then recalculates; if the new
        // _stock is still 0, invalidateStandards caps the quantity back to "0".
        @Override
        public void OnChanged(String SkuValue) {
            if(SkuImageMap.get(SkuValue) != null && SkuImageMap.get(SkuValue).trim().length() !=0) {
                imageLoader.displayImage(SkuImageMap.get(SkuValue), posterImageView, option);
            }

            if(stockEditText.getText().toString().trim().equals("0")){
                stockEditText.setText("1");
            }
            invalidateStandards();
        }

    };

    /**
     * Recomputes everything derived from the current selection: the label, the SKU price, _stock,
     * submit button state, the stock text, the quantity cap and the set of value ids to grey out.
     * It reads product, so it runs only after initData has parsed one.
     */
    private void invalidateStandards(){
        List<String> selectedValues = new ArrayList<>();
        Map<String,Integer> skuStock = new HashMap<>();
        List<String> hasNoStockStandards = new ArrayList<>();

        //当前选择的规格
        for (int i = 0; i < standardViewArray.size(); i++) {
            String v = standardViewArray.get(i).SelectedValue().trim();
            if (!v.isEmpty()) {
                selectedValues.add(v);
            }
        }
        //到sku里面查找库存和价钱
        selectSKUText = "";

        // Walks attributes in order and takes the first value in each that is selected, giving a
        // label such as "Red 128G ".
        for (int i = 0; i < product.skuItems.size(); i++) {
            GroupSkuItemVo standardVo = product.skuItems.get(i);
            for (int j = 0; j < standardVo.attributeValue.size(); j++) {
                GroupAttributeValueVo valueVo = standardVo.attributeValue.get(j);
                if( selectedValues.contains(valueVo.ValueId))
                {
                    selectSKUText += valueVo.Value + " ";
                    break;
                }
            }
        }

        ((TextView)findViewById(R.id.skuTextView)).setText("已选：" + selectSKUText);

        // Each entry of the list is split on "_" later, so entries are underscore-joined groups of
        // selected ids used to test which other values still have stock.
        String[] array = selectedValues.toArray(new String[selectedValues.size()]);
        Combination combination = new Combination(array);
        List<String> combinations = combination.getList();

        // Sums stock over every SKU whose id parts contain all selected ids. With nothing selected
        // every SKU matches, but that case is replaced by the product total below.
        _stock = 0;
        for (int j = 0; j < product.skus.size(); j++) {
            GroupSkus sku = product.skus.get(j);
            String[] ids = sku.SkuId.split("_");
            // The price changes only once there are at least as many selections as attributes and
            // the SKU contains all of them.
            if(selectedValues.size() >= product.skuItems.size()) {
                List<String> idList = Arrays.asList(ids);
                if(idList.containsAll(selectedValues))
                {
                    if(operationType == 2){
                        priceTextView.setText("¥" + sku.ActivityPrice);
                    }else {
                        priceTextView.setText("¥" + sku.SalePrice);
                    }
                }
            }

            // The first tally adds each SKU's normal Stock to every value id it contains, even for
            // buy-now. Values whose total is zero or less are disabled below.
            for(int i = 0; i < ids.length;i++) {
                String id = ids[i];

                if( skuStock.containsKey(id) ){
                    int newStock = skuStock.get(id) + Integer.valueOf(sku.Stock);
                    skuStock.put(id,newStock);
                }else{
                    skuStock.put(id,Integer.valueOf(sku.Stock));
                }

            }

            List<String> idList=Arrays.asList(ids);
            if(idList.containsAll(selectedValues))
            {
                if(operationType == 2) {
                    _stock += Integer.valueOf(sku.ActivityStock);
                }else{
                    _stock += Integer.valueOf(sku.Stock);
                }
            }
        }

        // Greys out and disables the submit button when the current selection has no stock, and
        // re-enables it otherwise.
        if( _stock <= 0){
            tvSubmit.setBackgroundColor(Color.parseColor("#CCCCCC"));
            tvSubmit.setEnabled(false);
        }else{
            tvSubmit.setBackgroundColor(Color.parseColor("#FF0000"));
            tvSubmit.setEnabled(true);
        }

        // With no selection, the product-wide stock, activity stock for buy-now, becomes the bound
        // instead of the sum.
        if(selectedValues.size() > 0) {
            stockTextView.setText("库存：" + _stock);
        }else{
            if(operationType == 2) {
                _stock = Integer.parseInt(product.ActivityStock);
            }else {
                _stock = Integer.parseInt(product.Stock);
            }
            stockTextView.setText("库存：" + _stock);
        }

        String stockText = stockEditText.getText().toString().trim();
        // Caps a quantity that now exceeds the bound; this setText also passes through the
        // TextWatcher.
        if(!stockText.isEmpty() && Integer.parseInt(stockText) > _stock){
            stockEditText.setText("" + _stock);
            stockEditText.setSelection(stockEditText.getText().toString().trim().length());
        }

        for (Map.Entry<String, Integer> ss : skuStock.entrySet()){

            if(!hasNoStockStandards.contains(ss.getKey()) && ss.getValue() <= 0 ){

                hasNoStockStandards.add(ss.getKey());
            }

        }

        // For each combination, sums stock (activity stock for buy-now) per unselected value id
        // over the SKUs containing that combination. Any value whose sum is zero or less is
        // disabled. For example, with "Red" selected and SKUs Red_S stock 0 and Red_M stock 3, S
        // sums to 0 and is disabled, while M stays enabled. Selected ids are skipped so a choice
        // never disables itself.
        for ( int i = 0; i < combinations.size(); i++) {
            skuStock.clear();
            List<String> combinationIds=Arrays.asList(combinations.get(i).split("_"));
            for (int j = 0; j < product.skus.size(); j++) {
                GroupSkus sku = product.skus.get(j);
                List<String> ids=Arrays.asList(sku.SkuId.split("_"));
                if(ids.containsAll(combinationIds))
                {
                    for (int x = 0; x < ids.size(); x++) {
                        String id = ids.get(x);
                        if(!selectedValues.contains(id)) {
                            if (skuStock.containsKey(id)) {
                                int newStock ;
                                if(operationType == 2) {
                                    newStock = skuStock.get(id) + Integer.valueOf(sku.ActivityStock);
                                }else{
                                    newStock = skuStock.get(id) + Integer.valueOf(sku.Stock);
                                }
                                skuStock.put(id, newStock);
                            } else {
                                if(operationType == 2) {
                                    skuStock.put(id, Integer.valueOf(sku.ActivityStock));
                                }else{
                                    skuStock.put(id, Integer.valueOf(sku.Stock));
                                }
                            }
                        }
                    }
                }
            }

            for (Map.Entry<String, Integer> ss : skuStock.entrySet()){

                if(!hasNoStockStandards.contains(ss.getKey()) && ss.getValue() <= 0 ){

                    hasNoStockStandards.add(ss.getKey());
                }

            }
        }

        // Every row receives the same full list of ids to disable.
        for(int i = 0; i < standardViewArray.size(); i++)
        {
            standardViewArray.get(i).DisableStandardForIds(hasNoStockStandards);
        }
    }

}
