/*
 * Shows a bottom-anchored dialog whose single SeekBar edits the static DMap.z_coeff in steps of
 * 0.1 from 0 to 4. On each change it raises renderer.updateGrid so that the depth scaling gets
 * rebuilt. resetZs restores the value the coefficient had when this class was initialised.
 */
package com.valmetec.threedeecamera.renderer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.valmetec.threedeecamera.R;
import com.valmetec.threedeecamera.player.DMap;

public class TuningDialog extends Dialog implements SeekBar.OnSeekBarChangeListener{
	GenericRenderer renderer;

	/**
	 * Ten SeekBar steps per unit of z_coeff.
	 */
	private static int ZBAR_RESOLUTION = 10;
	/**
	 * Captured at class initialisation, so resetZs returns to that value, not to any later
	 * setting.
	 */
	private static final float DEFAULT_ZCOEFF = DMap.z_coeff;
	SeekBar zCoeffBar;

	public TuningDialog(Context context, GenericRenderer genericRenderer) {
		super(context, R.style.TuningDialog);
		this.renderer = genericRenderer;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuningdialog);

		zCoeffBar = (SeekBar) findViewById(R.id.zCoeffBar);
		initBar(zCoeffBar, DEFAULT_ZCOEFF, 0, 4);

		getWindow().setBackgroundDrawableResource(R.drawable.transparent);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		setCancelable(true);
	}

	void initBar(SeekBar bar, float init, float min, float max) {
		// init 1.0 gives progress 10 and a max of (4 - 0) × 10 = 40; min is not subtracted from
		// the progress, which matches the bar only because min is 0.
		bar.setProgress((int) (init * ZBAR_RESOLUTION));
		bar.setMax((int) ((max - min) * ZBAR_RESOLUTION));
		bar.setOnSeekBarChangeListener(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(15, 0, 15, 0);
		bar.setLayoutParams(lp);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Reads the bar itself rather than the progress argument: a progress of 25 sets z_coeff to
		// 2.5.
		DMap.z_coeff = zCoeffBar.getProgress() / (1f * ZBAR_RESOLUTION);
		renderer.updateGrid = true;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public static void resetZs() {
		DMap.z_coeff = DEFAULT_ZCOEFF;
	}
}
