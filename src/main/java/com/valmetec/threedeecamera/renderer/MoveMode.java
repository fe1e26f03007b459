package com.valmetec.threedeecamera.renderer;

import com.valmetec.threedeecamera.R;

/**
 * Each mode carries the menu item id that selects it.
 */
public enum MoveMode {
	/** Move by touching the screen */
	Touch(R.id.mMoveTouch),
	/** Turn around in front of the scene */
	Auto(R.id.mMoveAuto),
	/** Move by turning and moving the phone */
	Accelerometer(R.id.mMoveAccel),
	/** No movement is handled locally. */
	ExternallyHandled(-1),
	/** Set by PlayerKony, which has no menu entry for it */
	Kony(-1);

	public final int menuId;

	private MoveMode(final int menuId) {
		this.menuId = menuId;
	}
}
