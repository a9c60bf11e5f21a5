package com.evtavio.mobile.entities;

public class OrderVo {

	public String OrderId;// 订单Id

	public String ProductName;// 商品名称

	/**
	 * The boxed Double and Integer fields are null until set, so unboxing them can throw.
	 */
	public Double ProductPrice;// 商品价格

	public Double Amount;// 订单金额

	public Integer Quantity;// 商品数量

	public Integer ProductAmount;// 商品总计数量

	public String ProductImage;// 商品图片

	public Integer Status;// 订单状态值

	public String ProductId;// 商品Id

	public String StatusText;// 订单状态文本

	public String ProductSkuText;// 商品SKU规格文本

	public String productStatueText;//商品状态文本明细

	public boolean CanShowOrderTakeCode;// 支持显示订单提货码

	public boolean CanShowLogistics;// 是否可查看物流信息

	public boolean CanCloseOrder;// 是否可关闭订单

	public boolean CanFinishOrder;// 是否可完成订单

	public boolean CanRefundOrder; // 是否可退款订单

	public boolean CanReturnOrder; // 是否可退货订单

	public boolean CanPreviewOrder;// 是否可预览订单

	public boolean IsShowCreview;// 是否评论

	/**
	 * The header and footer flags start false and are never read from the order data in this
	 * class.
	 */
	public boolean HasHeader = false;

	public boolean HasFooter = false;
}
