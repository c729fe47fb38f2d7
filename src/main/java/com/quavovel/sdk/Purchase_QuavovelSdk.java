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
		return null;
	}	

	@Override
	protected void doPurchase(SdkResult sdkResult) {

        // For example, a price of 6 is passed to pay as 600.
        int price_i=mPuchaseInfo.price*100;

        // For example, desc "60钻石" and id "dota_pay_060" give "60钻石-dota_pay_060".
        String itemname= mPuchaseInfo.desc + "-" + mPuchaseInfo.id;

        SFOnlineHelper.pay(Purchase_QuavovelSdk_activity,price_i,"钻石",1,itemname, "http://pay.example/api/chargeserver/quavovel", new SFOnlinePayResultListener() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFailed(String result) {
            }

            @Override
            public void onOderNo(String result) {
            }
        });
	}
	
}
