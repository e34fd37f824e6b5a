/*
 * A View subclass with only the inflation constructor; it overrides no drawing or measuring.
 */
package com.ralberix.declaim.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class VoiceLineView extends View {

    public VoiceLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
