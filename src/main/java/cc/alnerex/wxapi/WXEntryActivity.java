/*
 * Receives WeChat SDK callbacks. onCreate makes sure the app thread holds a registered API object,
 * then hands it the launching intent with this activity as handler, which leads to onReq or
 * onResp. onResp reports a share action on success and finishes the activity after every response.
 */
package cc.alnerex.wxapi;

import android.os.Bundle;

import cc.alnerex.R;
import cc.alnerex.ui.BaseBackendActivity;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WXEntryActivity extends BaseBackendActivity implements IWXAPIEventHandler {
	private static final Logger LOG = LoggerFactory.getLogger(WXEntryActivity.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The API object is created once and kept on the app thread so later launches reuse it;
		// this is skipped when there is no app thread.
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
		LOG.debug("wechat onReq " + req);
	}

	@Override
	public void onResp(BaseResp resp) {
		LOG.info("wechat onResp " + resp.errCode);
		// Only a successful response is reported: wechatShareType 1 (timeline, set by ShareHelper) reports 10006, and any other value
		// reports 10008.
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			reportShareAction(getAppThread().wechatShareType == 1 ? 10006 : 10008);
			// Cleared so that a later success without a new share type reports 10008.
			getAppThread().wechatShareType = 0;
		}
		finish();
	}
}
