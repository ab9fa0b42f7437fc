/*
 * Builds a plus/minus integer input from one of three layouts chosen by the input type. It keeps
 * the value clamped to a range and aligned to a step counted from the minimum. Button taps,
 * held-button repeats and radio changes all call onFocusChange first, so typed text is taken in
 * before each change. For types 2 and 3 a radio group drives applyRadio, which opens or closes the
 * input; for type 2 it also loads that radio's limits from the arrays given to the five-array
 * setRange. setCurrentRadio must be called before radio changes take effect, because it sets the
 * table that onCheckedChanged checks for.
 */
package com.ralnoto.gasviewer.numberPicker;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralnoto.gasviewer.R;

/**
 * A +/- number input kept within a range and on its step. Input type 1 is the plain input, 2 adds
 * the storage range radios with their own limits and the average check, 3 the unit radios with the
 * distance input.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener,
		View.OnLongClickListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener {

	private static final int INPUT_TYPE_2 = 2;
	private static final int INPUT_TYPE_3 = 3;
	/** Radio position of the storage range with a fixed cycle, and of ppm-m */
	private static final int FIXED_POSITION = 0;
	/** The value of storage range 1 (100 ms) */
	private static final int FIXED_CYCLE = 1;
	/**
	 * Delay in ms between repeats of a held button at speed 1; setSpeed divides it.
	 */
	private static final int REPEAT_BASE_MS = 200;

	private final int mInputType;
	private final EditText mInput;
	private final View mIncrement;
	private final View mDecrement;
	private RadioGroup mRadioGroup;
	private CheckBox mCheckBox;
	private ViewGroup mInputLayout;

	private int mMin;
	private int mMax = Integer.MAX_VALUE;
	private int mStep = 1;
	private int mCurrent;

	/** Limits and labels per storage range 2 and 3 */
	private int[] mMins;
	private int[] mMaxs;
	private int[] mSteps;
	private String[] mMaxLabels;
	private String[] mMinLabels;
	/**
	 * Maps each radio position to the value getCurrentRadio returns; it is null until
	 * setCurrentRadio is called, and radio changes are ignored while it is null.
	 */
	private int[] mRadioTable;

	private final Handler mHandler = new Handler();
	private long mRepeatDelay = REPEAT_BASE_MS;
	private View mHeld;
	/**
	 * Re-posts itself after every step while a button is held; onTouch clears mHeld and removes
	 * the callback, which ends the chain.
	 */
	private final Runnable mRepeater = new Runnable() {
		public void run() {
			if (mHeld != null) {
				onClick(mHeld);
				mHandler.postDelayed(this, mRepeatDelay);
			}
		}
	};

	public NumberPicker(Context context, AttributeSet attrs, int inputType) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mInputType = inputType;
		int layout = R.layout.number_picker;
		if (inputType == INPUT_TYPE_2) {
			layout = R.layout.cycle_picker;
		} else if (inputType == INPUT_TYPE_3) {
			layout = R.layout.unit_picker;
		}
		LayoutInflater.from(context).inflate(layout, this, true);

		mInput = (EditText) findViewById(R.id.timepicker_input);
		mIncrement = findViewById(R.id.increment);
		mDecrement = findViewById(R.id.decrement);
		for (View button : new View[] { mIncrement, mDecrement }) {
			button.setOnClickListener(this);
			button.setOnLongClickListener(this);
			button.setOnTouchListener(this);
		}
		if (inputType == INPUT_TYPE_2) {
			mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup_cycle);
			mCheckBox = (CheckBox) findViewById(R.id.checkBox_average);
			mInputLayout = (ViewGroup) findViewById(R.id.linearLayout_cycle);
		} else if (inputType == INPUT_TYPE_3) {
			mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup_unit);
			mInputLayout = (ViewGroup) findViewById(R.id.linearLayout_distance);
		}
		if (mRadioGroup != null) {
			mRadioGroup.setOnCheckedChangeListener(this);
		}
	}

	public void setRange(int min, int max, int step) {
		mMin = min;
		mMax = max;
		mStep = step;
		// Re-clamps the current value to the new limits at once.
		setCurrent(mCurrent);
	}

	/** Limits and labels of storage ranges 2 and 3, index 0 and 1. */
	public void setRange(int[] mins, int[] maxs, int[] steps, String[] maxLabels, String[] minLabels) {
		mMins = mins;
		mMaxs = maxs;
		mSteps = steps;
		mMaxLabels = maxLabels;
		mMinLabels = minLabels;
	}

	/** Checks the radio whose entry in table is value. */
	public void setCurrentRadio(int value, int[] table) {
		mRadioTable = table;
		for (int i = 0; i < table.length; i++) {
			if (table[i] == value) {
				// Radios are matched by child position, so the table's order must follow the order
				// of the radio group's children.
				mRadioGroup.check(mRadioGroup.getChildAt(i).getId());
			}
		}
	}

	public int getCurrentRadio() {
		return mRadioTable[checkedPosition()];
	}

	public void setCurrentChecked(boolean checked) {
		mCheckBox.setChecked(checked);
	}

	public boolean getCurrentChecked() {
		return mCheckBox.isChecked();
	}

	public void setCurrent(int value) {
		mCurrent = normalize(value);
		mInput.setText(String.valueOf(mCurrent));
	}

	/** The storage range (1 to 3) and its cycle. */
	public void setCurrent(int range, int value) {
		// Stored without normalizing; applyRadio then either replaces it with the fixed cycle or
		// clamps it to the checked radio's limits.
		mCurrent = value;
		if (mRadioTable != null) {
			setCurrentRadio(range, mRadioTable);
		}
		applyRadio();
	}

	public int getCurrent() {
		return mCurrent;
	}

	/** How fast a held + or - repeats. */
	public void setSpeed(int speed) {
		// Integer division: speed 4 gives 200 / 4 = 50 ms between steps, and any speed below 1
		// counts as 1, giving 200 ms.
		mRepeatDelay = REPEAT_BASE_MS / Math.max(1, speed);
	}

	/** Takes the typed text in, within the range and on its step. */
	public void onFocusChange() {
		// While the input is closed, as on the fixed radio, the value that applyRadio set is kept
		// and the text is not parsed.
		if (!mInput.isEnabled()) {
			return;
		}
		try {
			setCurrent(Integer.parseInt(mInput.getText().toString().trim()));
		} catch (NumberFormatException e) {
			// Text that does not parse, an empty field included, is replaced by the last good
			// value.
			setCurrent(mCurrent);
		}
	}

	private int normalize(int value) {
		if (value > mMax) {
			value = mMax;
		}
		if (value < mMin) {
			value = mMin;
		}
		// Rounds down onto the grid that starts at mMin: with min 10 and step 5, the value 23
		// gives 10 + 13 / 5 * 5 = 20. Clamping comes first, so with max 22 the value 30 becomes 22
		// and then 20.
		return mMin + (value - mMin) / mStep * mStep;
	}

	private int checkedPosition() {
		return mRadioGroup.indexOfChild(mRadioGroup.findViewById(mRadioGroup.getCheckedRadioButtonId()));
	}

	/** The checked radio sets the limits and whether the input is open. */
	private void applyRadio() {
		int position = checkedPosition();
		boolean fixed = position <= FIXED_POSITION;
		setInputEnabled(!fixed);
		if (mInputType == INPUT_TYPE_2) {
			if (fixed) {
				mCurrent = FIXED_CYCLE;
				mInput.setText(String.valueOf(mCurrent));
				return;
			}
			// Radio positions 1 and 2 map to array indexes 0 and 1, which are storage ranges 2 and
			// 3.
			int index = position - 1;
			((TextView) findViewById(R.id.maxValue)).setText(mMaxLabels[index]);
			((TextView) findViewById(R.id.minValue)).setText(mMinLabels[index]);
			mMin = mMins[index];
			mMax = mMaxs[index];
			mStep = mSteps[index];
		}
		// For type 3 the limits stay as the three-argument setRange left them; only whether the
		// input is open follows the radio.
		setCurrent(mCurrent);
	}

	private void setInputEnabled(boolean enabled) {
		mInput.setEnabled(enabled);
		mIncrement.setEnabled(enabled);
		mDecrement.setEnabled(enabled);
		mInputLayout.setEnabled(enabled);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (mRadioTable != null) {
			// Typed text is taken in under the old radio's limits before applyRadio switches them.
			onFocusChange();
			applyRadio();
		}
	}

	@Override
	public void onClick(View v) {
		onFocusChange();
		if (v == mIncrement) {
			setCurrent(Math.min(mCurrent + mStep, mMax));
		} else {
			setCurrent(Math.max(mCurrent - mStep, mMin));
		}
	}

	@Override
	public boolean onLongClick(View v) {
		mHeld = v;
		// The first repeat runs at once, and returning true consumes the long click, so no plain
		// click follows when the button is released.
		mHandler.post(mRepeater);
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mHeld = null;
			mHandler.removeCallbacks(mRepeater);
		}
		// Returns false so the button still gets its normal click and long-click handling.
		return false;
	}
}
