/*
 * Base activity for dialog-list screens. onCreate builds an image loader that fetches each URL
 * into its view with Picasso, and a long click on a dialog shows its name in a toast. Concrete
 * subclasses must supply the short-click handler and assign the adapter.
 */
package com.tz.co.hosannahighertech.messagekit.sample.features.demo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.tz.co.hosannahighertech.messagekit.sample.common.data.model.Dialog;
import com.tz.co.hosannahighertech.messagekit.sample.utils.AppUtils;

import tz.co.hosannahighertech.messagekit.commons.ImageLoader;
import tz.co.hosannahighertech.messagekit.dialogs.DialogsListAdapter;

public abstract class DemoDialogsActivity extends AppCompatActivity
        implements DialogsListAdapter.OnDialogClickListener<Dialog>, DialogsListAdapter.OnDialogLongClickListener<Dialog> {

    protected ImageLoader imageLoader;
    protected DialogsListAdapter<Dialog> dialogsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The payload argument is ignored. imageLoader stays null until this runs, so subclasses
        // should call super.onCreate before handing it to an adapter.
        imageLoader = (imageView, url, payload) -> Picasso.get().load(url).into(imageView);
    }

    @Override
    public void onDialogLongClick(Dialog dialog) {
        AppUtils.showToast(
                this,
                dialog.getDialogName(),
                false);
    }
}
