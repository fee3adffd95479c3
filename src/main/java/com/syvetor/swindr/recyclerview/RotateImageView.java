/*
 * Image view that spins by playing the turnaround animation resource: startRotate loads and starts
 * the animation fresh on each call, and stopRotate clears it so the image is left at rest.
 */
package com.syvetor.swindr.recyclerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.syvetor.swindr.R;

/**
 * The turning image of the load-more footer.
 */
public class RotateImageView extends ImageView {

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startRotate() {
        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.turnaround));
    }

    public void stopRotate() {
        clearAnimation();
    }
}
