package com.syvetor.swindr.common;

import android.support.v4.app.Fragment;

public class Fragment_Main_3 extends Fragment {
}
