// Stand-in for BGAProgressBar (cn.bingoogolapple.progressbar), which no registry serves: a
// horizontal android.widget.ProgressBar usable from layouts; callers only set max and progress.
package cn.bingoogolapple.progressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class BGAProgressBar extends ProgressBar {

    public BGAProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
    }
}
