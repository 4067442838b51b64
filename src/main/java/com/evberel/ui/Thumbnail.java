package com.evberel.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.evberel.helper.AppContext;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantToast;
import com.evberel.signature.BitmapReference;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.Attachment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class does the loading and saving of thumbnails.
 */
public class Thumbnail {

    /**
     * This flag gets returned as a thumbnail path if (and only if) the method that requested
     * the thumbnail were unable to retrieve an actual path. In such cases, the thumbnail
     * will be created from a drawable resource (transparent icon).
     */
    private final static String defaultIconTag = "defaultIcon";
    /**
     * Stays null when a constructor returns early on a missing file or on running out of memory.
     */
    private BitmapDrawable thumbnail;
    private String         path = null;
    // One shared BitmapFactory.Options object used for all decodes
    private static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    static {
        // Decode full pixel data, not just the image bounds.
        decodeOptions.inJustDecodeBounds = false;
        decodeOptions.inPreferredConfig = Bitmaps.getBestBitmapConfig();
    }

    /**
     * Loads the thumbnail for the given reference, creating and saving it first if it does not exist yet.
     * If the given bitmap reference or one of its paths is null, an empty thumbnail drawable
     * (transparent icon) will be used and the path is set to the default icon tag.
     *
     * @param ref A {@link BitmapReference} object
     */
    public Thumbnail(BitmapReference ref) {
        // A null reference or a null path gets the transparent icon, and getPath() then returns
        // defaultIconTag instead of a file path.
        if( (ref == null) || (ref.getPath2File() == null) || (ref.getPath2Thumbnail() == null) ) {
            setThumbnail( (BitmapDrawable) ContextCompat.getDrawable( AppContext.mContext, R.drawable.icon_transparent ) );
            setPath( defaultIconTag );
            return;
        }
        File bitmapThumb = new File( ref.getPath2Thumbnail() );
        Bitmap bm;
        if( !bitmapThumb.exists() ) {
            Thumbnail.createAndSaveThumbnail( ref );
            // Creation can fail silently (source file missing or not decodable). Thumbnail and
            // path then stay null.
            if( !bitmapThumb.exists() ) {
                return;
            }
            try {
                bm = BitmapFactory.decodeFile( ref.getPath2Thumbnail(), decodeOptions );
            } catch( OutOfMemoryError e ) {
                bm = Bitmaps.dumpBitmap( null );
                showOutOfMemoryToast();
                return;
            }
        } else {
            try {
                bm = BitmapFactory.decodeFile( ref.getPath2Thumbnail(), decodeOptions );
            } catch( OutOfMemoryError e ) {
                bm = Bitmaps.dumpBitmap( null );
                showOutOfMemoryToast();
                return;
            }
        }
        setThumbnail( new BitmapDrawable( AppContext.mResources, bm ) );
        setPath( ref.getPath2Thumbnail() );
    }

    /**
     * Loads the thumbnail for the given Attachment-File, creating and saving it first if it does not exist yet.
     * If the given attachment is null, nothing will be created.
     *
     * @param attachment A {@link Attachment} object
     */
    public Thumbnail(Attachment attachment) {
        // Unlike the BitmapReference constructor, a null attachment gets no transparent icon:
        // thumbnail and path stay null.
        if( attachment == null ) {
            return;
        }
        File bitmapThumb = new File( attachment.getPath2Thumbnail() );
        Bitmap bm;
        if( !bitmapThumb.exists() ) {
            Thumbnail.createAndSaveThumbnail( attachment );
            if( !bitmapThumb.exists() ) {
                return;
            }
            try {
                bm = BitmapFactory.decodeFile( attachment.getPath2Thumbnail(), decodeOptions );
            } catch( OutOfMemoryError e ) {
                bm = Bitmaps.dumpBitmap( null );
                showOutOfMemoryToast();
                return;
            }
        } else {
            try {
                bm = BitmapFactory.decodeFile( attachment.getPath2Thumbnail(), decodeOptions );
            } catch( OutOfMemoryError e ) {
                bm = Bitmaps.dumpBitmap( null );
                showOutOfMemoryToast();
                return;
            }
        }
        setThumbnail( new BitmapDrawable( AppContext.mResources, bm ) );
        setPath( attachment.getPath2Thumbnail() );
    }

    /**
     * @return {@link BitmapDrawable}  the generated thumbnail
     */
    public BitmapDrawable getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(BitmapDrawable image) {
        thumbnail = image;
    }

    /**
     * creates and saves the thumbnail for the given BitmapReference
     * @param ref The BitmapReference to create and save the thumbnail for
     */
    public static void createAndSaveThumbnail(BitmapReference ref) {
        // If the given BitmapReference is null - we can't create anything
        if (ref == null)
            return;

        String thumbnailPath = ref.getPath2Thumbnail();

        // Nothing is written when the source image is missing. The caller sees this because the
        // thumbnail file is still absent.
        if (! new File(ref.getPath2File()).exists())
            return;

        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(ref.getPath2File(), decodeOptions);
        } catch( OutOfMemoryError e ) {
            bitmap = Bitmaps.dumpBitmap( null );
            showOutOfMemoryToast();
            return;
        }
        // decodeFile returns null for data it cannot decode. No thumbnail file is written then.
        if( bitmap == null ){
            return;
        }
        File thumbFile = new File( thumbnailPath );
        createAndSaveThumbnail( bitmap, thumbFile );
        Bitmaps.dumpBitmap( bitmap );
    }

    /**
     * creates and saves the thumbnail for the given Bitmap
     *
     * @param bitmapSmall The Bitmap
     * @param thumbFile The destination-file for the created Thumbnail
     */
    public static void createAndSaveThumbnail(Bitmap bitmapSmall, File thumbFile) {
        try {
            if( (bitmapSmall != null) && (thumbFile != null) ){
                // The three steps reduce to imageHeightRatio = bitmap height /
                // thumbnail_image_height in pixels. For example, with a 120 px dimension, density
                // 2 and an 800x1000 bitmap: dp = 60, imageHeightDp = 16.67, ratio = 8.33, giving
                // 96x120.
                float dp = AppContext.mResources.getDimension (R.dimen.thumbnail_image_height) / AppContext.mResources.getDisplayMetrics().density;
                float imageHeightDp = bitmapSmall.getHeight()/dp;
                float imageHeightRatio = (imageHeightDp/AppContext.mResources.getDisplayMetrics().density);
                Bitmap thumbnailBm = null;

                try {
                    JniBitmapHolder highResBitmapHolder = new JniBitmapHolder();

                    highResBitmapHolder.storeBitmap(bitmapSmall);

                    // Keeps the aspect ratio and makes the height equal to thumbnail_image_height
                    // in pixels.
                    int width = Math.round (bitmapSmall.getWidth() / imageHeightRatio);
                    int height = Math.round (bitmapSmall.getHeight() / imageHeightRatio);

                    // At density 1.0 or lower the thumbnail is enlarged by 1.5, so 96x120 becomes
                    // 144x180.
                    if (AppContext.mResources.getDisplayMetrics().density <= 1.0f) {
                        width = Math.round (width*1.5f);
                        height = Math.round (height*1.5f);
                    }

                    highResBitmapHolder.scaleBitmap (width, height, JniBitmapHolder.ScaleMethod.BilinearInterpolation);

                    thumbnailBm = highResBitmapHolder.getBitmapAndFree();

                    // When the native scaler yields no bitmap, the platform scaler with filtering
                    // is used instead. It uses the size without the 1.5 factor.
                    if( thumbnailBm == null ){
                        thumbnailBm = Bitmap.createScaledBitmap( bitmapSmall, Math.round( bitmapSmall.getWidth() / imageHeightRatio ), Math.round( bitmapSmall.getHeight() / imageHeightRatio), true );
                    }
                    bitmapSmall = Bitmaps.dumpBitmap( bitmapSmall );
                } catch( OutOfMemoryError e ) {
                    // Releases any thumbnail already made and shows the toast. No file is written.
                    thumbnailBm = Bitmaps.dumpBitmap( thumbnailBm );
                    showOutOfMemoryToast();
                    return;
                }
                Bitmaps.dumpBitmap( bitmapSmall );

                FileOutputStream fos = null;
                boolean written = false;
                // Write to it
                try {
                    fos = new FileOutputStream( thumbFile );
                    // JPEG at the highest quality. JPEG has no alpha channel, so transparency is
                    // not kept.
                    written = thumbnailBm.compress( Bitmap.CompressFormat.JPEG, 100, fos );
                } catch( NullPointerException | IOException e1 ) {
                    e1.printStackTrace();
                } finally {
                    // The stream is closed on every path, including failures.
                    GeneralUtils.closeQuietly( fos );
                }
                if( !written ) {
                    thumbFile.delete();
                }
                thumbnailBm = Bitmaps.dumpBitmap( thumbnailBm );
            }
        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * creates a thumbnail from an attachment image
     * generates and saves the thumbnail for the given Attachment
     *
     * @param attachment The Attachment to create and save the thumbnail for
     */
    public static void createAndSaveThumbnail(Attachment attachment) {
        // Only an Attachment cached to disk can get a thumbnail
        if( !attachment.isCached2Disk() ) {
            return;
        }

        String thumbnailPath = attachment.getPath2Thumbnail();

        if (! new File(attachment.getPath2File()).exists())
            return;

        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile( attachment.getPath2File(), decodeOptions );
        } catch( OutOfMemoryError e ) {
            bitmap = Bitmaps.dumpBitmap( null );
            showOutOfMemoryToast();
            return;
        }
        if( bitmap == null ) {
            return;
        }
        File thumbFile = new File( thumbnailPath );
        createAndSaveThumbnail( bitmap, thumbFile );
        Bitmaps.dumpBitmap( bitmap );
    }

    /**
     * Posted to the current activity's UI thread so that decode methods running on any thread can
     * show it.
     */
    private static void showOutOfMemoryToast() {
        AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.error_outofmemory), Toast.LENGTH_LONG, true).show();
            }
        });
    }

    private void setPath(String path) {
        this.path = path;
    }

    /**
     * @return {@link String}  the path to this thumbnail or null
     */
    public String getPath() {
        return path;
    }

}
