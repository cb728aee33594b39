// Stand-in for the chat-UI kit's DialogListStyle (the kit is served by no registry): the colours a
// DialogsList takes from its XML attributes (styleable DialogsList).
package tz.co.hosannahighertech.messagekit.dialogs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import tz.co.hosannahighertech.messagekit.R;

class DialogListStyle {
    int iNameColor, iUnreadColor;

    static DialogListStyle parse(Context context, AttributeSet attrs) {
        DialogListStyle style = new DialogListStyle();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialogsList);
        style.iNameColor = a.getColor(R.styleable.DialogsList_kit_dialogNameColor, ContextCompat.getColor(context, R.color.kit_text));
        style.iUnreadColor = a.getColor(R.styleable.DialogsList_kit_dialogUnreadColor, ContextCompat.getColor(context, R.color.kit_accent));
        a.recycle();
        return style;
    }
}
