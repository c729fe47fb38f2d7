/*
 * Starts a payment through SFOnlineHelper.pay for the item in the inherited mPuchaseInfo and
 * reports the outcome to the SdkResult given to doPurchase. The listener keeps the order number
 * the SDK announces and returns it with the item id on success; on failure it passes on the SDK's
 * result string.
 */
package com.quavovel.sdk;

import android.app.Activity;

import com.braratro.thirdparty.common.SdkFactory;
import com.braratro.thirdparty.common.SdkResult;
import com.braratro.thirdparty.purchase.AbsPurchase;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlinePayResultListener;

public class Purchase_QuavovelSdk extends AbsPurchase{

    Activity Purchase_QuavovelSdk_activity;

	public Purchase_QuavovelSdk(Activity activity) {
		super(activity);
        Purchase_QuavovelSdk_activity= activity;
	}
	
	@Override
	public SdkFactory.SdkType getType() {
		return SdkFactory.SdkType.QuavovelSdk;
	}	

	@Override
	protected void doPurchase(final SdkResult sdkResult) {

        // The price is multiplied by 100 before the pay call, so a price of 6 is sent as 600.
        int price_i=mPuchaseInfo.price*100;

        // Description and id joined by a dash, e.g. desc "Gem" and id "dota_pay_060" give
        // "Gem-dota_pay_060".
        String itemname= mPuchaseInfo.desc + "-" + mPuchaseInfo.id;

        SFOnlineHelper.pay(Purchase_QuavovelSdk_activity,price_i,"钻石",1,itemname, "http://pay.example/api/chargeserver/quavovel", new SFOnlinePayResultListener() {
            // Stays null unless onOderNo runs before onSuccess, and then the success reply has no
            // order id.
            private String orderNo;
            // Read when the listener is built, so a later change to mPuchaseInfo does not change
            // the id reported in onSuccess.
            private final String itemId = mPuchaseInfo.id;

            @Override
            public void onSuccess(String result) {
                SdkResult.SdkSuccessResultInfo info = new SdkResult.SdkSuccessResultInfo();
                info.itemId = itemId;
                info.orderId = orderNo;
                sdkResult.resultSuccess(info);
            }

            @Override
            public void onFailed(String result) {
                SdkResult.SdkFailResultInfo info = new SdkResult.SdkFailResultInfo();
                info.result = SdkResult.Result.FAILED;
                info.orginResult = result;
                sdkResult.resultFail(info);
            }

            @Override
            public void onOderNo(String result) {
                orderNo = result;
            }
        });
	}
	
}
