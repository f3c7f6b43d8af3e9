/*
 * Tracks @-mentions in an editable text field. Typing @ opens a query, and the text after the @ is
 * sent to the callback's getData together with the ids of members already tagged. selectedUser
 * swaps the query for "@name" and records where it sits as a UserTagData. One text watcher keeps
 * userTagStart, userTagEnd and every recorded tag position in step with each edit, and an edit
 * inside a tag drops that tag. replaceMemberData rewrites each tag into a formatted member string
 * and clears the recorded tags. init must run first, because it installs the watcher and the
 * callback that getUserData also uses.
 */
package com.weldevan.tickalook.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.weldevan.tickalook.R;
import com.weldevan.tickalook.data.UserTagData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * EditText支援以@標記使用者，並記錄已標記使用者的位置
 */
public class TagUserEditText extends EditText {
	/**
	 * Tags inserted by selectedUser, each with start and end offsets in the current text; null
	 * until the first selection.
	 */
	private ArrayList<UserTagData> memberDataArr;
	private CallBack listener;
	/**
	 * Range of the @ query being typed: userTagStart is the offset of the @, or -1 when no query
	 * is open, and userTagEnd is the exclusive end of the query text, or 0 while only the @
	 * exists.
	 */
	private int userTagStart = -1, userTagEnd = 0;
	/**
	 * Off-screen buffer in which replaceMemberData rewrites the tags.
	 */
	private EditText uploadTxt;

	public interface CallBack {
		public void onTextChanged();
		public void hidePanel();
		public void getData(int page,String keyword, String excludeMemberId);
	}

	public TagUserEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TagUserEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TagUserEditText(Context context) {
		super(context);
	}

	public void init(final CallBack callBackListener) {
		this.listener = callBackListener;

		this.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A deletion, or a replacement by shorter text, counts as backspace; deleting one
				// character gives before 1 and count 0.
				boolean isBackSpace = count < before;
				
				UserTagData erasedTag = null;
				if(memberDataArr != null && memberDataArr.size()>0){
					for (int i = 0; i < memberDataArr.size(); i++) {
						UserTagData data = memberDataArr.get(i);
						// Tags that end at or before the edit point are left alone, an edit inside
						// a tag drops it, and a tag after the edit shifts by count - before; a tag
						// at 10..15 moves to 12..17 after 2 characters are inserted at 3.
						if (start < data.getEndPos()) {
							if (start >= data.getStartPos() && start < data.getEndPos()) {
								memberDataArr.remove(i);
								i--;
								if (isBackSpace) {
									// Erased at the end, since replace runs this watcher again
									// and must find the other tags already shifted.
									erasedTag = data;
								}
							} else {
								if (start < data.getStartPos()) {
									int len = data.getDisplayName().length();
									data.setStartPos(data.getStartPos() + (count - before));
									data.setEndPos(data.getStartPos() + len);
								}
							}			
						}
					}
				}
				

				// 搜尋@
				if (s.length() > 0) {
					// 是否是backspace
					if (!isBackSpace) {
						// 是否是@
						String startCh = String.valueOf(s.charAt(start));
						if (startCh.equals("@")) {
							userTagStart = start;
						}

						// 是否是空白
						if (!(userTagStart != -1 && !startCh.equals("@") && !Character.isWhitespace(s.charAt(start)))) {
							// 是否是@後第一個
							if (start == userTagStart + 1 && Character.isWhitespace(s.charAt(start))) {
								// Whitespace typed directly after the @ closes the query.
								listener.hidePanel();
								userTagStart = -1;
								userTagEnd = 0;
							}
						} else if (start < userTagStart) {
							// Typing before the @ shifts the whole query range.
							userTagStart = userTagStart + (count - before);
							if (userTagEnd > 0) {
								userTagEnd = userTagEnd + (count - before);
							}
						} else {
							// A plain character at or after the @ extends the query to the end of
							// this insert; with the @ at 4, typing "j" at 5 gives end 6 and
							// keyword "j". Whitespace typed later than directly after the @ leaves
							// the query unchanged.
							userTagEnd = start + count;
							String userTagTxt = s.subSequence(userTagStart, userTagEnd).toString();
						    listener.getData(1,userTagTxt.replace("@", ""),getExcludeMemberId(getText().toString()));
						}
					} else {

						// Deleting the @ itself closes the query.
						if (start == userTagStart) {
							listener.hidePanel();
							userTagStart = -1;
							userTagEnd = 0;
						} else if (userTagStart != -1 && start < userTagStart && userTagEnd == 0) {
							// Only the @ is typed; it moves left and no query text exists yet.
							userTagStart = userTagStart - before;
						} else if (userTagStart != -1 && start < userTagStart) {
							// 在@前刪除字
							userTagStart = userTagStart - before;
							userTagEnd = userTagEnd - before;
							String userTagTxt = s.subSequence(userTagStart, userTagEnd).toString();
							
						    listener.getData(1,userTagTxt.replace("@", ""),getExcludeMemberId(getText().toString()));
							

						} else if (userTagStart != -1 && start > userTagStart && start <= userTagEnd) {
							// 範圍內減字
							userTagEnd = userTagEnd + (count - before);
							// The shrunk query is sent again as page 1; a deletion after
							// userTagEnd matches no branch and leaves the query as it is.
							String userTagTxt = s.subSequence(userTagStart, userTagEnd).toString();
							
						    listener.getData(1,userTagTxt.replace("@", ""),getExcludeMemberId(getText().toString()));
							
						}
					}
				} else {
					// An empty field closes any open query.
					listener.hidePanel();
					userTagStart = -1;
					userTagEnd = 0;
				}

				if (erasedTag != null) {
					// The deleted character is already gone, so what remains of the tag spans
					// startPos to endPos - 1.
					getText().replace(erasedTag.getStartPos(), erasedTag.getEndPos() - 1, "");
				}
				listener.onTextChanged();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * 判斷是否正在輸入@人
	 * 
	 * @return 是 or 否
	 */
	public boolean shouldShowPanel() {
		// A lone @ with no text after it gives false.
		return userTagStart > -1 && userTagEnd > 0;
	}

	/**
	 * data holds the member id at index 0 and the name at index 1; nothing happens unless a query
	 * with text is open.
	 */
	public void selectedUser(String[] data) {

		if (memberDataArr == null) {
			memberDataArr = new ArrayList<UserTagData>();
		}

		if (userTagStart > -1 && userTagEnd > 0) {

			String memberId = data[0];
			String displayName = "@" + data[1];
			int srcStartPos = userTagStart;
			int srcEndPos = userTagEnd;
			int dataStartPos = userTagStart;
			// The tag spans the new "@name", not the replaced query; "@jo" at 5..8 with the name
			// "john" gives a tag at 5..10.
			int dataEndPos = dataStartPos + displayName.length();

			// Cleared before and again after the replace, because replace runs the text watcher
			// again and the inserted @ would start a new query.
			userTagStart = -1;
			userTagEnd = 0;

			getText().replace(srcStartPos, srcEndPos, displayName);
			userTagStart = -1;
			userTagEnd = 0;
			// Added only after the replace, so the watcher run by that replace neither drops nor
			// shifts the new tag, while it still shifts the tags after it.
			memberDataArr.add(memberDataArr.size(), new UserTagData(memberId, displayName, dataStartPos, dataEndPos));
		}
	}

	/**
	 * 依目前輸入中的@標記，要求指定頁的使用者資料
	 * @param page 需求的page
	 */
	public void getUserData(int page) {
		// Sends the same keyword and exclusions as the watcher, but for the requested page.
		if(userTagStart>-1 && userTagEnd>0){
			String userTagTxt = getText().subSequence(userTagStart, userTagEnd).toString();
			listener.getData(page,userTagTxt.replace("@", ""),getExcludeMemberId(getText().toString()));
		}
	}

	/**
	 * Joins with commas the member ids of tags whose key name still appears in tmp and whose key
	 * id matches the tag's id; keys "a_12" and "b_7" with both names present give "12,7". Each key
	 * is expected to hold a '_' between the name and the id.
	 */
	private String getExcludeMemberId(String tmp) {
		String excluedMemberId = "";
		if (memberDataArr != null) {
			for (UserTagData data : memberDataArr) {
				String key = data.getKey();
				String[] keyArr = key.split("_");
				String name = keyArr[0];
				String memberId = keyArr[1];

				if (tmp.contains(name) && memberId.equals(data.getMemberId())) {
					excluedMemberId += ((TextUtils.isEmpty(excluedMemberId) ? "" : ",") + memberId);
				}
			}
		}
		return excluedMemberId;
	}

	public String replaceMemberData() {

		// Newlines become single spaces, which keeps every tag offset valid.
		String txt = getText().toString().replaceAll("\n", " ");

		if (memberDataArr != null) {

			uploadTxt = new EditText(getContext());
			uploadTxt.setText(txt);

			// 由後往前替換，前面的位置才不會位移
			Collections.sort(memberDataArr, new Comparator<UserTagData>() {
				@Override
				public int compare(UserTagData a, UserTagData b) {
					// Sorts by start, highest first; tags at 0 and 10 are rewritten starting with
					// 10.
					return b.getStartPos() - a.getStartPos();
				}
			});

			for (UserTagData data : memberDataArr) {

				String displayName = data.getDisplayName().replace("@", "");

				// Fills the member_info_regular string with the member id and the name stripped of
				// its @.
				String replaceTxt = String.format(getContext().getString(R.string.member_info_regular), data.getMemberId(), displayName);

				uploadTxt.setText(uploadTxt.getText().replace(data.getStartPos(), data.getEndPos(), replaceTxt).toString());
			}
			
			// The tags are used up here, so a second call returns the text without rewriting them.
			memberDataArr.clear();
			memberDataArr = new ArrayList<UserTagData>();

			txt = uploadTxt.getText().toString();
		}

		return txt;
	}

}
