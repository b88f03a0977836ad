/*
 * Draws a circular contact avatar for one user or a group of up to six, with call, status and
 * message overlays and an optional name underneath. Callers push state through setUsers (user
 * mode) or setMeetup (meetup mode); each compares the new values with the stored ones and redraws
 * only when something differs. On every draw, getJigsaw paints each user into a slot of a square
 * bitmap laid out by the static getSlot functions, and that bitmap is clipped to a circle through
 * a BitmapShader. Avatars fetched by a ContactIconLoader come back through putBitmapDrawable,
 * which stores them per slot and makes the next draw notify the AvatarUpdateListener.
 * onSizeChanged must run before drawing, since it creates the shared center point.
 */
package cc.alnerex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import cc.alnerex.R;
import cc.alnerex.avatar.ContactIconLoader;
import cc.alnerex.core.Constants;
import cc.alnerex.core.model2.User;
import cc.alnerex.service.contacts.MeetupConverter;
import cc.alnerex.util.AvatarUtils;
import cc.alnerex.util.DensityUtil;
import cc.alnerex.util.PhoneUtils;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactIcon extends View {
	
	private final static Logger logger = LoggerFactory.getLogger(ContactIcon.class);
	
	private Context context;
	private List<User> users;
	private ContactIconLoader avatarLoader;
	/**
	 * True when state comes from setUsers (single-user statuses and rings), false after setMeetup
	 * (call state and badges); onDraw and getFullNameColor branch on it.
	 */
	private boolean userMode;
	private boolean showRegStatus = false;
	private boolean drawName;
	private int callState = 0;
	private int signalLevel = 0;
	
	/**
	 * One cached avatar per slot. setMeetup sizes it to min(users, 6) and setUsers to a single
	 * entry, and each replaces it with an empty array, so old avatars are fetched again.
	 */
	private BitmapDrawable[] bitmapDrawables; 
	/**
	 * Avatar center in view coordinates. It is created by onSizeChanged and shifted for a while by
	 * translateCanvas, and it stays null until the first size change.
	 */
	private Point center;
	private Paint ringPaint;
	private Paint avatarPaint;
	private TextPaint namePaint;
	private Paint namePaintSmall;
	/**
	 * Derived in the constructor: radius is half the avatar, and outerSize is the avatar plus both
	 * rings plus 2dp.
	 */
	private float ringWidth, avatarSize, radius, outerSize, nameTextSize, nameSpacing, badgeRadius, statusRadius;
	private boolean holding;
	private boolean shout;
	private boolean userMuted;
	private boolean dimmed;
	private int sessionUserStatus;
	private int volume;
	private int shadowColor;
	private int missCalls;
	private int unConsumedMessages;
	private boolean favorite;
	private int fullNameColor;
	private int defaultNameColor;
	/**
	 * Name under the avatar. ellipsizeName overwrites it with the shortened text on each draw, so
	 * it may hold only a prefix of what was set.
	 */
	private String meetupName;
	/**
	 * Number of putBitmapDrawable calls not yet reported to avatarUpdateListener; each onDraw
	 * reports and removes at most one.
	 */
	int pendingCallbacks;
	private boolean profilePriority = false;
	private String defaultPhotoUri = "android.resource://cc.alnerex/2131231011";

	private boolean drawNameAsMe = false;
	/**
	 * Starts at -99, so the first setUsers call with any other lineState counts as a change.
	 */
	private int lineState = -99;

	/**
	 * Overlay icons shared by all instances; each is decoded from resources the first time onDraw
	 * needs it.
	 */
	private static Bitmap muteIcon, meetupHoldIcon, shoutIcon, callingIcon, wifiLessIcon, linePhoneIcon;

	/**
	 * Drawn in place of the photo tiles when the user list is empty, scaled to the avatar size.
	 */
	private Bitmap defaultBitmap;

	
	public interface AvatarUpdateListener
	{
		public void onAvatarUpdated();
	}
	
	
	AvatarUpdateListener avatarUpdateListener; 

	
	public ContactIcon(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ContactIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;

		// Attributes are read by position within the ContactIcon styleable: 0 avatar size, 1 user
		// mode, 2 name color, 3 name text size, 4 ring width, 5 draw name.
		TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ContactIcon, defStyle, 0);
		
		try
		{
			userMode = array.getBoolean(1, true);
			drawName = array.getBoolean(5, true);
			
			defaultNameColor = context.getResources().getColor(R.color.new_theme_grey_b);
			// fullNameColor falls back to defaultNameColor; getFullNameColor treats equality with
			// it as meaning no custom color was set.
			fullNameColor = array.getColor(2, defaultNameColor);
			
			avatarSize = array.getDimensionPixelSize(0, -1);
			
			// Avatar size has no default, so construction fails without it; the finally block
			// still recycles the array.
			if(avatarSize <= 0)
				throw new IllegalArgumentException("avatar size has not been set for ContactIcon");

			ringWidth = array.getDimensionPixelSize(4, DensityUtil.dpToPx(context, 3));
			// Example with avatarSize 60px at density 2: ringWidth is 6px and 2dp is 4px, so
			// outerSize = 60 + 12 + 4 = 76px, leaving room for the call ring and badges around the
			// photo.
			outerSize = avatarSize + (ringWidth * 2) + DensityUtil.dpToPx(context, 2); 
			nameTextSize = array.getDimension(3, DensityUtil.dpToPx(context, 12));
			
			radius = (float) avatarSize / 2;
			nameSpacing = DensityUtil.dpToPx(context, 4);
			// badgeRadius is 11/60 of the avatar size and statusRadius is 1/8 of it; for a 60px
			// avatar they are 11px and 7.5px.
			badgeRadius = avatarSize * (11f / 30) / 2;
			statusRadius = avatarSize * (3f / 12) / 2;

		}
		finally 
		{
			array.recycle();
		}
		
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		initPaints();
		
	}
	
	/**
	 * namePaint is created only when drawName is set; every use of it, in onDraw and
	 * ellipsizeName, sits behind the same flag.
	 */
	private void initPaints() {
		
		ringPaint = new Paint();
		ringPaint.setAntiAlias(true);
		ringPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		avatarPaint = new Paint();
		avatarPaint.setAntiAlias(true);

		namePaintSmall = new Paint();
		namePaintSmall.setAntiAlias(true);
		namePaintSmall.setColor(context.getResources().getColor(R.color.white));
		namePaintSmall.setTextAlign(Paint.Align.CENTER);

		if(drawName) {
			namePaint = new TextPaint();
			namePaint.setTextAlign(Paint.Align.CENTER);
			namePaint.setAntiAlias(true);
			
			namePaint.setTextSize(nameTextSize);
			namePaint.setSubpixelText(true);

		}

		if (defaultBitmap == null)
			defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_header_pstn);
		
		shadowColor = getResources().getColor(R.color.transparent_shadow);

	}
	
	/**
	 * Moves the canvas origin and shifts center the opposite way, so center still names the same
	 * on-screen point in the new coordinates. Each call must be matched by restoreCanvas with the
	 * same offsets to undo both.
	 */
	private void translateCanvas(final Canvas canvas, int translateX, int translateY) {
		canvas.save();
		canvas.translate(translateX, translateY);
		center.offset(-translateX, -translateY);
	}
	
	private void restoreCanvas(final Canvas canvas, int translateX, int translateY) {
		canvas.restore();
		center.offset(translateX, translateY);
	}
	
	/**
	 * Top edge of a slot within a square of side 2*size, summed from the heights of the slots
	 * above it in the same column. For count 4 and size 50, slot 1 starts at 0, slot 2 at 32 and
	 * slot 3 at 67. Index 0 and counts outside 3..6 give 0.
	 */
	public static int getSlotY(int count, int index, int size) {
		float y  = 0;
		
		switch (count) {
		case 3:
			if(index != 0 && index != 1) { // the first two slots start at the top
				y = getSlotHeightRatio(3, 1) * size * 2;
			}
			break;
		case 4:
			if(index != 0) {// not the large first slot
				if(index==1)
					y = 0;
				else if(index == 2)
					y = getSlotHeightRatio(4,1) * size * 2;
				else if (index==3)
					y = (getSlotHeightRatio(4,1) + getSlotHeightRatio(4,2)) * size * 2;
			}
			break;
		case 5:
			if(index != 0) { // not the large first slot
				if(index==1)
					y = 0;
				else if(index==2)
					y = getSlotHeightRatio(5,1) * size * 2;
				else
					y = getSlotHeightRatio(5,0) * size * 2;
			}
			break;
		case 6:
			if(index != 0) { // not the large first slot
				if(index==1)
					y = 0;
				else if(index==2)
					y = getSlotHeightRatio(6,1) * size * 2;
				else
					y = getSlotHeightRatio(6,0) * size * 2;
				break;
		}

		}
		return (int)y;
	}
	
	/**
	 * Fraction of the square's width taken by a slot. Slot 0 is the large left tile, and the right
	 * column shares smallerSlotRatio; for 5 and 6 users a bottom row takes up the rest. Counts or
	 * indices not listed give 1, the full width used for a single user.
	 */
	public static float getSlotWidthRatio(int count, int index) {
		float widthRatio = 1;
		float largerSlotRatio = 0.6515151f;
		float smallerSlotRatio = 0.34848484f;
		float smallerSmallerSlotRatio = 0.33333334f;
		switch (count) {
		case 2:
			if(index==0)
				widthRatio = 0.6136364f;
			else if (index==1)
				widthRatio = 0.38636363f;
			else
				widthRatio = 1;
			break;
		case 3:
			if(index==0)
				widthRatio = largerSlotRatio;
			else if(index== 1 || index == 2)
				widthRatio = smallerSlotRatio;
			else
				widthRatio = 1;
			break;
		case 4:
			if(index==0)
				widthRatio = largerSlotRatio;
			else if (index==1 || index == 2 || index == 3)
				widthRatio = smallerSlotRatio;
			else
				widthRatio = 1;
			break;
		case 5:
			if(index==0)
				widthRatio = largerSlotRatio;
			else if(index==1 || index == 2 || index==3)
				widthRatio = smallerSlotRatio;
			else if(index==4)
				widthRatio = largerSlotRatio;
			else
				widthRatio = 1;
			break;
		case 6:
			if(index==0)
				widthRatio = largerSlotRatio;
			else if(index==1 || index == 2 || index==3)
				widthRatio = smallerSlotRatio;
			else if(index==4)
				widthRatio = smallerSmallerSlotRatio;
			else if (index==5)
				widthRatio = 0.3181818f;
			else
				widthRatio = 1;
			break;
		}
		return widthRatio;
	}
	
	/**
	 * Fraction of the square's height taken by a slot. The ratios of each column sum to 1; for the
	 * right column of four, 0.3258 + 0.3485 + 0.3258. Counts not listed, including 1 and 2, give
	 * full height.
	 */
	public static float getSlotHeightRatio(int count, int index) {
		float heightRatio;
		float largerSlotRatio = 0.67424244f;
		float smallerSlotRatio = 0.32575756f;
		float smallerSmallerSlotRatio = 0.34848484f;
		
		heightRatio = 1;

		switch (count) {
		case 3:
			if(index == 0)
				heightRatio = 1;
			else if(index == 1 || index == 2)
				heightRatio = 0.5f;
			break;
		case 4:
			if(index == 0)
				heightRatio = 1;
			else if(index == 1 || index == 3)
				heightRatio = smallerSlotRatio;
			else if(index == 2 )
				heightRatio = smallerSmallerSlotRatio;
			break;
		case 5:
			if(index == 0)
				heightRatio = largerSlotRatio;
			else if(index == 1 || index == 3 || index == 4)
				heightRatio = smallerSlotRatio;
			else if (index == 2)
				heightRatio = smallerSmallerSlotRatio;
			break;
		case 6:
			if(index == 0)
				heightRatio = largerSlotRatio;
			else if(index == 1 || index == 3 || index == 4 || index == 5)
				heightRatio = smallerSlotRatio;
			else if (index == 2)
				heightRatio = smallerSmallerSlotRatio;
		}
		return heightRatio;

	}
	
	/**
	 * Left edge of a slot: tiles in the right column start where slot 0 ends. For count 6, slot 4
	 * starts after the width of slot 5, so the bottom row reads slot 5 then slot 4. With size 50
	 * and count 6, slot 1 starts at 65 and slot 4 at 31.
	 */
	public static int getSlotX(int count, int index, int size) {
		float x = 0;
		switch (count) {
		case 2:
			if(index != 0) { // not the large first slot
				x = size * 2 * getSlotWidthRatio(2,0);
			}
			break;
		case 3:
			if(index != 0) { // not the large first slot
				x = size * 2 * getSlotWidthRatio(3,0);
			}
			break;
		case 4:
			if(index != 0) { // not the large first slot
				x = size * 2 * getSlotWidthRatio(4,0);
			}
			break;
		case 5:
			if(index != 0 && index != 4) { // slots 0 and 4 start at the left edge
				x = size * 2 * getSlotWidthRatio(5,0);
			}
			break;
		case 6:
			if(index != 0 && index != 5) { // slots 0 and 5 start at the left edge
				if(index==4)
					x = size * 2 * getSlotWidthRatio(6,5);
				else
					x = size * 2 * getSlotWidthRatio(6,0);
			}
			break;
		}
		
		return (int)x;
	}
	
	/**
	 * Full tile for a slot in a 2*size square. Count 3 with size 50 gives slot 0 (0,0,65,100),
	 * slot 1 (65,0,99,50) and slot 2 (65,50,99,100); the int casts truncate, so edges can fall a
	 * pixel short of 100.
	 */
	public static Rect getSlotRect(int count, int index, int size) {
		
		int x = getSlotX(count, index, size);
		int y = getSlotY(count, index, size);
		int height = (int) (size * 2 * getSlotHeightRatio(count, index));
		int width =  (int) (size * 2 * getSlotWidthRatio(count, index));

		Rect rect = new Rect(x, y, x + width, y + height );
		return rect;
	}
	
	/**
	 * Centre-crops the source to the slot's aspect ratio, treating the source as square since
	 * bitmapRatio is fixed at 1. Count 3, slot 0 on a 200px bitmap: the ratio 0.65 is below 1, so
	 * the margin is (200*0.35)/2 = 34, giving (34,0,166,200). Count 5, slot 4: the ratio 2.0 is
	 * above 1, so the vertical margin is 200*(1-0.5)/2 = 50, giving (0,50,200,150).
	 */
	public static Rect getCropRect(int count, int slot, int width, int height) {
		//crop rect to fit the slot ratio
		int horizontalMargin, verticalMargin;
		float slotRatio = getSlotWidthRatio(count, slot) / getSlotHeightRatio(count, slot);
		
		float bitmapRatio = 1;
		
		if(slotRatio > bitmapRatio) {
			verticalMargin = (int) ((height * ( 1 - ( 1 / slotRatio ) ) ) / 2);
			return new Rect(0, verticalMargin, width, height - verticalMargin);
		}
		else if( slotRatio < bitmapRatio) {
			horizontalMargin = (int) ((width * ( 1 - slotRatio ) ) / 2);
			return new Rect(horizontalMargin, 0, width - horizontalMargin, height);
		}
		else
			return new Rect(0, 0, width, height);
	}
	
	/**
	 * Draws 2px white lines along the slot boundaries that getSlotX and getSlotY produce, so it
	 * needs the same count and radius as the slots. Counts 0, 1 and above 6 draw nothing. It
	 * changes the color and stroke width of the caller's ringPaint.
	 */
	public static void drawDividers(final Canvas canvas, Context context, int count, Paint ringPaint, int radius){
		ringPaint.setColor(context.getResources().getColor(R.color.white));
		ringPaint.setStrokeWidth(2);

		if (count == 2) {
			float midX = getSlotX(2, 1, radius); 
			canvas.drawLine(midX, 0, midX, radius * 2, ringPaint);
		}
		
		if (count == 3) {
			float midX = getSlotX(3, 1, radius); 
			canvas.drawLine(midX, 0, midX, radius * 2, ringPaint);

			midX = getSlotX(3, 2, radius); 
			float y = getSlotY(3, 2, radius); 
			// Horizontal line between right-column slots 1 and 2, running from the column's left
			// edge to the right side.
			canvas.drawLine(midX, y, radius * 2, y, ringPaint);
		}
		
		if (count == 4) {
			float x = getSlotX(4, 1, radius); 
			float y = 0;
			canvas.drawLine(x, y, x, radius * 2, ringPaint);
			
			x = getSlotX(4, 2, radius); 
			y = getSlotY(4, 2, radius); 
			canvas.drawLine(x, y, radius * 2, y, ringPaint);
			
			x = getSlotX(4, 3, radius); 
			y = getSlotY(4, 3, radius); 
			canvas.drawLine(x, y, radius * 2, y, ringPaint);
		}
		
		if (count == 5) {
			float x = getSlotX(5, 1, radius); 
			canvas.drawLine(x, 0, x, radius * 2, ringPaint);

			x = getSlotX(5, 2, radius); 
			canvas.drawLine(x, getSlotY(5, 2, radius), radius * 2, getSlotY(5, 2, radius), ringPaint);

			// Full-width line above the bottom row.
			canvas.drawLine(0, getSlotY(5, 4, radius), radius * 2, getSlotY(5, 4, radius), ringPaint);
		}
		
		if (count == 6) {
			float x = getSlotX(6, 1, radius); 
			canvas.drawLine(x, 0, x , radius * 2, ringPaint);
			
			x = getSlotX(6, 2, radius); 
			canvas.drawLine(x, getSlotY(6, 2, radius), radius * 2, getSlotY(6, 2, radius), ringPaint);

			canvas.drawLine(0, getSlotY(6, 5, radius), radius * 2, getSlotY(6, 5, radius), ringPaint);
			
			x = getSlotX(6, 4, radius); 
			// Vertical line splitting the bottom row between slots 5 and 4.
			canvas.drawLine(x, getSlotY(6, 4, radius), x , radius * 2, ringPaint);
		}
	}

	
	/**
	 * Fills one slot with a loaded photo cropped to the slot, or else the user's initials on a
	 * color derived from the phone number, or else the default photo. If even the default photo
	 * fails to load, the slot stays transparent.
	 */
	private void drawUserSlot(User user, int count, int slot, final Canvas canvas) {
		String avatarUri = AvatarUtils.getAlternateField(user, true);
		
		Bitmap bitmap = null;
		boolean drawInitials = false;
		
		
		if (!PhoneUtils.isBlank(avatarUri)) {
			// Without a loader, the photo is read synchronously during the draw. With one, a
			// missing slot starts a load, and the cached drawable for the slot is used.
			if (avatarLoader == null) {
				bitmap = loadBitmap(avatarUri);
			}
			else {
				if (bitmapDrawables[slot] == null) {
					avatarLoader.load(this, avatarUri, count, slot);
				}
				bitmap = bitmapDrawables[slot].getBitmap();
			}
		}
		
		
		String initials = AvatarUtils.getInitials(user.getContactName());
		drawInitials = bitmap == null && !PhoneUtils.isBlank(initials);

		Rect rect = getSlotRect(count, slot, (int) radius);
		
		if (drawInitials) {
			ringPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			ringPaint.setColor( AvatarUtils.getUserColor(context, user.getPhoneNumber()));
			canvas.drawRect(rect, ringPaint);
		
			namePaintSmall.setTextSize(DensityUtil.dpToPx(context, 17));
			
			int textWidth = rect.width() - DensityUtil.dpToPx(context, 2);
			int textHeight = rect.height() - DensityUtil.dpToPx(context, 2);

			// Starts at 17dp and shrinks by one pixel at a time until the initials fit the slot,
			// less 2dp, in both width and line height.
			while( namePaintSmall.measureText(initials) > textWidth ||  Math.abs(namePaintSmall.getFontMetrics().ascent) + namePaintSmall.getFontMetrics().descent + namePaintSmall.getFontMetrics().leading > textHeight)
				namePaintSmall.setTextSize(namePaintSmall.getTextSize() - 1);

			// The baseline is the slot's center plus half of the absolute value of ascent +
			// descent, which centers the glyphs vertically.
			canvas.drawText(initials, rect.centerX(), (int) (rect.centerY() + (Math.abs( namePaintSmall.descent() + namePaintSmall.ascent()) / 2)), namePaintSmall);
		}
		else {			
			if (bitmap == null) {
				bitmap = loadBitmap(defaultPhotoUri);
			}
			if (bitmap == null) {
				return;
			}
			
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			Rect cropRect = getCropRect(count, slot, bitmapWidth, bitmapHeight);
			
			canvas.drawBitmap(bitmap, cropRect, rect, avatarPaint);
		}
	}

	
	/**
	 * Counts as changed when nothing is stored yet, when the count differs, or when any position
	 * holds a different contact per AvatarUtils.isSameContact, so a reordered list counts as
	 * changed.
	 */
	private boolean usersChanged(List<User> newUsers) {
		boolean changed = users == null || users.size() != newUsers.size(); 
		
		if (!changed) {
			for(int i=0; i < users.size(); i++) {
				if (!AvatarUtils.isSameContact(users.get(i), newUsers.get(i))) {
					changed = true;
					break;
				}
			}
		}
		
		return changed;
	}
	

	/**
	 * Builds a new square ARGB bitmap on every draw, holding the tiles of the first six users plus
	 * dividers; onDraw clips it to the circle. (int) radius * 2 truncates before doubling, so
	 * radius 30.5 gives 60.
	 */
	private Bitmap getJigsaw() {
		Bitmap bitmap = Bitmap.createBitmap((int) radius * 2, (int) radius * 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		// Resets to full alpha because onDraw may have left avatarPaint at 120, which would fade
		// the tiles drawn through it.
		avatarPaint.setAlpha(0xff);
		
		int usersSize = Math.min(users.size(), 6);
		
		for (int i = 0; i < usersSize; i++) {
			drawUserSlot(users.get(i), usersSize, i,  canvas);
		}

		drawDividers(canvas, context, usersSize, ringPaint, (int) radius);
		
		return bitmap;
	}
	
	/**
	 * Mode 1 gives the full avatar size in pixels; any other mode gives 14dp.
	 */
	public int getIconSize(int mode) {
		switch (mode) {
			case 1:
			{
				return Math.round(avatarSize);
			}
			default:
			{
				return DensityUtil.dpToPx(context, 14);
			}
			
		}
	}

	/**
	 * Reads the image through MediaStore from any URI the content resolver can open. I/O,
	 * permission and null failures are logged and return null, so callers fall back.
	 */
	public Bitmap loadBitmap(String imagePath) {
		Bitmap bitmap = null;

		try {
			Uri imageUri = Uri.parse( imagePath );
			bitmap = MediaStore.Images.Media.getBitmap( context.getContentResolver(), imageUri );
		} catch (IOException e) {
			logger.warn(Log.getStackTraceString(e));
		} catch (NullPointerException e) {
			logger.warn(Log.getStackTraceString(e));
		} catch (SecurityException e) {
			logger.warn(Log.getStackTraceString(e));
		}

		return bitmap;
	}

	/**
	 * Stores without redrawing; putBitmapDrawable is the variant that also invalidates and queues
	 * a listener callback.
	 */
	public void setBitmapDrawable(int slot, BitmapDrawable bitmapDrawable) {
		this.bitmapDrawables[slot] = bitmapDrawable;
	}

	/**
	 * Enters user mode. The state is replaced and redrawn only when some value or the contact list
	 * differs; otherwise the call does nothing. The contact must convert to at least one user,
	 * since the display name is read from the first.
	 */
	public void setUsers(Object contact, ContactIconLoader avatarLoader, boolean dimmed, int sessionUserStatus, int volume, boolean userMuted, boolean holding, boolean shout, int signalLevel, int lineState) {
		List<User> users = AvatarUtils.toContactList(contact, profilePriority);
		
		if (signalLevel != this.signalLevel
				|| dimmed != this.dimmed
				|| shout != this.shout
				|| holding != this.holding
				|| userMuted != this.userMuted
				|| volume != this.volume
				|| lineState != this.lineState
				|| sessionUserStatus != this.sessionUserStatus
				|| usersChanged(users)) {

			userMode = true;
			this.users = users;
			// A single slot is kept, and the new array drops any cached avatar, so the loader
			// fetches it again.
			this.bitmapDrawables = new BitmapDrawable[1];
			this.avatarLoader = avatarLoader;
			this.meetupName = AvatarUtils.getDisplayName(this.users.get(0), profilePriority);
			this.sessionUserStatus = sessionUserStatus;
			this.dimmed = dimmed;
			this.volume = volume;
			this.shout = shout;
			this.userMuted = userMuted;
			this.holding = holding;
			this.signalLevel = signalLevel;
			this.lineState = lineState;

			// showStatus dims the photo to alpha 120 in onDraw. It is true when not shouting and
			// the session status is 3, 0, 4, -1 or 1, or is 2 with a negative volume; status 2
			// with volume at or above 0 keeps full opacity.
			this.showStatus = (userMode 
					&& !this.users.isEmpty()
					&& !this.shout
					&& (this.sessionUserStatus == 3
						|| this.sessionUserStatus == 0
						|| this.sessionUserStatus == 4
						|| this.sessionUserStatus == -1
						|| this.sessionUserStatus == 1
						|| this.sessionUserStatus == 2 && this.volume < 0
					));
			
			invalidate();
		}
	}
	
	/**
	 * Enters meetup mode, with up to six users tiled into slots; it redraws only when some value
	 * or the contact list has changed.
	 */
	public void setMeetup(String meetupName, Object contact, boolean favorite, int callState, boolean holding, int missCalls, int unConsumedMessages, ContactIconLoader avatarLoader) {
		List<User> users = AvatarUtils.toContactList(contact, profilePriority);
		
		// A name counts as changed only when the new one is non-blank and the stored one is blank
		// or not a prefix of it. Drawing may have cut the stored name down to a prefix of the
		// full name.
		boolean changed = missCalls != this.missCalls
			|| unConsumedMessages != this.unConsumedMessages
			|| holding != this.holding
			|| callState != this.callState
			|| favorite != this.favorite
			|| (!PhoneUtils.isBlank(meetupName) && (PhoneUtils.isBlank(this.meetupName) || !meetupName.startsWith(this.meetupName)))
			|| usersChanged(users);
			
		logger.debug("setMeetup " + contact + " " + changed);
		
		if (changed) {
			userMode = false;
			this.showStatus = false;
			this.users = users;
			// One slot per user, capped at six to match getJigsaw.
			this.bitmapDrawables = new BitmapDrawable[this.users.size() < 6 ? this.users.size() : 6];
			this.meetupName = meetupName;
			this.favorite = favorite;
			this.callState = callState;
			this.holding = holding;
			this.avatarLoader = avatarLoader;
			this.missCalls = missCalls;
			this.unConsumedMessages = unConsumedMessages;
			
			// anonymous is set for an empty list, or for a single user who has neither a contact
			// nor a user photo or who equals Constants.systemContact. With two or more users it
			// keeps its previous value.
			if (users.isEmpty()) {
				this.anonymous = true;
			} else if (users.size() == 1) {
				User user = users.get(0);
				
				this.anonymous = (PhoneUtils.isBlank(user.getContactPhotoUri()) && PhoneUtils.isBlank(user.getUserPhotoUri())) || user.equals(Constants.systemContact);
			}

			invalidate();
		}
		
	}
	
	/**
	 * Returns null for a slot past the end of the current array, which happens after a reset to
	 * fewer slots.
	 */
	public BitmapDrawable getBitmapDrawable(int slot) {
		if(slot > bitmapDrawables.length -1) {
			return null;
		}
		else
			return bitmapDrawables[slot];
	}
	
	/**
	 * Receives a loaded avatar. The counter makes later draws notify avatarUpdateListener once per
	 * stored avatar.
	 */
	public void putBitmapDrawable(int slot, final BitmapDrawable bitmapDrawable) {
		this.setBitmapDrawable(slot, bitmapDrawable);
		this.invalidate();
		pendingCallbacks++;
	}
	
	public BitmapDrawable[] getBitmapDrawables() {
		return this.bitmapDrawables;
	}
	
	public List<User>getUsers() {
		return this.users;
	}
	
	public int getVolume() {
		return volume;
	}
	
	/**
	 * Uses the custom color unless it equals the theme default, in which case it picks by mode and
	 * favorite. In user mode without shout, statuses 3, 0, 4, -1 and 1 override it with the
	 * not-present color.
	 */
	private int getFullNameColor() {
		int color = fullNameColor;
		
		if(fullNameColor == defaultNameColor) {
			color = userMode ? getResources().getColor(R.color.user_name_color_default) : favorite ? getResources().getColor(R.color.color_meetup_favorite) : getResources().getColor(R.color.meetup_name_color_default);				
		}
		if (userMode && !shout) {
			if(sessionUserStatus == 3 
					|| sessionUserStatus == 0
					|| sessionUserStatus == 4
					|| sessionUserStatus == -1
					|| sessionUserStatus == 1 ) {
				color = this.getResources().getColor(R.color.color_user_not_present);
			}

		}
		
		return color;
	}

	boolean showStatus = false;
	boolean anonymous = false;
	
	/**
	 * Draws in layers: the circular photo, a thin outline, the rings, icons and badges for the
	 * current mode, the name, and at the end one pending avatar callback. Nothing is drawn until
	 * setUsers or setMeetup has stored a list.
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		if (users == null) {
			return;
		}

		super.onDraw(canvas);

		Bitmap jigsaw;
		int statusColor = 0;
		Point translate;

		//draw photo
		if (!users.isEmpty()) {
			// Shifting the origin to the top-left of the avatar square lines the shader's bitmap,
			// whose tiles start at the canvas origin, up with the circle drawn at the shifted
			// center.
			translate = new Point(center.x - (int) radius, center.y - (int) radius);
			translateCanvas(canvas, translate.x, translate.y);
			
			jigsaw = getJigsaw();
			BitmapShader shader = new BitmapShader(jigsaw, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			avatarPaint.setShader(shader);
			avatarPaint.setAlpha(showStatus ? 120 : 0xff);
		} 
		else {
			translate = new Point(center.x - (int) radius, center.y - (int) radius);
			translateCanvas(canvas, translate.x, translate.y);
			
			int iconSize = getIconSize(1);
			// With no users, the default bitmap is scaled to the avatar size on every draw.
			jigsaw = Bitmap.createScaledBitmap(defaultBitmap, iconSize, iconSize, true);
			BitmapShader shader = new BitmapShader (jigsaw, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			avatarPaint.setShader(shader);
			avatarPaint.setAlpha(showStatus ? 120 : 0xff);
		}
		canvas.drawCircle(center.x, center.y, radius, avatarPaint);
		restoreCanvas(canvas, translate.x, translate.y);


		this.ringPaint.setStyle(Paint.Style.STROKE);
		this.ringPaint.setStrokeWidth(DensityUtil.dpToPx(context, 1));
		this.ringPaint.setColor(this.getResources().getColor(R.color.black_10));
		// Inset by half of the 1dp stroke, so the outline stays inside the photo's edge.
		canvas.drawCircle(center.x, center.y, radius - DensityUtil.dpToPx(context, 0.5f), this.ringPaint);
		// The badges and shadows drawn later are filled, so the style goes back to FILL.
		this.ringPaint.setStyle(Paint.Style.FILL);

		// draw call state ring, calling icon or missed call / unconsumed messages badge
		if (!userMode) {
			// callState 2 draws a 1dp white band just outside the photo (radius to radius+1dp) and
			// a green ring from radius+1dp to radius+1dp+ringWidth, which ends exactly at the edge
			// of outerSize.
			if(this.callState == 2) { 
				ringPaint.setStyle(Paint.Style.STROKE);
				ringPaint.setStrokeWidth(DensityUtil.dpToPx(context, 1));
				ringPaint.setColor(this.getResources().getColor(R.color.white));
				canvas.drawCircle(center.x, center.y, radius + DensityUtil.dpToPx(context, 0.5f) , ringPaint);
				ringPaint.setStrokeWidth(ringWidth);
				ringPaint.setColor(this.getResources().getColor(R.color.new_theme_green));
				canvas.drawCircle(center.x, center.y, radius + DensityUtil.dpToPx(context,1) + ringWidth / 2, ringPaint);
				ringPaint.setStyle(Paint.Style.FILL);
				
			}

			else if(this.callState == 1 ) {
				if(callingIcon == null)
					callingIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_calling);

				// The icon's height is used as its width, placing it in the top-right corner of
				// the outer square.
				int width = callingIcon.getHeight();
				canvas.drawBitmap(callingIcon, center.x + outerSize / 2 - width, center.y - outerSize / 2, avatarPaint);
			}
			else {
				// Missed calls and unread messages share one red badge that touches the top-right
				// corner of the outer square and shows at most 99.
				int totalMess = missCalls + unConsumedMessages;
				
				if(totalMess > 0) {

					float badgeCenterX = center.x + (float) outerSize / 2 - badgeRadius;
					float badgeCenterY = center.y -(float) outerSize / 2 + badgeRadius; 

					ringPaint.setColor(getResources().getColor(R.color.new_theme_red));
					canvas.drawCircle(badgeCenterX, badgeCenterY, badgeRadius - 1, ringPaint);
					namePaintSmall.setTextSize(DensityUtil.dpToPx(context, 12));
					namePaintSmall.setColor(getResources().getColor(android.R.color.white));
					namePaintSmall.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
					canvas.drawText(String.valueOf(Math.min(totalMess, 99)), badgeCenterX, badgeCenterY + (Math.abs( namePaintSmall.descent() + namePaintSmall.ascent()) / 2), namePaintSmall);
					// The typeface goes back to the default because namePaintSmall is shared with
					// the initials drawing.
					namePaintSmall.setTypeface(Typeface.DEFAULT);
				}
			}
		}
		
		if (userMode) {
			// A present participant gets a green ring. In priority order, hold (yellow ring), mute
			// (green ring) or a signal level of 4 or more (red ring) takes its place, each adding
			// a shadow over the photo and a centered icon.
			if (sessionUserStatus == 2 && volume >= 0 ) {
				statusColor = context.getResources().getColor(R.color.new_theme_green);

				if(holding) {
					statusColor = context.getResources().getColor(R.color.new_theme_yellow);
					
					ringPaint.setColor(shadowColor);
					canvas.drawCircle(center.x, center.y, radius, ringPaint);
					
					if(meetupHoldIcon == null)
						meetupHoldIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_meetuppage_callhold_white);

					int width = meetupHoldIcon.getHeight() / 2;
					canvas.drawBitmap(meetupHoldIcon, center.x - width, center.y - width, avatarPaint);

				}
				else if (userMuted) {
					ringPaint.setColor(shadowColor);
					canvas.drawCircle(center.x, center.y, radius, ringPaint);
					
					if(muteIcon == null)
						muteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.btn_meetuppage_header_mute);
					
					int width = muteIcon.getHeight() / 2;
					canvas.drawBitmap(muteIcon, center.x - width, center.y - width, avatarPaint);
				}
				else if(signalLevel >= 4) {
					statusColor = Color.RED;
					ringPaint.setColor(shadowColor);
					canvas.drawCircle(center.x, center.y, radius, ringPaint);
					if(wifiLessIcon == null)
						wifiLessIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_signal_wifi_less);

					int width = wifiLessIcon.getHeight() / 2;
					canvas.drawBitmap(wifiLessIcon, center.x - width, center.y - width, avatarPaint);
				}
			}
			else {
				if (sessionUserStatus != 2) {
					if (shout) {
						// The translation and the center offset cancel, so the shadow lands on the
						// photo in the same place as the other overlays.
						Point shoutTranslate = new Point(center.x - (int) radius, center.y - (int) radius);
						translateCanvas(canvas, shoutTranslate.x, shoutTranslate.y);
						ringPaint.setColor(shadowColor);
						canvas.drawCircle(center.x, center.y, radius, ringPaint);
						restoreCanvas(canvas, shoutTranslate.x, shoutTranslate.y);
						if (shoutIcon == null) {
							shoutIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_meetuppage_shout_white);						
						}
						int width = shoutIcon.getHeight() / 2;
						canvas.drawBitmap(shoutIcon, center.x - width, center.y - width, avatarPaint);
					}
				}
				// -99 marks that no ring is drawn; absent users, and status 2 with a negative
				// volume, get none.
				statusColor = -99;
			}
				// draw status ring around picture
			if (statusColor != -99) {
				ringPaint.setStyle(Paint.Style.STROKE);
				ringPaint.setStrokeWidth(ringWidth);
				ringPaint.setColor(statusColor);
				// The ring is centered at radius + ringWidth/2, so its inner edge meets the photo.
				canvas.drawCircle(center.x, center.y, radius + ringWidth / 2, ringPaint);
			}

			// draw the dimmed badge
			if(dimmed) {
				// Small red dot touching the top-right of the photo's own square, inside the outer
				// ring area.
				float badgeCenterX = center.x + radius - statusRadius;
				float badgeCenterY = center.y - radius + statusRadius;
				
				ringPaint.setColor(getResources().getColor(R.color.new_theme_red));
				canvas.drawCircle(badgeCenterX, badgeCenterY, statusRadius, ringPaint);
			}

			if(lineState == 1) {
				if(linePhoneIcon == null)
					linePhoneIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_line_phone);

				int width = linePhoneIcon.getHeight();
				// Full alpha, because avatarPaint may still carry the 120 set for a dimmed photo.
				avatarPaint.setAlpha(0xff);
				canvas.drawBitmap(linePhoneIcon, center.x + outerSize / 2 - width, center.y - outerSize / 2, avatarPaint);
			}
		}

		if(drawName) {
			
			// Uses the raw fullNameColor; the bold blue below replaces it for registered users
			// when showRegStatus is on.
			namePaint.setColor(fullNameColor);
			namePaint.setTypeface(Typeface.DEFAULT);
			
			if(userMode && showRegStatus && users.get(0).isRegistered()) {
				namePaint.setColor(context.getResources().getColor(R.color.new_theme_blue_b));
				namePaint.setTypeface(Typeface.DEFAULT_BOLD);
			}
			
			// Overwrites meetupName with the fitted text before drawing; drawNameAsMe swaps only
			// the drawn label.
			ellipsizeName();
			
			if (!PhoneUtils.isBlank(meetupName)) {
				float x = center.x;
				// The baseline is placed so the descent ends 2dp above the view's bottom edge.
				float y = getHeight() - Math.abs(namePaint.descent()) - DensityUtil.dpToPx(context, 2);
				
				canvas.drawText( drawNameAsMe ? getResources().getString(R.string.label_me) : meetupName , x, y, namePaint);
			}
						
		}
		
		// Runs after all drawing, so the listener sees the updated avatar. When several puts are
		// pending, it takes that many draws to report them all.
		if(avatarUpdateListener != null && pendingCallbacks > 0){
			avatarUpdateListener.onAvatarUpdated();
			pendingCallbacks--;
		}
	}

	/**
	 * Fits the name to outerSize. Phone numbers are shortened in the middle with
	 * TextUtils.ellipsize. Other names are cut one character short of the first overflowing
	 * prefix, with no ellipsis mark; prefixes are tested from five characters up, so a cut name
	 * keeps at least four. The result is stored back into meetupName.
	 */
	private void ellipsizeName() {

		String nameToDraw = meetupName;
		
		if (PhoneUtils.isBlank(nameToDraw)) // name is not set, build it from the user names
		{
			nameToDraw = MeetupConverter.joinUserNames(users, profilePriority);
		} 

		if (namePaint.measureText(nameToDraw) > outerSize) 
		{
			
			if(PhoneUtils.isPhoneNumber(nameToDraw)) {
				nameToDraw = (String) TextUtils.ellipsize(nameToDraw, namePaint, outerSize, TextUtils.TruncateAt.MIDDLE);
			}
			else {
				for (int i = 5; i < nameToDraw.length(); i++) {
					String fragment = nameToDraw.substring(0,i);
					
					float textWidth = namePaint.measureText(fragment);
					
					if (textWidth > outerSize) 
					{
						nameToDraw = nameToDraw.substring(0, i-1);
						break;
					}
				}
			}
		}
		
		meetupName = nameToDraw;
	}

	/**
	 * The preferred size is outerSize wide and, in height, outerSize plus the name text size, 4dp
	 * and nameSpacing. The parent's spec is honored as exact, as a cap (AT_MOST) or not at all
	 * (UNSPECIFIED). Example: outerSize 76, text 24, then 8 and 8 gives 116px. Room for the name
	 * is reserved even when drawName is off.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int avatarWidth, avatarHeight;

		
		avatarWidth = (int) outerSize;
		avatarHeight = (int) outerSize  + (int) nameTextSize + DensityUtil.dpToPx(context, 4) + (int) nameSpacing;
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int width, height;
		
		if (widthMode == MeasureSpec.EXACTLY) {
		    width = widthSize;
		}
		else if (widthMode == MeasureSpec.AT_MOST) {
		    width = Math.min(avatarWidth, widthSize);
		}
		else {
		    width = avatarWidth;
		}
		
		if (heightMode == MeasureSpec.EXACTLY) {
		    height = heightSize;
		}
		else if (heightMode == MeasureSpec.AT_MOST) {
		    height = Math.min(avatarHeight, heightSize);
		}
		else {
		    height = avatarHeight;
		}
		
		setMeasuredDimension(width, height);
	}
	
	/**
	 * Places the avatar at the horizontal middle. With a name it sits just under the top padding;
	 * otherwise it is centered vertically. onDraw depends on the center set here.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		int iconX = w/2;
		float iconY;
		
		if(drawName)
			iconY = (float) (this.getPaddingTop() + outerSize / 2); 
		else
			iconY = (float) (h / 2); 
		
		center = new Point(iconX, (int) iconY);
	}
	
	public void setAvatarUpdatedListener(AvatarUpdateListener listener) {
		this.avatarUpdateListener = listener;
	}
	
	public void setDefaultPhoto(String uri) {
		this.defaultPhotoUri = uri;
	}
	
	
	public void setDrawNameAsMe(boolean drawNameAsMe) {
		this.drawNameAsMe = drawNameAsMe;
	}
	
	/**
	 * Redraws only when the value changes.
	 */
	public void setFavorite(boolean favorite) {
		boolean changed = favorite != this.favorite;

		if(changed) {
			this.favorite = favorite;
			
		invalidate();
		}
		
		
	}

	/**
	 * Takes effect on the next redraw; this setter does not invalidate.
	 */
	public void setFullNameColor(int fullNameColor) {
		this.fullNameColor = fullNameColor;
	}

	/**
	 * Same field as setUserHolding; onDraw draws the hold overlay only in user mode.
	 */
	public void setMeetupHolding(boolean holding) {
		this.holding = holding;
		invalidate();
	}
	
	/**
	 * Redraws with the new name; the next draw may shorten it in place.
	 */
	public void setMeetupName(String meetupName) {
		this.meetupName = meetupName;
		invalidate();
	}
	
	public void setMissCalls(int missCalls) {
		this.missCalls = missCalls;
		invalidate();
	}
	
	/**
	 * Read when setUsers or setMeetup convert the contact, and when ellipsizeName joins the user
	 * names; it triggers no redraw.
	 */
	public void setProfilePriority(boolean profilePriority) {
		this.profilePriority = profilePriority;
	}
	
	/**
	 * Changes the status without recomputing showStatus, which only setUsers sets.
	 */
	public void setSessionUserStatus(int sessionUserStatus) {
		this.sessionUserStatus = sessionUserStatus;
		invalidate();
	}
	
	public void setShowRegStatus(boolean showRegStatus) {
		this.showRegStatus = showRegStatus;
	}
	
	public void setUnConsumedMessages(int unConsumedMessages) {
		this.unConsumedMessages = unConsumedMessages;
		invalidate();
	}
	
	public void setUserHolding(boolean holding) {
		this.holding = holding;
		invalidate();
	}
	
	public void setUserMuted(boolean userMuted) {
		this.userMuted = userMuted;
		invalidate();
	}
	
}
