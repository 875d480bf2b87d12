package player.ads.internal.widget;

import android.content.Context;
import android.view.TextureView;

/**
 * The surface the ad player draws on. Once it knows the video's width/height ratio it measures
 * itself to the largest size of that ratio that fits its container.
 */
public class AdsVideoView extends TextureView {
    private float aspectRatio;

    public AdsVideoView(Context context) {
        super(context);
    }

    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio <= 0) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (width > height * aspectRatio) {
            width = Math.round(height * aspectRatio);
        } else {
            height = Math.round(width / aspectRatio);
        }
        setMeasuredDimension(width, height);
    }
}
