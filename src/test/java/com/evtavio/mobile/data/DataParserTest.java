/*
 * Feeds hand-written JSON answers to the static DataParser methods and checks the entities they
 * build. It covers product detail with nested standards, SKUs and coupons, recursive categories,
 * and paged orders flattened into one entry per item line. It also covers yes/no operation results
 * and server error codes that become HiDataException. The JSON uses single quotes, so the tests
 * depend on the parser accepting that form. Nested parts such as coupons and subcategories come
 * back as raw text, and a second parser call turns that text into entities; a null text gives an
 * empty list.
 */
package com.evtavio.mobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.evtavio.mobile.entities.CategoryVo;
import com.evtavio.mobile.entities.CouponVo;
import com.evtavio.mobile.entities.ListResultVo;
import com.evtavio.mobile.entities.OperationResultVo;
import com.evtavio.mobile.entities.OrderVo;
import com.evtavio.mobile.entities.ProductDetailVo;
import com.evtavio.mobile.exceptions.HiDataException;

@RunWith(RobolectricTestRunner.class)
public class DataParserTest {

	@Test
	public void productDetailFillsNestedEntitiesAndKeepsCouponText() throws Exception {
		// Stock is given as a string and Freight as a number; the assertion below expects Freight
		// to read back as 10.0 and the SKU stock, a number here, as the int 3.
		String json = "{'Result':{'Name':'T恤','Price':'59.00','Stock':'8','Freight':10,'IsFavorite':true,'Images':['a.jpg'],"
				+ "'Standards':[{'Name':'颜色','Values':[{'Id':'11','Name':'红','hasImage':true,'ImageUrl':'r.jpg'}]}],"
				+ "'SKUs':[{'Id':'1_11_21','SalePrice':'59.00','Stock':3}],'CouponContent':[{'Id':7,'Price':5,'Time':'长期','Condition':'满50可用'}],"
				+ "'RecommendedProducts':[{'Id':'2','Picture':'/s/thumbs180/180_b.jpg'}]}}";
		ProductDetailVo p = DataParser.getProductDetail(json);
		assertEquals("T恤|59.00|8|10.0|true|a.jpg", p.Name + "|" + p.Price + "|" + p.Stock + "|" + p.Freight + "|" + p.IsFavorite + "|" + p.Images.get(0));
		// hasImage comes from the input, while hasStock is never given and stays false;
		// GetSkuImages yields the value that has an image URL.
		assertEquals("红 r.jpg true false", p.Standards.get(0).Values.get(0).Name + " " + p.GetSkuImages().get(0).ImageUrl
				+ " " + p.Standards.get(0).Values.get(0).hasImage + " " + p.Standards.get(0).Values.get(0).hasStock);
		assertEquals(3, p.SKUs.get(0).Stock);
		// ActivityUrl is absent from the input and is expected as an empty string, not null.
		assertEquals("", p.ActivityUrl);
		// Worked example: the recommended picture /s/thumbs180/180_b.jpg is expected to come back
		// from getNormalPicture as /s/thumbs410/410_b.jpg.
		assertEquals("/s/thumbs410/410_b.jpg", DataParser.getProductRecommendeds(json).get(0).getNormalPicture());

		// CouponContent keeps the coupon array as text, and getProductCoupons parses it; a null
		// argument gives an empty list.
		List<CouponVo> coupons = DataParser.getProductCoupons(p.CouponContent);
		assertEquals(7, coupons.get(0).Id);
		assertEquals(5.0, coupons.get(0).Price, 0);
		assertEquals(0, DataParser.getProductCoupons(null).size());
	}

	@Test
	public void categoryChildrenAreReparsedFromTheirText() throws Exception {
		List<CategoryVo> top = DataParser.getCategories("{'Result':[{'Cid':'1','Name':'服装','HasChildren':true,"
				+ "'subCategories':[{'Cid':'11','Name':'男装','HasChildren':true,'subCategories':[{'Cid':'111','Name':'衬衫'}]}]}]}");
		// subCategories is held as text at each level, so every level needs its own
		// getSubCategories call.
		List<CategoryVo> children = DataParser.getSubCategories(top.get(0).subCategories);
		assertEquals("男装", children.get(0).Name);
		assertEquals("衬衫", DataParser.getSubCategories(children.get(0).subCategories).get(0).Name);
		assertEquals(0, DataParser.getSubCategories(null).size());
	}

	@Test
	public void ordersAreFlattenedPerLineAndCountedPerOrder() throws Exception {
		ListResultVo<OrderVo> r = DataParser.getOrderList("{'Result':{'TotalCount':5,'Data':["
				+ "{'OrderId':'A','Amount':30.5,'Quantity':3,'CanCloseOrder':true,'Items':[{'ProductName':'x','ProductAmount':1},{'ProductName':'y','ProductAmount':2}]},"
				+ "{'OrderId':'B','Amount':9,'Quantity':1,'Items':[{'ProductName':'z','ProductAmount':1}]}]}}");
		// TotalCount is the server's total; CurrentCount counts the orders in this page (2); Data
		// holds one entry per item line (2 + 1 = 3).
		assertEquals(5, r.TotalCount);
		assertEquals(2, r.CurrentCount);
		assertEquals(3, r.Data.size());
		OrderVo a1 = r.Data.get(0), a2 = r.Data.get(1), b = r.Data.get(2);
		// The first line of an order carries the header and its last line carries the footer, so
		// the one-line order B has both.
		assertTrue(a1.HasHeader && !a1.HasFooter && !a2.HasHeader && a2.HasFooter && b.HasHeader && b.HasFooter);
		// Order-level fields such as OrderId, CanCloseOrder and Amount are copied onto every line,
		// shown here on A's second line.
		assertEquals("A y 2 true", a2.OrderId + " " + a2.ProductName + " " + a2.ProductAmount + " " + a2.CanCloseOrder);
		assertEquals(Double.valueOf(30.5), a2.Amount);

		// CurrentCount counts the one product on this page, even though TotalCount is 11.
		assertEquals(1, DataParser.getProducts("{'Result':{'TotalCount':11,'Data':[{'Id':'1'}]}}").CurrentCount);
	}

	@Test
	public void operationResults() throws Exception {
		// Status arrives as the string 'true' and is read as a boolean.
		assertTrue(DataParser.getOperationResult("{'Result':{'Status':'true'},'Msg':'ok'}"));
		// getProductFavorite answers from IsFavorite, not from Status: Status is true but
		// IsFavorite is false, so the result is false.
		assertFalse(DataParser.getProductFavorite("{'Result':{'Status':'true','IsFavorite':false}}"));
		// Error code 101 with a false Status is expected to come back as a result carrying Msg as
		// Message, not as an exception.
		OperationResultVo r = DataParser.getOperationResultVo("{'Result':{'Status':'false'},'ErrorCode':101,'Msg':'验证码错误'}");
		assertEquals("false 验证码错误", r.Success + " " + r.Message);
		assertTrue(DataParser.getOperationResultVo("{'Result':{'Status':'true'},'Msg':'已发送'}").Success);
	}

	@Test
	public void serverErrorsBecomeHiDataException() {
		// Codes 100, 104 and 107 are expected to raise HiDataException with the server's Msg; text
		// that is not JSON raises one with code -100.
		String[] answers = { "{'Result':{'Status':'false'},'ErrorCode':100,'Msg':'商品已删除'}",
				"{'Result':{'Status':'false'},'ErrorCode':104,'Msg':'未绑定'}",
				"{'Result':{'Status':'false'},'ErrorCode':107,'Msg':'登录已过期'}", "<html>" };
		String seen = "";
		for (String a : answers) {
			try {
				DataParser.getCertProducts(a);
				// Reached only when no exception was thrown; the answer text names the case that
				// failed.
				fail(a);
			} catch (HiDataException e) {
				seen += e.ErrorCode + ":" + e.Message + " ";
			}
		}
		assertEquals("100:商品已删除 104:未绑定 107:登录已过期 -100:数据格式错误 ", seen);
	}
}
