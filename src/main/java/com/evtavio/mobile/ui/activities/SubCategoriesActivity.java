/*
 * Shows one level of a category tree as two lists. The left list holds categories parsed from the
 * data string passed in the launching Intent. The right list holds the children of whichever left
 * row is checked, headed by an extra "all" row. initViews reads the name and data extras, fills
 * the left list and checks row 0; initData then reads the id extra and fills the right list, so it
 * relies on initViews having created both lists and adapters first. Tapping a right row opens
 * another instance of this activity one level deeper when that child has children, or product
 * search for its Cid otherwise.
 */
package com.evtavio.mobile.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.CategoryVo;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenu;
import com.evtavio.ysc.i5cc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类列表
 */
public class SubCategoriesActivity extends BaseActivityWithMenu {

    /**
     * 分类编号
     */
    public static final String INTENT_PARAM_CATEGORY_ID = "cid";

    /**
     * 分类名称
     */
    public static final String INTENT_PARAM_CATEGORY_NAME = "name";

    /**
     * 分类数据
     */
    public static final String INTENT_PARAM_CATEGORY_DATA = "datas";

    /**
     * 父分类列表
     */
    private List<CategoryVo> parentCategories;

    /**
     * 子分类列表
     */
    private List<CategoryVo> childCategories;

    /**
     * 父分类列表
     */
    private ListView parentListView;
    /**
     * 子分类列表
     */
    private ListView childListView;

    /**
     * 父分类数据
     */
    private ParentListViewAdapter parentAdapter;

    /**
     * 子分类数据
     */
    private ChildListViewAdapter childAdapter;

    /**
     * Category id received under INTENT_PARAM_CATEGORY_ID, stored here by initData.
     */
    private String strCid;

    /**
     * Opens product search for a child row; the clicked view's tag must hold that row's Integer
     * position in childCategories, and the cast fails if the tag is missing or of another type.
     */
    View.OnClickListener cateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (int) v.getTag();
            CategoryVo cate = childCategories.get(pos);

            Intent intent = new Intent(SubCategoriesActivity.this, SearchProductActivity.class);
            intent.putExtra("search_category", cate.Cid);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sub_categories);
    }

    /**
     * Handles the back and menu buttons registered in initViews; back closes only this level and
     * returns to whatever launched it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.imgMore:
                showMenu(v);
                break;
            default:
                break;
        }
    }

    @Override
    protected void initViews() {
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgMore).setOnClickListener(this);

        TextView titleTextView = (TextView) findViewById(R.id.tvTitle);

        String cateName = this.getIntent().getStringExtra(INTENT_PARAM_CATEGORY_NAME);

        titleTextView.setText(cateName);

        // Both lists are recreated here, and the adapters read them directly, so they must exist
        // before either adapter is attached.
        parentCategories = new ArrayList();
        childCategories = new ArrayList();

        // If the data extra is missing or cannot be parsed, the message is toasted and the left
        // list stays empty; the right list then holds only the "all" row.
        try {
            String strCategories = this.getIntent().getStringExtra(INTENT_PARAM_CATEGORY_DATA);
            parentCategories.addAll(DataParser.getSubCategories(strCategories));

        } catch (Exception e) {
            showToast(e.getMessage());
            e.printStackTrace();
        }

        parentListView = (ListView) findViewById(R.id.parentCategoryListView);
        parentAdapter = new ParentListViewAdapter();
        parentListView.setAdapter(parentAdapter);
        parentListView.setSelected(true);

        parentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows with a non-negative id are handled; the adapter gives each row its
                // position as id.
                if (id >= 0) {
                    parentListView.setItemChecked(position, true);
                    parentListView.setSelection(position);
                    // Must run after setItemChecked, because initChildCategories reads the checked
                    // position to choose the parent.
                    initChildCategories();
                }
            }
        });

        //默认选择第一行
        parentListView.setItemChecked(0, true);
        // The right list does not exist yet at this point; its first fill happens in initData,
        // which picks up this checked row 0.
        parentListView.setSelection(0);

        childListView = (ListView) findViewById(R.id.childCategoryListView);
        childAdapter = new ChildListViewAdapter();
        childListView.setAdapter(childAdapter);

        childListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (id >= 0) {

                    // Using id as an index works because ChildListViewAdapter.getItemId returns
                    // the position; index 0 is the inserted "all" row, whose HasChildren is false,
                    // so it always goes to search with the parent's Cid.
                    CategoryVo cate = childCategories.get((int) id);
                    if (cate.HasChildren) {
                        Intent intent = new Intent(SubCategoriesActivity.this, SubCategoriesActivity.class);
                        intent.putExtra(INTENT_PARAM_CATEGORY_ID, cate.Cid);
                        intent.putExtra(INTENT_PARAM_CATEGORY_NAME, cate.Name);
                        // The child's nested data is handed on as is and parsed by the new
                        // instance in its initViews, so each deeper level is a new activity on the
                        // back stack.
                        intent.putExtra(INTENT_PARAM_CATEGORY_DATA, cate.subCategories);

                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(SubCategoriesActivity.this, SearchProductActivity.class);
                        intent.putExtra("search_category", cate.Cid);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    protected void initData() {
        // Must run after initViews, because initChildCategories clears childCategories and reads
        // parentListView.
        strCid = this.getIntent().getStringExtra(INTENT_PARAM_CATEGORY_ID);
        initChildCategories();
    }

    /**
     * Rebuilds the right list from the checked left row. Example: if row 2 of three is checked and
     * its subCategories parse to four children, those four are loaded, then an "all" row carrying
     * row 2's Cid is put at index 0, giving five rows.
     */
    private void initChildCategories() {
        childCategories.clear();

        CategoryVo itemCategoryVo = new CategoryVo();
        //根据父级分类填充第二级分分类数据数据
        if (parentCategories.size() > 0) {
            //根据左侧选择的ID设置所属的父级分类编号到childCategoryVo.Cid中
            int pos = parentListView.getCheckedItemPosition();
            if (-1 == pos)
                pos = 0;//如果未选择ID，默认选择第一条
            try {
                // If parsing fails, a toast is shown and the list stays empty apart from the "all"
                // row added below.
                childCategories.addAll(DataParser.getSubCategories(parentCategories.get(pos).subCategories));
            } catch (Exception e) {
                Toast.makeText(mContext, R.string.data_parser_error, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
            // With no parent categories this is skipped, so the "all" row keeps the Cid of a
            // freshly constructed CategoryVo.
            itemCategoryVo.Cid = parentCategories.get(pos).Cid;
        }

        //插入一条[全部]的商品分类数据，用于同级分类全部商品搜索
        itemCategoryVo.Name = getResources().getString(R.string.data_all);
        itemCategoryVo.HasChildren = false;
        // Inserted at index 0 after the children are added, so it always heads the list.
        childCategories.add(0, itemCategoryVo);

        // The adapter reads childCategories directly, so this call is how the list learns its
        // contents changed.
        childAdapter.notifyDataSetChanged();
    }

    /**
     * 父分类列表数据适配器
     */
    class ParentListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return parentCategories.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null; callers in this class index parentCategories themselves instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row id equals the position, which the click listeners rely on.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and only their title text is rewritten.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.ly_sub_category_list_item, null);
            }

            CategoryVo cate = parentCategories.get(position);
            if (cate != null) {
                TextView titleTextView = (TextView) convertView.findViewById(R.id.tvTitle);
                titleTextView.setText(cate.Name);
            }
            return convertView;
        }
    }

    /**
     * 子分类数据列表数据适配器
     */
    class ChildListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return childCategories.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.ly_sub_category_child_list_item, null);
            }

            CategoryVo cate = childCategories.get(position);
            if (cate != null) {
                TextView titleTextView = (TextView) convertView.findViewById(R.id.tvTitle);
                titleTextView.setText(cate.Name);
            }
            return convertView;
        }

    }
}
