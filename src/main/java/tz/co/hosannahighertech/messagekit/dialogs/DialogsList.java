/*
 * RecyclerView for a list of dialogs: it reads a DialogListStyle from XML attributes at
 * construction and hands it to the typed adapter. It installs a vertical LinearLayoutManager
 * either in setAdapter or, if none exists yet, when it is attached to a window. The plain
 * setAdapter override throws, so the typed overload is the only way to attach an adapter.
 */
package tz.co.hosannahighertech.messagekit.dialogs;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import tz.co.hosannahighertech.messagekit.commons.models.IDialog;

public class DialogsList extends RecyclerView {

    /**
     * Null when built with the Context-only constructor, since only the attribute constructors
     * call parseStyle; that null is then what setAdapter passes to the adapter.
     */
    private DialogListStyle dialogStyle;

    public DialogsList(Context context) {
        super(context);
    }

    public DialogsList(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseStyle(context, attrs);
    }

    public DialogsList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseStyle(context, attrs);
    }

    /**
     * Installs a non-reversed layout manager and a default animator on attach, unless setAdapter
     * has already set its own.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getLayoutManager() != null) return;
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        setLayoutManager(layoutManager);
        setItemAnimator(itemAnimator);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Rejects any untyped adapter; the typed overload still reaches RecyclerView through
        // super.setAdapter, which bypasses this override.
        throw new IllegalArgumentException("You can't set adapter to DialogsList. Use #setAdapter(DialogsListAdapter) instead.");
    }

    public <DIALOG extends IDialog> void setAdapter(DialogsListAdapter<DIALOG> adapter) {
        setAdapter(adapter, false);
    }

    public <DIALOG extends IDialog> void setAdapter(DialogsListAdapter<DIALOG> adapter, boolean reverseLayout) {
        SimpleItemAnimator itemAnimator = new DefaultItemAnimator();
        // With change animations off, an updated row is redrawn in place instead of cross-fading
        // between its old and new views.
        itemAnimator.setSupportsChangeAnimations(false);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), VERTICAL, reverseLayout);
        setItemAnimator(itemAnimator);
        setLayoutManager(layoutManager);

        // The style is set before the adapter is attached, so the adapter already holds it when
        // the list first binds rows.
        adapter.setStyle(dialogStyle);
        super.setAdapter(adapter);
    }

    private void parseStyle(Context context, AttributeSet attrs) {
        dialogStyle = DialogListStyle.parse(context, attrs);
    }
}
