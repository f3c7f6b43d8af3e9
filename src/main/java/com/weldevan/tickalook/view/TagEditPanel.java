/*
 * A full-screen Android panel for adding or editing one tag's type, brand, color and purchase
 * link, which it writes back into a TagView when the user confirms. The host registers a Listener,
 * supplies colors and types through initColorList, initTypeList and initTagIcon, then loads fields
 * with createTagView, or with setTagView plus setTagItem. Layout sizes are measured once after the
 * first layout pass, and that pass also creates the SelectorView that shows the type and color
 * lists. Brand typing is reported to the listener, which answers through autoComplete with
 * suggestions, and type picks come back as Handler messages from the type list adapter.
 */
package com.weldevan.tickalook.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.adapter.TagColorListAdapter;
import com.weldevan.tickalook.adapter.TagTypeListAdapter;
import com.weldevan.tickalook.data.GeneralTagItem;
import com.weldevan.tickalook.data.LookItemTag;
import com.weldevan.tickalook.data.SectionedTags;
import com.weldevan.tickalook.data.TagItem;
import com.weldevan.tickalook.data.TagType;
import com.weldevan.tickalook.utils.DebugLogger;
import com.weldevan.tickalook.utils.GeneralUtils;
import com.weldevan.tickalook.view.SelectorView.CallBackListener;
import com.weldevan.tickalook.view.TagView.Orientation;

import java.util.ArrayList;
import java.util.List;

/**
 * tagPanel 新增和編輯
 * 
 */
public class TagEditPanel extends RelativeLayout {
	/**
	 * Passed to TagTypeListAdapter when the type list view is built; because that view is built
	 * once, call initTagIcon before the type selector is first opened.
	 */
	private Typeface iconFont;
	private Listener listener;
	private EditText inputBrand;
	private RelativeLayout inputColor;
	private TextView inputType;
	private EditText inputURL;
	private LinearLayout tagInputPanel;
	/**
	 * Hex strings from initColorList; while null or empty, tapping the color field asks the
	 * listener for colors instead of opening a list.
	 */
	private List<String> colorList;
	/**
	 * "No color" is stored by setNoColorView as "#000000", so black and no color share this code.
	 */
	private String colorCode = "";
	/**
	 * -1 means no type chosen; setTagItem only overwrites it for ids above -1, so an earlier id
	 * survives loading an item that has none.
	 */
	private int selectedItemId = -1;
	/**
	 * The handler reads the SELECTED_TYPE code and these Bundle keys; SELECTED_COLOR messages are
	 * accepted but do nothing.
	 */
	public static final int SELECTED_COLOR = 8;
	public static final int SELECTED_TYPE = 9;
	public static final String SELECTED_TYPE_NAME = "SELECTED_TYPE_NAME";
	public static final String SELECTED_TYPE_ID = "SELECTED_TYPE_ID";
	private TagView tagView;
	private LinearLayout autoCompleteItemView;
	private RelativeLayout autoCompleteView;
	/**
	 * Lets showAutoCompleteView and hideAutoCompleteView do work only when the state really
	 * changes.
	 */
	private boolean acViewShow = false;
	private SelectorView selectorView;
	private HeaderListView tagTypeListView;
	private SectionedTags typeSectionList;
	/**
	 * Layout sizes stay zero until the first global layout callback fills them in.
	 */
	private int layoutHeight;
	private int layoutWidth;
	private float bottomMargin;
	private int panelHeight = 0;
	private float selectorHeight = 0;
	/**
	 * Last brand set by code; text equal to it is not reported to the listener, so picking a
	 * suggestion does not start a new search.
	 */
	private String selectedBrandName = "";

	public TagEditPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TagEditPanel(Context context) {
		this(context, null);
	}

	public TagEditPanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void init(Context context) {
		setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(R.layout.view_tag_edit_panel, null));
		// panel 不能被點
		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			};
		});
		final RelativeLayout rootPanel = (RelativeLayout) findViewById(R.id.root_panel);
		tagInputPanel = (LinearLayout) findViewById(R.id.tag_input_panel);
		// Sizes are unknown before layout, so the work runs in a listener that removes itself and
		// therefore runs only once.
		rootPanel.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						rootPanel.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						layoutWidth = rootPanel.getWidth();
						layoutHeight = rootPanel.getHeight();
						// 加入下拉式選單
						panelHeight = tagInputPanel.getHeight();
						// Example: root height 1000 and input panel height 400 give a margin of
						// 300; aligned to the parent bottom, the panel then sits centred. With a
						// button row of 100 the selector height is 400.
						bottomMargin = (layoutHeight / 2.0f) - (panelHeight / 2.0f);
						selectorHeight = bottomMargin
								+ ((RelativeLayout) findViewById(R.id.btn_view))
										.getHeight();
						TagEditPanel.this.setPanelBottomMargin((int) bottomMargin);
						// selectorView stays null until this runs; showSelector, hideSelector and
						// isShowingSelector guard against that.
						selectorView = new SelectorView(TagEditPanel.this
								.getContext(), selectorHeight,
								new CallBackListener() {
									public void hideKeyboard() {
										toHideKeyboard();
									}
								});
						selectorView.setSelectorHeight();
						TagEditPanel.this.addView(selectorView);
					}
				});
		((RelativeLayout) findViewById(R.id.delete_btn))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						if (listener != null)
							listener.onEditTagCanceled(tagView, false);
					}
				});
		((RelativeLayout) findViewById(R.id.done_btn))
				.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						// 欄位檢查
						String errorMsg = checkEmptyInfo();
						if (TextUtils.isEmpty(errorMsg) == false) {
							listener.showAlertDialog(errorMsg);
						} else {
							// An empty link is allowed; a non-empty one must pass
							// URLUtil.isValidUrl.
							String link = TagEditPanel.this.getLink().trim();
							if (TextUtils.isEmpty(link) == false
									&& URLUtil.isValidUrl(link) == false) {
								listener.showAlertDialog(getContext().getString(
										R.string.invalid_url));
							} else {
								// 取得資料
								if (tagView != null) {
									tagView.setItemId(TagEditPanel.this
											.getItemId());
									tagView.setItemName(TagEditPanel.this
											.getTypeName().trim());
									tagView.setBrandName(TagEditPanel.this
											.getBrandName().trim());
									tagView.setTagColor(TagEditPanel.this
											.getColorCode().trim());
									tagView.setItemLink(link);
								}
								if (listener != null) {
									// return TagEdit Item
									listener.onEditTagFinished(tagView);
								}
							}
						}
					}
				});
		// 分類(下拉式選單)
		inputType = (TextView) findViewById(R.id.tag_type_input_view);
		inputType.setOnClickListener(setInputTypeListener());
		// 品牌
		inputBrand = (EditText) findViewById(R.id.tag_brand_input_view);
		GeneralUtils.checkEditTextStringEmpty(inputBrand, inputBrand.getText()
				.toString(), getContext().getString(R.string.brand_hint));
		inputBrand.addTextChangedListener(setInputBrandListener());
		inputBrand.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				hideSelector();
			}
		});
		inputBrand.setOnFocusChangeListener(GeneralUtils
				.editTextOnFocus(getContext().getString(
						R.string.brand_hint)));
		// 顏色
		inputColor = (RelativeLayout) findViewById(R.id.tag_color_input_view);
		inputColor.setOnClickListener(setInputColorListener());
		// 網址
		inputURL = (EditText) findViewById(R.id.tag_url_input_view);
		inputURL.setOnFocusChangeListener(GeneralUtils.editTextOnFocus(getContext()
				.getString(R.string.empty)));
		// 自動完成view
		autoCompleteView = (RelativeLayout) findViewById(R.id.brand_auto_complete_view);
		// acViewShow is still false here, so the suggestion strip starts at height 0 and GONE.
		setAutoCompleteViewHeight();
		// Item
		autoCompleteItemView = (LinearLayout) findViewById(R.id.brand_ac_text_view);
	}

	// 取消編輯
	public void canceledEdit(boolean isUpdate) {
		// Unlike the delete button, this also needs a non-null tagView and forwards the caller's
		// isUpdate flag.
		if (listener != null && tagView != null)
			listener.onEditTagCanceled(tagView, isUpdate);
	}

	// 直接設定下次要修改的 tagView
	public void setTagView(TagView tagView) {
		this.tagView = tagView;
	}

	// 設定要修改的 tagItem 資料
	public void setTagItem(TagItem tagItem) {
		// Only a real id (above -1) replaces the stored one.
		if (tagItem.getItemId() > -1) {
			setItemId(tagItem.getItemId());
		}
		// An empty type shows the hint text, which getTypeName maps back to "".
		setTypeName(!TextUtils.isEmpty(tagItem.getItemName()) ? tagItem
				.getItemName() : getContext().getString(R.string.type_hint));
		setBrandName(!TextUtils.isEmpty(tagItem.getBrandName()) ? tagItem
				.getBrandName() : "");
		// A colorless item gets the "#000000" no-color state.
		if (!TextUtils.isEmpty(tagItem.getColorCode())) {
			setColorView(tagItem.getColorCode());
		} else {
			setNoColorView();
		}
		setLink(!TextUtils.isEmpty(tagItem.getItemLink()) ? tagItem
				.getItemLink() : "");
	}

	// 設定Listener
	public void setListener(Listener listener) {
		this.listener = listener;
	}

	// 取得新的 tagView
	public TagView createTagView(Orientation orientation) {
		// The returned view is not stored; pass it to setTagView so that Done writes into it.
		TagItem tagItem = new TagItem();
		TagView tagView = new TagView(this.getContext(), orientation, tagItem);
		reset(tagView.getTagItem());
		return tagView;
	}

	// reset view
	private void reset(TagItem tagItem) {
		this.hideSelector();
		this.setTagItem(tagItem);
	}

	// 開啟分類選單
	private OnClickListener setInputTypeListener() {
		return new OnClickListener() {
			public void onClick(View v) {
				// Types are shown once loaded; otherwise the listener is asked to supply them.
				if (typeSectionList != null && typeSectionList.size() > 0) {
					selectorView.showSelector(getTypeSelectorView());
				} else {
					listener.toGetTagList();
				}
			}
		};
	}

	public void showSelector(View view) {
		if (selectorView != null)
			selectorView.showSelector(view);
	}

	// init color list
	public void initColorList(ArrayList<GeneralTagItem> list) {
		// A null or empty input leaves an empty list, so the next color tap asks the listener
		// again; the field is reset to no color either way.
		ArrayList<String> colorList = new ArrayList<String>();
		if (list != null && list.size() > 0) {
			for (GeneralTagItem color : list) {
				String colorCode = color.getValue();
				colorList.add(colorCode);
			}
		}
		this.colorList = colorList;
		setNoColorView();
	}

	// init tag type list
	public void initTypeList(ArrayList<LookItemTag> tags) {
		// Each group becomes a header with a fixed header color and its tag types as items. A list
		// view already built by getTypeSelectorView keeps its old adapter data.
		SectionedTags typeSection = new SectionedTags();
		// Add Sections and Items
		if (tags != null && tags.size() > 0) {
			for (LookItemTag tag : tags) {
				String headerStr = tag.getGroup();
				typeSection.addHeader(headerStr);
				typeSection.addHeaderColor(headerStr, "#6bd6b8");
				for (TagType type : tag.getTagType()) {
					typeSection.addItem(headerStr, type);
				}
			}
		}
		this.typeSectionList = typeSection;
	}

	// init icon font type
	public void initTagIcon(Typeface iconFont) {
		this.iconFont = iconFont;
	}

	// get type selector view
	public View getTypeSelectorView() {
		// Built lazily on first use and reused afterwards.
		if (tagTypeListView == null) {
			tagTypeListView = new HeaderListView(this.getContext());
			tagTypeListView.setAdapter(new TagTypeListAdapter(this
					.getContext(), typeSectionList, iconFont, handler));
		}
		return tagTypeListView;
	}

	// set item id
	private void setItemId(int id) {
		this.selectedItemId = id;
	}

	// get item id
	private int getItemId() {
		return this.selectedItemId;
	}

	// 分類
	private void setTypeName(String name) {
		if (inputType != null) {
			inputType.setText(name);
		}
	}

	private String getTypeName() {
		// Returns "" while the field shows the type hint, so the hint never counts as a chosen
		// type.
		String type = inputType.getText().toString();
		return (inputType != null && !type.equals(getContext().getString(
				R.string.type_hint))) ? inputType.getText().toString() : "";
	}

	// 品牌設定：自動完成提詢
	private TextWatcher setInputBrandListener() {
		return new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Clearing the field hides the suggestions; any other text is reported unless it
				// matches the last brand set by code.
				if (inputBrand.getText().length() <= 0) {
					hideAutoCompleteView();
				} else {
					String str = inputBrand.getText().toString();
					if (str.equals(selectedBrandName) == false) {
						listener.onTextChanged(str);
					}
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		};
	}

	private void setBrandName(String name) {
		// Updated before setText, because setText fires the watcher, and the watcher must see a
		// matching name to skip reporting.
		selectedBrandName = name;
		if (inputBrand != null) {
			toHideKeyboard();
			inputBrand.setHint(getContext().getString(R.string.brand_hint));
			inputBrand.setText(name);
			// set cursor at the end
			inputBrand.setSelection(name.length());
			// hide auto complete view
			hideAutoCompleteView();
		}
	}

	private String getBrandName() {
		return (inputBrand != null) ? inputBrand.getText().toString() : "";
	}

	// 品牌設定：顯示自動完成選單
	private void showAutoCompleteView() {
		// The flag must be set before setAutoCompleteViewHeight, which reads it to pick 40dp or 0.
		if (!acViewShow) {
			acViewShow = true;
			setAutoCompleteViewHeight();
			fadeInView(autoCompleteView, 200);
		}
	}

	// 品牌設定：收起自動完成選單
	private void hideAutoCompleteView() {
		if (acViewShow) {
			acViewShow = false;
			// Old suggestions are dropped so stale items never show when the strip reopens.
			autoCompleteItemView.removeAllViews();
			setAutoCompleteViewHeight();
		}
	}

	// 品牌設定：自動完成選單，有搜尋參數才會顯示
	public void autoComplete(ArrayList<String> list) {
		// Items are rebuilt on every call; a null or empty list closes the strip.
		autoCompleteItemView.removeAllViews();
		if (list != null && list.size() > 0) {
			for (final String brand : list) {
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				p.gravity = Gravity.CENTER;
				TextView tv = new TextView(getContext());
				tv.setLayoutParams(p);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				int lr = GeneralUtils.convertDipToPixels(10);
				int tb = GeneralUtils.convertDipToPixels(5);
				tv.setPadding(lr, tb, lr, tb);
				tv.setGravity(Gravity.CENTER);
				tv.setText(brand);
				tv.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						setBrandName(brand);
					}
				});
				autoCompleteItemView.addView(tv);
			}
			// 讓滾動的view可以置中於螢幕
			autoCompleteItemView.getViewTreeObserver().addOnGlobalLayoutListener(
					new OnGlobalLayoutListener() {
						public void onGlobalLayout() {
							autoCompleteItemView.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
							int width = autoCompleteItemView.getWidth();
							DebugLogger.e("autoCompleteItemView = " + width);
							DebugLogger.e("layoutWidth = " + layoutWidth);
							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.gravity = (width > layoutWidth) ? Gravity.CENTER_VERTICAL
									: Gravity.CENTER;
							autoCompleteItemView.setLayoutParams(lp);
						}
					});
			showAutoCompleteView();
		} else {
			hideAutoCompleteView();
		}
	}

	// set the view height of auto complete view
	private void setAutoCompleteViewHeight() {
		// Shown means 40dp tall and VISIBLE; hidden means height 0 and GONE.
		int height = (acViewShow) ? GeneralUtils.convertDipToPixels(40) : 0;
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, height);
		autoCompleteView.setLayoutParams(p);
		autoCompleteView.setVisibility((acViewShow) ? View.VISIBLE : View.GONE);
	}

	// 顏色選單
	private OnClickListener setInputColorListener() {
		return new OnClickListener() {
			public void onClick(View v) {
				if (colorList != null && colorList.size() > 0) {
					selectorView.showSelector(getColorSelectorView());
				} else {
					listener.toGetColorList();
				}
			}
		};
	}

	// header view
	private View colorListViewHeader(int height) {
		// Header row that stands for "no color" and occupies list position 0.
		LinearLayout view = new LinearLayout(getContext());
		TextView noColorView = new TextView(getContext());
		noColorView.setGravity(Gravity.CENTER);
		noColorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		noColorView.setTextColor(getContext().getResources().getColor(
				R.color.black));
		noColorView.setText(getContext().getString(R.string.no_color));
		AbsListView.LayoutParams param = new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, height);
		view.setLayoutParams(param);
		view.addView(noColorView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return view;
	}

	// Color list view
	public View getColorSelectorView() {
		// Rows are a fifth of the selector height, for example 400 px gives 80 px rows.
		float colorViewHeight = selectorHeight / 5;
		ListView colorListView = new ListView(getContext());
		colorListView.addHeaderView(colorListViewHeader((int) colorViewHeight));
		colorListView.setAdapter(new TagColorListAdapter(getContext(),
				colorList, (int) colorViewHeight));
		colorListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				hideSelector();
				// Position 0 is the header, so position n maps to colorList[n - 1].
				if (pos == 0) {
					setNoColorView();
				} else {
					String colorCode = colorList.get(pos - 1).toString();
					if (!TextUtils.isEmpty(colorCode)) {
						setColorView(colorCode);
					}
				}
			}
		});
		return colorListView;
	}

	// color select callback
	private void setColorView(String colorCode) {
		// Color.parseColor throws IllegalArgumentException for a code it cannot parse.
		this.colorCode = colorCode.trim();
		if (inputColor != null) {
			// Removes the placeholder text that setNoColorView adds.
			inputColor.removeAllViews();
			inputColor.setBackgroundColor(Color.parseColor(this.colorCode));
		}
	}

	private void setNoColorView() {
		// 背景設成透明色，色碼記為 #000000
		colorCode = String.format("#%06X", 0);
		DebugLogger.e("colorCode = " + colorCode);
		if (inputColor != null) {
			inputColor.setBackgroundColor(Color.TRANSPARENT);
			TextView noColorView = new TextView(getContext());
			noColorView.setGravity(Gravity.CENTER);
			noColorView.setTextColor(getContext().getResources().getColor(
					R.color.white));
			noColorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			noColorView.setText(getContext().getString(R.string.empty));
			inputColor.addView(noColorView, new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	private String getColorCode() {
		return colorCode;
	}

	// 購買連結網址
	private void setLink(String link) {
		if (inputURL != null) {
			inputURL.setText(link);
			inputURL.setSelection(link.length());
		}
	}

	private String getLink() {
		return (inputURL == null) ? "" : inputURL.getText().toString();
	}

	// 輸入欄位為空判斷
	private String checkEmptyInfo() {
		// Returns the type message first, then the brand message, or null when both are filled.
		String message;
		message = TextUtils.isEmpty(getTypeName()) ? getContext().getString(
				R.string.select_tag_type) : null;
		if (message == null) {
			message = TextUtils.isEmpty(getBrandName()) ? getContext()
					.getString(R.string.input_brand_name) : null;
		}
		return message;
	}

	// hide keyboard
	public void toHideKeyboard() {
		GeneralUtils.hideKeyboard(inputBrand);
	}

	// set panel bottom margin
	public void setPanelBottomMargin(int bottomMargin) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tagInputPanel
				.getLayoutParams();
		// Aligning to the parent bottom with the computed margin places the input panel in the
		// vertical centre.
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.bottomMargin = bottomMargin;
		tagInputPanel.setLayoutParams(params);
	}

	private void fadeInView(View view, int duration) {
		Animation fadeInAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.fade_in);
		// The given duration overrides the one in the loaded animation.
		fadeInAnimation.setDuration(duration);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(fadeInAnimation);
	}

	public void hideSelector() {
		if (selectorView != null) {
			selectorView.hideSelector();
		}
	}
	
	public boolean isShowingSelector() {
		return (selectorView != null) ? selectorView.isShow() : false;
	}

	/**
	 * The type list adapter receives this handler in getTypeSelectorView. A SELECTED_TYPE message
	 * updates the field only with a non-empty name and an id other than -1, and the selector
	 * closes either way.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case SELECTED_TYPE:
				String name = data.getString(SELECTED_TYPE_NAME);
				int id = data.getInt(SELECTED_TYPE_ID, -1);
				if (!TextUtils.isEmpty(name) && id != -1) {
					TagEditPanel.this.setTypeName(name);
					TagEditPanel.this.setItemId(id);
				}
				hideSelector();
				break;
			case SELECTED_COLOR:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Host callbacks: confirm and cancel results, requests to load types or colors, brand text for
	 * suggestions, and alert messages.
	 */
	public interface Listener {
		/**
		 * Bubble finish edit
		 * 
		 * @param tagView
		 *            新增的tagview或是有修改的tagview
		 */
		public void onEditTagFinished(TagView tagView);

		/**
		 * Bubble cancel edit
		 * 
		 * @param tagView
		 *            要取消的tag view
		 * @param isUpdate
		 */
		public void onEditTagCanceled(TagView tagView, boolean isUpdate);

		/**
		 * To Get Type Tag List Listener
		 */
		public void toGetTagList();

		/**
		 * To Get Color List Listener
		 */
		public void toGetColorList();

		/**
		 * Bubble Text Watcher
		 */
		public void onTextChanged(String searchParm);

		/**
		 * Show Alert Dialog
		 */
		public void showAlertDialog(String message);

	}
}
