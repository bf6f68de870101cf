package app.effects;

import com.ixlavo.livemickaraoke.R;

public class ResourceIds {
    // LMImageBtn's attributes; index 0 is its "on" drawable
    public static final int[] layoutIds = R.styleable.LMImageBtn;
}
