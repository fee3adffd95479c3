package com.syvetor.swindr.imagepicker;

import android.app.Activity;

public class MultiImageSelectorActivity extends Activity {
}
