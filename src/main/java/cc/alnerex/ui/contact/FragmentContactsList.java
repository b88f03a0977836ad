/*
 * Lists device contacts so the user can pick some to add next to the host activity's existing
 * members, searching either by free text or by digits typed on an in-app keypad. Each edit of the
 * search field goes through applyQuery, which parses phone-like input into parsedNumber, stores
 * searchQuery and restarts loader 1. onCreateLoader turns both into an SQL selection, and
 * onContactsLoaded refreshes the list, the single-number preview and, for numbers with no match, a
 * delayed lookup. Picks collect in pendingContacts, shown in a horizontal dock, and are reported
 * to the host through OnContactsInteractionListener.
 */
package cc.alnerex.ui.contact;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.alnerex.R;
import cc.alnerex.core.Constants;
import cc.alnerex.avatar.ContactIconLoader;
import cc.alnerex.core.model2.Follower;
import cc.alnerex.core.model2.User;
import cc.alnerex.emergency.EmergencyNumbers;
import cc.alnerex.event.AnalyticsBridge;
import cc.alnerex.provider.ContactProvider;
import cc.alnerex.provider.ContactStore;
import cc.alnerex.ui.BaseActivity;
import cc.alnerex.ui.BaseBackendActivity;
import cc.alnerex.ui.ContactIcon;
import cc.alnerex.ui.EditTextWithCursorWatcher;
import cc.alnerex.ui.PhoneNumberTextWatcher;
import cc.alnerex.ui.cc.AutoResizeTextView;
import cc.alnerex.ui.cc.KeypadUI;
import cc.alnerex.ui.cc.indexer.AlphabetScroller;
import cc.alnerex.ui.cc.indexer.PinnedHeaderListView;
import cc.alnerex.ui.home.widgets.ItemSpacingDecoration;
import cc.alnerex.util.AvatarUtils;
import cc.alnerex.util.DensityUtil;
import cc.alnerex.util.PhoneUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object that is cast to
 * Cursor. The same instance is also the list's item-click listener and the keypad's number
 * listener.
 */
public class FragmentContactsList extends ListFragment implements LoaderManager.LoaderCallbacks,
		AdapterView.OnItemClickListener, KeypadUI.NumberListener {
	private static final Logger logger = LoggerFactory.getLogger(FragmentContactsList.class);

	/**
	 * Host activity, cast in onAttach. Selections, call requests, done clicks and delayed number
	 * lookups are all reported through it.
	 */
	private OnContactsInteractionListener interactionListener;
	/**
	 * Built in onCreate with a loading image and a cache on the activity's fragment manager, then
	 * handed to the list adapter.
	 */
	private ContactIconLoader iconLoader;
	/**
	 * Receives each cursor from loader 1 together with the current searchQuery, and drives the
	 * alphabet indexer bound in onActivityCreated.
	 */
	private ContactListAdapter contactsAdapter;
	/**
	 * Backs the horizontal dock of pendingContacts; updateDockVisibility notifies it after every
	 * change to that list.
	 */
	private SelectedContactsAdapter selectedAdapter;
	private RecyclerView recyclerView;
	/**
	 * Contacts picked on this screen. It is created in initViews, so it is null until the view
	 * exists. Removal relies on Follower equality, which is how a second tap on the same contact
	 * undoes the pick.
	 */
	ArrayList<Follower> pendingContacts;
	/**
	 * National digits of the session's own number. Every selection appends them as a NOT LIKE
	 * suffix so the own number never lists. The field stays null when that number fails to parse.
	 */
	private String selfNationalNumber;
	/**
	 * Region from AvatarUtils.getAccountNames()[0]; used to parse queries and to pick the geocoder
	 * language.
	 */
	private String defaultRegion;
	/**
	 * Second account name with '+' removed; shown after '+' in the country code label.
	 */
	private String callingCode;
	/**
	 * From AvatarUtils.getFormattedNumber(defaultRegion); placed before the country code to build
	 * form3 in onCreateLoader.
	 */
	private String trunkPrefix;
	/**
	 * Display name of defaultRegion in the default locale, shown in the country label.
	 */
	private String countryName;
	/**
	 * Region used for the country label, for the NDD prefix lookup and for rows without their own
	 * ISO. It starts as defaultRegion and is replaced by setCountryInfo.
	 */
	String countryIso;
	/**
	 * Geocoder description of the parsed number. formatDisplayNumber resets it, and it is shown
	 * under an unregistered number in the preview.
	 */
	String formattedNumber;
	/**
	 * Last parsed phone query. A cleared number has country code and national number 0, which
	 * onCreateLoader and the preview treat as unparsed.
	 */
	private Phonenumber.PhoneNumber parsedNumber = new Phonenumber.PhoneNumber();

	// Null when no search text is entered
	private String searchQuery;
	/**
	 * Points at the text field or the digit field depending on searchMode. setSearchMode swaps it,
	 * and textWatcher has to follow it.
	 */
	protected EditTextWithCursorWatcher searchInput;
	/**
	 * The one watcher kept on searchInput. bindSearchWatcher removes it before creating a new one,
	 * so an edit never triggers two queries.
	 */
	TextWatcher textWatcher;
	/**
	 * Created lazily by scheduleQuery and shut down in onDestroy.
	 */
	private ScheduledExecutorService queryExecutor = null;
	/**
	 * Delayed QueryTask. Scheduling a new one cancels this, so only the last lookup within the
	 * delay runs.
	 */
	private ScheduledFuture<?> pendingQuery;
	/**
	 * Read by bindSearchWatcher and onCreateLoader. The switcher toggles between 1 and 2, and
	 * dismissing returns to 0.
	 */
	private int searchMode = 0; // search bar, 0: hint bar, 1: digit, 2: text
	/**
	 * Mirrors the keypad container's visibility; only setKeypadVisible changes it.
	 */
	boolean keypadVisible = false;

	/**
	 * Switches the search bar between the hint, digit and text layouts. The text is cleared first,
	 * while the old watcher is still attached, so applyQuery runs with an empty string and the
	 * list resets. The watcher is then detached, and setCountryInfo at the end attaches a fresh
	 * one to whichever field searchInput now points at. Digit mode hides the list until digits are
	 * typed and shows the keypad instead of the IME.
	 */
	private void setSearchMode(int newSearchMode, final View view) {
		searchInput.setText("");
		searchInput.removeTextChangedListener(textWatcher);
		final View search_text_container = view.findViewById(R.id.search_text_container);
		final View search_digit_container = view.findViewById(R.id.search_digit_container);
		final View search_switcher = view.findViewById(R.id.search_switcher);
		final View dock_border = view.findViewById(R.id.dock_border);
		final View search_shadow = view.findViewById(R.id.search_shadow);
		final View contacts_list = view.findViewById(R.id.contacts_list);

		if (newSearchMode == 1) {
			// digital
			search_text_container.setVisibility(View.GONE);
			search_digit_container.setVisibility(View.VISIBLE);
			dock_border.setVisibility(View.VISIBLE);
			search_shadow.setVisibility(View.GONE);
			contacts_list.setVisibility(View.GONE);

			((ImageView)search_switcher.findViewById(R.id.search_switcher_icon)).setImageResource(
					R.drawable.btn_search_blue);
			search_switcher.findViewById(R.id.search_switcher_text).setVisibility(View.GONE);

			// From here searchInput is the digit field, and it has no watcher until setCountryInfo
			// runs below.
			searchInput = (EditTextWithCursorWatcher) search_digit_container.findViewById(R.id.search_digit_view);

			((BaseActivity)getActivity()).closeIME(searchInput);
			setKeypadVisible(true);
			searchInput.requestFocus();
		} else {
			search_text_container.setVisibility(View.VISIBLE);
			search_digit_container.setVisibility(View.GONE);
			contacts_list.setVisibility(View.VISIBLE);

			((ImageView)search_switcher.findViewById(R.id.search_switcher_icon)).setImageResource(
					R.drawable.btn_meetuppage_digital);
			search_switcher.findViewById(R.id.search_switcher_text).setVisibility(View.VISIBLE);

			if (newSearchMode == 2) {
				// text
				search_text_container.findViewById(R.id.inactive_hint_container).setVisibility(View.GONE);
				search_text_container.findViewById(R.id.text_active_container).setVisibility(View.VISIBLE);
				dock_border.setVisibility(View.VISIBLE);
				search_shadow.setVisibility(View.VISIBLE);
				searchInput = (EditTextWithCursorWatcher) search_text_container.findViewById(R.id.search_text_view);

				// The keypad is hidden before the soft keyboard is shown so the two are not up
				// together. setKeypadVisible also refreshes the list and dock.
				setKeypadVisible(false);
				((BaseActivity)getActivity()).showKeyboard(searchInput);
			} else {
				// Hint
				search_text_container.findViewById(R.id.inactive_hint_container).setVisibility(View.VISIBLE);
				search_text_container.findViewById(R.id.text_active_container).setVisibility(View.GONE);
				dock_border.setVisibility(View.GONE);
				search_shadow.setVisibility(View.GONE);

				((BaseActivity)getActivity()).closeIME(searchInput);
				// Hidden only when shown, which avoids the extra list refresh that
				// setKeypadVisible always performs.
				if (keypadVisible)
					setKeypadVisible(false);
			}
		}
		// searchMode must be updated before setCountryInfo, because bindSearchWatcher picks the
		// watcher type from it.
		searchMode = newSearchMode;
		setCountryInfo(defaultRegion, callingCode, countryName);
	}

	/**
	 * Calls EditText.setShowSoftInputOnFocus through reflection. Any lookup or invocation failure
	 * is only printed, and the field keeps its default keyboard behaviour.
	 */
	private void setSoftInputShownOnFocus(EditText edit, boolean hasSoftInput) {
		try {
			Method method = EditText.class.getMethod(
					"setShowSoftInputOnFocus"
					, new Class[] { boolean.class } );
			method.setAccessible(true);
			method.invoke(edit, new Object[] { Boolean.valueOf(hasSoftInput) } );
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs three checks in order: the member is not the session's own number, it does not match an
	 * emergency pattern, and AvatarUtils.containsOtherUid is false for currentMembers. The first
	 * failing check shows its toast and returns false.
	 */
	private boolean canCallContact(Follower member, List<User> currentMembers) {
		if (PhoneUtils.equalsNullSafe(((BaseBackendActivity)getActivity()).getCallSession().getPhoneNumber(), member.getPhoneNumber())) {
			((BaseActivity)getActivity()).showLongToast(getString(R.string.can_not_make_call_to_yourself));
			return false;
		} else if (EmergencyNumbers.matchesNumberPattern(member.getPhoneNumber())) {
			((BaseActivity)getActivity()).showLongToast(getString(R.string.msg_outgoing_call_prohibited, member.getPhoneNumber()));
			return false;
		} else if (AvatarUtils.containsOtherUid(member, currentMembers)) {
			((BaseActivity)getActivity()).showLongToast(getString(R.string.assistant_single_user_tip));
			return false;
		}
		return true;
	}

	/**
	 * INVISIBLE rather than GONE keeps the indexer's space in the layout. The view is looked up in
	 * the activity, not in the fragment.
	 */
	private void setIndexerVisible(boolean visible) {
		final Activity ac = getActivity();
		AlphabetScroller alphabet = (AlphabetScroller) ac.findViewById(R.id.indexer_list);
		alphabet.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		alphabet.refresh();
	}

	/**
	 * Makes the typed text the active query. Empty text becomes null so that empty and null
	 * compare equal. An unchanged query returns without restarting the loader, so typing into an
	 * empty box and clearing it again costs no query. The result is always true.
	 */
	private boolean applyQuery(String query) {
		if (TextUtils.isEmpty(query)) query = null;

		if (searchQuery == null && query == null) return true;
		if (searchQuery != null && searchQuery.equals(query)) return true;

		// For blank or non-phone queries parsedNumber.clear() runs here. onCreateLoader then reads
		// parsedNumber.getCountryCode() and c() being 0 as "not parsed".
		if (PhoneUtils.isBlank(query) || !PhoneUtils.isPhoneNumber(query))
			parsedNumber.clear();
		// Phone-like input is stripped to phone characters and parsed against defaultRegion.
		// Parsing keeps the raw input, which the preview and onUserSelected later use as a map
		// key.
		if (!PhoneUtils.isBlank(query) && PhoneUtils.isPhoneNumber(query)) {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			String number = PhoneUtils.removeNonPhoneChars(query);
			try {
				parsedNumber = phoneUtil.parseAndKeepRawInput(number, defaultRegion);
			} catch (NumberParseException e) {
				parsedNumber.clear();
			}
			// Runs after parsedNumber is reassigned above, with the list as last loaded.
			formatDisplayNumber();
		}

		// searchQuery is stored before the restart because onCreateLoader reads it. Id 1 is the
		// only id that onContactsLoaded and onLoaderReset act on.
		searchQuery = query;
		getLoaderManager().restartLoader(1, null, this);
		return true;
	}
	/**
	 * Attaches the watcher for the current searchMode to searchInput, then rewrites any text
	 * already in it. In digit mode a PhoneNumberTextWatcher for iso formats the input, and the
	 * country code label is prefixed to the typed digits. In the other modes the raw text is the
	 * query.
	 */
	private void bindSearchWatcher(String iso) {
		// Bind EditText OnChangeListener after dialing code has been set
		searchInput.removeTextChangedListener(textWatcher);
		if (searchMode == 1) {
			final View contacts_list = getView().findViewById(R.id.contacts_list);
			textWatcher = new PhoneNumberTextWatcher(iso) {
				@Override
				public void onTextChanged(CharSequence sequence, int start, int before, int count) {
					super.onTextChanged(sequence, start, before, count);
					final TextView country_code = (TextView) FragmentContactsList.this.getActivity().findViewById(R.id.country_code);
					// The label holds "+" and the calling code, set by setCountryInfo, so typed
					// digits are searched as an international number. A blank field passes ""
					// instead, because the prefix alone is never blank.
					String query = country_code.getText().toString() + sequence.toString();
					query = PhoneUtils.removeNonPhoneChars(query);
					applyQuery(PhoneUtils.isBlank(sequence.toString()) ? "" : query);
					// Digit mode hides the list while the field is empty.
					contacts_list.setVisibility(PhoneUtils.isBlank(sequence.toString()) ? View.GONE : View.VISIBLE);
				}
			};
		} else {
			final View search_shadow = getActivity().findViewById(R.id.search_shadow);
			textWatcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence sequence, int start, int before, int count) {
					final String query = sequence.toString();
					applyQuery(PhoneUtils.isBlank(query) ? "" : query);
					// The shadow covers the list while the text is blank and is dropped once there
					// is a query.
					search_shadow.setVisibility(PhoneUtils.isBlank(query) ? View.VISIBLE : View.GONE);
				}
				@Override
				public void afterTextChanged(Editable editable) {}
			};
		}
		// Attached before the rewrite below, so clearing and setting the text there fire this
		// watcher and re-run applyQuery.
		searchInput.addTextChangedListener(textWatcher);

		// Reformat the existing text without non-phone characters and move the cursor
		// so that it stays behind the same digits.
		String beforeText = searchInput.getText().toString();
		if (!PhoneUtils.isBlank(beforeText)) {
			int selectionBar = searchInput.getCursorPosition();
			int i;
			// Walks the old text up to the cursor position, taking one off the
			// cursor for every separator. For "12-34" with the cursor at 4 (before '4'), the '-'
			// gives 3.
			for (i = 0; i < Math.min(selectionBar, beforeText.length()); ++i) {
				if (!PhoneNumberUtils.isNonSeparator(beforeText.charAt(i))) --selectionBar;
			}
			// Clearing fires the watcher with empty text; setText then fires it again with the
			// cleaned text.
			searchInput.getText().clear();
			searchInput.setText(PhoneUtils.removeNonPhoneChars(beforeText));
			beforeText = searchInput.getText().toString();
			// The second pass walks the cleaned text up to the adjusted cursor and moves the
			// cursor right by one for each separator it finds, so the cursor stays after the same
			// digits.
			for (i = 0; i <= Math.min(selectionBar, beforeText.length()-1); ++i) {
				if (!PhoneNumberUtils.isNonSeparator(beforeText.charAt(i))) ++selectionBar;
			}
			searchInput.setSelection(selectionBar);
		}
	}
	/**
	 * Notifies the dock adapter, then hides the dock when nothing is picked. It needs the views
	 * and pendingContacts from initViews.
	 */
	private void updateDockVisibility() {
		selectedAdapter.notifyDataSetChanged();

		if (pendingContacts.isEmpty())
			getView().findViewById(R.id.dock).setVisibility(View.GONE);
		else
			getView().findViewById(R.id.dock).setVisibility(View.VISIBLE);
	}

	/**
	 * Debounces the lookup for numbers with no match by 500 ms. The executor is built on the first
	 * call with one daemon thread named with a ContactQuery prefix, so it never keeps the process
	 * alive.
	 */
	private void scheduleQuery() {
		if (queryExecutor == null) {
			queryExecutor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
				final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
				@Override
				public Thread newThread(Runnable r) {
					final Thread ret = defaultFactory.newThread(r);
					ret.setName("ContactQuery::Timer-" + ret.getName());
					ret.setDaemon(true);
					return ret;
				}
			});
		}

		// Interrupts and drops the previous lookup, so several loads within the delay run
		// QueryTask only once.
		if (pendingQuery != null) pendingQuery.cancel(true);
		pendingQuery = queryExecutor.schedule(new QueryTask(), 500, TimeUnit.MILLISECONDS);
	}

	// Shows a description for an unregistered number while the contact list is empty
	private void formatDisplayNumber() {
		// Acts only when an adapter is set and holds no rows. formattedNumber is reset first, so
		// an invalid or unparsable number leaves no old description behind. A valid number is
		// rebuilt as "+", country code and national number, then geocoded.
		if (getListAdapter() != null && getListAdapter().isEmpty()) {
			formattedNumber = null;
			if (PhoneNumberUtil.getInstance().isValidNumber(parsedNumber)) {
				try {
					Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse("+" + parsedNumber.getCountryCode() + parsedNumber.getNationalNumber(), defaultRegion);
					// Simplified Chinese is used only when the device locale is zh_CN and
					// defaultRegion is CN. For example, zh_CN with region US gives English.
					Locale locale = PhoneUtils.equalsNullSafe(Locale.getDefault().toString(), "zh_CN")
							&& PhoneUtils.equalsNullSafe(defaultRegion, "CN") ? Locale.SIMPLIFIED_CHINESE : Locale.ENGLISH;
					formattedNumber = PhoneNumberOfflineGeocoder.getInstance().getDescriptionForNumber(number, locale, defaultRegion);
				} catch (NumberParseException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs after the 500 ms delay and, when the current query is still phone-like, asks the host
	 * to look it up through onContactsChanged.
	 */
	private class QueryTask implements Runnable {
		@Override
		public void run() {
			// Runs on the timer thread and hands over to the main thread. A fragment being removed
			// or detached stops the lookup here.
			final Activity activity = getActivity();
			if (activity == null) return;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isDetached() || isRemoving()) return;
					// A finished future is dropped so the field no longer points at it.
					if (pendingQuery != null && pendingQuery.isDone()) pendingQuery = null;

					// The query may have been cleared during the delay; in that case nothing is
					// requested.
					if (PhoneUtils.isBlank(searchQuery)) return;
					if (PhoneUtils.isPhoneNumber(searchQuery))
						interactionListener.onContactsChanged();
				}
			});
		}
	}

	/**
	 * Callback for the keypad, called when the user presses a key.
	 *
	 * @param keyCode key code of the pressed key
	 * @param str     label of the key
	 */
	@Override
	public void onKey(int keyCode, String str) {
		// Keys arriving after the view is destroyed are ignored.
		final View fragmentView = getView();
		if (fragmentView == null) return;

		// A long press on backspace arrives as KEYCODE_CLEAR and empties the field in one go. The
		// text watcher then resets the query.
		if (keyCode == KeyEvent.KEYCODE_CLEAR) { // long clear (backspace)
			searchInput.getText().clear();
			return;
		}

		// Other keys, meaning digits and KEYCODE_DEL from backspace taps, are replayed into the
		// field as key-down events. The field's own editing and the text watcher handle them from
		// there.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		searchInput.onKeyDown(keyCode, event);
	}

	/**
	 * Redraws the contact list and then the dock, so both reflect the current pendingContacts.
	 */
	public void refreshContacts() {
		contactsAdapter.notifyDataSetChanged();
		updateDockVisibility();
	}

	/**
	 * For loader 1, unless the activity is finishing, the adapter takes the cursor together with
	 * the query it was built for, and the indexer shows only for non-empty results. The preview is
	 * refreshed after every load, and a phone-like query with no rows schedules the delayed
	 * lookup.
	 */
	public void onContactsLoaded(Loader<Cursor> cursorLoader, Cursor cursor) {
		final int id = cursorLoader.getId();
		if (id == 1 && !getActivity().isFinishing()) {
			logger.debug("onLoadFinished " + searchQuery);
			contactsAdapter.updateCursor(cursor, searchQuery);
			setIndexerVisible(cursor.getCount() != 0);
		}

		// Runs even when the branch above is skipped, using the current searchQuery and
		// parsedNumber.
		updateNumberPreview();
		// Invoke callback to server if there is no matching contact
		if (cursor.getCount() == 0 && !PhoneUtils.isBlank(searchQuery) && !PhoneUtils.equalsNullSafe(searchQuery, "null") && PhoneUtils.isPhoneNumber(searchQuery)) {
			// Each load that finds nothing restarts the 500 ms delay through scheduleQuery.
			scheduleQuery();
		}
	}

	/**
	 * onItemClick reads columns by their index in projection, so reordering the columns means
	 * updating those reads.
	 */
	public interface ContactsQuery {
		Uri uri = ContactProvider.CONTACTS_URI;

		/**
		 * has_name is true for rows whose phonetic_name is not '#', so the "has_name DESC" sort in
		 * onCreateLoader puts '#' rows last.
		 */
		String[] projection = {
				/*0*/    "_id",
				/*1*/    "country_iso",
				/*2*/    "phone",
				/*3*/    "contact_name",
				/*4*/    "phonetic_name",
				/*5*/    "contact_photo_uri",
				/*6*/    "registered",
				/*7*/    "contact_lookup_uri",
				/*8*/    "uid",
				/*9*/    "nickname",
				/*10*/   "user_photo_uri",
				/*11*/   "invited",
				/*12*/   "sys_data_id",
				/*13*/   "phonetic_name != '#' AS has_name" // sort '#' key into end
		};
	}

	/**
	 * Called when the number preview row is clicked: selects the number or requests a call.
	 */
	public void onUserSelected() {
		// Italian-style leading zeros are not part of the parsed national number, so they are
		// rebuilt as a string of getNumberOfLeadingZeros zeros. For country code 39, one leading
		// zero and national number 612345678, fullNumber becomes "+390612345678".
		String leadingZeros = "";
		if (parsedNumber.isItalianLeadingZero()) {
			final int pad = parsedNumber.getNumberOfLeadingZeros();
			final StringBuilder padding = new StringBuilder("");
			for (int i = 0; i < pad; ++i)
				padding.append(0);
			leadingZeros = padding.toString();
		}

		String fullNumber = "+" + parsedNumber.getCountryCode() + leadingZeros + parsedNumber.getNationalNumber();
		// Map installed empty on the empty view by initViews. A bundle found in it carries uid,
		// fullNumber, nick and userPhotoUri.
		HashMap<String, Bundle> tag = (HashMap<String, Bundle>) getView().findViewById(android.R.id.empty).getTag();
		// The map on the empty view is tried with the padded full number first, then with
		// parsedNumber.getRawInput().
		Bundle bundle = tag.get(fullNumber);
		if (bundle == null)
			bundle = tag.get(parsedNumber.getRawInput());

		// A bundle marks the number as registered, and the bundle's stored fullNumber replaces the
		// one built here.
		boolean registered = false;
		int uid = 0;
		String nick = null;
		String userPhotoUri = null;
		if (bundle != null) {
			uid = bundle.getInt("uid");
			fullNumber = bundle.getString("fullNumber");
			nick = bundle.getString("nick");
			userPhotoUri = bundle.getString("userPhotoUri");
			registered = true;
		}

		final User user = new User(uid, registered ? 1 : 0, fullNumber, null, null, null, nick, userPhotoUri);
		final Follower newMember = new Follower(user, null, -12);
		// Existing activity members plus the picks so far, passed to canCallContact.
		final List<User> currentMembers = new ArrayList<>();
		currentMembers.addAll(((ActivityContact)getActivity()).existingMembers);
		currentMembers.addAll(pendingContacts);

		// Tapping a number that is already picked removes it instead of adding it again.
		if (removeContact(newMember)) return;
		if (!canCallContact(newMember, currentMembers)) return;
		// An unregistered number that is not valid for its region goes to the host as a call
		// request instead of being added.
		if (!registered && !PhoneNumberUtil.getInstance().isValidNumber(parsedNumber)) {
			// When the number is possible, its national digits are sent; otherwise the raw input
			// is sent with the "+"-prefixed country code cut out. The region comes from the number
			// when possible, else from defaultRegion.
			boolean sensitiveNumber = PhoneNumberUtil.getInstance().isPossibleNumber(parsedNumber);
			String countryPrefix = "+" + parsedNumber.getCountryCode();
			String rawNumber = sensitiveNumber ? Long.toString(parsedNumber.getNationalNumber()) : parsedNumber.getRawInput().replace(countryPrefix, "");

			String geocode = sensitiveNumber ? PhoneNumberUtil.getInstance().getRegionCodeForNumber(parsedNumber) : null;
			geocode = PhoneUtils.isBlank(geocode) ? defaultRegion : geocode;
			// The first argument is the field text stripped to phone characters, not the parsed
			// number.
			interactionListener.onCallRequested(PhoneUtils.removeNonPhoneChars(searchInput.getText().toString()),
					rawNumber, leadingZeros, countryPrefix, geocode, newMember);
		} else {
			// Valid or registered numbers are added to the dock and reported with defaultRegion.
			addContact(newMember);
			interactionListener.onContactSelected(newMember, defaultRegion);
		}
	}

	// Update the search result preview
	void updateNumberPreview() {
		// Fills the single-number preview row from searchQuery. It is hidden when the query is
		// blank and replaced by a tip for non-phone text. For phone input it shows either the
		// registered user found in the empty view's map, or the bare number with its geocoder
		// description.
		View searchResult = getView().findViewById(R.id.if_phone_container);
		TextView ifTextTip = (TextView) getView().findViewById(R.id.if_text_tip);

		if (PhoneUtils.isBlank(searchQuery)) {
			searchResult.setVisibility(View.INVISIBLE);
			ifTextTip.setVisibility(View.INVISIBLE);
		} else if (PhoneUtils.isPhoneNumber(searchQuery)) {
			searchResult.setVisibility(View.VISIBLE);
			ifTextTip.setVisibility(View.INVISIBLE);

			// Holds parsedNumber's raw input, the text as typed. It is the first map key tried and
			// the second text line shown.
			String nationalNumber = parsedNumber.getRawInput();
			// The second key tried: "+" with country code and national number, without leading
			// zeros.
			String fullNumber = "+" + parsedNumber.getCountryCode() + parsedNumber.getNationalNumber();
			Map<String, Bundle> tag = (Map<String, Bundle>) getView().findViewById(android.R.id.empty).getTag();
			final boolean registered;
			String nick = null, userPhotoUri = null, userNumber, highlight;
			int uid = 0;
			// The map is keyed first by parsedNumber.getRawInput(), then by "+" with a() and c(). The first
			// hit decides which part of the stored number is highlighted.
			if (tag.containsKey(nationalNumber)) {
				// A hit on the raw input highlights the part of the stored number missing from the
				// typed text. Typed "13800001234" against stored "+8613800001234" leaves "+86".
				final Bundle bundle = tag.get(nationalNumber);
				registered = true;
				uid = bundle.getInt("uid");
				userNumber = bundle.getString("fullNumber");
				nick = bundle.getString("nick");
				userPhotoUri = bundle.getString("userPhotoUri");
				// Highlight the part of the stored number that was not typed
				highlight = userNumber.replace(nationalNumber, "");
			} else if (tag.containsKey(fullNumber)) {
				// A hit on the international form highlights the country prefix only when the
				// stored number differs from that form.
				final Bundle bundle = tag.get(fullNumber);
				userNumber = bundle.getString("fullNumber");
				registered = true;
				uid = bundle.getInt("uid");
				nick = bundle.getString("nick");
				userPhotoUri = bundle.getString("userPhotoUri");
				// Highlight the country prefix if the stored number differs
				if (!PhoneUtils.equalsNullSafe(userNumber, fullNumber))
					highlight = "+" + parsedNumber.getCountryCode();
				else
					highlight = null;
			} else {
				registered = false;
				userNumber = null;
				highlight = null;
			}

			User user;
			final View view = getView().findViewById(R.id.user);
			if (registered) {
				// Registered user
				user = new User(uid, 1, userNumber, null, null, null, nick, userPhotoUri);
				((ContactIcon) view.findViewById(android.R.id.icon)).setUsers(
						user, null, false, -99, -99, false, false, false, 0, -99);

				final View contactName = view.findViewById(R.id.contact_name);
				final TextView nickname = (TextView) contactName.findViewById(R.id.nickname);
				final TextView uniqueName = (TextView) contactName.findViewById(android.R.id.text1);
				// text1 is cleared and the nickname view inside contact_name carries the name. The
				// whole contact_name row is hidden when there is no nick.
				uniqueName.setText("");
				((TextView) view.findViewById(android.R.id.text2)).setText(nationalNumber);
				view.findViewById(android.R.id.text2).setVisibility(View.VISIBLE);
				if (!PhoneUtils.isBlank(nick)) {
					contactName.setVisibility(View.VISIBLE);
					nickname.setVisibility(View.VISIBLE);
					nickname.setText(nick);
				} else {
					contactName.setVisibility(View.GONE);
					((TextView) contactName.findViewById(R.id.nickname)).setText("");
				}
				final TextView contactNumber = (TextView) view.findViewById(android.R.id.text2);
				// Colours highlight.length() characters in orange, starting at the first '+' of
				// the stored number. For "+8613800001234" with highlight "+86", that is the first
				// three characters.
				if (!PhoneUtils.isBlank(highlight)) {
					SpannableStringBuilder number = new SpannableStringBuilder(userNumber);
					int startIndex = userNumber.indexOf("+");
					number.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)),
							startIndex, startIndex + highlight.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					contactNumber.setText(number);
				} else {
					contactNumber.setText(userNumber);
				}
				view.findViewById(R.id.register_flag).setVisibility(View.VISIBLE);
			} else {
				// Unregistered number
				user = new User(nationalNumber, 0);
				((ContactIcon) view.findViewById(android.R.id.icon)).setUsers(
						user, null, false, -99, -99, false, false, false, 0, -99);

				// For an unregistered number, the typed text becomes the name line and the
				// geocoder description, if any, becomes the second line.
				view.findViewById(R.id.contact_name).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(android.R.id.text1)).setText(nationalNumber);
				view.findViewById(R.id.nickname).setVisibility(View.GONE);
				TextView contactNumber = (TextView) view.findViewById(android.R.id.text2);
				if (!PhoneUtils.isBlank(formattedNumber)) {
					contactNumber.setText(formattedNumber);
					contactNumber.setVisibility(View.VISIBLE);
				} else {
					contactNumber.setVisibility(View.GONE);
				}
				view.findViewById(R.id.register_flag).setVisibility(View.GONE);
			}
			// The save button reads this user back from its tag when clicked; the click handler is
			// set in initViews.
			searchResult.findViewById(R.id.save_contact).setTag(user);
		} else {
			// Non-phone text shows the tip row instead of the preview.
			searchResult.setVisibility(View.INVISIBLE);
			ifTextTip.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Lets outside code set the query. The indexer is shown whatever the result count, until the
	 * load finishes and onContactsLoaded sets it again.
	 */
	public void applySearch(String query) {
		applyQuery(query);
		setIndexerVisible(true);
	}

	/**
	 * Updates the country labels, records iso and rebinds the search watcher. setSearchMode calls
	 * this last so the new searchInput gets its watcher.
	 */
	void setCountryInfo(String iso, String code, String country) {
		final View view = getView().findViewById(R.id.country_container);
		((AutoResizeTextView) view.findViewById(R.id.country_code)).setText("+" + code);
		((AutoResizeTextView) view.findViewById(R.id.country_name)).setText(country);

		countryIso = iso;
		bindSearchWatcher(iso);
	}

	/**
	 * Shows or hides the keypad container, tells the KeypadUI, records the state and refreshes the
	 * list and dock.
	 */
	void setKeypadVisible(boolean visible) {
		final View view = getView().findViewById(R.id.keypad_container);
		final KeypadUI keypad = (KeypadUI) view.findViewById(R.id.keypad_ui);
		if (visible) {
			view.setVisibility(View.VISIBLE);
			keypad.setKeypadShown(true);
			keypadVisible = true;
		} else {
			view.setVisibility(View.GONE);
			keypad.setKeypadShown(false);
			keypadVisible = false;
		}

		refreshContacts();
	}

	/**
	 * Wires the inflated layout each time the view is created. It resets pendingContacts, puts an
	 * empty number map on the empty view, and hooks up the preview row, search bar, keypad,
	 * backspace and dock. searchInput starts as the text field.
	 */
	public void initViews(final View rootView) {
		pendingContacts = new ArrayList<>();

		final View view = rootView.findViewById(android.R.id.empty);
		// updateNumberPreview and onUserSelected cast this tag to a map of bundles keyed by
		// number.
		view.setTag(new HashMap<String, Bundle>());

		final View user = view.findViewById(R.id.user);
		user.findViewById(R.id.contact_name).setVisibility(View.GONE);
		user.findViewById(R.id.header).setVisibility(View.GONE);
		user.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUserSelected();
			}
		});
		user.findViewById(R.id.save_contact).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User contact = (User) user.findViewById(R.id.save_contact).getTag();
				((BaseBackendActivity) getActivity()).addContactToSystem(contact);
			}
		});

		EditTextWithCursorWatcher searchText = (EditTextWithCursorWatcher) rootView.findViewById(R.id.search_text_view);
		EditTextWithCursorWatcher searchDigit = (EditTextWithCursorWatcher) rootView.findViewById(R.id.search_digit_view);

		// Focusing the digit field must not raise the soft keyboard, because the in-app keypad
		// types into it instead.
		setSoftInputShownOnFocus(searchDigit, false);
		// Tapping the digit field brings the keypad back after it was collapsed.
		searchDigit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!keypadVisible)
					setKeypadVisible(true);
			}
		});

		searchInput = searchText;

		// Both labels auto-shrink to no less than 7dp, converted to pixels.
		float dp2pix = DensityUtil.dpToPx(getActivity(), 7.0F);
		AutoResizeTextView countryName = (AutoResizeTextView) rootView.findViewById(R.id.country_name);
		AutoResizeTextView countryCode = (AutoResizeTextView) rootView.findViewById(R.id.country_code);
		countryName.setMinTextSize(dp2pix);
		countryCode.setMinTextSize(dp2pix);

		rootView.findViewById(R.id.inactive_hint_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSearchMode(2, rootView);
			}
		});

		final KeypadUI keypad = (KeypadUI) rootView.findViewById(R.id.keypad_ui);
		// The keypad's own digit display is hidden; digits go into the digit search field through
		// onKey.
		keypad.findViewById(R.id.digits_container).setVisibility(View.GONE);
		keypad.setKeypadNumberListener(this);

		rootView.findViewById(R.id.search_switcher).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From digit mode the switcher goes to text; from text or hint it goes to digit.
				int newSearchMode = (searchMode == 1) ? 2 : 1; // digit, text
				setSearchMode(newSearchMode, rootView);
			}
		});
		// With text present the first tap only clears it. A second tap, on the now empty field,
		// returns to the hint bar.
		View.OnClickListener searchDismissListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PhoneUtils.isBlank(searchInput.getText().toString())) {
					setSearchMode(0, rootView);
				} else
					searchInput.setText("");
			}
		};
		rootView.findViewById(R.id.search_text_dismiss).setOnClickListener(searchDismissListener);
		rootView.findViewById(R.id.search_digit_dismiss).setOnClickListener(searchDismissListener);

		final View shadow = rootView.findViewById(R.id.search_shadow);
		shadow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the shadow over the list leaves search.
				setSearchMode(0, rootView);
				shadow.setVisibility(View.GONE);
			}
		});

		final View backspaceButton = rootView.findViewById(R.id.backspace_button);
		backspaceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A short tap deletes one character through a replayed KEYCODE_DEL.
				onKey(KeyEvent.KEYCODE_DEL, null);
			}
		});
		backspaceButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				onKey(KeyEvent.KEYCODE_CLEAR, null); // long clear (backspace)
				return true;
			}
		});
		rootView.findViewById(R.id.collapse_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setKeypadVisible(false);
			}
		});

		recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// 9dp and 13dp converted to pixels for the dock's ItemSpacingDecoration.
		final int removeSize = DensityUtil.dpToPx(getActivity(), 9.0F);
		final int innerSpace = DensityUtil.dpToPx(getActivity(), 13.0F);
		final RecyclerView.ItemDecoration spacing = new ItemSpacingDecoration(
				0, removeSize, removeSize, removeSize, innerSpace);
		recyclerView.addItemDecoration(spacing);

		SelectedContactsAdapter.OnContactRemovedListener removedListener =
				new SelectedContactsAdapter.OnContactRemovedListener() {
					@Override
					public void onItemClick(int position) {
						// The position from the dock adapter is removed from pendingContacts
						// directly, so the adapter and the list must keep the same order.
						pendingContacts.remove(position);
						refreshContacts();
					}
		};

		// The adapter receives pendingContacts, and refreshContacts notifies it after each change.
		selectedAdapter = new SelectedContactsAdapter(getActivity(), pendingContacts, removedListener);
		selectedAdapter.setHasStableIds(true);
		recyclerView.setAdapter(selectedAdapter);

		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

		// Finishing the selection is left to the host.
		rootView.findViewById(R.id.confirm_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				interactionListener.onDoneClicked();
			}
		});
	}

	/**
	 * Appends the member, refreshes, and scrolls the dock to the new last item.
	 */
	public void addContact(Follower newMember) {
		pendingContacts.add(newMember);
		refreshContacts();
		recyclerView.smoothScrollToPosition(selectedAdapter.getItemCount() - 1);
	}
	/**
	 * Returns the current object. applyQuery replaces it on each successful parse, so callers
	 * should call this again rather than keep the result.
	 */
	public Phonenumber.PhoneNumber getParsedNumber() {
		return parsedNumber;
	}
	/**
	 * Removes by Follower equality. It returns true, and refreshes, only when something was
	 * removed; callers use this to treat a second tap as a deselect.
	 */
	public boolean removeContact(Follower newMember) {
		if (pendingContacts.remove(newMember)) {
			refreshContacts();
			return true;
		}
		return false;
	}
	/**
	 * Returns countryIso, the region set by setCountryInfo, not defaultRegion.
	 */
	public String getRegionCode() {
		return countryIso;
	}

	/**
	 * Runs once the views exist. It sets the adapter as list adapter and scroll listener, adds the
	 * pinned header, binds the alphabet indexer and starts loader 1. With no query yet, the first
	 * load lists every contact except the own number.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logger.debug("onActivityCreated");

		setListAdapter(contactsAdapter);
		getListView().setOnScrollListener(contactsAdapter);

		// Inflate the header view from layout
		final View view = getActivity().getLayoutInflater().inflate(
				R.layout.contact_list_header, (ViewGroup) getView(), false);

		PinnedHeaderListView pinnedHeaderListView = (PinnedHeaderListView) getListView();
		pinnedHeaderListView.setPinnedHeaderView(view, 0);

		getListView().setOnItemClickListener(this);

		// Bind indexer with list adapter and header
		final Activity ac = getActivity();
		final AlphabetScroller alphabet = (AlphabetScroller) ac.findViewById(R.id.indexer_list);
		contactsAdapter.bindAlphabetScroller(alphabet);

		// initLoader reuses an existing loader 1; later queries go through restartLoader in
		// applyQuery.
		getLoaderManager().initLoader(1, null, this);
	}

	/**
	 * Fails at once with a ClassCastException naming the activity when the host does not implement
	 * the listener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			this.interactionListener = (OnContactsInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnContactsInteractionListener interface!");
		}
	}

	/**
	 * Sets up the icon loader, the adapter and the region data before any view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		logger.debug("onCreate");
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		iconLoader = new ContactIconLoader(getActivity());
		iconLoader.setLoadingImage(R.drawable.icon_header_pstn);
		iconLoader.initCache(getActivity().getFragmentManager(), 0.1F);

		// Initialize the adapter
		contactsAdapter = new ContactListAdapter(getActivity(), iconLoader, this);

		final String[] accountNames = AvatarUtils.getAccountNames();
		// accountNames is read as [region, calling code]. With ["CN", "+86"], the region is CN,
		// callingCode is "86" and countryName is the locale's name for CN.
		defaultRegion = accountNames[0];
		countryIso = defaultRegion;
		callingCode = accountNames[1].replace("+", "");
		countryName = new Locale("", defaultRegion).getDisplayCountry();
		String phone = ((BaseBackendActivity)getActivity()).getCallSession().getPhoneNumber();
		try {
			// If parsing the own number fails, selfNationalNumber keeps its previous value.
			selfNationalNumber = Long.toString(PhoneNumberUtil.getInstance().parse(phone, (String) null).getNationalNumber());
		} catch (NumberParseException e) {
			e.printStackTrace();
		}

		trunkPrefix = AvatarUtils.getFormattedNumber(defaultRegion);
	}

	/**
	 * Builds the selection for loader 1 from searchMode, the digit field text or searchQuery, and
	 * parsedNumber. A phone search matches eight forms: the national number and the NDD-prefixed
	 * national number, each on its own, after "+" and the country code, after the bare country
	 * code, and after trunkPrefix plus the country code. Rows sort named contacts first, then by
	 * phonetic name and contact name.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arguments) {
		/*
		 * Digit mode matches phone prefixes in local and international forms; otherwise the
		 * search text is matched against names and numbers. The own number is always excluded.
		 */
		String selection;

		final ListView listView = (ListView) getView().findViewById(android.R.id.list);
		final View empty = listView.getEmptyView();
		// The empty view is hidden while loading.
		empty.setVisibility(View.GONE);

		if (searchMode == 1) {
			final String number = searchInput.getText().toString();
			if (PhoneUtils.isBlank(number)) {
				selection = "phone" + " NOT LIKE '%" + selfNationalNumber + "'";
			} else {
				// Both parts at 0 means the last parse was cleared. In that case the raw digits,
				// with quotes doubled, are matched, and the country code comes from countryIso.
				boolean invalidNumber = parsedNumber.getCountryCode() == 0 && parsedNumber.getNationalNumber() == 0;
				String exchange = invalidNumber ? number.replace("'", "''") : Long.toString(parsedNumber.getNationalNumber());
				String countryCode = Integer.toString(invalidNumber ? PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryIso) :
						parsedNumber.getCountryCode());
				String form1 = exchange;
				// For a GB number with national number 7700900123, form2 is "07700900123" (GB's
				// NDD prefix is 0), form4 is "+44" and form3 is trunkPrefix followed by "44".
				String form2 = PhoneNumberUtil.getInstance().getNddPrefixForRegion(countryIso, true) + exchange;
				String form3 = trunkPrefix + countryCode;
				String form4 = "+" + countryCode;

				StringBuilder sb = new StringBuilder();
				// Digit mode matches from the start of the stored phone, so the typed digits act
				// as a prefix.
				selection = sb.append("(").append("phone").append(" LIKE '").append(form1).append("%' OR ")
						.append("phone").append(" LIKE '").append(form4).append(form1).append("%' OR ")
						.append("phone").append(" LIKE '").append(countryCode).append(form1).append("%' OR ")
						.append("phone").append(" LIKE '").append(form3).append(form1).append("%' OR ")
						.append("phone").append(" LIKE '").append(form2).append("%' OR ")
						.append("phone").append(" LIKE '").append(form4).append(form2).append("%' OR ")
						.append("phone").append(" LIKE '").append(countryCode).append(form2).append("%' OR ")
						.append("phone").append(" LIKE '").append(form3).append(form2).append("%' ) AND ")
						.append("phone").append(" NOT LIKE '%").append(selfNationalNumber).append("'").toString();

			}
		} else {
			// With no query, every contact except the own number is listed.
			if (PhoneUtils.isBlank(searchQuery)) {
				selection = "phone" + " NOT LIKE '%" + selfNationalNumber + "'";
			} else {
				// Either part at 0 is read as unparsed, so plain text is matched anywhere in
				// nickname, the name and pinyin columns, and phone.
				if (parsedNumber.getCountryCode() == 0 || parsedNumber.getNationalNumber() == 0) { // not parsed
					StringBuilder sb = new StringBuilder();
					selection = sb.append("(").append("nickname").append(" LIKE '%").append(searchQuery.replace("'","''")).append("%' OR ")
							.append("contact_name").append(" LIKE '%").append(searchQuery.replace("'","''")).append("%' OR ")
							.append("contact_pinyin").append(" LIKE '%").append(searchQuery.replace("'","''")).append("%' OR ")
							.append("nick_pinyin").append(" LIKE '%").append(searchQuery.replace("'","''")).append("%' OR ")
							.append("phone").append(" LIKE '%").append(searchQuery.replace("'","''")).append("%' ) AND ")
							.append("phone").append(" NOT LIKE '%").append(selfNationalNumber).append("'").toString();
				} else {
					String exchange = Long.toString(parsedNumber.getNationalNumber());
					String countryCode = Integer.toString(parsedNumber.getCountryCode());
					String form1 = exchange;
					String form2 = PhoneNumberUtil.getInstance().getNddPrefixForRegion(countryIso, true) + exchange;
					String form3 = trunkPrefix + countryCode;
					String form4 = "+" + countryCode;

					StringBuilder sb = new StringBuilder();
					// Text mode with a parsed number matches the national number anywhere and the
					// other forms as prefixes. It also matches names and pinyin containing the raw
					// query.
					selection = sb.append("(").append("phone").append(" LIKE '%").append(form1).append("%' OR ")
							.append("phone").append(" LIKE '").append(form4).append(form1).append("%' OR ")
							.append("phone").append(" LIKE '").append(countryCode).append(form1).append("%' OR ")
							.append("phone").append(" LIKE '").append(form3).append(form1).append("%' OR ")
							.append("phone").append(" LIKE '").append(form2).append("%' OR ")
							.append("phone").append(" LIKE '").append(form4).append(form2).append("%' OR ")
							.append("phone").append(" LIKE '").append(countryCode).append(form2).append("%' OR ")
							.append("phone").append(" LIKE '").append(form3).append(form2).append("%' OR ")
							.append("contact_name").append(" LIKE '%").append(searchQuery.replace("'","''")).append("%' OR ")
							.append("contact_pinyin").append(" LIKE '%").append(searchQuery.replace("'","''")).append("%' ) AND ")
							.append("phone").append(" NOT LIKE '%").append(selfNationalNumber).append("'").toString();
				}
			}
		}

		// Starts the query
		return new CursorLoader(getActivity(),
				ContactsQuery.uri,
				ContactsQuery.projection,
				selection,
				null,
				"has_name DESC, phonetic_name COLLATE LOCALIZED ASC, contact_name COLLATE LOCALIZED ASC");
	}

	/**
	 * Inflates the layout, wires the views and registers this fragment on ActivityContact.fcl so
	 * the activity can reach it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		logger.debug("onCreateView");
		final View rootView = inflater.inflate(R.layout.fragment_contacts_list, container, false);
		initViews(rootView);
		((ActivityContact)getActivity()).fcl = this;

		return rootView;
	}

	/**
	 * Stops any pending lookup and its thread, then releases the alphabet indexer, so the activity
	 * must still be reachable here.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (pendingQuery != null) {
			pendingQuery.cancel(true);
			pendingQuery = null;
		}
		if (queryExecutor != null) {
			queryExecutor.shutdownNow();
			queryExecutor = null;
		}

		final AlphabetScroller alphabet = (AlphabetScroller) getActivity().findViewById(R.id.indexer_list);
		alphabet.release();
	}

	/**
	 * Builds a member from the tapped row. The member is then added, toggled off, rejected, or, if
	 * it is an unregistered invalid number, handed to the host as a call request.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Cursor cursor = contactsAdapter.getCursorAdapter().getCursor();
		// Positions include header rows; taps past the last cursor row are ignored.
		final int offset = getListView().getHeaderViewsCount();
		final int cursorPosition = position - offset;
		if (cursorPosition > cursor.getCount() - 1)
			return;

		cursor.moveToPosition(cursorPosition);

		// Column indexes follow ContactsQuery.projection.
		int uid = cursor.getInt(8);
		final String number = cursor.getString(2);
		final String name = cursor.getString(3);
		final String lookupUri = cursor.getString(7);
		final String photoUri = cursor.getString(5);
		final String nick = cursor.getString(9);
		final String userPhotoUri = cursor.getString(10);
		final int registered = cursor.getInt(6);

		String countryIso = cursor.getString(1);
		// Rows without their own ISO fall back to the fragment's region.
		countryIso = PhoneUtils.isBlank(countryIso) ? this.countryIso : countryIso;
		final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber fullPhone = new Phonenumber.PhoneNumber();
		try {
			// A failed parse leaves fullPhone empty. The possible-number check below then keeps
			// the stored number text.
			phoneUtil.parse(number, countryIso, fullPhone);
		} catch (NumberParseException e) {
			e.printStackTrace();
		}

		// A possible number is rewritten as "+", country code, leading zeros and national number;
		// otherwise the stored string is used as is.
		boolean sensitiveNumber = phoneUtil.isPossibleNumber(fullPhone);
		String leadingZeros;
		if (fullPhone.isItalianLeadingZero()) {
			final int pad = fullPhone.getNumberOfLeadingZeros();
			final StringBuilder padding = new StringBuilder("");
			for (int i = 0; i < pad; ++i)
				padding.append(0);
			leadingZeros = padding.toString();
		} else
			leadingZeros = "";

		String fullNumber;
		if (sensitiveNumber)
			fullNumber = "+" + fullPhone.getCountryCode() + leadingZeros + fullPhone.getNationalNumber();
		else
			fullNumber = number;

		// Registered rows get 1 and all others get -1.
		final User user = new User(uid, registered > 0 ? 1 : -1, fullNumber, name, photoUri, lookupUri, nick, userPhotoUri);
		final Follower newMember = new Follower(user, null, -12);
		final List<User> currentMembers = new ArrayList<>();
		currentMembers.addAll(((ActivityContact)getActivity()).existingMembers);
		currentMembers.addAll(pendingContacts);

		// Members already in the activity are ignored outright, before the toggle check.
		if (((ActivityContact)getActivity()).existingMembers.contains(newMember)) return; // already a member in the calling activity

		// A second tap on a picked row removes it.
		if (removeContact(newMember)) return;
		if (!canCallContact(newMember, currentMembers)) return;

		// For an unregistered, invalid number, the country prefix comes from the row's region, not
		// from the parsed number.
		if (registered == 0 && !phoneUtil.isValidNumber(fullPhone)) {
			// Not a registered user
			String countryPrefix = "+" + phoneUtil.getCountryCodeForRegion(countryIso);
			final String rawNumber = sensitiveNumber ? Long.toString(fullPhone.getNationalNumber()) : number.replace(countryPrefix, "");
			interactionListener.onCallRequested(number, rawNumber, leadingZeros, countryPrefix, countryIso, newMember);
		} else {
			// The member is added, reported and counted in analytics. A second event fires when
			// the uid equals Constants.systemContact's uid.
			addContact(newMember);
			interactionListener.onContactSelected(newMember, countryIso);

			AnalyticsBridge.getInstance().trackEvent("ab_contact");
			if (uid == Constants.systemContact.getUid())
				AnalyticsBridge.getInstance().trackEvent("ab_care");

			// Registered rows are marked through ContactStore by their _id column.
			if (registered == 1)
				ContactStore.markContactNotified(cursor.getLong(0));
		}
	}

	/**
	 * Raw-typed callback; the loader's data is always a Cursor here.
	 */
	@Override
	public void onLoadFinished(Loader cursorLoader, Object o) {
		onContactsLoaded(cursorLoader, (Cursor) o);
	}

	@Override
	public void onLoaderReset(Loader cursorLoader) {
		logger.debug("onLoadReset");
		// Passing null lets the adapter drop the cursor the loader is about to close.
		if (cursorLoader.getId() == 1 && !getActivity().isFinishing())
			// update adapter to release old held cursor
			contactsAdapter.updateCursor(null, searchQuery);
	}

	@Override
	public void onPause() {
		super.onPause();
		iconLoader.setPaused(false);
	}

	// Interface for callbacks of Fragment Activity - to interact with user
	public interface OnContactsInteractionListener {
		/**
		 * Sent when the dock's confirm button is tapped.
		 */
		void onDoneClicked();
		/**
		 * Sent by QueryTask after the delay when a phone-like query matched no contact.
		 */
		void onContactsChanged();
		/**
		 * Sent after a row or a preview number was added to the dock, with the region used for it.
		 */
		void onContactSelected(User user, String regionCode);
		/**
		 * Sent instead of adding when the number is unregistered and invalid. The arguments are
		 * the dialled text, the number without its country prefix, the leading zeros, the
		 * "+"-prefixed country code, the region and the built member.
		 */
		void onCallRequested(String exchangeDial, String rawNumber, String leadingZeros,
		                     String countryPrefix, String regionCode, User newMember);
	}
}
