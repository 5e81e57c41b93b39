/*
 * Stand-in for the html-textview library's HtmlHttpImageGetter, which no package registry
 * serves: loads the images of an HTML text over HTTP and redraws the TextView once each arrives.
 */
package org.sufficientlysecure.htmltextview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class HtmlHttpImageGetter implements Html.ImageGetter {

    private final TextView container;
    private final String baseUrl;
    private final boolean matchParentWidth;

    public HtmlHttpImageGetter(TextView textView, String baseUrl, boolean matchParentWidth) {
        this.container = textView;
        this.baseUrl = baseUrl;
        this.matchParentWidth = matchParentWidth;
    }

    @Override
    public Drawable getDrawable(String source) {
        UrlDrawable drawable = new UrlDrawable();
        // Joins base and source as text, where the library resolves the source against the base as
        // a URI, so an absolute path like /img.png is appended to the base's path here instead of
        // replacing it.
        String url = baseUrl != null && !source.contains("://") ? baseUrl + source : source;
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    container.post(() -> show(drawable, bitmap));
                }
            } catch (Exception ignored) {
                // An image that can't be loaded stays empty, as a broken image in a browser.
            }
        }).start();
        return drawable;
    }

    private void show(UrlDrawable drawable, Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int available = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
        if (matchParentWidth && available > 0) {
            height = height * available / width;
            width = available;
        }
        drawable.image = new BitmapDrawable(container.getResources(), bitmap);
        drawable.image.setBounds(0, 0, width, height);
        drawable.setBounds(0, 0, width, height);
        container.setText(container.getText());
    }

    private static class UrlDrawable extends BitmapDrawable {
        Drawable image;

        @Override
        public void draw(Canvas canvas) {
            if (image != null) {
                image.draw(canvas);
            }
        }
    }
}
