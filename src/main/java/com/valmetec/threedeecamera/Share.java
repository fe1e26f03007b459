package com.valmetec.threedeecamera;

import android.app.Activity;

// SKELETON: to be written (issue 7)
public class Share extends Activity {
}
