package styles;

import com.mimero.bmonitor.R;

/**
 * The attribute arrays that SlideBottomLayout and VerticalSeekBar read by index.
 */
public class SessionFactory {

    public static final int[] slideBottomLayoutAttrs = R.styleable.SlideBottomLayout;
    public static final int[] verticalSeekBarAttrs = R.styleable.VerticalSeekBar;
}
