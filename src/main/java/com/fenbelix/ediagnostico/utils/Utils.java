package com.fenbelix.ediagnostico.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenbelix.ediagnostico.AppController;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {

    public void configuraActivitat(AppCompatActivity activitat, String titol, String subtitol, boolean enrere) {
        configuraBarra(activitat.getSupportActionBar(), titol, subtitol, enrere);
    }

    /**
     * The fragment's title goes on the action bar of the activity that holds it.
     */
    public void configuraFragment(Fragment fragment, View view, String titol, String subtitol, boolean enrere) {
        configuraBarra(((AppCompatActivity) fragment.getActivity()).getSupportActionBar(), titol, subtitol, enrere);
    }

    /**
     * Sets title, subtitle and up arrow, and, as IniciActivity does, the client's primary colour
     * as background when one is stored.
     */
    private void configuraBarra(ActionBar actionBar, String titol, String subtitol, boolean enrere) {
        actionBar.setTitle(titol);
        actionBar.setSubtitle(subtitol);
        actionBar.setDisplayHomeAsUpEnabled(enrere);
        String primaryColor = AppController.getInstance().getValor("primaryColor");
        if (!primaryColor.contentEquals("")) {
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(primaryColor)));
        }
    }

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * A Picasso Target that shows the image in iv and saves it as getFilesDir()/nom, where
     * AppController.isImageExists finds it later. Picasso keeps targets only weakly, so the target
     * is kept as the tag of iv; a newer target there (a recycled row) makes this one's image stale.
     */
    public Target picassoImageTarget(final Context context, final String nom, final ImageView iv) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (iv.getTag() != this) {
                    return;
                }
                iv.setImageBitmap(bitmap);
                try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), nom))) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    Log.w("ediag", "no s'ha pogut desar " + nom, e);
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                iv.setImageDrawable(placeHolderDrawable);
            }
        };
        iv.setTag(target);
        return target;
    }
}
