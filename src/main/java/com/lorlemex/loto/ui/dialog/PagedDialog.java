/*
 * Steps through string-resource pages with Next and Back, playing a button sound on each press.
 * pageIdx is the shared state. The Next listener advances it and, on reaching the last page, swaps
 * Next's label and listener for a Finish that dismisses. Back lowers it and restores the normal
 * Next listener, or dismisses on the first page. A Close button dismisses from any page.
 */
package com.lorlemex.loto.ui.dialog;

import android.content.Context;
import androidx.annotation.RawRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.ui.SoundManager;

public class PagedDialog extends AlertDialog {

	Button next;
	Button prev;
	int pageIdx = 0;
	int nextButtonStringRes, finishButtonStringRes;
	int[] contentResArray;

	private TextView contentTextView;

	/**
	 * The array needs at least one entry, since page 0 is shown here. With three pages: Next at 0
	 * shows page 1. Next at 1 matches length - 2, so Next becomes Finish and page 2 shows. Back at
	 * 2 restores Next and shows page 1.
	 */
	public PagedDialog(Context context, @StringRes final int[] contentResArray, final int nextButtonStringRes,
					   final int finishButtonStringRes) {
		super(context);
		View view = getView();

		this.nextButtonStringRes = nextButtonStringRes;
		this.finishButtonStringRes = finishButtonStringRes;
		this.contentResArray = contentResArray;

		contentTextView = ((TextView) view.findViewById(R.id.textView));
		next = ((Button) view.findViewById(R.id.buttonNext));
		prev = ((Button) view.findViewById(R.id.buttonBack));

		contentTextView.setText(contentResArray[pageIdx]);
		setNormalBtnListeners();


		prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundNotification(R.raw.sound_button);
				if (pageIdx == 0) {// dismiss
					dismiss();
				} else {
					// The page stepped back to would get Finish only if it were the last page, which a
					// step back never lands on, so Next goes forward again from every page before it.
					if (pageIdx - 1 == contentResArray.length - 1) {
						next.setText(finishButtonStringRes);
						next.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								soundNotification(R.raw.sound_button);
								dismiss();
							}
						});
					} else {
						setNormalBtnListeners();
					}
					contentTextView.setText(contentResArray[--pageIdx]);
				}
			}
		});
	}

	private void setNormalBtnListeners() {
		next.setText(nextButtonStringRes);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundNotification(R.raw.sound_button);
				// With a single page, length - 2 is -1 and never matches, so Next at page 0
				// reaches the last-page check below and dismisses.
				if (pageIdx == contentResArray.length - 2) {
					next.setText(finishButtonStringRes);
					next.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							soundNotification(R.raw.sound_button);
							dismiss();
						}
					});
				}
				if (pageIdx == contentResArray.length - 1) {
					dismiss();
				} else {
					contentTextView.setText(contentResArray[++pageIdx]);
				}
			}
		});
	}

	private void soundNotification(@RawRes int id) {
		SoundManager.getInstance().play(id);
	}

	/**
	 * Must run before the constructor's findViewById calls, since it inflates the layout and
	 * installs it with setView.
	 */
	private View getView() {
		View view = getLayoutInflater().inflate(R.layout.dialog_paged, null);
		setCancelable(true);

		view.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundNotification(R.raw.sound_button);
				dismiss();
			}
		});

		setView(view);
		return view;
	}
}
