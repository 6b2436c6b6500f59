/*
 * Reports a pending purchase to the server. The constructor saves the purchase. execute writes the
 * product id, the purchase's state, code, time, ids and token, then the extra token and the gift
 * user id. finish exposes the same purchase as the response. On completion the pending purchase is
 * cleared only when the result code is 100, and the billing info is told to update whatever the
 * result.
 */
package at.meldalin.quatscha.requests;

import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.billing.PendingPurchase;
import at.meldalin.quatscha.net.ResponseListener;

import java.io.IOException;

import at.meldalin.netio.common.MessageCodec;

public class BillingPurchaseRequest extends BaseRequest<PendingPurchase> {

	private PendingPurchase purchase;
	private int productId;
	private String token;
	
	public BillingPurchaseRequest(int productId, PendingPurchase purchase, String token, ResponseListener listener, Object tag)
	{
		super(listener, tag);
		this.retryable = true;
		this.state = 0x3B01;		
		this.response = null;
		this.productId = productId;
		this.purchase = purchase;
		this.token = token;
		purchase.save();
	}

	@Override
	public void execute(MessageCodec codec) throws IOException
	{
		super.execute(codec);
		codec.writeInt(this.productId);
		codec.writeInt(this.purchase.purchaseState);
		codec.writeInt(this.purchase.responseCode);
		codec.writeLong(this.purchase.purchaseTime);
		codec.writeUtf8String(this.purchase.productId);
		codec.writeUtf8String(this.purchase.orderId);
		codec.writeUtf8String(this.purchase.purchaseToken);
		codec.writeUtf8String(this.token);
		codec.writeInt(this.purchase.giftBillingUserId);
	}
	
	@Override
	public void finish(MessageCodec codec) throws IOException
	{
		super.finish(codec);

		// The response is the purchase object passed in, not data read from the codec.
		this.response = this.purchase;
	}

	@Override
	public void complete()
	{
		super.complete();
		if (this.result == 100)
		{
			PendingPurchase.clear();
		}
		
		BillingInfo.postUpdate();
	}
}
