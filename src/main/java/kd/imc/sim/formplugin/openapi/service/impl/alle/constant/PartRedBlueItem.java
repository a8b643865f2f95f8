/*
 * Holds the result of matching one red-reversal item to one blue invoice item during a partial
 * reversal. It is a plain mutable holder with getters and setters and no validation. Until a
 * setter runs, each object field is null and index is 0, so code that reads the BigDecimal fields
 * must set them first.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle.constant;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 部分红冲 匹配蓝票后的每项信息
 */
public class PartRedBlueItem {

	private int index; // 明细的index

	private DynamicObject blueItem; // 蓝票明细

	private BigDecimal redAmount; // 每项明细的红票金额

	private BigDecimal blueItemNum; // 明细的数量

	/**
	 * Holds whatever remaining amount the caller assigns. Nothing in this class checks it against
	 * redAmount.
	 */
	private BigDecimal itemRemainAmount;

	/**
	 * Holds a unit price that is set separately from blueItem, so it can differ from the value
	 * stored on the item itself.
	 */
	private BigDecimal blueItemUnitPrice;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public DynamicObject getBlueItem() {
		return blueItem;
	}

	public void setBlueItem(DynamicObject blueItem) {
		this.blueItem = blueItem;
	}

	public BigDecimal getRedAmount() {
		return redAmount;
	}

	public void setRedAmount(BigDecimal redAmount) {
		this.redAmount = redAmount;
	}

	public BigDecimal getItemRemainAmount() {
		return itemRemainAmount;
	}

	public void setItemRemainAmount(BigDecimal itemRemainAmount) {
		this.itemRemainAmount = itemRemainAmount;
	}

	public BigDecimal getBlueItemUnitPrice() {
		return blueItemUnitPrice;
	}

	public void setBlueItemUnitPrice(BigDecimal blueItemUnitPrice) {
		this.blueItemUnitPrice = blueItemUnitPrice;
	}

	public BigDecimal getBlueItemNum() {
		return blueItemNum;
	}

	public void setBlueItemNum(BigDecimal blueItemNum) {
		this.blueItemNum = blueItemNum;
	}

}
