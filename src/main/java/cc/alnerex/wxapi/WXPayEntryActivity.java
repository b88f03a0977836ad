/*
 * Receives WeChat SDK callbacks for payment. onCreate sets up the shared API object in the same
 * way as the share entry activity and hands it the launching intent. For a pay response, onResp
 * shows a toast on ERR_COMM and flags a pending payment. On code 0 it also stores the prepay id as
 * the order id. The activity finishes after any response.
 */
package cc.alnerex.wxapi;

import android.os.Bundle;

import cc.alnerex.R;
import cc.alnerex.ui.BaseBackendActivity;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WXPayEntryActivity extends BaseBackendActivity implements IWXAPIEventHandler {
	private static final Logger LOG = LoggerFactory.getLogger(WXPayEntryActivity.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getAppThread() != null && getAppThread().wxApi == null) {
			String appId = getString(R.string.wechat_app_id);
			getAppThread().wxApi = WXAPIFactory.createWXAPI(this, appId, true); 
			getAppThread().wxApi.registerApp(appId);
		}
		if (getAppThread() != null && getAppThread().wxApi != null) {
			getAppThread().wxApi.handleIntent(getIntent(), this);
		}
	}

	@Override
	protected int getEventTypeId() {
		return 0;
	}
	
	@Override
	public void onReq(BaseReq req) {
		LOG.debug("weChat onReq " + req + " " + req.getType());
	}

	@Override
	public void onResp(BaseResp resp) {
		LOG.info("weChat onResp " + resp.getType() + " " + resp.errCode);
		// 5: pay response
		if (resp.getType() == 5) {
			PayResp wxResp = (PayResp)resp;
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_COMM:
				showLongToast("pay error " + resp.errStr);
				break;
			default:
				break;
			}
			// Set for every pay response, failed or not, so the flag alone does not mean the
			// payment succeeded.
			getAppThread().wxPayPending = true;
			if (resp.errCode == 0) {
				getAppThread().wxOrderId = wxResp.prepayId;
			}
		}
		finish();
	}
}
