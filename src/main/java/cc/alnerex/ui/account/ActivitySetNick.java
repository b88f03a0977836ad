/*
 * Asks for a nickname on the way to the contact-permission screen. The field is prefilled from the
 * "nick" extra unless that value is blank or PhoneUtils treats it as a phone number, and Next is
 * styled and clickable only while the text is non-blank. Next saves the trimmed text to
 * AccountStore and passes it on, while Skip moves on without saving.
 */
package cc.alnerex.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cc.alnerex.R;
import cc.alnerex.provider.AccountStore;
import cc.alnerex.ui.BaseActivity;
import cc.alnerex.util.PhoneUtils;

public class ActivitySetNick extends BaseActivity {
	/**
	 * Only onClickNext assigns this; onTriggered reads the extra into a local of the same name, so
	 * Skip passes on whatever onClickNext last set, or null.
	 */
	String nick;

	@Override
	protected int getEventTypeId() {
		return 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_nick);
		onTriggered();
	}
	
	private void onTriggered() {
		Intent intent = getIntent();
		String nick = intent.getStringExtra("nick");
		EditText nickText = (EditText) findViewById(R.id.set_nick);
		nickText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Button nextButton = (Button) findViewById(R.id.button_next);
				nextButton.setClickable(!PhoneUtils.isBlank(s.toString()));
				int rId = PhoneUtils.isBlank(s.toString()) ? R.drawable.rounded_bg_1_5dp_grey_d
						: R.drawable.new_theme_account_button_bg;
				nextButton.setBackgroundResource(rId);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void afterTextChanged(Editable s) { }
		});
		// Setting the text fires the watcher above, so a prefilled nick also enables Next; the
		// cursor is then moved to the end.
		if (!PhoneUtils.isBlank(nick) && !PhoneUtils.isPhoneNumber(nick)) {
			nickText.setText(nick);
			nickText.setSelection(nickText.length());
		}
	}
	
	private void goToContactPermission() {
		Intent intent = new Intent(this, ActivityContactPermission.class);
		intent.putExtra("nick", nick);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_close_enter);
	}

	public void onClickNext(View view) {
		String nickText = ((EditText) findViewById(R.id.set_nick)).getText().toString();
		// Blank or whitespace-only input saves nothing but still moves on.
		if (!PhoneUtils.isBlank(nickText.trim())) {
			AccountStore.setNickname(nickText.trim());
			// The field keeps the untrimmed text, so " Ann " is stored as "Ann" but passed on as "
			// Ann ".
			nick = nickText;
		}
		goToContactPermission();
	}

	public void onClickBack(View v) {
		closeIME(findViewById(R.id.set_nick));
		super.onBackPressed();
	}
	
	public void onClickSkip(View view) {
		goToContactPermission();
	}
}
