/*
 * Shows a dialog that introduces new features. It applies the Ruda fonts to its texts and play
 * button, and the play button, the close button and cancelling the dialog all go through
 * handleClickCancel, which only dismisses. After the first layout pass it gives the play button a
 * background built from two sized bitmaps: one for pressed or focused, one for normal. It also
 * gives the outer layout a green popup background sized to the layout width and the inner content
 * height. Nothing is reported back to the caller.
 */
package com.garsavex.solitaire.popups;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.solitaire.R;
import com.garsavex.solitaire.utils.CustomFontsLoader;
import com.garsavex.solitaire.utils.FlexibleBitmap;
import com.garsavex.solitaire.utils.Tools;

public class NewFeaturesPopup extends Popup {
	public NewFeaturesPopup(Context context) {
		super(context);
		// The layout must be set first, because init and setRepeatedBackground look up views by
		// id.
		setContentView(R.layout.popup_new_features);

		init();
		setRepeatedBackground();
	}

	private void init() {
		Typeface typefaceBlack = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BLACK);
		Typeface typefaceBold = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.RUDA_BOLD);

		((TextView)findViewById(R.id.popup_new_features_welcome)).setTypeface(typefaceBlack);
		((TextView)findViewById(R.id.popup_new_features_desc)).setTypeface(typefaceBold);
		((TextView)findViewById(R.id.popup_new_features_inside_desc)).setTypeface(typefaceBold);
		((Button)findViewById(R.id.popup_new_features_btn_play)).setTypeface(typefaceBold);

		findViewById(R.id.popup_new_features_btn_play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleClickCancel();
			}
		});

		findViewById(R.id.popup_new_features_btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleClickCancel();
			}
		});

		// The dialog keeps its default cancelable behaviour, so the back key cancels it and this
		// listener routes that through the same handler as the buttons.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				handleClickCancel();
			}
		});

		final Button playBtn = (Button)findViewById(R.id.popup_new_features_btn_play);
		// Sizes are known only after layout, so the button background is built in a one-shot
		// layout callback.
		playBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				final Button btn = (Button)findViewById(R.id.popup_new_features_btn_play);
				if (btn == null) return;

				// The listener is removed on its first call so the bitmaps are built only once;
				// below API 16 only the older method name exists.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					btn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					btn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				int width = btn.getMeasuredWidth();
				int height = btn.getMeasuredHeight();

				setRepeatBtnBackground(btn, width, height);
			}
		});
	}

	/**
	 * Builds normal and hover bitmaps at the button's measured size, using rectangles given in dp
	 * and converted to pixels for the current density.
	 */
	private void setRepeatBtnBackground(View v, int width, int height)
	{
		Bitmap btnNormal = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.btn_large_white);
		FlexibleBitmap flexiBgNormal = new FlexibleBitmap(btnNormal, new Rect((int) Tools.convertDpToPixel(8.0F, getContext()), (int) Tools.convertDpToPixel(8.0F, getContext()), (int) Tools.convertDpToPixel(112.0F, getContext()), (int) Tools.convertDpToPixel(19.0F, getContext())), false);
		Bitmap btnNormalBitmap = flexiBgNormal.get(width, height);

		Bitmap btnHover = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.btn_large_white_hover);
		FlexibleBitmap flexiBgHover = new FlexibleBitmap(btnHover, new Rect((int) Tools.convertDpToPixel(8.0F, getContext()), (int) Tools.convertDpToPixel(8.0F, getContext()), (int) Tools.convertDpToPixel(112.0F, getContext()), (int) Tools.convertDpToPixel(19.0F, getContext())), false);
		Bitmap btnHoverBitmap = flexiBgHover.get(width, height);

		StateListDrawable states = new StateListDrawable();
		states.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(btnHoverBitmap));
		states.addState(new int[]{android.R.attr.state_focused}, new BitmapDrawable(btnHoverBitmap));
		// The empty state set matches every state, so it is added last; otherwise the pressed and
		// focused entries would never be chosen.
		states.addState(new int[]{}, new BitmapDrawable(btnNormalBitmap));

		v.setBackgroundDrawable(states);
	}

	private void setRepeatedBackground() {
		final RelativeLayout rl = (RelativeLayout)findViewById(R.id.popup_new_features_layout);
		rl.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Looked up again inside the callback and then removed as a listener, so the
				// background is set on the first layout pass only.
				final RelativeLayout rl = (RelativeLayout)findViewById(R.id.popup_new_features_layout);

				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					rl.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					rl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				Bitmap bg = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bg_popup_green);
				FlexibleBitmap flexiBg = new FlexibleBitmap(bg, new Rect((int) Tools.convertDpToPixel(18.0F, getContext()), (int) Tools.convertDpToPixel(22.0F, getContext()), (int) Tools.convertDpToPixel(270.0F, getContext()), (int) Tools.convertDpToPixel(128.0F, getContext())), false);

				// The inner LinearLayout gives the height and the outer layout gives the width, so
				// the background matches the content height rather than the outer layout's height.
				LinearLayout ll = (LinearLayout)findViewById(R.id.popup_new_features_linear);

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					rl.setBackground(new BitmapDrawable(getContext().getResources(), flexiBg.get(rl.getWidth(), ll.getHeight())) );
				} else {
					rl.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), flexiBg.get(rl.getWidth(), ll.getHeight())) );
				}
			}
		});
	}

	/**
	 * Only dismisses; the buttons and the cancel path share it.
	 */
	private void handleClickCancel() {
		dismiss();
	}
}
