/*
 * Controls a subtitle bar made of two text lines, a main icon and a sub icon, all found inside a
 * given layout view. Callers store defaults through the chainable setDefaultText and
 * setDefaultIcons, change the content with the setters, and restore the defaults with reset. Icon
 * arguments are NONE, SPINNER or a drawable resource id.
 */
package kr.co.torrorex.wol.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import kr.co.torrorex.wol.R;

public class Subtitle {

    /**
     * NONE clears an image and SPINNER selects the progress drawable. Real resource ids are never
     * 0 or 1, so these values do not clash with them.
     */
    public final static int NONE = 0;
    public final static int SPINNER = 1;

    protected String defaultText1;
    protected String defaultText2;
    protected int defaultIcon;
    protected int defaultSubIcon;

    protected final View layout;
    protected final TextView text1;
    protected final TextView text2;
    protected final ImageView icon;
    protected final ImageView subIcon;

    /**
     * The defaults start as empty strings and NONE. A reset before any setDefault call therefore
     * shows both text views empty but visible, and clears both icons.
     */
    public Subtitle(View view) {
        defaultText1 = "";
        defaultText2 = "";
        defaultIcon = NONE;
        defaultSubIcon = NONE;

        layout = view;
        text1 = (TextView)view.findViewById(R.id.subtitle_text1);
        text2 = (TextView)view.findViewById(R.id.subtitle_text2);
        icon = (ImageView)view.findViewById(R.id.subtitle_icon);
        subIcon = (ImageView)view.findViewById(R.id.subtitle_sub_icon);
    }

    public void hide() {
        if(layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    public void show() {
        if(layout != null) {
            layout.setVisibility(View.VISIBLE);
        }
    }

    public Subtitle setDefaultText(String text1, String text2) {
        defaultText1 = text1;
        defaultText2 = text2;
        return this;
    }

    public Subtitle setDefaultIcons(int icon, int subIcon) {
        defaultIcon = icon;
        defaultSubIcon = subIcon;
        return this;
    }

    /**
     * A null argument hides that line with GONE. Any other value, including an empty string, makes
     * the line visible and shows it.
     */
    public void setText(String text1, String text2) {
        if(text1 == null) {
            this.text1.setVisibility(View.GONE);
        } else {
            this.text1.setVisibility(View.VISIBLE);
            this.text1.setText(text1);
        }

        if(text2 == null) {
            this.text2.setVisibility(View.GONE);
        } else {
            this.text2.setVisibility(View.VISIBLE);
            this.text2.setText(text2);
        }
    }

    public void setIcon(int icon) {
        if(icon == NONE) {
            this.icon.setImageBitmap(null);
        } else if (icon == SPINNER) {
            this.icon.setImageResource(R.drawable.ic_progressing);
        } else {
            this.icon.setImageResource(icon);
        }
    }

    public void setIcons(int icon, int subIcon) {
        setIcon(icon);
        setSubIcon(subIcon);
    }

    public void setSubIcon(int subIcon) {
        if(subIcon == NONE) {
            this.subIcon.setImageBitmap(null);
        } else if (subIcon == SPINNER) {
            this.subIcon.setImageResource(R.drawable.ic_progressing);
        } else {
            this.subIcon.setImageResource(subIcon);
        }
    }

    /**
     * The loaded animation repeats forever on the sub icon until clearSubIconAnimation is called;
     * reset does not stop it.
     */
    public void startSubIconAnimation(Context context, int animation) {
        Animation anim = AnimationUtils.loadAnimation(context, animation);
        anim.setRepeatCount(Animation.INFINITE);
        subIcon.startAnimation(anim);
    }

    public void  clearSubIconAnimation() {
        subIcon.clearAnimation();
    }

    public void reset() {
        setText(defaultText1, defaultText2);
        setIcons(defaultIcon, defaultSubIcon);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        layout.setOnClickListener(listener);
    }
}
