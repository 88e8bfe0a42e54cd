/*
 * Drives a four-page text editor whose pages all read and write one shared TextInfo (currentText):
 * page 0 lists recently saved texts, page 1 sets color, alpha, size, spacing and curve, page 2
 * sets shadow color, blur and offset, and page 3 sets style and font. Each control writes its
 * value into currentText and then hands that object to OnTextInfoChangedListener. The constructor
 * loads the asset fonts, builds a default TextInfo and hooks the EditText, so typing flows into
 * currentText as well. reset() and selectText() use the view fields set by the page setup methods,
 * so every page must have been instantiated before either is called. loadRecentAsync() reads
 * stored TextInfo objects on a worker thread and hands them to the UI thread.
 */
package com.media.zatashima.studio.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import co.uk.rushorm.core.RushSearch;

import com.media.zatashima.studio.R;
import com.media.zatashima.studio.model.TextInfo;
import com.media.zatashima.studio.utils.AppUtils;
import com.media.zatashima.studio.view.AlphaSeekBar;
import com.media.zatashima.studio.view.ColorPickerView;
import com.media.zatashima.studio.view.FallbackTintDrawable;
import com.media.zatashima.studio.view.SelectableTintDrawable;
import com.media.zatashima.studio.view.seekbar.control.DiscreteSeekBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TextEditorPagerAdapter extends PagerAdapter {

    private final Context context;
	private final LayoutInflater inflater;
	private final boolean darkTheme;
	/**
	 * Slot 0 stays an empty string, so the recent page gets no title text.
	 */
	private final String[] tabTitles = new String[4];
	private final OnTextInfoChangedListener listener;

	private TextHistoryAdapter recentAdapter;
	/**
	 * Shared between the worker thread in loadRecentTexts and the list adapter; its contents are
	 * only replaced on the UI thread.
	 */
	private final ArrayList<TextInfo> recentTexts = new ArrayList<>();
	/**
	 * Index order is the sorted asset file names, so a font position stored in a TextInfo maps to
	 * the same file as long as the asset set is unchanged.
	 */
	private ArrayList<Typeface> fonts;
	private FontAdapter fontAdapter = null;
	private TextColorAdapter colorAdapter = null;
	private EditText textInput = null;

	/**
	 * Replaced wholesale by reset() and selectText(), so handlers must read the field at call time
	 * rather than keep a reference.
	 */
	private TextInfo currentText;

	private ColorPickerView textColorPicker;
	private ColorPickerView shadowColorPicker;
	private DiscreteSeekBar textSizeSeekBar;
	private DiscreteSeekBar textCurveSeekBar;
	private DiscreteSeekBar textSpacingSeekBar;
	private DiscreteSeekBar shadowXSeekBar;
	private DiscreteSeekBar shadowYSeekBar;
	private DiscreteSeekBar shadowBlurSeekBar;
	private AlphaSeekBar alphaSeekBar;

	/**
	 * The view fields below stay null until their page is instantiated, which is why the style
	 * helpers null-check them.
	 */
	private ListView recentList;
	private AppCompatImageView normalButton;
	private AppCompatImageView boldButton;
	private AppCompatImageView italicButton;

	public interface OnTextInfoChangedListener {
		void onTextInfoChanged(TextInfo textInfo);
	}

	/**
	 * Deselects all three style buttons so that applyFontStyle can then mark at most one.
	 */
	private void clearStyleSelection() {
		if (boldButton != null) {
			boldButton.setSelected(false);
		}
		if (normalButton != null) {
			normalButton.setSelected(false);
		}
		if (italicButton != null) {
			italicButton.setSelected(false);
		}
	}

	/**
	 * The list is hidden entirely when there are no recent texts.
	 */
	private void refreshRecentList() {
		recentAdapter.notifyDataSetChanged();
		recentList.setVisibility(recentTexts.size() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Runs on the worker thread started by loadRecentAsync; the lock covers only the search and
	 * font fix-up, while the list swap happens later on the UI thread. Any exception leaves the
	 * current list unchanged.
	 */
	private void loadRecentTexts() {
		synchronized (recentTexts) {
			try {
				RushSearch get = new RushSearch();
				List<TextInfo> textinfos = get.find(TextInfo.class);
				for (TextInfo text : textinfos) {
					int pos = text.getFontPos();
					// A stored position outside the loaded fonts falls back to font 0, e.g.
					// position 7 with only 5 fonts loaded becomes 0.
					if (pos >= fonts.size() || pos < 0) {
						pos = 0;
					}
					text.setFont(fonts.get(pos), pos);
				}
				// The search result is reversed before display.
				Collections.reverse(textinfos);
				((Activity) context).runOnUiThread(() -> {
					recentTexts.clear();
					recentTexts.addAll(textinfos);
					refreshRecentList();
				});
			}
			catch (Exception e) {
				//silent
			}
		}
	}

	/**
	 * An unrecognised id leaves style at 0, which equals Typeface.NORMAL, so it behaves like the
	 * normal button.
	 */
	private void onStyleClick(View v) {
		int id = v.getId();
		int style = 0;
		if (id == R.id.text_normal) {
			style = Typeface.NORMAL;
		} else if (id == R.id.text_bold) {
			style = Typeface.BOLD;
		} else if (id == R.id.text_italic) {
			style = Typeface.ITALIC;
		}

		applyFontStyle(style);
	}

	/**
	 * Text color positions use one encoding: a negative x means palette cell |x|, while a
	 * non-negative x means custom-picker coordinates with palette cell 13 selected. For example,
	 * (-5,-5) reselects cell 5. For the shadow, x == -1 means no stored point, so the picker is
	 * centered. Any exception is swallowed.
	 */
	private void restoreColorPickers() {
		try {
			if (currentText.getTextColorPos().x < 0) {
				colorAdapter.selectItem(Math.abs(currentText.getTextColorPos().x));
			} else {
				colorAdapter.selectItem(13);
				textColorPicker.setPointerPosition(currentText.getTextColorPos().x, currentText.getTextColorPos().y);
			}
			colorAdapter.notifyDataSetChanged();

			if (currentText.getShadowColoPos().x == -1) {
				shadowColorPicker.centerPicker();
			} else {
				shadowColorPicker.setPointerPosition(currentText.getShadowColoPos().x, currentText.getShadowColoPos().y);
			}
		}
		catch (Exception e) {
			//silent
		}
	}

	private void onShadowColorChanged(int color, Point pos) {
		if (currentText != null) {
			currentText.setShadowColor(color, pos);
		}
		if (listener != null) {
			listener.onTextInfoChanged(currentText);
		}
	}

	/**
	 * The text color is updated first, then the alpha bar is repainted with the new color and its
	 * value is copied back into the text.
	 */
	private void onTextColorChanged(int color, Point pos) {
		if (currentText != null) {
			currentText.setTextColor(color, pos);
		}

		alphaSeekBar.setColor(currentText.getTextColor());
		currentText.setTextAlpha(alphaSeekBar.getColor());
		if (listener != null) {
			listener.onTextInfoChanged(currentText);
		}
	}

	/**
	 * selectText replaces the EditText content, so the caret is moved to the end of the text
	 * afterwards.
	 */
	private void onRecentItemClick(AdapterView parent, View view, int position, long id) {
		TextInfo textInfo = recentTexts.get(position);
		selectText(textInfo);
		if (textInput != null) {
			textInput.setSelection(textInfo.getText().length());
		}
	}

	/**
	 * Names are sorted before loading so font indexes are stable. An IOException leaves fonts
	 * empty, and the constructor's fonts.get(0) depends on at least one font asset.
	 */
	private void loadFonts() {
		fonts = new ArrayList<>();
		String[] list;
		try {
			list = context.getAssets().list("font");
			Arrays.sort(list);
			for (String item : list) {
				Typeface font = Typeface.createFromAsset(context.getAssets(), "font/" + item);
				fonts.add(font);
			}
			notifyDataSetChanged();
		}
		catch (IOException e) {
			//silent
		}
	}

	/**
	 * Stores both the typeface and its grid position, so the position can be saved and later
	 * restored through selectText.
	 */
	private final AdapterView.OnItemClickListener fontItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (fontAdapter == null) {
				return;
			}

			Typeface t = (Typeface) fontAdapter.getItem(position);
			if (currentText == null || t == null) {
				return;
			}
			fontAdapter.setSelectedIndex(position);
			currentText.setFont(t, position);
			if (listener != null) {
				listener.onTextInfoChanged(currentText);
			}
		}
	};

	/**
	 * Cell 13 is the custom-color cell that opens the picker. Any other cell takes the palette
	 * color and stores (-position,-position), e.g. cell 5 stores (-5,-5), which
	 * restoreColorPickers later decodes back to cell 5.
	 */
	private final AdapterView.OnItemClickListener colorItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (colorAdapter == null || currentText == null) {
				return;
			}

			colorAdapter.selectItem(position);
			colorAdapter.notifyDataSetChanged();

			// The picker is only animated in when it was hidden, using a reveal on API 21+ and a
			// fade below that. It is recentred each time it opens.
			if (position == 13) {
				if (textColorPicker.getVisibility() == View.GONE) {
					textColorPicker.setVisibility(View.VISIBLE);

					//show animation
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						AppUtils.revealView(textColorPicker);
					} else {
						AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
						alphaAnim.setDuration(context.getResources().getInteger(R.integer.short_animation_open));
						textColorPicker.startAnimation(alphaAnim);
					}

					//to center position
					textColorPicker.centerPicker();
				}

				currentText.setTextColor(textColorPicker.getCenterColor(), textColorPicker.getPickerPointer());
				// This overrides the picker point passed on the line above, so the saved position
				// decodes as palette cell 13.
				currentText.setTextColorPos(new Point(-13, -13));
			} else {
				//hide animation
				if (textColorPicker.getVisibility() == View.VISIBLE) {
					textColorPicker.setVisibility(View.GONE);

					AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
					alphaAnim.setDuration(context.getResources().getInteger(R.integer.short_animation_open));
					textColorPicker.startAnimation(alphaAnim);
				}
				currentText.setTextColor(colorAdapter.getColor(position), new Point(-position, -position));
			}

			alphaSeekBar.setColor(currentText.getTextColor());
			currentText.setTextAlpha(alphaSeekBar.getColor());
			if (listener != null) {
				listener.onTextInfoChanged(currentText);
			}
		}
	};

	/**
	 * Progress 0–100 is scaled to an alpha of 0–255 and truncated, e.g. 50 gives (int) 127.5 =
	 * 127. The value is applied during the drag and again on release, so the final value is always
	 * sent.
	 */
	private final SeekBar.OnSeekBarChangeListener alphaChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				if (seekBar instanceof AlphaSeekBar && currentText != null) {
					currentText.setTextAlpha((int) ((progress / 100.0) * 255));
				}
				if (listener != null) {
					listener.onTextInfoChanged(currentText);
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (seekBar instanceof AlphaSeekBar && currentText != null) {
				currentText.setTextAlpha((int) ((seekBar.getProgress() / 100.0) * 255));
			}
			if (listener != null) {
				listener.onTextInfoChanged(currentText);
			}
		}
	};

	/**
	 * Maps the bar's view id to the matching TextInfo field and passes progress through unscaled.
	 * Only user-driven changes are applied.
	 */
	private final DiscreteSeekBar.OnProgressChangeListener discreteSeekListener = new DiscreteSeekBar.OnProgressChangeListener() {
		@Override
		public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(DiscreteSeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				int id = seekBar.getId();
				if (id == R.id.seekbar_text_size) {
					if (currentText != null) {
						currentText.setTextSize(progress);
					}
				} else if (id == R.id.seekbar_text_spacing) {
					if (currentText != null) {
						currentText.setTextSpacing(progress);
					}
				} else if (id == R.id.seekbar_text_curve) {
					if (currentText != null) {
						currentText.setTextCurve(progress);
					}
				} else if (id == R.id.seekbar_shadow_blur) {
					if (currentText != null) {
						currentText.setShadowSize(progress);
					}
				} else if (id == R.id.seekbar_shadow_x) {
					if (currentText != null) {
						currentText.setShadowX(progress);
					}
				} else if (id == R.id.seekbar_shadow_y) {
					if (currentText != null) {
						currentText.setShadowY(progress);
					}
				}
				if (listener != null) {
					listener.onTextInfoChanged(currentText);
				}
			}
		}

		@Override
		public void onProgressSettled(DiscreteSeekBar seekBar) {

		}
	};

	/**
	 * The listener is notified even for an unmatched style, in which case every button is left
	 * unselected.
	 */
	private void applyFontStyle(int style) {
		clearStyleSelection();

		switch (style) {
			case Typeface.NORMAL:
				if (normalButton != null) {
					normalButton.setSelected(true);
				}
				if (currentText != null) {
					currentText.setFontStyle(Typeface.NORMAL);
				}
				break;

			case Typeface.BOLD:
				if (boldButton != null) {
					boldButton.setSelected(true);
				}
				if (currentText != null) {
					currentText.setFontStyle(Typeface.BOLD);
				}
				break;

			case Typeface.ITALIC:
				if (italicButton != null) {
					italicButton.setSelected(true);
				}
				if (currentText != null) {
					currentText.setFontStyle(Typeface.ITALIC);
				}
				break;

			default:
				// do nothing
				break;
		}

		if (listener != null) {
			listener.onTextInfoChanged(currentText);
		}
	}

	/**
	 * Fonts are loaded before FontAdapter is built because the adapter is handed the list. The
	 * default text uses font 0, palette cell 12 (with the matching (-12,-12) position) and size
	 * 30, and the listener receives it immediately. textInput must be non-null because the watcher
	 * is attached here.
	 */
	public TextEditorPagerAdapter(Context context,
								  OnTextInfoChangedListener listener,
								  EditText textInput,
								  boolean darkTheme) {
		this.context = context;
		this.darkTheme = darkTheme;

		inflater = LayoutInflater.from(context);
		tabTitles[0] = "";
		tabTitles[1] = context.getResources().getString(R.string.signature_text);
		tabTitles[2] = context.getResources().getString(R.string.shadows);
		tabTitles[3] = context.getResources().getString(R.string.signature_font);

		loadFonts();

		fontAdapter = new FontAdapter(context, fonts);
		colorAdapter = new TextColorAdapter(context);

		this.listener = listener;

		this.currentText = new TextInfo();
		this.currentText.setFont(fonts.get(0), 0); // default font
		this.currentText.setTextColor(colorAdapter.getColor(12), new Point(-12, -12)); // default color
		this.currentText.setTextSize(30);

		this.textInput = textInput;
		this.textInput.addTextChangedListener(textWatcher);

		if (listener != null) {
			listener.onTextInfoChanged(currentText);
		}
	}

	/**
	 * On screens whose smallest width is at least 599 dp, the container is narrowed to 70% of the
	 * screen width, e.g. 1600 px becomes 1120 px; otherwise it fills the parent.
	 */
	private void setupShadowPage(View page) {
		LinearLayout container = page.findViewById(R.id.container);
		ViewGroup.LayoutParams params = (ViewPager.LayoutParams) container.getLayoutParams();
		if (context.getResources().getConfiguration().smallestScreenWidthDp >= 599) {
			params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.7f);
		} else {
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		container.setLayoutParams(params);

		shadowColorPicker = page.findViewById(R.id.shadow_color_picker);
		shadowColorPicker.setOnColorUpdated((color, pos) -> {
				onShadowColorChanged(color, pos);
		});

		shadowBlurSeekBar = page.findViewById(R.id.seekbar_shadow_blur);
		shadowBlurSeekBar.setOnProgressChangeListener(discreteSeekListener);

		shadowXSeekBar = page.findViewById(R.id.seekbar_shadow_x);
		shadowXSeekBar.setOnProgressChangeListener(discreteSeekListener);

		shadowYSeekBar = page.findViewById(R.id.seekbar_shadow_y);
		shadowYSeekBar.setOnProgressChangeListener(discreteSeekListener);
	}

	/**
	 * In the dark theme the icons are tinted with both the active and the normal-text colors,
	 * while the light theme uses only the active color. The buttons are then synced to the current
	 * text's style.
	 */
	private void setupFontPage(View page) {
		boldButton = page.findViewById(R.id.text_bold);
		normalButton = page.findViewById(R.id.text_normal);
		italicButton = page.findViewById(R.id.text_italic);

		boldButton.setOnClickListener(styleClickListener);
		normalButton.setOnClickListener(styleClickListener);
		italicButton.setOnClickListener(styleClickListener);

		int boldMask = context.getResources().getColor(R.color.active_color);
		if (darkTheme) {
			int normalMask = context.getResources().getColor(R.color.bottom_normal_text);
			boldButton.setImageDrawable(new FallbackTintDrawable(boldButton.getDrawable(), boldMask, normalMask));
			normalButton.setImageDrawable(new FallbackTintDrawable(normalButton.getDrawable(), boldMask, normalMask));
			italicButton.setImageDrawable(new FallbackTintDrawable(italicButton.getDrawable(), boldMask, normalMask));
		} else {
			boldButton.setImageDrawable(new SelectableTintDrawable(boldButton.getDrawable(), boldMask));
			normalButton.setImageDrawable(new SelectableTintDrawable(normalButton.getDrawable(), boldMask));
			italicButton.setImageDrawable(new SelectableTintDrawable(italicButton.getDrawable(), boldMask));
		}

		applyFontStyle(currentText.getFontStyle());

		GridView fontGrid = page.findViewById(R.id.grid_font);
		fontGrid.setNumColumns(context.getResources().getInteger(R.integer.number_of_row_font));
		fontGrid.setAdapter(fontAdapter);
		fontGrid.setOnItemClickListener(fontItemClickListener);
	}

	private final View.OnClickListener styleClickListener = (v) -> onStyleClick(v);

	/**
	 * Copies every edit into currentText, including the one caused by textInput.setText in
	 * selectText and reset.
	 */
	private final TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (currentText != null) {
				currentText.setText(s.toString());
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			// remove underline span
			UnderlineSpan[] underlineSpans = s.getSpans(0, s.length(), UnderlineSpan.class);
			for (UnderlineSpan span : underlineSpans) {
				s.removeSpan(span);
			}
		}
	};

	/**
	 * Same width rule as the shadow page but at 75%: 1600 px becomes 1200 px. The alpha bar is
	 * seeded from currentText before its listener is attached.
	 */
	private void setupFormatPage(View page) {
		LinearLayout container = page.findViewById(R.id.container);
		ViewGroup.LayoutParams params = (ViewPager.LayoutParams) container.getLayoutParams();
		if (context.getResources().getConfiguration().smallestScreenWidthDp >= 599) {
			params.width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.75f);
		} else {
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		container.setLayoutParams(params);

		View textSpaingContainer = container.findViewById(R.id.text_spacing_container);

		GridView colorGrid = page.findViewById(R.id.color_grid);
		colorGrid.setAdapter(colorAdapter);
		colorGrid.setOnItemClickListener(colorItemClickListener);

		alphaSeekBar = page.findViewById(R.id.alpha_text);
		alphaSeekBar.setAlphaValue(currentText.getTextAlpha());
		alphaSeekBar.setColor(currentText.getTextColor());
		alphaSeekBar.setOnSeekBarChangeListener(alphaChangeListener);

		textColorPicker = page.findViewById(R.id.text_color_picker);
		textColorPicker.setOnColorUpdated((color, pos) -> {
				onTextColorChanged(color, pos);
			});

		textSizeSeekBar = page.findViewById(R.id.seekbar_text_size);
		textSizeSeekBar.setOnProgressChangeListener(discreteSeekListener);

		textSpacingSeekBar = page.findViewById(R.id.seekbar_text_spacing);
		textSpacingSeekBar.setOnProgressChangeListener(discreteSeekListener);

		// The spacing row is shown only on API 21 and above.
		textSpaingContainer.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
				View.VISIBLE : View.GONE);

		textCurveSeekBar = page.findViewById(R.id.seekbar_text_curve);
		textCurveSeekBar.setOnProgressChangeListener(discreteSeekListener);
	}

	/**
	 * The history adapter wraps the same recentTexts list that loadRecentTexts fills, so it must
	 * exist before refreshRecentList runs.
	 */
	private void setupRecentPage(View page) {
		recentList = page.findViewById(R.id.list_recent);
		recentAdapter = new TextHistoryAdapter(context, recentTexts);
		recentList.setAdapter(recentAdapter);
		recentList.setOnItemClickListener((parent, view, position, id) -> {
				onRecentItemClick(parent, view, position, id);
			});
	}

	/**
	 * Page positions are 0 recent, 1 format, 2 shadow and 3 font, matching tabTitles and getCount.
	 * The recent and font pages get a hardware layer.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ViewGroup page = null;

		switch (position) {
			case 0:
				page = (ViewGroup) inflater.inflate(R.layout.text_recent_layout, container, false);
				page.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				setupRecentPage(page);
				break;
			case 1:
				page = (ViewGroup) inflater.inflate(R.layout.text_format_layout, container, false);
				setupFormatPage(page);
				break;
			case 2:
				page = (ViewGroup) inflater.inflate(R.layout.text_color_layout, container, false);
				setupShadowPage(page);
				break;
			case 3:
				page = (ViewGroup) inflater.inflate(R.layout.text_font_layout, container, false);
				setupFontPage(page);
				page.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				break;
		}

		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return tabTitles[position];
	}

	@Override
	public int getCount() {
		return 4;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * The worker thread runs loadRecentTexts, whose UI update needs the recent page to have been
	 * instantiated.
	 */
	public void loadRecentAsync() {
		Thread thread = new Thread(() -> loadRecentTexts());
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	/**
	 * Resets each control, then installs a fresh TextInfo with the same defaults as the
	 * constructor except that bold style is applied. The listener is called once from
	 * applyFontStyle and again at the end.
	 */
	public void reset() {
		textColorPicker.centerPicker();
		textColorPicker.setVisibility(View.GONE);
		colorAdapter.selectItem(12);

		shadowColorPicker.centerPicker();

		fontAdapter.setSelectedIndex(0);

		textSizeSeekBar.setProgress(30);
		textSpacingSeekBar.setProgress(textSpacingSeekBar.getMin());
		textCurveSeekBar.setProgress(textCurveSeekBar.getMin());

		shadowBlurSeekBar.setProgress(shadowBlurSeekBar.getMin());
		shadowXSeekBar.setProgress(0);
		shadowYSeekBar.setProgress(0);

		currentText = new TextInfo();
		currentText.setFont(fonts.get(0), 0);
		currentText.setTextColor(colorAdapter.getColor(12), new Point(-12, -12));
		currentText.setTextSize(30);
		applyFontStyle(Typeface.BOLD);

		textInput.setText("");

		alphaSeekBar.setColor(currentText.getTextColor());

		if (listener != null) {
			listener.onTextInfoChanged(currentText);
		}
	}

	/**
	 * Adopts the given object itself, so later edits change that recent entry in place. Its font
	 * position must be within fonts because, unlike in loadRecentTexts, it is not clamped here.
	 */
	public void selectText(TextInfo TextInfo) {
		this.currentText = TextInfo;
		this.currentText.setFont(fonts.get(this.currentText.getFontPos()), this.currentText.getFontPos());
		if (listener != null) {
			listener.onTextInfoChanged(this.currentText);
		}

		// A non-negative x means a custom picker color, so the picker is shown only in that case.
		textColorPicker.setVisibility(this.currentText.getTextColorPos().x >= 0 ?
				View.VISIBLE : View.GONE);

		applyFontStyle(this.currentText.getFontStyle());

		fontAdapter.setSelectedIndex(this.currentText.getFontPos());

		textSizeSeekBar.setProgress(this.currentText.getTextSize());
		textSpacingSeekBar.setProgress(this.currentText.getTextSpacing());
		textCurveSeekBar.setProgress(this.currentText.getTextCurve());

		shadowBlurSeekBar.setProgress(this.currentText.getShadowSize());
		shadowXSeekBar.setProgress(this.currentText.getShadowX());
		shadowYSeekBar.setProgress(this.currentText.getShadowY());

		// Combines the RGB of the text color with the stored alpha in the top byte: color
		// 0xFF112233 with alpha 128 gives 0x80112233.
		alphaSeekBar.setColor((this.currentText.getTextColor() & 0x00FFFFFF) | (this.currentText.getTextAlpha() << 24));

		textInput.setText(this.currentText.getText());

		// The color pickers are restored 250 ms later through a Handler on the calling thread.
		new Handler().postDelayed(() -> {
				restoreColorPickers();
		}, 250);
	}
}
